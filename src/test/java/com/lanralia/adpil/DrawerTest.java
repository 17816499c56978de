/*
 * Robolectric tests of the MainActivity navigation drawer, signed out and signed in. The first
 * test walks the menu items: fragments are told apart from activities by whether Jobs.shown
 * changes or a new activity is started. It also checks that back from About returns to Home. The
 * second test uploads a profile picture to the backend before the activity starts. It waits for
 * the header to show the picture, its blurred background and the pending-verification note, then
 * checks the profile link.
 */
package com.lanralia.adpil;

import static com.lanralia.adpil.Jobs.shown;
import static com.lanralia.adpil.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    // Signed out, the header offers sign-in and opens LoginActivity; the items switch screens and back returns home.
    @Test
    public void drawerItemsAndSignedOutHeader() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens without animation, so the header views can be read as soon as the drawer reports
        // itself open.
        a.mDrawerLayout.openDrawer(GravityCompat.START, false);
        until(() -> a.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        View header = a.findViewById(R.id.headerView);
        assertEquals("Sign in to your account", ((TextView) header.findViewById(R.id.prof_name)).getText().toString());
        header.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Menu items = a.mNavigationView.getMenu();
        // Pairs of menu item id and the fragment class Jobs.shown must become; Home comes last, so
        // the loop ends back on the home screen.
        Object[][] screens = {{R.id.navigation_item_contact, ContactFragment.class}, {R.id.navigation_item_about, AboutFragment.class},
                {R.id.navigation_item_reviews, ReviewsFragment.class}, {R.id.navigation_item_home, HomeFragment.class}};
        for (Object[] s : screens) {
            items.performIdentifierAction((Integer) s[0], 0);
            until(() -> ((Class<?>) s[1]).isInstance(shown(a)));
        }
        // These items start activities instead of swapping fragments, so each one is checked
        // through the next started intent.
        Object[][] activities = {{R.id.navigation_item_orders, OrdersActivity.class},
                {R.id.navigation_item_products, CategoryActivity.class}, {R.id.navigation_item_gallery, GalleryActivity.class}};
        for (Object[] s : activities) {
            items.performIdentifierAction((Integer) s[0], 0);
            assertEquals(((Class<?>) s[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        items.performIdentifierAction(R.id.navigation_item_about, 0);
        until(() -> shown(a) instanceof AboutFragment);
        a.onBackPressed();
        until(() -> shown(a) instanceof HomeFragment);
    }

    // Signed in, the header shows name, mail, "(Verification Pending)" and the picture over its blurred copy, and opens the profile.
    @Test
    public void signedInHeaderShowsTheProfile() throws Exception {
        String mail = Jobs.signIn("Asha");
        // The picture bytes are read from the backend's image folder under the backend.dir system
        // property. They are sent base64-encoded, with the file named after the signed-in mail.
        byte[] png = Files.readAllBytes(new File(System.getProperty("backend.dir"), "server/img/red.png").toPath());
        new OkHttpClient().newCall(new Request.Builder().url("http://upload-host.example/app/upload_image.php")
                .post(new FormBody.Builder().add("filename", mail + ".png").add("email", mail)
                        .add("image", Base64.getEncoder().encodeToString(png)).build()).build()).execute().close();

        // The lifecycle steps run one by one, leaving visible until after the forced collection.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        System.gc(); // a collection while the header picture loads must not lose it
        MainActivity a = started.visible().get();
        View header = a.findViewById(R.id.headerView);
        until(() -> header.getBackground() instanceof BitmapDrawable); // the first load, before the drawer opens
        until(() -> !a.token.isEmpty());
        a.mDrawerLayout.openDrawer(GravityCompat.START, false);
        TextView shownMail = header.findViewById(R.id.prof_email);
        until(() -> header.getBackground() instanceof BitmapDrawable && shownMail.getText().toString().contains("(Verification Pending)"));
        assertEquals("Asha", ((TextView) header.findViewById(R.id.prof_name)).getText().toString());
        assertTrue(shownMail.getText().toString().startsWith(mail + "\n"));
        ImageView picture = header.findViewById(R.id.prof_circleView);
        // The two bitmaps differ in width, 64 for the picture and 26 for the background copy,
        // which tells the picture and its blurred copy apart.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(26, ((BitmapDrawable) header.getBackground()).getBitmap().getWidth());
        header.performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Signed in, the header click passes the shown mail as the email extra of the profile
        // intent.
        assertEquals(mail, profile.getStringExtra("email"));
    }
}
