/*
 * Tests ViewProfileActivity, opened from the drawer header for a user set up by Jobs.signIn. It
 * covers account verification with a code, changing and removing the picture, and logging out.
 * Each step that raises a dialog uses the dialog helper before tapping a button. The backend is
 * then queried directly to confirm the change on the server side.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static ViewProfileActivity openProfile() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigationView)).getHeaderView(0).findViewById(R.id.headerView).performClick();
        return Jobs.follow(home, ViewProfileActivity.class);
    }

    /**
     * A dialog that has been created but not yet shown, or has already been dismissed, does not
     * count.
     */
    static AlertDialog dialog() throws Exception {
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // The drawer header opens the profile with name and mail; "verification pending" (qid 3) verifies with the code (qid 5).
    @Test
    public void profileShowsUserAndVerifies() throws Exception {
        String mail = Jobs.signIn("Anita");
        ViewProfileActivity profile = openProfile();
        View verify = profile.findViewById(R.id.profile_verify);
        // The verify view appears only after the account-status request returns as pending.
        Jobs.until(verify::isShown);
        assertTrue(Jobs.screen(profile).contains("Anita\n" + mail + "\nVerification pending, tap to verify"));
        verify.performClick();
        AlertDialog code = dialog();
        ((EditText) code.findViewById(R.id.editText_verifiction)).setText(RegisterTest.code(mail));
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The profile screen finishes only after the code is accepted; qid 3 must then report the
        // account as verified.
        Jobs.until(profile::isFinishing);
        assertEquals("Account successfully verified!", ShadowToast.getTextOfLatestToast());
        assertEquals("vstatus1", RegisterTest.ask("qid", "3", "email", mail));
    }

    // Change the picture (pick, crop, upload), remove it (qid 12), log out clears the prefs.
    @Test
    public void pictureIsChangedAndRemovedThenLogOut() throws Exception {
        String mail = Jobs.signIn("Ravi");
        String url = "http://backend.example/app/users/profile_img/" + mail + ".png";
        ViewProfileActivity profile = openProfile();
        profile.findViewById(R.id.profile_profile_pic).performClick();
        // The positive button leads to choosing a new picture, and the negative button, used
        // below, removes it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
        // RegisterTest.pick hands the chosen picture back to the profile screen, which crops and
        // uploads it.
        RegisterTest.pick(profile, RegisterTest.picture());
        Jobs.until(() -> "Profile picture successfully changed!".equals(ShadowToast.getTextOfLatestToast()));
        // The header must end up holding a BitmapDrawable, even with a garbage collection forced
        // during the load.
        System.gc(); // a collection while the new picture loads must not lose it
        Jobs.until(() -> profile.<ImageView>findViewById(R.id.prof_header).getDrawable() instanceof BitmapDrawable);
        // The user's picture URL must serve PNG data after the upload and none after the removal.
        assertTrue(new JsonData(Jobs.app()).getData(url).contains("PNG"));

        profile.findViewById(R.id.profile_profile_pic).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.until(() -> "Profile picture deleted successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new JsonData(Jobs.app()).getData(url).contains("PNG"));

        profile.findViewById(R.id.profile_logout).performClick();
        Jobs.until(profile::isFinishing);
        // Reading "" rather than the default "x" shows that logout stores an empty mail instead of
        // removing the key.
        assertEquals("", Jobs.app().getSharedPreferences("profile", 0).getString("mail", "x"));
    }
}
