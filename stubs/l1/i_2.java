/* Stand-in for FirebaseOptions: b is the application id. */
package l1;

public final class i_2 {
    public final String b;

    public i_2(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
               String senderId, String storageBucket, String projectId) {
        this.b = applicationId;
    }
}
