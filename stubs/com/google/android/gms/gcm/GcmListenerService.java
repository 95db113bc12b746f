// Stand-in for GCM's GcmListenerService (com.google.android.gms.gcm), which no served artifact
// holds: each intent that starts the service is one incoming message; its "from" extra is the
// sender and the other extras are the message data, handed to onMessageReceived on a worker thread.
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
