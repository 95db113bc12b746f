package com.zalrovik.zalrovik;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Holds the application context for code that has none (ApiClient) and the analytics trackers.
 */
public class zalroVikApplication extends Application {

    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

    private static Context context;

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Made on first use, then the same tracker is returned for that name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
