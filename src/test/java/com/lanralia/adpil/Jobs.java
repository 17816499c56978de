package com.lanralia.adpil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: waiting for background loads, following started intents, reading the screen. */
final class Jobs {

    private Jobs() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A screen's cache file (app_directory under the cache dir), its folder made. */
    static File cache(String name) {
        File dir = new File(app().getCacheDir(), "app_directory");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Runs the main looper and lets background work go on until the condition holds (15 s at most). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper for a while, for loads that show no end of their own. */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Takes the phone off the network (true) or back on it: requests go to a proxy port where nothing listens. */
    static void offline(boolean off) {
        for (String scheme : new String[]{"http", "https"}) {
            if (off) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    /** Picks the drawer item offline until its load has failed (failed holds), then again online until loaded holds. */
    static void failedOpenIsRetried(MainActivity a, int item, Callable<Boolean> failed, Callable<Boolean> loaded) throws Exception {
        offline(true);
        try {
            a.mNavigationView.getMenu().performIdentifierAction(item, 0);
            until(failed);
        } finally {
            offline(false);
        }
        a.onBackPressed();
        a.mNavigationView.getMenu().performIdentifierAction(item, 0);
        until(loaded);
    }

    /** Holds the background tasks started from now on, until leaveThenRun lets them finish. */
    static PausedExecutorService holdTasks() {
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        return held;
    }

    /** Leaves the shown screen (back) and lets its exit end, then runs the held tasks and their results. */
    static void leaveThenRun(Activity a, PausedExecutorService held) throws Exception {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.runAll();
        settle(100);
    }

    /** Launches MainActivity and picks the drawer item, as the user does. */
    static MainActivity drawer(int item) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.mNavigationView.getMenu().performIdentifierAction(item, 0);
        settle(100);
        return home;
    }

    /** The fragment that MainActivity shows in its container. */
    static Object shown(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Starts, resumes and shows the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** All the text that the view and its shown children display, one line each. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** A mail that no earlier test used: the backend stand-in keeps its users for the whole run. */
    static String newMail(String name) {
        return name + System.nanoTime() + "@mail.example";
    }

    /** Registers a new user (qid 1) and signs them in as LoginActivity does (prefs "profile"); returns the mail. */
    static String signIn(String name) throws Exception {
        String mail = newMail(name), pass = SecretMF.bytesToHex(new SecretMF().encrypt("secret123"));
        String reply = new JsonData(app()).sendReceiveRegistrationData(new JSONObject().put("qid", "1")
                .put("uid", app().getString(R.string.companyID)).put("fname", name).put("email", mail)
                .put("passwd", pass).put("phone", "9876501234").toString());
        if (!reply.startsWith("regsuccess")) {
            fail("registration failed: " + reply);
        }
        app().getSharedPreferences("profile", 0).edit().putString("mail", mail).putString("pass", pass)
                .putString("name", name).commit();
        return mail;
    }
}
