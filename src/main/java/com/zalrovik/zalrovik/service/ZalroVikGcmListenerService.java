package com.zalrovik.zalrovik.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives a push and stores what it points at under the keys TabBarActivity.openPushedContent
 * reads; the content opens on the activity's next resume. Push data values arrive as strings.
 */
public class ZalroVikGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        SharedPreferences.Editor editor = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        putId(editor, "nType", data.getString("type_id"));
        putId(editor, "pushQuestionId", data.getString("question_id"));
        putId(editor, "pushUserId", data.getString("follower_id"));
        putId(editor, "pushAskerId", data.getString("asker_id"));
        editor.commit();
    }

    private static void putId(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putInt(key, Integer.parseInt(value));
        }
    }
}
