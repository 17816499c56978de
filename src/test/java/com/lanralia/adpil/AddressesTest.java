/*
 * Robolectric test that writes three addresses to the server through RegisterTest.ask, opens the
 * address editor from the profile screen and changes the second field. It then reads the record
 * back from the server. The same qid 17 request both writes the record (action 3) and reads it
 * (action 1).
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

    // The profile's "manage addresses" loads the three saved addresses (qid 17 action 1) and saves edits (action 3).
    @Test
    public void profileAddressesLoadAndSave() throws Exception {
        String mail = Jobs.signIn("Sunil");
        // Writing the record before the screen opens gives the editor known starting values.
        RegisterTest.ask("qid", "17", "email", mail, "action", "3", "ad1", "1 Hill Road", "ad2", "2 Lake Road", "ad3", "3 Fort Road");
        ViewProfileActivity profile = ProfileTest.openProfile();
        profile.findViewById(R.id.profile_manage_addresses).performClick();
        AddressesActivity addresses = Jobs.follow(profile, AddressesActivity.class);
        EditText ad1 = addresses.findViewById(R.id.checkout_add1), ad2 = addresses.findViewById(R.id.checkout_add2);
        EditText ad3 = addresses.findViewById(R.id.checkout_add3);
        // The fields fill only after the reply arrives, so the test waits on the second one before
        // checking the others.
        Jobs.until(() -> ad2.getText().toString().equals("2 Lake Road"));
        // Joining with "|" compares the first and third fields in one assertion.
        assertEquals("1 Hill Road|3 Fort Road", ad1.getText() + "|" + ad3.getText());
        ad2.setText("22 New Road");
        addresses.findViewById(R.id.fab).performClick();
        Jobs.until(() -> "Addresses successfully updated!".equals(ShadowToast.getTextOfLatestToast()));
        // Reading from the server rather than from the screen proves that the edit was saved.
        JSONObject saved = new JSONObject(RegisterTest.ask("qid", "17", "email", mail, "action", "1")).getJSONObject("address");
        assertEquals("1 Hill Road|22 New Road|3 Fort Road", saved.getString("address1") + "|" + saved.getString("address2") + "|" + saved.getString("address3"));
    }
}
