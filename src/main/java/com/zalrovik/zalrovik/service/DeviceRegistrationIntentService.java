/*
 * Gets a GCM InstanceID token on the IntentService worker thread and sends it to the API's
 * device-registration call, together with the saved user id, an app key and a platform id. Any
 * non-null intent starts this work, and ZalroVikInstanceIDListenerService starts the service again
 * whenever the token is refreshed.
 */
package com.zalrovik.zalrovik.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.data.ApiClient;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers this device's InstanceID token with the zalroVik API on a
 * separate handler thread.
 */
public class DeviceRegistrationIntentService extends IntentService {

    public DeviceRegistrationIntentService() {
        super("DeviceRegistrationIntentService");
    }

    public static final String ACTION_REGISTER_DEVICE = "com.zalrovik.zalrovik.action.REGISTER_DEVICE";

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only a null intent is skipped; the intent's action is never compared with
        // ACTION_REGISTER_DEVICE.
        if (intent != null) {
            handleActionRegisterDevice();
        }
    }

    private void handleActionRegisterDevice() {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            int platformId = 2;
            final String appKey;
            // The app key depends on the ApiClient.releaseVersion build flag.
            if (ApiClient.releaseVersion) {
                appKey = "YOUR_RELEASE_APP_ID";
            } else {
                appKey = "YOUR_DEBUG_APP_ID";
            }

            // getToken blocks on the network, which is why it runs inside onHandleIntent rather
            // than on the main thread; if it fails with IOException, control goes to the catch
            // below.
            String token = instanceID.getToken(getString(R.string.gcm_senderid),
                    "GCM", null);
            SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // If no user_id has been saved in MyPreferences yet, -1 is sent as the user id.
            Integer userId = prefs.getInt("user_id", -1);
            ApiClient client = new ApiClient(true);
            // The call returns at once and its result arrives later through this callback; a
            // success does nothing, and a failure shows a toast.
            client.zalroVikService.getRegisterDevice(userId, appKey, platformId, token, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {

                    Toast.makeText(DeviceRegistrationIntentService.this.getApplicationContext(), "Failed to register device", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            // A failure to get the token shows a different message from a failure of the API call.
            Toast.makeText(this, "Failed Register Device", Toast.LENGTH_SHORT).show();
        }
    }
}
