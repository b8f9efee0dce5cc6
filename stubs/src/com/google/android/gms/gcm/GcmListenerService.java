// Stand-in for Google Play services' GcmListenerService: a Service whose start intent carries a
// push message; its extras are handed to onMessageReceived(extras "from", extras) on a worker
// thread, then the service stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages.
 */
public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        final Bundle data = extras != null ? extras : new Bundle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(data.getString("from"), data);
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
