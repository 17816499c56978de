/*
 * Robolectric tests for the About page opened from MainActivity's navigation drawer. They check
 * the company text, the social icons and the dialogs that one icon and the branding view open.
 * They also check how the page uses the cached copy named "cabout" and a refresh. icons collects
 * the content descriptions of the visible social icons in a fixed order, so one string comparison
 * shows which links are present.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Each shown icon's description is followed by a space, which is why the expected strings end
     * in one; the order is this array's order, not the screen layout.
     */
    private static String icons(MainActivity a) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.social_fb, R.id.social_twitter, R.id.social_whatsapp, R.id.social_insta,
                R.id.social_gplus, R.id.social_yt, R.id.social_snap, R.id.social_linkedin}) {
            // isShown is false when the icon or any parent is hidden, so icons whose links are
            // empty drop out.
            shown.append(a.findViewById(id).isShown() ? a.findViewById(id).getContentDescription() + " " : "");
        }
        return shown.toString();
    }

    // About shows data 6 and the app version, an icon per non-empty link (WhatsApp a dialog, others a browser), the branding dialog.
    @Test
    public void aboutShowsCompanyLinksAndBranding() throws Exception {
        MainActivity a = Jobs.drawer(R.id.navigation_item_about);
        TextView desc = a.findViewById(R.id.about_desc);
        // The description arrives after the page has loaded, so the test waits on it before
        // checking the other views.
        Jobs.until(() -> desc.getText().toString().equals("Home-style coastal food, sweets and catering since 1998."));
        assertEquals("www.coastal-kitchen.example", ((TextView) a.findViewById(R.id.about_web)).getText().toString());
        assertEquals("1.0", ((TextView) a.findViewById(R.id.about_app_version)).getText().toString());
        // Only four of the eight icons are expected to be visible.
        assertEquals("Facebook WhatsApp Instagram YouTube ", icons(a));
        a.findViewById(R.id.social_yt).performClick();
        // The started intent is only recorded, so its action and data can be checked without
        // launching a browser.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://video.example/coastalkitchen", browser.getDataString());
        a.findViewById(R.id.social_whatsapp).performClick();
        // This icon opens a dialog instead of an intent, so the number is read from the dialog's
        // own view.
        assertEquals("+919876543210", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_about_whatsapp)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.nuo_branding).performClick();
        // Only the start of the branding text is checked.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_about_nuo)).getText().toString().startsWith("With Sample Builder"));
    }

    // Rule: cabout is read instead of fetching, an unreadable copy leaves the page empty, refresh refetches and re-caches.
    @Test
    public void cachedCopyIsReadAndRefreshRefetches() throws Exception {
        File cache = Jobs.cache("cabout");
        // Non-JSON content gives the page a cached copy it cannot parse.
        Files.write(cache.toPath(), "<html>busy</html>".getBytes());
        MainActivity a = Jobs.drawer(R.id.navigation_item_about);
        TextView desc = a.findViewById(R.id.about_desc);
        // A hidden spinner and a visible but empty description show that the cached copy was used
        // and no fetch started.
        assertFalse(a.findViewById(R.id.loadingCircle).isShown());
        assertTrue(desc.isShown());
        assertEquals("", desc.getText().toString());
        // Refresh ignores the cache, so the spinner must appear right away.
        shadowOf(a).clickMenuItem(R.id.refresh_page);
        assertTrue(a.findViewById(R.id.loadingCircle).isShown());
        Jobs.until(() -> desc.getText().toString().startsWith("Home-style coastal food"));
        assertEquals("Facebook WhatsApp Instagram YouTube ", icons(a));
        // After the refresh, the cache file holds the new reply, recognised by its company_name
        // key.
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("\"company_name\""));
    }

    // Rule: leaving About before its fetch ends is safe; a fetch that fails offline is not kept, so the next open fetches again.
    @Test
    public void leavingEarlyIsSafeAndAFailedFetchIsRetried() throws Exception {
        // Held tasks let the test leave the page before the background fetch runs.
        PausedExecutorService background = Jobs.holdTasks();
        MainActivity a = Jobs.drawer(R.id.navigation_item_about);
        Jobs.leaveThenRun(a, background);
        // The two conditions passed here are social_links being set and the description being
        // filled from the server.
        Jobs.failedOpenIsRetried(a, R.id.navigation_item_about, () -> a.aboutFragment.social_links != null,
                () -> a.aboutFragment.tv_desc.getText().toString().startsWith("Home-style coastal food"));
    }
}
