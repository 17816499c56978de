/*
 * Exercises LoginActivity against the backend: logging in from the drawer header after
 * registering, a refused password, an unknown mail, and the forgot-password reset. Each test
 * drives the views as a user would and uses Jobs.until to wait for a dialog, a toast or the
 * activity finishing. It then reads the "profile" shared preferences that a successful login fills
 * and that MainActivity's drawer header shows. enter only fills the two fields, and loginAs pairs
 * it with a freshly built LoginActivity, leaving the tap on login_btn to the caller.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Returning the same activity lets loginAs build, fill and hand it back in one expression.
     */
    static LoginActivity enter(LoginActivity login, String mail, String pass) {
        ((EditText) login.findViewById(R.id.login_e_mail)).setText(mail);
        ((EditText) login.findViewById(R.id.login_pass)).setText(pass);
        return login;
    }

    // A user registered through RegisterActivity logs in from the drawer header; prefs and header show them.
    @Test
    public void registeredUserLogsInFromTheDrawer() throws Exception {
        String mail = Jobs.newMail("login");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        RegisterTest.fill(reg, "Kiran Shetty", mail, "secret123", "secret123", "9876512345");
        reg.findViewById(R.id.register).performClick();
        // Waiting for the AlertDialog means the registration request has returned, and dismissing
        // it leaves the screen clear for the next steps.
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();
        SharedPreferences profile = Jobs.app().getSharedPreferences("profile", 0);
        // Clearing the prefs makes MainActivity start signed out, whatever registration stored, so
        // the header must show the sign-in prompt checked below.
        profile.edit().clear().commit();

        // The controller is kept so that pause().resume() can later rerun the resume step, which
        // refreshes the header from the new prefs.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = home.get().findViewById(R.id.navigationView);
        TextView name = nav.getHeaderView(0).findViewById(R.id.prof_name);
        TextView shownMail = nav.getHeaderView(0).findViewById(R.id.prof_email);
        assertEquals("Sign in to your account", name.getText().toString());
        nav.getHeaderView(0).findViewById(R.id.headerView).performClick();
        // Jobs.follow fails the test unless tapping the header started LoginActivity.
        LoginActivity login = enter(Jobs.follow(home.get(), LoginActivity.class), mail, "secret123");
        login.findViewById(R.id.login_btn).performClick();
        // The activity finishes itself only after a successful login, so the prefs are read after
        // the request is done.
        Jobs.until(login::isFinishing);
        assertEquals(mail, profile.getString("mail", ""));
        assertEquals("Kiran Shetty", profile.getString("name", ""));
        // The stored password must match LoginActivity's own encryptString of the plain text, not
        // the plain text itself.
        assertEquals(login.encryptString("secret123"), profile.getString("pass", ""));
        // The header views were looked up before login, so this shows that the same views are
        // updated on resume.
        home.pause().resume();
        assertEquals("Kiran Shetty", name.getText().toString());
        assertEquals(mail, shownMail.getText().toString());
    }

    static LoginActivity loginAs(String mail, String pass) {
        return enter(Robolectric.buildActivity(LoginActivity.class).setup().get(), mail, pass);
    }

    // A wrong password ("fail") toasts; leaving the field with an unknown mail (qid 2 "email2") offers Register.
    @Test
    public void wrongPasswordAndUnknownMailAreRefused() throws Exception {
        String mail = Jobs.newMail("wrong");
        // Registers the mail directly with qid 1 and the password "x", so any password typed in
        // the form is wrong.
        RegisterTest.ask("qid", "1", "uid", "101", "fname", "Wrong", "email", mail, "passwd", "x", "phone", "9876501234");
        LoginActivity login = loginAs(mail, "notthepass");
        System.setProperty("http.proxyHost", "127.0.0.1"); // plain http is cut off: the password goes over TLS
        System.setProperty("http.proxyPort", "9");
        try {
            login.findViewById(R.id.login_btn).performClick();
            // The toast is the only sign of refusal the test can wait on.
            Jobs.until(() -> "Email and password do not match!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("http.proxyHost");
        }
        // After a refusal the password field is emptied and the activity stays open.
        assertEquals("", ((EditText) login.findViewById(R.id.login_pass)).getText().toString());
        assertFalse(login.isFinishing());

        String unknown = Jobs.newMail("unknown");
        EditText email = login.findViewById(R.id.login_e_mail);
        // Focus enters the mail field and then moves to the password field: the unknown-mail check
        // runs when focus leaves the mail field, not when login is tapped.
        email.requestFocus();
        email.setText(unknown);
        login.findViewById(R.id.login_pass).requestFocus();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(unknown + " is not registered", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The positive button takes the offer to register, and the new RegisterActivity must
        // arrive with the unknown mail already filled in.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle runs the main looper so that the click's start of RegisterActivity is recorded
        // before Jobs.follow reads it.
        Jobs.settle(100);
        assertEquals(unknown, Jobs.follow(login, RegisterActivity.class).<EditText>findViewById(R.id.e_mail).getText().toString());
    }

    // Forgot password (qid 7), reset-code dialog, new password (qid 8) that then logs in.
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String mail = Jobs.newMail("forgot");
        RegisterTest.ask("qid", "1", "uid", "101", "fname", "Forgot", "email", mail, "passwd", "x", "phone", "9876501234");
        // The password is left empty because the reset flow needs only the mail.
        LoginActivity login = loginAs(mail, "");
        login.findViewById(R.id.login_forgot_pass).performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The reset dialog takes the code that RegisterTest.code gives for this mail, plus two
        // matching copies of the new password.
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.pass_reset_code)).setText(RegisterTest.code(mail));
        ((EditText) reset.findViewById(R.id.pass_reset_new_pass)).setText("newpass99");
        ((EditText) reset.findViewById(R.id.pass_reset_new_rptpass)).setText("newpass99");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only once the reset request has returned, so the toast is checked
        // after that.
        Jobs.until(() -> !reset.isShowing());
        assertEquals("Password reset successfully! Please login with the new password", ShadowToast.getTextOfLatestToast());
        LoginActivity again = loginAs(mail, "newpass99");
        again.findViewById(R.id.login_btn).performClick();
        Jobs.until(again::isFinishing);
        // The name in the prefs is the one registered with qid 1, which proves that the new
        // password signed in as that user.
        assertEquals("Forgot", Jobs.app().getSharedPreferences("profile", 0).getString("name", ""));
    }
}
