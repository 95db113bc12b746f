// Stand-in for Flurry's FlurryAgent (com.flurry.android): the served versions lack
// onStartSession(Context, String). It keeps the last event in memory and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static String lastEventName;
    private static Map<String, String> lastEventParams;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, String>());
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        lastEventName = eventName;
        lastEventParams = new HashMap<String, String>(parameters);
    }
}
