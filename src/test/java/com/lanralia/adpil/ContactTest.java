/*
 * Robolectric tests of the contact screen, a fragment of MainActivity opened through the drawer.
 * They cover the shown details, the send form and its escalation on empty fields, the ccontact
 * cache, a failed offline fetch, and leaving while a send is still pending. fill writes the three
 * form fields. The cache tests write or read the ccontact file from Jobs.cache to choose between
 * reading and fetching.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * Sets name, mail and message; passing an empty string leaves that field blank, which is how
     * the empty-field rule is triggered.
     */
    private static void fill(MainActivity a, String name, String mail, String message) {
        ((TextView) a.findViewById(R.id.contact_full_name)).setText(name);
        ((TextView) a.findViewById(R.id.contact_e_mail)).setText(mail);
        ((TextView) a.findViewById(R.id.contact_text_message)).setText(message);
    }

    // Contact shows data 7 and the form sends qid 13.
    @Test
    public void contactShowsDetailsAndSendsTheForm() throws Exception {
        MainActivity a = Jobs.drawer(R.id.navigation_item_contact);
        Jobs.until(() -> Jobs.screen(a).contains("12 Harbour Road, Mangaluru 575001\nhello@coastal-kitchen.example\n0824 2400100\n9876543210\n"));
        fill(a, "Mira", Jobs.newMail("mira"), "Do you cater on Sundays?");
        a.findViewById(R.id.contact_send_btn).performClick();
        Jobs.until(() -> "Sent successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Rule: a submit with any field empty toasts the prompt thrice, then "Come on bro!", and the fifth closes the screen.
    @Test
    public void emptyFieldSubmitsEscalate() throws Exception {
        MainActivity a = Jobs.drawer(R.id.navigation_item_contact);
        fill(a, "Mira", Jobs.newMail("mira"), "");
        View send = a.findViewById(R.id.contact_send_btn);
        // The first three submits all give the same prompt, so the escalation only shows on the
        // fourth and fifth clicks.
        for (int i = 0; i < 3; i++) {
            send.performClick();
            assertEquals("Please fill in all the details!", ShadowToast.getTextOfLatestToast());
        }
        send.performClick();
        assertEquals("Come on bro!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        send.performClick();
        assertTrue(a.isFinishing());
    }

    // Rule: ccontact is read instead of fetching, an unreadable copy leaves the details empty, refresh refetches and re-caches.
    @Test
    public void cachedCopyIsReadAndRefreshRefetches() throws Exception {
        File cache = Jobs.cache("ccontact");
        Files.write(cache.toPath(), "<html>busy</html>".getBytes());
        MainActivity a = Jobs.drawer(R.id.navigation_item_contact);
        TextView address = a.findViewById(R.id.txt_contact_address);
        // The unparsable cache was read instead of fetching, so the spinner is already gone and
        // the address view is visible but empty.
        assertFalse(a.findViewById(R.id.loadingCircle).isShown());
        assertTrue(address.isShown());
        assertEquals("", address.getText().toString());
        shadowOf(a).clickMenuItem(R.id.refresh_page);
        // Refresh shows the spinner at once, before the fetch has completed.
        assertTrue(a.findViewById(R.id.loadingCircle).isShown());
        Jobs.until(() -> address.getText().toString().equals("12 Harbour Road, Mangaluru 575001"));
        // After the refetch, the cache file holds the new reply, recognised by its contact_info
        // key.
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("\"contact_info\""));
    }

    // Rule: a fetch that fails offline is not kept, so the next open fetches again.
    @Test
    public void failedFetchIsRetriedOnTheNextOpen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first lambda tells Jobs.failedOpenIsRetried when the offline attempt has ended. The
        // second tells it when the later open has shown the fetched address. Both read
        // contactFragment fields directly.
        Jobs.failedOpenIsRetried(a, R.id.navigation_item_contact, () -> !a.contactFragment.v.findViewById(R.id.loadingCircle).isShown(),
                () -> a.contactFragment.address.getText().toString().equals("12 Harbour Road, Mangaluru 575001"));
    }

    // Rule: leaving Contact before the sent form's reply arrives is safe.
    @Test
    public void leavingBeforeTheReplyIsSafe() throws Exception {
        MainActivity a = Jobs.drawer(R.id.navigation_item_contact);
        // The PausedExecutorService from holdTasks is taken before the click and later passed to
        // leaveThenRun together with the activity.
        PausedExecutorService background = Jobs.holdTasks();
        fill(a, "Mira", Jobs.newMail("mira"), "Table for six?");
        a.findViewById(R.id.contact_send_btn).performClick();
        Jobs.leaveThenRun(a, background);
    }
}
