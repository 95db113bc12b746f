package com.zalrovik.zalrovik;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: Play Services is installed, as on a phone, so MainActivity.checkPlayServices passes
 * and the Google sign-in client finds it (both ask GooglePlayServicesUtilLight).
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
