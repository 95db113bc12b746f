// Stand-in for Crashlytics Answers' Answers (com.crashlytics.android.answers), which no repository
// serves. It keeps the last event in memory and sends nothing.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers instance = new Answers();

    private CustomEvent lastEvent;

    public static Answers getInstance() {
        return instance;
    }

    public synchronized void logCustom(CustomEvent event) {
        lastEvent = event;
    }
}
