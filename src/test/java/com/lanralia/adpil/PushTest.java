/*
 * Robolectric tests of push handling: MainActivity and GcmIDListener sending the instance-ID token
 * to the backend, and GcmIntentService turning each delivered message into a notification or
 * cache-file deletions, chosen by its "mid" extra. Messages pass through deliver, which creates
 * one GcmIntentService per test on first use and starts it again with each Intent. notifications
 * reads the shadow NotificationManager, and left lists what remains in the cache directory.
 * serverHasToken reads the backend class's static tokens set by reflection.
 */
package com.lanralia.adpil;

import static com.lanralia.adpil.Jobs.app;
import static com.lanralia.adpil.Jobs.cache;
import static com.lanralia.adpil.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static {
        // URLConnection accepts a content handler factory only once per JVM and throws an Error on
        // a second call, which the empty catch swallows so a later load of this class in the same
        // JVM still starts.
        try { // as on Android, URL.getContent() gives the response stream (the JVM makes AWT images of PNGs)
            // The handler ignores the MIME type and hands back the raw input stream for every
            // content type.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    /**
     * The message tests create all six files before delivering, and left() returns the sorted
     * names still present to compare against the set each mid should leave.
     */
    static final String[] CACHES = {"cabout", "ccontact", "cgallery", "cproducts", "creviews", "home_posts"};

    // MainActivity sends the instance-ID token with qid 11 and keeps sent_app_token on "tokensuccess".
    @Test
    public void mainActivitySendsThePushToken() throws Exception {
        // setup drives the activity to resumed, and that is what starts the token send.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences profile = app().getSharedPreferences("profile", 0);
        // The flag becomes true only after the server's reply, so waiting on it also waits for the
        // send to finish.
        until(() -> profile.getBoolean("sent_app_token", false));
        // The token is fetched with the same empty entity and scope and null extras as the app,
        // and must now be in the backend's set.
        assertTrue(serverHasToken(InstanceID.getInstance(app()).getToken("", "", null)));
    }

    // A token already sent (sent_app_token) is not sent again.
    @Test
    public void sentTokenIsNotSentAgain() throws Exception {
        // commit writes synchronously, so the flag is stored before MainActivity reads preferences
        // during setup.
        app().getSharedPreferences("profile", 0).edit().putBoolean("sent_app_token", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no condition to wait on, the test gives background work 2000 ms and then checks
        // that no send happened.
        Jobs.settle(2000);
        assertFalse(serverHasToken(InstanceID.getInstance(app()).getToken("", "", null)));
    }

    // A token refresh (GcmIDListener) sends the token with qid 11.
    @Test
    public void tokenRefreshSendsTheToken() throws Exception {
        // Flags 0 and start id 1; the refresh handler sends the token in the background.
        Robolectric.buildService(GcmIDListener.class).create().startCommand(0, 1);
        String token = InstanceID.getInstance(app()).getToken("", "", null);
        // The send is asynchronous, so the test polls the backend until the token shows up.
        until(() -> serverHasToken(token));
    }

    // Mid 0 posts the message as a notification that opens the app, also once a newer one is posted.
    @Test
    public void messagePostsANotification() throws Exception {
        deliver(new Intent().putExtra("mid", "0").putExtra("title", "Today only").putExtra("message", "Neer Dosa at half price")
                .putExtra("image", "noimage"));
        // The first notification is captured before the second delivery so its content intent can
        // be tested after a newer post.
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Today only", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Neer Dosa at half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        deliver(new Intent().putExtra("mid", "0").putExtra("title", "Tonight").putExtra("message", "Live music")
                .putExtra("image", "noimage"));
        // Sending the older notification's PendingIntent must still start MainActivity, which the
        // shadow application records as the next started activity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf((Application) app()).getNextStartedActivity().getComponent().getClassName());
    }

    // Mid 1 with an image URL posts a big-picture notification and drops the posts and gallery caches;
    // an image that fails to load posts nothing.
    @Test
    public void imageMessageShowsTheBigPicture() throws Exception {
        // All cache files are created first so left() shows exactly which ones the mid 1 message
        // removes.
        for (String name : CACHES) {
            cache(name).createNewFile();
        }
        deliver(new Intent().putExtra("mid", "1").putExtra("title", "New dish").putExtra("message", "Try the Goli Baje")
                .putExtra("image", "http://cdn.example/app/img/orange.png"));
        // The image is loaded in the background, so the notification appears later and the count
        // is polled.
        until(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Try the Goli Baje", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // Only cgallery and home_posts are expected to be gone; the other four files survive the
        // mid 1 message.
        assertEquals(new TreeSet<>(Arrays.asList("cabout", "ccontact", "cproducts", "creviews")), left());

        // Two more image messages follow; missing.png is expected to fail, and green.png to
        // succeed after it.
        deliver(new Intent().putExtra("mid", "1").putExtra("title", "Lost").putExtra("message", "No picture")
                .putExtra("image", "http://cdn.example/app/img/missing.png"));
        deliver(new Intent().putExtra("mid", "1").putExtra("title", "Later").putExtra("message", "Kori Rotti")
                .putExtra("image", "http://cdn.example/app/img/green.png"));
        // Three notifications in all: the first picture, the failed "Lost" one, and "Later".
        until(() -> notifications().size() == 3);
        for (Notification later : notifications().getAllNotifications()) { // the failed load shows its own text alone
            String title = later.extras.getString(Notification.EXTRA_TITLE);
            // The title is the assertion message; a picture must be present exactly when the title
            // is not "Lost".
            assertEquals(title, !title.equals("Lost"), later.extras.getParcelable(Notification.EXTRA_PICTURE) != null);
            // Each of the three must carry EXTRA_TEXT, or toString throws, and only the "Lost" one
            // has "No picture" as its text.
            assertEquals(title.equals("Lost"), "No picture".equals(later.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        }
    }

    // Mids 2 to 7 delete their screens' cache files and post nothing.
    @Test
    public void cacheMessagesDeleteTheirFiles() throws Exception {
        // Each row is a mid followed by the file names it must remove; mid 7 removes two files.
        String[][] drops = {{"2", "cproducts"}, {"3", "cgallery"}, {"4", "creviews"}, {"5", "ccontact"}, {"6", "cabout"},
                {"7", "home_posts", "cgallery"}};
        for (String[] drop : drops) {
            // The files are recreated for each row, so every mid is checked against the full set
            // of six.
            for (String name : CACHES) {
                cache(name).createNewFile();
            }
            deliver(new Intent().putExtra("mid", drop[0]));
            Set<String> expected = new TreeSet<>(Arrays.asList(CACHES));
            // subList(1, length) skips the mid itself; for {"7","home_posts","cgallery"} the
            // expected set is cabout, ccontact, cproducts and creviews.
            expected.removeAll(Arrays.asList(drop).subList(1, drop.length));
            assertEquals("mid " + drop[0], expected, left());
        }
        // Across all six mids, no notification may have been posted.
        assertEquals(0, notifications().size());
    }

    /**
     * JUnit makes a new test instance for each test, so the field starts null and each test gets a
     * fresh service.
     */
    private ServiceController<GcmIntentService> service; // one running service gets each test's messages

    /**
     * setClass makes the Intent explicit for GcmIntentService, and withIntent replaces the
     * controller's intent before every startCommand.
     */
    private void deliver(Intent message) {
        // create runs only once; later messages reach the same created service through
        // startCommand.
        if (service == null) {
            service = Robolectric.buildService(GcmIntentService.class).create();
        }
        service.withIntent(message.setClass(app(), GcmIntentService.class)).startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * cache("x") is used only for its parent directory; the file itself need not exist. A TreeSet
     * makes the comparison independent of listing order.
     */
    private static Set<String> left() {
        return new TreeSet<>(Arrays.asList(cache("x").getParentFile().list()));
    }

    /**
     * Robolectric loads test classes in its own sandbox loader, so going through the system class
     * loader reaches the backend class the running server uses. The lookup holds the Class
     * object's monitor while reading the set.
     */
    private static boolean serverHasToken(String token) throws Exception {
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer");
        java.lang.reflect.Field tokens = server.getDeclaredField("tokens");
        tokens.setAccessible(true);
        synchronized (server) {
            return ((Set<?>) tokens.get(null)).contains(token);
        }
    }
}
