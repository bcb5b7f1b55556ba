// Stand-in for Google Cloud Messaging (play-services-gcm, not served): only the constant the app uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
