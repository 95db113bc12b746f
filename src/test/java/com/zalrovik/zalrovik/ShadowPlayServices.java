package com.zalrovik.zalrovik;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: Play Services is installed, as on a phone, so MainActivity.checkPlayServices passes.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServices {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
