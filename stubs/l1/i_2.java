/* Stand-in for FirebaseOptions. */
package l1;

public final class i_2 {
    public final String b;
    public final String apiKey;
    public final String senderId;
    public final String projectId;

    public i_2(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
               String senderId, String storageBucket, String projectId) {
        this.b = applicationId;
        this.apiKey = apiKey;
        this.senderId = senderId;
        this.projectId = projectId;
    }
}
