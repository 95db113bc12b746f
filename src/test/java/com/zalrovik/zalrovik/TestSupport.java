package com.zalrovik.zalrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server once per JVM and points the app at it (the zalrovik.api_url and
 * zalrovik.web_url settings), and runs the main looper while the app waits on it.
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

    /** Signs a seed user in at the server through its Facebook route and returns the session. */
    public static String session(String facebookToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/account/login-facebook?access_token=" + facebookToken).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            String body = s.useDelimiter("\\A").next();
            return new com.google.gson.JsonParser().parse(body).getAsJsonObject().get("session").getAsString();
        }
    }

    /** Stores a live session for the seed user as LoginActivity does. */
    public static void storeSession(String facebookToken, int userId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("session", session(facebookToken)).putInt("user_id", userId)
                .putString("connected_via", "Facebook").commit();
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the TextViews shown on screen under a view, in layout order. */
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
