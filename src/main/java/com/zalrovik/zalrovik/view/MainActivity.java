/*
 * Shows the launch screen, checks that Google Play Services is usable, and then requests app
 * settings from the API. On success the settings are written to the "MyPreferences"
 * SharedPreferences before the login step runs. If the request fails, the login step still runs,
 * without storing settings. The login step opens LoginActivity and finishes this activity. If the
 * launch intent's data carries session_id and user_id parameters, that session is first saved to
 * the same preferences for the login screen to read. When Play Services is missing, no settings
 * request is made, so the login screen is never reached from here.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class MainActivity extends FragmentActivity {

    private MainFragment mainFragment;

    /**
     * Request code handed to the Play Services error dialog, so the result of its resolution comes
     * back tagged with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //Check if Google Play Services are installed.
        if (checkPlayServices()) {

            ApiClient apiClient = new ApiClient(false);

            // Both callbacks end in startLoginProcess, so a failed settings request only skips
            // storing settings. On success the settings are committed first, because
            // handleAppSettings runs before the login screen is started.
            apiClient.zalroVikService.getAppSettings(new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    handleAppSettings(jsonObject);
                    startLoginProcess();
                }

                @Override
                public void failure(RetrofitError error) {
                    startLoginProcess();
                }
            });

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if Google Play Services are installed.
        if (checkPlayServices()) {

            Intent restartIntent = this.getIntent();
            restartIntent.getData();
            getIntent().getDataString();

        }
    }

    /**
     * Check if Google Play Services are installed, and display an error if they aren't.
     * @return true if the device has Google Play services available, false otherwise
     */
    private boolean checkPlayServices() {
        // Returns false in both failing cases. A recoverable error shows the resolution dialog and
        // leaves this activity open; any other error finishes it. Either way the caller skips the
        // settings request.
        boolean deviceSupported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            deviceSupported = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.i("This device is not supported.");
                finish();
            }
        }
        return deviceSupported;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Finishing right after starting LoginActivity removes this activity from the back stack, so
     * Back from the login screen does not return here.
     */
    private void startLoginProcess() {

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

        String openUrl = getIntent().getDataString();

        // A link without both parameters opens the login screen and leaves the stored login as it
        // is; parameters after the user id are not part of it.
        if (openUrl != null && openUrl.contains("session_id=") && openUrl.contains("&user_id=")) {

            // For data ending "?session_id=abc&user_id=42&ref=x", this split leaves
            // "abc&user_id=42&ref=x". The next split gives "abc" and "42&ref=x", and the split on
            // "&" keeps "42".
            String[] first_sub_array = openUrl.split("session_id=");

            String[] second_sub_array = first_sub_array[1].split("&user_id=");

            String session = second_sub_array[0];

            String userId = second_sub_array[1].split("&")[0];


            SharedPreferences myPrefs = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();

            if (myPrefs.getString("session", null) != null) editor.remove("session");
            editor.putString("session", session);

            if (myPrefs.getInt("user_id", -1) != -1) editor.remove("user_id");
            // Integer.parseInt needs the user id to be a decimal int; any other text throws
            // NumberFormatException here.
            editor.putInt("user_id", Integer.parseInt(userId));

            if (myPrefs.getString("connected_via", null) != null) editor.remove("connected_via");
            // Records a fixed provider value, since only this link path sets the login.
            editor.putString("connected_via", "Yahoo");

            // commit writes synchronously, so the values are on disk before LoginActivity starts
            // and reads them.
            editor.commit();

        }

        startActivity(intent);
        finish();

    }

    /**
     * Maps the start screen setting to a tab index: Questions 0, Projections 1, Live 2, News 3, Profile 4,
     * and stores it together with the other app settings.
     * @param response - The JsonObject that contains app-related information
     */
    private void handleAppSettings(JsonObject response){

        JsonObject settingsObject = Utils.getJsonObjectNullSafe(response.get("settings"));
        // When the settings object comes back null, nothing is written, and values stored on an
        // earlier launch stay in place.
        if(settingsObject != null) {

            JsonElement activeProjectionsElement = settingsObject.get("active_projections");
            JsonObject qnaSportsObj = Utils.getJsonObjectNullSafe(settingsObject.get("active_qna_sports"));
            String liveWebViewUrl = Utils.getStringNullSafe(settingsObject.get("live_webview_url"), "");
            String minimum_version = Utils.getStringNullSafe(settingsObject.get("minimum_version"), "");
            Integer launchVal = Utils.getIntNullSafe(settingsObject.get("start_screen"));
            Gson GSON = new Gson();
            // Gson turns the sports data into JSON text so it can be stored as a preference
            // string; Gson writes a null input as the text null.
            String qnaString = GSON.toJson(qnaSportsObj);
            String projectionString = GSON.toJson(activeProjectionsElement);

            LoginActivity.LaunchScreen requestedScreen = LoginActivity.LaunchScreen.valueOf(launchVal);
            // A requested screen that matches none of the cases below keeps index 0, the Questions
            // tab.
            int launchScreenInt = 0;

            switch (requestedScreen) {
                case QUESTIONS:
                    launchScreenInt = 0;
                    break;
                case PROJECTIONS:
                    launchScreenInt = 1;
                    break;
                case LIVE:
                    launchScreenInt = 2;
                    break;
                case NEWS:
                    launchScreenInt = 3;
                    break;
                case PROFILE:
                    launchScreenInt = 4;
                    break;
            }

            // Save minimum app version needed and the int index of the launch screen
            SharedPreferences myPrefs = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString("nf_minimum_version", minimum_version);
            editor.putString("nf_live_webview_url", liveWebViewUrl);
            editor.putInt("nf_launch_screen", launchScreenInt);
            editor.putString("nf_active_qna_sports", qnaString);
            editor.putString("nf_projection_sports", projectionString);
            editor.commit();
        }
    }

    public static class MainFragment extends Fragment {

        public MainFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.activity_main, container, false);
            return rootView;
        }
    }
}
