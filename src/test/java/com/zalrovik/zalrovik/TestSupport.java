package com.zalrovik.zalrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.MainActivity;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import stubserver.StubServer;

/**
 * Starts the stub server once per JVM and points the app at it (the zalrovik.api_url and
 * zalrovik.web_url settings), runs the main looper while the app waits on it, and holds the helpers
 * the test classes share: signing in to the tabs, taps, back, on-screen texts, the settings.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static synchronized String serverUrl() {
        String url = System.getProperty("zalrovik.api_url");
        if (url == null) {
            try {
                url = StubServer.start(0).url();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("zalrovik.api_url", url);
            System.setProperty("zalrovik.web_url", url);
        }
        return url;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run (and lay out) for a moment. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the view and lets the app answer. */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Presses back and lets the app answer. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        idle();
    }

    /** Pulls the list down: the gesture ends in the layout calling its refresh listener (its spinner needs drawing). */
    public static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Makes an ApiClient request and returns what its callback got. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<Callback<T>> request) {
        Object[] got = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T body, Response response) {
                got[0] = body;
            }

            @Override
            public void failure(RetrofitError error) {
                got[0] = new AssertionError(error.getUrl(), error);
            }
        });
        waitFor("reply", () -> got[0] != null);
        if (got[0] instanceof AssertionError) {
            throw (AssertionError) got[0];
        }
        return (T) got[0];
    }

    /** Signs a seed user in at the server through its Facebook route and returns the session. */
    public static String session(String facebookToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/account/login-facebook?access_token=" + facebookToken).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            String body = s.useDelimiter("\\A").next();
            return new com.google.gson.JsonParser().parse(body).getAsJsonObject().get("session").getAsString();
        }
    }

    /** The app's settings, where LoginActivity keeps the session. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Stores a live session for the seed user as LoginActivity does after a Facebook sign-in. LoginActivity
     * re-checks such a session only while the Facebook SDK holds a token; to reach the tabs, use tabs(...).
     */
    public static void storeSession(String facebookToken, int userId) throws Exception {
        prefs().edit().putString("session", session(facebookToken)).putInt("user_id", userId)
                .putString("connected_via", "Facebook").commit();
    }

    /** Submits the username on the web login page and returns the link it redirects to. */
    public static String webLink(String page, String username) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + username).getBytes("UTF-8"));
        return c.getHeaderField("Location");
    }

    /**
     * Signs the seed user in at the web login page and opens the app from the link that page
     * redirects to, on through the login screen to the tabs, once the Questions tab has loaded.
     */
    public static TabBarActivity tabs(String username) throws Exception {
        String link = webLink(serverUrl() + "/account/login-yahoo-from-app", username);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        TabBarActivity tabs = next(next(main, LoginActivity.class), TabBarActivity.class);
        ListView questions = tabs.findViewById(R.id.list_questions);
        waitFor("questions", () -> questions.getCount() > 1);
        return tabs;
    }

    /** Signs the seed user in (see tabs) and shows the tab at the index. */
    public static TabBarActivity tab(String username, int index) throws Exception {
        TabBarActivity tabs = tabs(username);
        // Straight to the page: the tab bar's smooth scroll only moves when the screen is drawn.
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        return tabs;
    }

    /** The fragment on top of a tab. */
    public static Fragment top(TabBarActivity tabs, int index) {
        List<Fragment> stack = tabs.getContainerAtIndex(index).getChildFragmentManager().getFragments();
        return stack.get(stack.size() - 1);
    }

    /** Sends the activity to the back and brings it to the front again, as a resume of the app does. */
    public static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** Waits until the given activity starts another and starts that one, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the TextViews shown on screen under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        return texts;
    }

    /** Adds the texts of the TextViews shown on screen under a view to the list, in layout order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
