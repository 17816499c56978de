/*
 * Checks, under Robolectric, that opening the gallery from the drawer and tapping its fourth image
 * starts ImagePostDetails on all eight album images, positioned at that image, with the title
 * hidden.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    // Tapping a gallery image opens ImagePostDetails on the album's images at that image.
    @Test
    public void galleryTapOpensTheViewerAtThatImage() throws Exception {
        GalleryActivity g = Jobs.follow(Jobs.drawer(R.id.navigation_item_gallery), GalleryActivity.class);
        RecyclerView rv = g.findViewById(R.id.gallery_recycler_view);
        List<View> images = new ArrayList<>();
        // The list is rebuilt on every pass because rows appear only after the background load
        // lays them out, and only SimpleDraweeView children count.
        Jobs.until(() -> {
            images.clear();
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (rv.getChildAt(i) instanceof SimpleDraweeView) {
                    images.add(rv.getChildAt(i));
                }
            }
            return images.size() >= 4;
        });
        // Index 3 is the fourth image, which is why the pager must open at item 3.
        images.get(3).performClick();
        ImagePostDetails viewer = Jobs.follow(g, ImagePostDetails.class);
        ViewPager pager = viewer.findViewById(R.id.image_pager);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertFalse(viewer.findViewById(R.id.image_title).isShown());
    }
}
