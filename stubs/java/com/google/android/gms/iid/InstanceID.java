/*
 * Stand-in for Google's instance ID client (com.google.android.gms:play-services-iid), which no
 * registry serves: the token is made at random once for this install and kept in preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Ignores all getToken arguments and returns one random token kept in preferences; Google's client
 * fetches tokens from its servers.
 */
public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            String token = prefs.getString("token", "");
            if (token.equals("")) {
                byte[] bytes = new byte[33];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
                if (!prefs.edit().putString("token", token).commit()) {
                    throw new IOException("Token could not be saved");
                }
            }
            return token;
        }
    }
}
