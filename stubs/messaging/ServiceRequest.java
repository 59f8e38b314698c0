/* Stand-in for Firebase messaging's bound-service request: an intent and its completion. */
package messaging;

import android.content.Intent;

public final class ServiceRequest {
    public final Intent intent;
    public final tasks.TaskCompletion completion = new tasks.TaskCompletion();

    public ServiceRequest(Intent intent) {
        this.intent = intent;
    }
}
