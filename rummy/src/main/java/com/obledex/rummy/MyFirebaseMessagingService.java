/*
 * Receives Firebase Cloud Messaging messages, hands data payloads that come from WebEngage to the
 * WebEngage SDK, and logs whether a notification payload is present.
 */
package com.obledex.rummy;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.webengage.sdk.android.WebEngage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("Notification", "onMessageReceived: " + remoteMessage.getData());

        Map<String, String> dataMap = remoteMessage.getData();
        // Only a data map whose "source" value equals "webengage" is passed on; other messages are
        // only logged.
        if (null != dataMap && dataMap.containsKey("source") && "webengage".equals(dataMap.get("source"))) {
            WebEngage.get().receive(dataMap);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("Notification1", "Message Notification Body: " + remoteMessage.getNotification());
        }else {
            Log.d("Notification2", "Message Notification Body: NULL");
        }
    }
}
