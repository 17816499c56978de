/*
 * Robolectric tests of the reviews screen in MainActivity: submitting, updating and deleting a
 * review while signed in, the login prompt while signed out, reading and refreshing the creviews
 * cache, and leaving or refreshing while background requests are held back. The Jobs helpers sign
 * in, open the screen from the drawer, flatten view texts with screen, and pause background tasks.
 * Some assertions check the backend directly through JsonData.getReviewsData.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    // Signed in, a submitted review heads the refetched list; with it the dialog offers UPDATE and DELETE.
    @Test
    public void signedInUserSubmitsThenDeletesAReview() throws Exception {
        // signIn returns the mail it used, and that mail goes into the review text so the review
        // can be found without mixing it up with reviews from other runs.
        String mail = Jobs.signIn("Nila");
        MainActivity a = Jobs.drawer(R.id.navigation_item_reviews);
        RecyclerView list = a.findViewById(R.id.reviewsListRV);
        // The first list must load before the button is tapped, so the dialog knows whether this
        // user already has a review.
        Jobs.until(() -> list.getChildCount() > 0);
        a.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // A user with no review yet is offered SUBMIT.
        assertEquals("SUBMIT", ((Button) d.findViewById(R.id.reviews_send_btn)).getText().toString());
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) d.findViewById(R.id.review_text)).setText("Lovely kadubu " + mail);
        d.findViewById(R.id.reviews_send_btn).performClick();
        // The new review must head the refetched list; a row reads as name, rating, and text, each
        // followed by a newline, with a rating of 4 shown as "4".
        Jobs.until(() -> list.getChildCount() > 0 && Jobs.screen(list.getChildAt(0)).equals("Nila\n4\nLovely kadubu " + mail + "\n"));
        assertTrue(new JsonData(a).getReviewsData().contains(mail));
        // A second tap, now that the user has a review, opens the dialog as UPDATE with the saved
        // text filled in.
        a.findViewById(R.id.fab).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("UPDATE", ((Button) d.findViewById(R.id.reviews_send_btn)).getText().toString());
        assertEquals("Lovely kadubu " + mail, ((TextView) d.findViewById(R.id.review_text)).getText().toString());
        d.findViewById(R.id.reviews_delete_btn).performClick();
        Jobs.until(() -> "Review successfully deleted".equals(ShadowToast.getTextOfLatestToast()));
        // After the delete toast, the backend's reviews no longer contain the mail.
        assertFalse(new JsonData(a).getReviewsData().contains(mail));
    }

    // Signed out, the review button offers Log in / Sign up, and Log in opens LoginActivity.
    @Test
    public void signedOutReviewButtonOffersLogInOrSignUp() throws Exception {
        // No signIn call comes first, so the screen runs signed out.
        MainActivity a = Jobs.drawer(R.id.navigation_item_reviews);
        a.findViewById(R.id.fab).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is Sign up; the positive one is Log in.
        assertEquals("Sign up", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the activity start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Rule: creviews is read instead of fetching, an unreadable copy shows the empty-list message, refresh refetches and re-caches.
    @Test
    public void cachedCopyIsReadAndRefreshRefetches() throws Exception {
        File cache = Jobs.cache("creviews");
        // The cache holds text that is not reviews JSON; the screen reads it instead of fetching,
        // so it shows the empty-list message.
        Files.write(cache.toPath(), "<html>busy</html>".getBytes());
        MainActivity a = Jobs.drawer(R.id.navigation_item_reviews);
        assertTrue(Jobs.screen(a).contains("There are no reviews to display. Please add a review."));
        // Refresh bypasses the cache, and the loading circle stays visible while the fetch runs.
        shadowOf(a).clickMenuItem(R.id.refresh_page);
        assertTrue(a.findViewById(R.id.loadingCircle).isShown());
        Jobs.until(() -> ((RecyclerView) a.findViewById(R.id.reviewsListRV)).getChildCount() > 0);
        assertFalse(Jobs.screen(a).contains("There are no reviews"));
        // The refetched reply, with its "reviews" key, has replaced the unreadable copy in the
        // cache file.
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("\"reviews\""));
    }

    // Rule: refreshing or leaving before the list arrives is safe; a reply that fails offline is not kept, so the next open fetches again.
    @Test
    public void earlyRefreshOrLeaveIsSafeAndAFailedFetchIsRetried() throws Exception {
        // Background tasks are paused before the screen opens, so its first fetch has not returned
        // when refresh is tapped.
        PausedExecutorService background = Jobs.holdTasks();
        MainActivity a = Jobs.drawer(R.id.navigation_item_reviews);
        shadowOf(a).clickMenuItem(R.id.refresh_page);
        // The paused executor is handed over so the held requests finish only around leaving the
        // screen, which must not crash.
        Jobs.leaveThenRun(a, background);
        // The first condition tells when a failed attempt has ended (loading circle hidden), and
        // the second tells when a later open's fetch has filled the list. The test reads the
        // fragment's v and recyclerView fields directly.
        Jobs.failedOpenIsRetried(a, R.id.navigation_item_reviews, () -> !a.reviewsFragment.v.findViewById(R.id.loadingCircle).isShown(),
                () -> a.reviewsFragment.recyclerView.getChildCount() > 0);
    }

    // Rule: leaving Reviews before a submitted review's reply arrives is safe.
    @Test
    public void leavingBeforeTheSubmitReplyIsSafe() throws Exception {
        Jobs.signIn("Asha");
        MainActivity a = Jobs.drawer(R.id.navigation_item_reviews);
        // Waiting for the list means the user's review state is known before the dialog opens.
        Jobs.until(() -> a.reviewsFragment.recyclerView.getChildCount() > 0);
        a.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(5);
        // Tasks are paused only after the list has loaded, so the only request held is the submit.
        PausedExecutorService background = Jobs.holdTasks();
        d.findViewById(R.id.reviews_send_btn).performClick();
        Jobs.leaveThenRun(a, background);
    }
}
