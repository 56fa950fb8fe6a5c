/*
 * Stand-in for the com.google.firebase messaging service (not served here): a plain
 * Service whose subclass receives pushes and new tokens. The push service is the host's part:
 * it delivers a message by calling onMessageReceived on the running service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
