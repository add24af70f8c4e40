/*
 * Handles Firebase Cloud Messaging callbacks by logging them: a token refresh is noted, and each
 * incoming message has its data map written to the debug log.
 */
package ru.talrenia.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {
    private static final String TAG = "PushService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token value is left out of the log and is not stored here.
        Log.d(TAG, "Получен новый FCM токен");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Входящее push-сообщение: " + remoteMessage.getData());
    }
}
