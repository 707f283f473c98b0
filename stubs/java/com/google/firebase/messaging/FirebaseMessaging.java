package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Stand-in for Firebase Cloud Messaging's client (firebase-messaging), which can't be had here.
 * There is no messaging server: the app's token is the one a run issues with {@link #setToken};
 * until then (or after it is set to null) getToken fails as when the service can't be reached.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        String current = token;
        return current != null ? new Task<>(current, null)
                : new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }

    /** The token the messaging server gives this app, or null for none. */
    public void setToken(String token) {
        // Firebase's FirebaseMessaging has no setToken; only this stub lets a run set the token.
        this.token = token;
    }
}
