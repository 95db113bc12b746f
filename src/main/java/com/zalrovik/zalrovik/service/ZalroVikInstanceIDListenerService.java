package com.zalrovik.zalrovik.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ZalroVikInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated; re-registers the device.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server
        Intent intent = new Intent(this, DeviceRegistrationIntentService.class);
        // The intent carries no action; the registration service only needs it to be non-null.
        startService(intent);

    }
}
