/*
 * Signs the user in through Facebook, Google or a web login page, then confirms the session with
 * the server before opening TabBarActivity. Each provider path writes session, user_id and
 * connected_via into the "MyPreferences" shared preferences and then calls verifySession, which on
 * success calls getUserInfo to build a User and LeaderboardUser and start the next screen. The
 * activity and its nested fragment share state both ways: the activity owns the Google client, the
 * web client and the loading overlay, while the fragment supplies that overlay view and owns the
 * WebView and spinner that the activity and web client reach into. On resume or a new intent the
 * stored connected_via decides whether the session is re-checked, and a "logout" extra clears it
 * through the server instead. LaunchScreen maps integer codes to screens.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.zalrovik.zalrovik.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends FragmentActivity {
    private LoginFragment loginFragment;
    /**
     * Assigned in onCreate after the fragment transaction is committed; commit only schedules the
     * transaction, so the fragment's onCreateView, which passes this client to its WebView, runs
     * after the field is set.
     */
    public myWebClient myWebClient;
    private static String DEV_CALLBACK_URL = "http://dev.sportsapp.example/account/login-yahoo-from-app?p=test_user&fs=1";
    /**
     * Read once at class load from the "zalrovik.web_url" system property, falling back to the
     * built-in host; the web login button uses this only when ApiClient.releaseVersion is true,
     * otherwise DEV_CALLBACK_URL.
     */
    private static String CALLBACK_URL = System.getProperty("zalrovik.web_url", "https://www.sportsapp.example") + "/account/login-yahoo-from-app?fs=1";

    private static String googleAppId = "YOUR_GOOGLE_SERVER_CLIENT_ID";
    /**
     * Request code for the Google sign-in screen; onActivityResult uses it to tell the Google
     * result apart from results it hands to super.
     */
    private static final int RC_SIGN_IN = 0;
    protected GoogleSignInClient mGoogleSignInClient;
    /**
     * Never assigned by the activity itself: LoginFragment.onCreateView sets it, so
     * showLoadingIndicator and hideLoadingIndicator depend on the fragment's view having been
     * created first.
     */
    public FrameLayout progressBarHolder;

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a first start; after recreation the fragment manager has already
        // restored the fragment, and adding another would stack a second copy, so the existing one
        // is looked up by its container id instead.
        if (savedInstanceState == null) {
            // Add the login fragment on initial activity setup
            loginFragment = new LoginFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, loginFragment)
                .commit();
        } else {
            // Or set the fragment from restored state info
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // requestServerAuthCode makes Google return a one-time code for the given server client
        // id; finishGoogleLogin posts that code to the server, which creates the app session.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestServerAuthCode(googleAppId)
            .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        myWebClient = new myWebClient();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Opens an analytics session that onStop closes; the "Logged in" event in verifySession is
        // logged inside it.
        FlurryAgent.onStartSession(this, FLURRY_API_KEY);
        // Runs on every start, so a previously signed-in Google account finishes login without the
        // user pressing a button.
        signInSilently();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A true "logout" extra tears the session down through logout. Any other new intent
        // re-checks the stored provider; for example, connected_via "Yahoo" shows the overlay and
        // calls verifySession.
        boolean logout = intent.getBooleanExtra("logout", false);
        intent.removeExtra("logout");
        if (logout) {
            loginFragment.logout();
        } else {
            loginFragment.validateAuthentication(loginFragment.authenticationSource());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks the stored session each time the activity returns to the foreground; an empty
        // connected_via or "Google" matches no branch in validateAuthentication, and Google logins
        // are resumed by signInSilently in onStart instead.
        loginFragment.validateAuthentication(loginFragment.authenticationSource());
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // responseCode is not checked here; a cancelled or failed sign-in produces a failed task,
        // and getResult in handleSignInResult throws, which takes the error path.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

            handleSignInResult(task);
        } else {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    private void signInSilently() {
        // Only a successful task is handed on; when no account was signed in before, the failure
        // is ignored and the login screen stays as it is.
        mGoogleSignInClient.silentSignIn()
            .addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        handleSignInResult(task);
                    }
                }
            });
    }

    /**
     * Exchanges the Google server auth code for an app session. Only a response whose "error" is
     * present and equal to 0 is stored; any other response just hides the overlay.
     */
    public void finishGoogleLogin(String authCode) {
        showLoadingIndicator();
        ApiClient apiClient = new ApiClient(false);
        apiClient.zalroVikService.postGoogleLogin(authCode, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {

                hideLoadingIndicator();

                if (jsonObject != null) {
                    JsonElement errorCode = jsonObject.get("error");
                    // For example, {"error":0,"session":"abc","user":{"user_id":42}} stores
                    // session "abc", user_id 42 and connected_via "Google". apply updates the
                    // in-memory preferences at once, so verifySession, which reads them next, sees
                    // these values.
                    if (errorCode != null && errorCode.getAsInt() == 0) {
                        String sesh = jsonObject.get("session").getAsString();
                        JsonObject userObj = jsonObject.get("user").getAsJsonObject();
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("session", sesh);
                        editor.putInt("user_id", userObj.get("user_id").getAsInt());
                        editor.putString("connected_via", "Google");
                        editor.apply();
                        loginFragment.verifySession();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoadingIndicator();
                Toast.makeText(getApplicationContext(), "Error authenticating with Google Plus", Toast.LENGTH_LONG).show();
                // Logging out on failure also signs the Google client out, because logout checks
                // the stored connected_via.
                loginFragment.logout();
            }
        });
    }

    private void signInWithGoogle() {
        // The overlay shown here is hidden again by handleSignInResult on error or by the
        // callbacks of finishGoogleLogin.
        showLoadingIndicator();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) throws when the task failed, for example when the user
            // backs out; the catch below handles that and any other exception raised while
            // finishing the login.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            finishGoogleLogin(account.getServerAuthCode());
        } catch (Exception e) {
            hideLoadingIndicator();
            Toast.makeText(getApplicationContext(), "Error authenticating with Google Plus", Toast.LENGTH_LONG).show();
            loginFragment.logout();
        }
    }

    private void showLoadingIndicator() {
        // Fades the overlay in over 200 ms; progressBarHolder must already have been set by the
        // fragment.
        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(200);
        progressBarHolder.setAnimation(inAnimation);
        progressBarHolder.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        // Mirror of showLoadingIndicator: fades out over 200 ms and then removes the overlay from
        // layout with GONE.
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(200);
        progressBarHolder.setAnimation(outAnimation);
        progressBarHolder.setVisibility(View.GONE);
    }

    /**
     * Pulls the session and user id out of the web login's redirect URL. The URL must contain
     * "session_id=", "&user_id=" and "&auth=" in that order, or an index is out of range; the user
     * id must be numeric for parseInt.
     */
    private void parseURL(String url) {
        String[] first_sub_array = url.split("session_id=");
        String[] second_sub_array = first_sub_array[1].split("&user_id=");
        // For "...session_id=abc&user_id=42&auth=xyz" the splits give "abc&user_id=42&auth=xyz",
        // then "abc" and "42&auth=xyz", then "42" and "xyz", so session is "abc" and userId "42".
        String[] third_sub_array = second_sub_array[1].split("&auth=");

        String session = second_sub_array[0];
        String userId = third_sub_array[0];

        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Each key is removed if present and then written in the same editor; the put leaves the
        // new value in the key when the editor commits.
        if (settings.getString("session", null) != null) {
            editor.remove("session");
        }

        editor.putString("session", session);

        if (settings.getInt("user_id", -1) != -1) {
            editor.remove("user_id");
        }

        editor.putInt("user_id", Integer.parseInt(userId));
        if (settings.getString("connected_via", null) != null) {
            editor.remove("connected_via");
        }
        editor.putString("connected_via", "Yahoo");
        // commit writes synchronously before verifySession reads user_id and connected_via back
        // out.
        editor.commit();

        // Hides the web login page once its redirect has been consumed, uncovering the login
        // buttons again.
        loginFragment.webView.setVisibility(View.INVISIBLE);
        loginFragment.verifySession();
    }

    /**
     * Static nested fragment holding the login UI; it reaches the activity through getActivity or
     * the cached mActivity to use the overlay, the Google client and the web client.
     */
    public static class LoginFragment extends Fragment {
        private CallbackManager callbackManager;
        private LoginActivity mActivity;
        private ProgressBar progressBar;
        private WebView webView;
        /**
         * Set by logout and cleared only in its server success callback; while it is true,
         * validateAuthentication does nothing, so onResume and onNewIntent cannot re-validate a
         * session that is being torn down.
         */
        private boolean loggingOut;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The SDK is initialised before the application id is set and before the callback
            // manager is created; the id comes from a constant when ApiClient.releaseVersion is
            // true, otherwise from resources.
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            if (ApiClient.releaseVersion) {
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            } else {
                FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));
            }

            // Receives the Facebook login activity result forwarded by this fragment's
            // onActivityResult and dispatches it to the callback registered on the button.
            callbackManager = CallbackManager.Factory.create();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.activity_login, container, false);

            // Cached because the Facebook and session callbacks below call the overlay methods on
            // it.
            mActivity = (LoginActivity) getActivity();

            //WebView setup for Yahoo API call
            webView = (WebView) view.findViewById(R.id.login_webview);
            // JavaScript is enabled for the web login page, and cache and history are cleared so
            // each login loads fresh pages; the view stays hidden until the web login button is
            // pressed.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.clearCache(true);
            webView.setWebViewClient(mActivity.myWebClient);
            webView.clearHistory();
            webView.setVisibility(View.INVISIBLE);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

            // Facebook setup
            final LoginButton facebookButton = (LoginButton) view.findViewById(R.id.button_facebook);
            facebookButton.setFragment(this);
            // Drops the button's own icon and uses the app's drawable as the whole background.
            facebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            facebookButton.setBackgroundResource(R.drawable.register_facebook);

            ApiClient apiClient = new ApiClient(false);
            // Read permissions come from the server. For example,
            // {"permissions":["email","public_profile"]} sets those two; a missing "permissions"
            // entry for which the helper returns null sets an empty list. The list is set only
            // when this response arrives.
            apiClient.zalroVikService.getFacebookPermissions(new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    List<String> permissionList = new ArrayList<>();
                    JsonArray permissionJson = Utils.getJsonArrayNullSafe(jsonObject.get("permissions"));
                    if (permissionJson != null) {
                        for (JsonElement permission : permissionJson) {
                            permissionList.add(permission.getAsString());
                        }
                    }

                    facebookButton.setReadPermissions(permissionList);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error authenticating with Facebook", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // A Facebook token is exchanged for an app session. With a "session" in the reply, the
            // session and user id are stored and verified; otherwise only connected_via "Facebook"
            // is stored before logout, so that logout's provider check also signs out of Facebook.
            facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken accessToken = loginResult.getAccessToken();

                    mActivity.showLoadingIndicator();
                    ApiClient apiClient = new ApiClient(false);
                    apiClient.zalroVikService.getFacebookLogin(accessToken.getToken(), new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            // The overlay shown before this request is hidden later by the
                            // verifySession or logout callbacks, not here.
                            if (getActivity() != null) {
                                SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();

                                if (jsonObject != null) {
                                    if (jsonObject.get("session") != null) {
                                        String sesh = jsonObject.get("session").getAsString();
                                        JsonObject userObj = jsonObject.get("user").getAsJsonObject();
                                        editor.putString("session", sesh);
                                        editor.putInt("user_id", userObj.get("user_id").getAsInt());
                                        editor.putString("connected_via", "Facebook");
                                        editor.apply();
                                        LoginFragment.this.verifySession();
                                    } else {
                                        editor.putString("connected_via", "Facebook");
                                        editor.apply();
                                        LoginFragment.this.logout();
                                    }
                                } else {
                                    editor.putString("connected_via", "Facebook");
                                    editor.apply();
                                    LoginFragment.this.logout();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (getActivity() != null) {
                                Toast.makeText(LoginFragment.this.getActivity(), "Error authenticating with Facebook", Toast.LENGTH_LONG).show();
                            }
                            mActivity.hideLoadingIndicator();
                        }
                    });
                }

                // Cancel and error leave the screen unchanged and show no message.
                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) { }
            });

            ImageView yahooButton = (ImageView) view.findViewById(R.id.button_yahoo);
            yahooButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shows the spinner and WebView and loads the release or development login
                    // URL; myWebClient then watches the page's redirects for the success scheme.
                    progressBar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    String url = ApiClient.releaseVersion ? CALLBACK_URL : DEV_CALLBACK_URL;
                    webView.loadUrl(url);
                }
            });

            // Google sign-in runs in the activity, which owns the sign-in client and the request
            // code.
            ImageView googleButton = (ImageView) view.findViewById(R.id.button_google);
            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity) getActivity()).signInWithGoogle();
                }
            });

            ImageView blurb = (ImageView) view.findViewById(R.id.imageview_blurb);
            blurb.setImageResource(R.drawable.register_blurb);
            ImageView football = (ImageView) view.findViewById(R.id.imageview_thumbnail);
            football.setImageResource(R.drawable.register_football);

            ((LoginActivity) getActivity()).progressBarHolder = (FrameLayout) view.findViewById(R.id.progressBarHolder);

            return view;
        }

        /**
         * FragmentActivity routes results of requests started from this fragment here; every such
         * result is passed to the Facebook callback manager.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Checks with the server that the user_id stored in shared preferences has a valid session,
         * and if it does, gets the user record.
         */
        private void verifySession() {
            if (getActivity() != null) {
                SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                // With no stored id the default -1 is sent to the server.
                Integer userId = settings.getInt("user_id", -1);
                final String connectedVia = settings.getString("connected_via", "");

                ApiClient apiClient = new ApiClient(true);
                apiClient.zalroVikService.getValidLoggedIn(userId, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        mActivity.hideLoadingIndicator();
                        if (jsonObject != null) {
                            JsonElement erElement = jsonObject.get("error");
                            if (erElement != null) {
                                String jsonString = Utils.getStringNullSafe(erElement, "");
                                // The "error" element, read as a string, must be exactly "0"; for
                                // example, "2", a missing element or a null body all end in
                                // logout.
                                if (jsonString.equals("0")) {
                                    if (getActivity() != null) {
                                        Map<String, String> loginMap = new HashMap<>();
                                        loginMap.put("oAuth Method", connectedVia);
                                        FlurryAgent.logEvent("Logged in", loginMap);

                                        getUserInfo();
                                    }
                                } else {
                                    logout();
                                }
                            } else {
                                logout();
                            }
                        } else {
                            logout();
                        }
                    }

                    // A network failure only hides the overlay, leaving the stored session in
                    // place for the next check.
                    @Override
                    public void failure(RetrofitError error) {
                        mActivity.hideLoadingIndicator();
                    }
                });
            }
        }

        /**
         * Returns an empty string when no provider is stored; needs an attached activity.
         */
        private String authenticationSource() {
            return getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                    .getString("connected_via", "");
        }

        /**
         * Does nothing while a logout request is pending. Both branches compare the argument, the
         * stored connected_via. The Facebook branch also needs a current Facebook access token.
         */
        private void validateAuthentication(String authType) {
            if (!loggingOut) {
                // Matching ignores case, so "facebook" also counts. The Facebook branch checks
                // only that a token exists; validity of the app session is left to verifySession.
                if (authType.equalsIgnoreCase("Facebook")) {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    if (token != null) {
                        mActivity.showLoadingIndicator();
                        verifySession();
                    }
                } else if (authType.equalsIgnoreCase("Yahoo")) {
                    mActivity.showLoadingIndicator();
                    verifySession();
                }
            }
        }

        /**
         * Requires an attached activity; otherwise nothing happens and loggingOut keeps its value.
         */
        private void logout() {
            if (getActivity() != null) {
                loggingOut = true;
                SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                String authType = settings.getString("connected_via", "");

                // Signs out of the provider recorded in connected_via before the server call;
                // "Yahoo" or an empty value needs no SDK sign-out.
                if (authType.equalsIgnoreCase("Facebook")) {
                    LoginManager.getInstance().logOut();
                }
                else if (authType.equalsIgnoreCase("Google")) {
                    GoogleSignInClient client = ((LoginActivity) getActivity()).mGoogleSignInClient;
                    client.signOut();
                }

                Integer userId = settings.getInt("user_id", -1);

                mActivity.showLoadingIndicator();
                ApiClient apiClient = new ApiClient(true);
                // The stored keys are removed only after the server confirms; on failure they and
                // loggingOut are left as they were.
                apiClient.zalroVikService.getLogout(userId, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        mActivity.hideLoadingIndicator();
                        if (getActivity() != null) {
                            SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.remove("session");
                            editor.remove("user_id");
                            editor.remove("connected_via");
                            editor.commit();
                        }

                        loggingOut = false;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mActivity.hideLoadingIndicator();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Error validating session", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

        /**
         * Fetches the full user record for the stored user_id. A body with no "error" or with
         * "error" 0 goes to handleUserInfo; for example, {"error":3} or a null body ends in
         * logout.
         */
        public void getUserInfo() {
            SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            Integer userId = settings.getInt("user_id", -1);
            ApiClient apiClient = new ApiClient(true);
            apiClient.zalroVikService.getUser(userId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {

                    if (jsonObject != null) {
                        JsonElement errorElement = jsonObject.get("error");
                        if (errorElement != null && errorElement.getAsInt() != 0) {
                            LoginFragment.this.logout();
                        } else {
                            LoginFragment.this.handleUserInfo(jsonObject);
                        }
                    } else {
                        LoginFragment.this.logout();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error getting user info", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        public void getPremiumStatus() {
            ApiClient apiClient = new ApiClient(true);
            // A non-null reply goes to handlePremiumStatus, which saves the premium fields and
            // then continues to getUserInfo; a network failure stops the chain silently.
            apiClient.zalroVikService.getPremiumStatus(new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {

                    if (jsonObject != null) {
                        LoginFragment.this.handlePremiumStatus(jsonObject);
                    } else {
                        LoginFragment.this.logout();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        /**
         * Builds the User and its overall leaderboard entry from one response and then starts
         * TabBarActivity. Without a "user" object no screen is started.
         */
        public void handleUserInfo(JsonObject response) {
            JsonObject userJson = Utils.getJsonObjectNullSafe(response.get("user"));
            if (userJson != null) {
                User user = new User(userJson);

                JsonObject reputationJson = Utils.getJsonObjectNullSafe(response.get("reputation"));
                if (reputationJson != null) {
                    user.questionsAnswered = Utils.getIntNullSafe(reputationJson.get("qna_gradable_answers"));
                    user.questionsAsked = Utils.getIntNullSafe(reputationJson.get("qna_gradable_questions"));
                    user.comments = Utils.getIntNullSafe(reputationJson.get("qna_gradable_question_comments"));
                    // "is_following" is read from the top level of the response, not from the
                    // reputation object, but only when a reputation object is present.
                    user.followedByLoggedInUser = Utils.getBooleanNullSafe(response.get("is_following"));
                }

                LeaderboardUser overallLeaderboardUser = new LeaderboardUser();
                overallLeaderboardUser.user = user;

                JsonElement rankingJson = response.get("rankings");
                if (rankingJson instanceof JsonArray) {
                    JsonArray rankingsArray = (JsonArray) rankingJson;
                    for (JsonElement jsonElement : rankingsArray) {
                        if (jsonElement instanceof JsonObject) {
                            JsonObject rankingObject = (JsonObject) jsonElement;
                            String leaderboard = Utils.getStringNullSafe(rankingObject.get("leaderboard_name"), "-");
                            // Only the entry named "Overall" is used; an entry with no name
                            // defaults to "-" and is skipped. For
                            // [{"leaderboard_name":"Weekly","rank":9},{"leaderboard_name":"Overall","rank":5,"score":120}]
                            // the result is rank 5, score 120; if several entries are named
                            // "Overall", the last one wins.
                            if (leaderboard.equals("Overall")) {
                                overallLeaderboardUser.rank = Utils.getIntNullSafe(rankingObject.get("rank"));
                                overallLeaderboardUser.score = Utils.getIntNullSafe(rankingObject.get("score"));
                            }
                        }
                    }
                }

                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), TabBarActivity.class);
                    intent.putExtra("User", user);
                    intent.putExtra("LeaderboardUser", overallLeaderboardUser);
                    startActivity(intent);
                }
            }
        }

        /**
         * Stores the premium "type" and "name" as premium_status and premium_display, or both as
         * empty strings when "premium" is absent, and in either case calls getUserInfo afterwards.
         */
        public void handlePremiumStatus(JsonObject jsonObject) {
            SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            JsonObject premiumJson = Utils.getJsonObjectNullSafe(jsonObject.get("premium"));
            if (premiumJson != null) {
                String premiumStatus = Utils.getStringNullSafe(premiumJson.get("type"), "");
                String premiumDisplay = Utils.getStringNullSafe(premiumJson.get("name"), "");

                if (getActivity() != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("premium_status", premiumStatus);
                    editor.putString("premium_display", premiumDisplay);
                    editor.apply();
                }
            } else {
                if (getActivity() != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("premium_status", "");
                    editor.putString("premium_display", "");
                    editor.apply();
                }
            }
            LoginFragment.this.getUserInfo();
        }
    }

    /**
     * Inner, not static, so it can call the activity's parseURL and reach loginFragment's spinner.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handledSuccessUrl = false;
            // The spinner is shown at each navigation and hidden again in onPageFinished.
            loginFragment.progressBar.setVisibility(View.VISIBLE);

            // The redirect scheme that marks a finished login depends on ApiClient.releaseVersion,
            // like the start URL in the web login button.
            String successUrl = ApiClient.releaseVersion ? "j1zh9u7k://" : "nqbgch58://";

            if (url != null && url.startsWith(successUrl)) {
                parseURL(url);
                handledSuccessUrl = true;
            }
            // Returning true for the success scheme keeps the WebView from trying to load that URL
            // itself; any other URL returns false and loads normally.
            return handledSuccessUrl;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner when a page finishes loading; a finished URL that carries the
            // success scheme is also parsed here.
            loginFragment.progressBar.setVisibility(View.INVISIBLE);
            String successUrl = ApiClient.releaseVersion ? "j1zh9u7k://" : "nqbgch58://";

            if (url != null && url.startsWith(successUrl)) {
                loginFragment.progressBar.setVisibility(View.INVISIBLE);
                parseURL(url);
            }
        }
    }

    /**
     * Screen codes 100 to 104, looked up by number through valueOf(int).
     */
    public enum LaunchScreen {
        QUESTIONS(100),
        PROJECTIONS(101),
        LIVE(102),
        NEWS(103),
        PROFILE(104);

        /**
         * Filled in the static block rather than the constructor, because the constants are
         * created before this field's initializer runs and the map would still be null inside the
         * constructor.
         */
        private static Map<Integer, LaunchScreen> map = new HashMap<>();
        private int screen;

        LaunchScreen(int screen) {
            this.screen = screen;
        }

        static {
            for (LaunchScreen screen : LaunchScreen.values()) {
                map.put(screen.screen, screen);
            }
        }

        /**
         * Overloads the built-in valueOf(String); returns null for a code with no constant, for
         * example 105.
         */
        public static LaunchScreen valueOf(int launchScreen) {
            return map.get(launchScreen);
        }
    }
}
