/*
 * Receives the messaging token on the main executor. A result for an older generation, or one that
 * arrives after the sync stopped, is dropped; a failure sets the status text; a token is posted to
 * the staff server by PushRegistrationTask mode 2 on the sync's executor.
 */
package app.bridge;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public final class TokenListener implements OnCompleteListener {
    public final NotificationSync sync;
    public final long generation;
    public final JSONObject session;
    public final String server;

    public TokenListener(NotificationSync sync, long generation, JSONObject session, String server) {
        this.sync = sync;
        this.generation = generation;
        this.session = session;
        this.server = server;
    }

    @Override
    public void onComplete(Task task) {
        if (sync.stopped || generation != sync.generation.get()) return;
        if (task.exception != null || task.result == null) {
            sync.statusText = "Firebase could not give this phone a notification token. Open the app again later.";
            return;
        }
        sync.executor.execute(new PushRegistrationTask(sync, session, (String) task.result, server, generation));
    }
}
