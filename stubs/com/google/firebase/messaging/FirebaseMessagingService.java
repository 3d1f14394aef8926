// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is not served): the
// service that receives push messages. Whoever delivers a push (a test, the server stand-in) builds a RemoteMessage and
// hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
