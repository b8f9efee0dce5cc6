/*
 * Handles incoming GCM push messages whose "data" extra holds a JSON string, and turns them into
 * local broadcasts and system notifications. A message with push_type 0 shows its "status" text as
 * a general notification. Any other push_type is an order update: for the four known status codes
 * it broadcasts the order id and status inside the app, and it posts a notification only when
 * in-app notifications are enabled. sendNotification picks the screen the notification opens from
 * the order id and guest state.
 */
package com.lannenia.yovoy.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calvidex.cloudtools.network.JSONObject;
import com.google.android.gms.gcm.GcmListenerService;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.ui.ServiceLocationMapActivity;
import com.lannenia.yovoy.ui.TrackingMapActivity;
import com.lannenia.yovoy.ui.WelcomeActivity;

import org.json.JSONException;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Action of the local broadcast sent for order updates; receivers get the extras "id" (long)
     * and "status" (String).
     */
    public static final String GCM_RECEIVED = "com.lannenia.yovoy.GCM_RECEIVED";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing "data" key yields "", which fails the push_type check below, so the message is
        // ignored.
        String message = data.getString("data", "");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        // A plain substring test, done before any JSON parsing; messages without this text are
        // dropped unparsed.
        boolean isPushInstance = message.contains("push_type");
        try {
            if (isPushInstance) {
                JSONObject jsonObject = new JSONObject(message);
                String status = jsonObject.getString("status");
                int kindPush = jsonObject.getInt("push_type");
                // General message: the status field is the text itself, and id -1 makes
                // sendNotification open a non-tracking screen.
                if (kindPush == 0) {
                    sendNotification(status, -1);
                } else {
                    // A missing "id" throws JSONException, caught below, so neither a broadcast
                    // nor a notification happens.
                    long id = jsonObject.getLong("id");
                    String idString = String.valueOf(id);
                    String notificationMessage = null;
                    boolean showNotification = false;
                    // Only R1, R2, D2 and C2 set showNotification; any other status leaves it
                    // false and the message is silently dropped.
                    switch (status) {
                        case "R1":
                            notificationMessage = String.format(getString(R.string.notification_status_surtiendo_tu_pedido), idString);
                            showNotification = true;
                            break;
                        case "R2":
                            notificationMessage = String.format(getString(R.string.notification_status_pedido_en_camino), idString);
                            showNotification = true;
                            break;
                        case "D2":
                            notificationMessage = String.format(getString(R.string.notification_status_recibido_por_repartidor), idString);
                            showNotification = true;
                            break;
                        case "C2":
                            notificationMessage = String.format(getString(R.string.notification_status_pedido_entregado), idString);
                            showNotification = true;
                            break;
                    }
                    if (showNotification) {
                        Intent intent = new Intent(GCM_RECEIVED);
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", id);
                        bundle.putString("status", status);
                        intent.putExtras(bundle);
                        // The broadcast goes out before the preference check, so open screens are
                        // told of the update even when notifications are off.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        if (NetworkUtils.receiveNotificationsInApp(this)) {
                            // R1 posts two notifications in a row; both use notification id 0, so
                            // the general R1 message replaces the retailer one on screen.
                            if (status.equals("R1")) {
                                String specificRetailerStatus = String.format(getString(R.string.notification_status_repartidor_en_tienda), idString);
                                sendNotification(specificRetailerStatus, id);
                            }
                            sendNotification(notificationMessage, id);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or missing fields are only logged; the push is lost.
            e.printStackTrace();
        }
    }

    /**
     * A positive id opens TrackingMapActivity for that order; otherwise guests get WelcomeActivity
     * and signed-in users ServiceLocationMapActivity. Example: push_type 0 passes -1, so a
     * signed-in user lands on the service map.
     */
    private void sendNotification(String message, long id) {
        Intent intent = new Intent();
        if (id > 0) {
            intent.setClass(this, TrackingMapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("id", id);
        } else {
            if (NetworkUtils.isGuest(this))
                intent.setClass(this, WelcomeActivity.class);
            else
                intent.setClass(this, ServiceLocationMapActivity.class);
        }
        // Added in both branches; in the tracking branch it repeats the flag already set by
        // setFlags.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives it
        // this message's extras instead of an earlier notification's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.push_notification)
                .setColor(ContextCompat.getColor(this, R.color.notification_color))
                .setContentTitle("Yo Voy")
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
