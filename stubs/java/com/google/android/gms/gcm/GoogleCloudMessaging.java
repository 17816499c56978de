/*
 * Stand-in for Google's GCM client (com.google.android.gms:play-services-gcm), which no
 * registry serves: only the constant the app uses.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
