/*
 * Robolectric test of the contest form reached from the home slider. It finds the slide by its
 * title text and opens AdpilContestActivity. It then checks that a missing phone keeps the form
 * open with a prompt, while a complete form closes it with a success toast.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    // The home slide of type 99 opens the contest form, which needs name and phone and closes on "success".
    @Test
    public void contestSlideOpensTheFormThatRegisters() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> slides = new ArrayList<>();
        // The slides arrive after setup, so the search is repeated until a view with the title
        // text is found.
        Jobs.until(() -> {
            a.getWindow().getDecorView().findViewsWithText(slides, "Win a dinner for two", View.FIND_VIEWS_WITH_TEXT);
            return !slides.isEmpty();
        });
        ((SliderLayout) a.findViewById(R.id.product_slider)).setCurrentPosition(1, false);
        ((View) slides.get(0).getParent()).performClick();
        AdpilContestActivity c = Jobs.follow(a, AdpilContestActivity.class);
        ((TextView) c.findViewById(R.id.contact_full_name)).setText("Kiran");
        c.findViewById(R.id.contact_send_btn).performClick();
        assertEquals("Enter all details", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        ((TextView) c.findViewById(R.id.contact_phone)).setText("9876512345");
        c.findViewById(R.id.contact_send_btn).performClick();
        Jobs.until(c::isFinishing);
        assertEquals("Registered successfully!", ShadowToast.getTextOfLatestToast());
    }
}
