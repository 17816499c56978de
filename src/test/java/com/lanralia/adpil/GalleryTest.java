/*
 * Robolectric tests of GalleryActivity, run at a tall screen height so every grid cell is laid
 * out. cache writes the cgallery file to choose the data. grid renders the RecyclerView's laid-out
 * children as one string: header text for a TextView child and * for a picture cell, each followed
 * by a bar. That lets one assertion check both the order and the headers.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class GalleryTest {

    private static void cache(String json) throws Exception {
        File cache = Jobs.cache("cgallery");
        Files.write(cache.toPath(), json.getBytes());
    }

    /**
     * Only children that are currently attached are counted, so the result depends on the screen
     * height set for the class.
     */
    private static String grid(RecyclerView rv) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            out.append(c instanceof TextView ? ((TextView) c).getText() : "*").append('|');
        }
        return out.toString();
    }

    // Gallery shows data 3 in a 3-column grid under a header per month, and caches it in cgallery.
    @Test
    public void galleryShowsAlbumUnderMonthHeaders() throws Exception {
        GalleryActivity g = Jobs.follow(Jobs.drawer(R.id.navigation_item_gallery), GalleryActivity.class);
        RecyclerView rv = g.findViewById(R.id.gallery_recycler_view);
        // Twelve children are four month headers plus eight pictures, as the expected string
        // shows.
        Jobs.until(() -> rv.getChildCount() == 12);
        assertEquals("Jun 2025|*|*|*|May 2025|*|*|Mar 2025|*|*|Jan 2025|*|", grid(rv));
        // Children 1 and 3 share a top and child 1 sits left of child 2, so June's three pictures
        // form one row.
        assertEquals(rv.getChildAt(1).getTop(), rv.getChildAt(3).getTop());
        assertTrue(rv.getChildAt(1).getLeft() < rv.getChildAt(2).getLeft());
        assertTrue(new String(Files.readAllBytes(Jobs.cache("cgallery").toPath())).contains("\"album\""));
    }

    // Rule: a header starts at every month change (a month met again gets another), an unparsable date shows its first ten characters; refresh rebuilds them from the server.
    @Test
    public void monthHeadersFollowTheDates() throws Exception {
        cache("{\"album\":[{\"image\":\"img/red.png\",\"post_date\":\"2024-01-05 10:00:00\"},"
                + "{\"image\":\"img/green.png\",\"post_date\":\"2024-01-20 10:00:00\"},"
                + "{\"image\":\"img/blue.png\",\"post_date\":\"2024-02-03 10:00:00\"},"
                + "{\"image\":\"img/red.png\",\"post_date\":\"2024-01-28 10:00:00\"},"
                + "{\"image\":\"img/orange.png\",\"post_date\":\"someday soon\"}]}");
        GalleryActivity g = Jobs.follow(Jobs.drawer(R.id.navigation_item_gallery), GalleryActivity.class);
        RecyclerView rv = g.findViewById(R.id.gallery_recycler_view);
        Jobs.until(() -> rv.getChildCount() > 0);
        // Traced through the dates: both January entries share one header, and February starts
        // another. The later January date gets a new header because the month changed. "someday
        // soon" cut to ten characters becomes "someday so".
        assertEquals("Jan 2024|*|*|Feb 2024|*|Jan 2024|*|someday so|*|", grid(rv));
        shadowOf(g).clickMenuItem(R.id.refresh_page);
        // After refresh, the server album replaces the cached one, giving the same twelve cells as
        // the first gallery test.
        Jobs.until(() -> rv.getChildCount() == 12);
        assertEquals("Jun 2025|*|*|*|May 2025|*|*|Mar 2025|*|*|Jan 2025|*|", grid(rv));
    }

    // Rule: an unreadable cgallery is read, not refetched, and shows an empty grid without the spinner.
    @Test
    public void unreadableCacheShowsEmptyGrid() throws Exception {
        cache("<html>busy</html>");
        GalleryActivity g = Jobs.follow(Jobs.drawer(R.id.navigation_item_gallery), GalleryActivity.class);
        // Checked straight after follow without waiting, since reading the unparsable cache has
        // already ended the loading.
        assertFalse(g.findViewById(R.id.loadingCircle).isShown());
        assertTrue(g.findViewById(R.id.gallery_recycler_view).isShown());
        assertEquals(0, ((RecyclerView) g.findViewById(R.id.gallery_recycler_view)).getChildCount());
    }

    // Rule: an album fetch that fails offline is not kept in cgallery, so the next launch fetches again.
    @Test
    public void failedFetchIsRetriedOnTheNextLaunch() throws Exception {
        MainActivity a = Jobs.drawer(R.id.navigation_item_gallery);
        // offline is reset in finally, so a failed wait does not leave the later launch without
        // network.
        Jobs.offline(true);
        try {
            GalleryActivity g = Jobs.follow(a, GalleryActivity.class);
            Jobs.until(() -> !g.findViewById(R.id.loadingCircle).isShown());
        } finally {
            Jobs.offline(false);
        }
        // A second start from the same MainActivity can only show the full album if the failed
        // attempt left no cgallery copy behind.
        a.mNavigationView.getMenu().performIdentifierAction(R.id.navigation_item_gallery, 0);
        RecyclerView rv = Jobs.follow(a, GalleryActivity.class).findViewById(R.id.gallery_recycler_view);
        Jobs.until(() -> rv.getChildCount() == 12);
    }
}
