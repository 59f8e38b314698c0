/* Stand-in for FirebaseOptions: the application id. */
package com.google.firebase;

public final class FirebaseOptions {
    public final String applicationId;

    public FirebaseOptions(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
               String senderId, String storageBucket, String projectId) {
        // The other arguments are dropped, and unlike Firebase an empty id is not rejected.
        this.applicationId = applicationId;
    }
}
