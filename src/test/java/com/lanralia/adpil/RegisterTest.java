/*
 * Robolectric tests of registration: the flow from LoginActivity to a verified account with a
 * profile picture, the field checks RegisterActivity makes before any request, and the prompt for
 * a mail that already has an account. The static helpers are shared with other tests. ask sends a
 * JSON query straight to the backend through JsonData, and code reads back the current
 * verification code for a mail. picture writes a PNG to pick, pick answers the image picker and
 * confirms the crop dialog, and fill sets the five form fields.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Arguments alternate key and value and keys must be Strings; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. For example, ask("qid", "3", "email", m)
     * sends {"qid":"3","email":m}. The reply is trimmed so that callers can compare it exactly.
     */
    static String ask(Object... keyValues) throws Exception {
        JSONObject q = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            q.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JsonData(Jobs.app()).sendReceiveRegistrationData(q.toString()).trim();
    }

    /**
     * The qid 3 reply has an eight-character prefix before the encrypted code, so the reply must
     * be at least eight characters long; the rest is decrypted with SecretMF.
     */
    static String code(String mail) throws Exception {
        String s = ask("qid", "3", "email", mail);
        return new String(new SecretMF().decrypt(s.substring(8)));
    }

    static Uri picture() throws Exception {
        // A solid red 90x60 bitmap gives the picker a real, non-empty image; PNG is lossless, so
        // the quality argument of 100 has no effect.
        Bitmap b = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(Jobs.app().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static void pick(Activity a, Uri uri) {
        // Reading the next activity-for-result consumes the request RegisterActivity started, and
        // it must be a pick action.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The result carries the picture's Uri as its data. The crop dialog that follows is
        // confirmed with its positive button, so pick must be called right after the picture
        // button was tapped.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The parameter order matches the form: name, mail, password, repeated password, phone.
     */
    static void fill(Activity a, String name, String mail, String pass, String rpt, String phone) {
        ((EditText) a.findViewById(R.id.full_name)).setText(name);
        ((EditText) a.findViewById(R.id.e_mail)).setText(mail);
        ((EditText) a.findViewById(R.id.pass)).setText(pass);
        ((EditText) a.findViewById(R.id.rpt_pass)).setText(rpt);
        ((EditText) a.findViewById(R.id.phone)).setText(phone);
    }

    // Log in -> Register with a picked and cropped picture, resend the code, verify; the server holds user, picture, verified flag.
    @Test
    public void registersWithPictureAndVerifies() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_reg_btn).performClick();
        // follow is given the login screen and the class it should have started, and returns the
        // RegisterActivity opened by the button.
        RegisterActivity reg = Jobs.follow(login, RegisterActivity.class);
        reg.findViewById(R.id.reg_profile_pic).performClick();
        pick(reg, picture());
        // newMail gives a mail tagged "reg", so repeated runs do not clash with accounts already
        // on the server.
        String mail = Jobs.newMail("reg");
        fill(reg, "Meera Rao", mail, "password1", "password1", "9876501234");
        reg.findViewById(R.id.register).performClick();
        // The verification dialog appears only after the server replies to the registration, so
        // the test waits for its code field.
        Jobs.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editText_verifiction) != null);
        TextView asks = ShadowDialog.getLatestDialog().findViewById(R.id.textView_verification);
        // startsWith is used because the prompt continues after the mail.
        assertTrue(asks.getText().toString().startsWith("Please enter the 4 digit verification code sent to " + mail));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button asks for a new code, and the toast confirms it. code(mail) is called
        // after this, so it reads the resent code.
        Jobs.until(() -> ("New code sent to " + mail).equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.editText_verifiction)).setText(code(mail));
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity finishes only after the server accepts the code.
        Jobs.until(reg::isFinishing);
        assertEquals("Successfully created new account!", ShadowToast.getTextOfLatestToast());
        // Once the account is verified, the same qid 3 query answers exactly "vstatus1" instead of
        // a code.
        assertEquals("vstatus1", ask("qid", "3", "email", mail));
        // The password goes to qid 6 as the hex of its encryption, and a good login replies
        // "success" followed by the stored full name.
        assertEquals("successMeera Rao", ask("qid", "6", "uid", "101", "email", mail, "passwd", SecretMF.bytesToHex(new SecretMF().encrypt("password1"))));
        // PNG files start with a signature that contains the letters PNG, so this checks that an
        // image was uploaded under the mail's name.
        assertTrue(new JsonData(Jobs.app()).getData("http://backend.example/app/users/profile_img/" + mail + ".png").contains("PNG"));
    }

    // All fields, passwords match, email, phone length and 1234567890 stop the request; short passwords are cleared.
    @Test
    public void fieldChecksStopTheRequest() throws Exception {
        // The activity is opened directly; no login screen is needed for the field checks.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText pass = reg.findViewById(R.id.pass), phone = reg.findViewById(R.id.phone);
        // An empty phone is enough to trigger the "fill all" toast.
        fill(reg, "Meera", "meera@mail.example", "password1", "password1", "");
        reg.findViewById(R.id.register).performClick();
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast());
        fill(reg, "Meera", "meera@mail.example", "password1", "password2", "9876501234");
        reg.findViewById(R.id.register).performClick();
        // getError returns a CharSequence or null, and String.valueOf turns a missing error into
        // "null" so the comparison fails clearly.
        assertEquals("Passwords do not match!", String.valueOf(((EditText) reg.findViewById(R.id.rpt_pass)).getError()));
        fill(reg, "Meera", "meera@mail", "password1", "password1", "9876501234");
        reg.findViewById(R.id.register).performClick();
        assertEquals("Email not valid!", String.valueOf(((EditText) reg.findViewById(R.id.e_mail)).getError()));
        // Nine digits is too short, and 1234567890 is rejected even though it has ten digits.
        for (String bad : new String[] {"987650123", "1234567890"}) {
            // The error is cleared each round, so the assertion sees this input's error and not
            // the one left from the previous round.
            phone.setError(null);
            fill(reg, "Meera", "meera@mail.example", "password1", "password1", bad);
            reg.findViewById(R.id.register).performClick();
            assertEquals("Phone number not valid!", String.valueOf(phone.getError()));
        }
        // None of the bad inputs may reach the server, so no verification dialog exists.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // "short12" has seven characters, one under the minimum of eight.
        pass.setText("short12");
        pass.requestFocus();
        // Moving focus away from the password field triggers its length check, which sets the
        // error and empties the field.
        phone.requestFocus();
        assertEquals("Enter min 8 characters", String.valueOf(pass.getError()));
        assertEquals("", pass.getText().toString());
    }

    // Leaving the email field with a registered mail (qid 2) offers Sign in.
    @Test
    public void takenMailOffersSignIn() throws Exception {
        String mail = Jobs.newMail("taken");
        // The account is created straight through qid 1 so the mail is already taken; the password
        // value is never used again.
        ask("qid", "1", "uid", "101", "fname", "Taken", "email", mail, "passwd", "x", "phone", "9876501234");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText email = reg.findViewById(R.id.e_mail);
        // Focus enters the email field before the text is set, so moving focus to the name field
        // counts as leaving it, and that starts the qid 2 check.
        email.requestFocus();
        email.setText(mail);
        reg.findViewById(R.id.full_name).requestFocus();
        // The prompt appears only after the server replies, so the test waits for an AlertDialog.
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog taken = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mail + " already has an account.", ((TextView) taken.findViewById(android.R.id.message)).getText().toString());
        // The positive button is Sign in, and it closes RegisterActivity.
        taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.until(reg::isFinishing);
    }
}
