// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging is not served): the device's
// push registration. The token is made once per install and kept, with the topic subscriptions, in SharedPreferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static FirebaseMessaging instance;

    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(ActivityThread.currentApplication());
        }
        return instance;
    }

    /**
     * The token is made up locally and never registered anywhere, whereas the library gets it from
     * the Firebase service.
     */
    public synchronized Task<String> getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = randomString(16) + ":APA91b" + randomString(100);
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    /**
     * The topic is only recorded in the preferences here, whereas the library subscribes to it
     * through the server.
     */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
        topics.remove(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
