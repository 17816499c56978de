/*
 * Checks that RegisterActivity and LoginActivity encrypt the same text to the same lowercase hex,
 * decrypt it back, and read a four-digit code from a qid 1 reply after its first ten characters.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretMFTest {

    // SecretMF: the app's encryption is stable hex that decrypts back, the server's codes decrypt to 4 digits, bad hex gives "".
    @Test
    public void passwordsAndCodesRoundTrip() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String hex = reg.encryptString("password with 24 letters");
        // The hex must be whole multiples of 32 hex digits.
        assertTrue(hex.matches("([0-9a-f]{32})+"));
        assertEquals(hex, login.encryptString("password with 24 letters"));
        assertEquals("password with 24 letters", login.decryptString(hex));

        String reply = RegisterTest.ask("qid", "1", "uid", "101", "fname", "Code", "email", Jobs.newMail("code"), "passwd", hex, "phone", "9876501234");
        assertTrue(reply.startsWith("regsuccess"));
        assertTrue(reg.decryptString(reply.substring(10)).matches("[0-9]{4}"));
        // Dropping two hex digits removes one byte, so decryption fails and gives "".
        assertEquals("", reg.decryptString(hex.substring(2)));
    }
}
