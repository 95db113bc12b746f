/*
 * Exercises the routes into TabBarActivity against the test server: the launcher start, the in-app
 * web login, a login link, Facebook and Google sign-in, the stored-session check and drawer
 * logout. Activities are built with Robolectric; next reads the activity each one starts, and
 * tabsFor confirms the User parcel it carried. The Facebook and Google paths feed LoginActivity
 * the result intents their sign-in screens would return, with the Facebook SDK's result built
 * through reflection. setUp clears any current Facebook token so one test's sign-in does not carry
 * into the next.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.next;
import static com.zalrovik.zalrovik.TestSupport.prefs;
import static com.zalrovik.zalrovik.TestSupport.texts;
import static com.zalrovik.zalrovik.TestSupport.waitFor;
import static com.zalrovik.zalrovik.TestSupport.webLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.whl.handytabbar.HandyTabBar;
import com.zalrovik.zalrovik.model.User;
import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.MainActivity;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * The ways in: the start, web login, the login link, Facebook, Google, the stored session check and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The page the web sign-in button loads; the link tests build their redirect links from it.
     */
    private static final String WEB_LOGIN = "/account/login-yahoo-from-app?fs=1";

    private String server;

    @Before
    public void setUp() {
        server = TestSupport.serverUrl();
        // The reset is guarded because only tests that initialize the SDK set a token.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /** The tabs the login screen opens, for the given user. */
    private static TabBarActivity tabsFor(Activity login, int userId) {
        TabBarActivity tabs = next(login, TabBarActivity.class);
        assertEquals(userId, ((User) tabs.getIntent().getParcelableExtra("User")).userId);
        return tabs;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the class itself are searched, and the first one
        // getDeclaredMethods gives with that name and argument count is used.
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A Class target means a static method, so the receiver is null.
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static ActivityController<LoginActivity> login() {
        // setup drives the activity through create, start and resume before the test uses it.
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Taps the Facebook button and returns the Facebook SDK's sign-in with a token for it, as its activity would. */
    private static void facebookSignIn(LoginActivity login, String token) throws Exception {
        View button = login.findViewById(R.id.button_facebook);
        // The click waits until the button reports the two read permissions, which are set after
        // startup.
        waitFor("permissions", () -> Arrays.asList("public_profile", "email").equals(call(button, "getPermissions")));
        button.performClick();
        Intent request = shadowOf(login).getNextStartedActivity();
        Object loginRequest = request.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                (Collection<String>) call(loginRequest, "getPermissions"), null, null, null, null, null);
        // The SDK's own request from the started intent is reused to build a token result, as if
        // its login screen had succeeded.
        Object result = call(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult", loginRequest, accessToken);
        // receiveResult delivers the result to the activity as the answer to the intent it
        // started.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
    }

    /** Taps the Google button and returns the sign-in service's result. */
    private static void googleResult(LoginActivity login, int resultCode, Intent result) {
        login.findViewById(R.id.button_google).performClick();
        // The started activity is the Google sign-in screen, answered here with the given code and
        // data.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), resultCode, result);
    }

    @Test
    public void startStoresTheAppSettingsAndOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        LoginActivity login = next(main, LoginActivity.class);
        // MainActivity stores the server settings before opening login: launch screen index 0, the
        // live page built from the server URL, and sport lists as JSON text.
        assertEquals(0, prefs().getInt("nf_launch_screen", -1));
        assertEquals(server + "/live", prefs().getString("nf_live_webview_url", null));
        assertTrue(prefs().getString("nf_active_qna_sports", "").contains("\"3\":\"NFL\""));
        assertTrue(prefs().getString("nf_projection_sports", "").contains("\"name\":\"NHL\""));
        // MainActivity finishes once it hands over to login.
        assertTrue(main.isFinishing());
        assertTrue(texts(login.getWindow().getDecorView()).containsAll(Arrays.asList("SIGN IN ON THE WEB", "SIGN IN WITH GOOGLE")));
    }

    @Test
    public void webLoginStoresTheSessionAndOpensTheTabs() throws Exception {
        LoginActivity login = login().get();
        WebView web = login.findViewById(R.id.login_webview);
        login.findViewById(R.id.button_yahoo).performClick();
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(server + WEB_LOGIN, page);
        assertEquals(View.VISIBLE, web.getVisibility());
        String link = webLink(page, "sam");
        // True means the WebViewClient takes the redirect for user id 2 instead of loading it.
        assertTrue(login.myWebClient.shouldOverrideUrlLoading(web, link));
        TabBarActivity tabs = tabsFor(login, 2);
        // The session id in the link's query is what gets stored.
        assertEquals(Uri.parse(link).getQueryParameter("session_id"), prefs().getString("session", null));
        assertEquals("Yahoo", prefs().getString("connected_via", null));
        assertEquals("QUESTIONS", ((TextView) ((Toolbar) tabs.findViewById(R.id.toolbar)).findViewById(R.id.toolbar_title)).getText().toString());
        // Five tabs and pager pages and nine drawer groups; index 8 is the group drawerLogout
        // taps.
        assertEquals(5, ((HandyTabBar) tabs.findViewById(R.id.tab_bar)).getChildCount());
        assertEquals(5, ((ViewPager) tabs.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(9, ((ExpandableListView) ((DrawerLayout) tabs.findViewById(R.id.drawer_layout)).findViewById(R.id.navList))
                .getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void loginLinkOpensTheTabs() throws Exception {
        String link = webLink(server + WEB_LOGIN, "riley");
        // A VIEW intent with the link goes through MainActivity to login and signs in user id 3
        // without the web view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        tabsFor(next(main, LoginActivity.class), 3);
    }

    @Test
    public void linksWithoutTheIdsOrWithMoreParametersOpenLogin() throws Exception {
        // A link without the ids opens login but stores no session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("j1zh9u7k://login?auth=yahoo"))).setup().get();
        next(main, LoginActivity.class);
        assertNull(prefs().getString("session", null));
        // An extra parameter after the ids still signs in.
        String link = webLink(server + WEB_LOGIN, "riley") + "&source=web";
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        tabsFor(next(main, LoginActivity.class), 3);
    }

    @Test
    public void facebookTokenSignsInThroughTheServer() throws Exception {
        LoginActivity login = login().get();
        facebookSignIn(login, "fb-token-morgan");
        tabsFor(login, 4);
        // The sign-in method is stored with the session.
        assertEquals("Facebook", prefs().getString("connected_via", null));
    }

    @Test
    public void googleAuthCodeSignsInThroughTheServer() throws Exception {
        LoginActivity login = login().get();
        googleResult(login, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
                "{\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g\",\"serverAuthCode\":\"google-code-morgan\"}")));
        tabsFor(login, 4);
        assertEquals("Google", prefs().getString("connected_via", null));
    }

    @Test
    public void deadStoredSessionLogsOutOnResume() {
        prefs().edit().putString("session", "dead").putInt("user_id", 2).putString("connected_via", "Yahoo").commit();
        LoginActivity login = login().get();
        // A stored session the server rejects is cleared on resume, and no tabs are started.
        waitFor("logout", () -> !prefs().contains("session"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unknownFacebookTokenSignsTheDeviceOutOfFacebook() throws Exception {
        LoginActivity login = login().get();
        facebookSignIn(login, "fb-token-nobody");
        // A token the server does not know clears the Facebook token and connected_via, with no
        // tabs opened.
        waitFor("logout", () -> AccessToken.getCurrentAccessToken() == null && !prefs().contains("connected_via"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void cancelledGoogleSignInShowsAnError() {
        LoginActivity login = login().get();
        googleResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals("Error authenticating with Google Plus", ShadowToast.getTextOfLatestToast());
        // A cancelled status shows the toast and hides the progress holder again.
        waitFor("indicator hidden", () -> login.progressBarHolder.getVisibility() == View.GONE);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void drawerLogoutEndsTheSession() throws Exception {
        TestSupport.storeSession("fb-token-sam", 2);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // A session and a Facebook token are both set so logout has each to clear; the tabs open
        // at once because a session is stored.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-sam", FacebookSdk.getApplicationId(), "fb-user", null, null, null, null, null, null));
        ActivityController<LoginActivity> login = login();
        TabBarActivity tabs = tabsFor(login.get(), 2);
        ExpandableListView drawer = tabs.findViewById(R.id.navList);
        // Group 8 is the last of the nine drawer groups counted in the web login test.
        drawer.getExpandableListAdapter().getGroupView(8, false, null, drawer).performClick();
        Intent logout = shadowOf(tabs).getNextStartedActivity();
        assertTrue(tabs.isFinishing());
        // The login screen is single-task, so Android hands the intent to the one running under the tabs.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, tabs.getPackageManager().getActivityInfo(logout.getComponent(), 0).launchMode);
        // The logout intent goes to the same LoginActivity, which then clears the session and the
        // Facebook token.
        login.newIntent(logout);
        waitFor("logout", () -> !prefs().contains("session"));
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
