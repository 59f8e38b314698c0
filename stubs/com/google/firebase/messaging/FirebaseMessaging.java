/*
 * Stand-in for Firebase Cloud Messaging, a Google service: it hands out a random token made once per
 * app and kept in the token store, as the messaging service would for this installation.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    public static final HashMap<String, String> tokenStore = new HashMap<>();
    private static final HashMap<com.google.firebase.FirebaseApp, FirebaseMessaging> instances = new HashMap<>();
    public final Executor initExecutor = Executors.newSingleThreadExecutor();
    private final com.google.firebase.FirebaseApp app;
    public boolean autoInit;

    private FirebaseMessaging(com.google.firebase.FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(com.google.firebase.FirebaseApp app) {
        return instances.computeIfAbsent(app, FirebaseMessaging::new);
    }

    /** Turns auto-init on. */
    public void enableAutoInit() {
        autoInit = true;
    }

    /** The blocking token fetch. */
    public String blockingGetToken() {
        synchronized (tokenStore) {
            return tokenStore.computeIfAbsent(app.options.applicationId, ignored -> UUID.randomUUID().toString());
        }
    }
}
