// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): the only version with
// these classes (8.4.0) clashes with Play Services 16 at run time. It keeps the last hit in memory
// and sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private Map<String, String> lastHit;

    Tracker() {
    }

    public synchronized void send(Map<String, String> params) {
        lastHit = new HashMap<String, String>(params);
    }
}
