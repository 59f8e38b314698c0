/*
 * Runs one of three steps of background-alert setup, chosen by which constructor built the task.
 * Mode 0 fetches the staff session and stores the clinic and account. When push is enabled, it
 * posts a mode 1 task to the main handler. Mode 1 sets up the app from the server's push settings
 * and asks FirebaseMessaging for a token, which goes to TokenListener. Mode 2 posts that token to
 * the server and stores the returned binding id. Every step compares its generation snapshot with
 * owner.generation and drops its result once a newer sync has started.
 */
package app.bridge;

import android.content.SharedPreferences;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.CompleteListenerEntry;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class PushRegistrationTask implements Runnable {
    /**
     * Selects the branch in run(): 0 checks the session, 1 sets up messaging, and any other value
     * registers the device. Only the constructor sets it.
     */
    public final int mode;
    public final NotificationSync owner;
    /**
     * Holds the server address in modes 0 and 1 and the messaging token in mode 2. The types of
     * payload and extra also change per mode.
     */
    public final String token;
    /**
     * Snapshot of owner.generation taken when the task was created. A mismatch later means this
     * run's result is discarded.
     */
    public final long generation;
    public final Object payload;
    public final Object extra;

    public PushRegistrationTask(NotificationSync owner, String server, long generation, String expectedClinic, androidx.activity.ActivityAction afterHandshake) {
        this.mode = 0;
        this.owner = owner;
        this.token = server;
        this.generation = generation;
        this.payload = expectedClinic;
        this.extra = afterHandshake;
    }

    public PushRegistrationTask(NotificationSync owner, long generation, JSONObject response, JSONObject body, String token) {
        this.mode = 1;
        this.owner = owner;
        this.generation = generation;
        this.payload = response;
        this.extra = body;
        this.token = token;
    }

    public PushRegistrationTask(NotificationSync owner, JSONObject config, String fcmToken, String server, long generation) {
        this.mode = 2;
        this.owner = owner;
        this.extra = config;
        this.token = fcmToken;
        this.payload = server;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            final NotificationSync self = owner;
            final String server = token;
            final long generation = this.generation;
            final String expectedClinic = (String) payload;
            final androidx.activity.ActivityAction afterHandshake = (androidx.activity.ActivityAction) extra;
            // Stays 30000 ms until the session has been stored, then becomes 300000. A clinic
            // mismatch therefore reschedules after 30 s, while a stored session reschedules after
            // 300 s, with push on or off.
            long retryAt = 30000L;
            try {
                final JSONObject session = NotificationSync.requestJson("GET", "/api/staff-app/session", server, null, null);
                if (self.stopped || generation != self.generation.get()) return;
                final String resolvedClinic = session.getString("clinicCode");
                final String resolvedAccount = session.getString("accountId");
                // A different clinic ends the step without writing preferences. The finally block
                // still schedules the next check.
                if (!resolvedClinic.equals(expectedClinic)) {
                    return;
                }
                final SharedPreferences.Editor edit = self.prefs.edit()
                        .putString("clinic", resolvedClinic)
                        .putString("account", resolvedAccount);
                // This runs before apply(), and the editor's pending puts are not visible in prefs
                // until then. So the comparison uses the previously stored clinic and account, and
                // a change in either one drops "binding".
                final boolean sameClinic = resolvedClinic.equals(self.prefs.getString("clinic", null));
                if (!(sameClinic && resolvedAccount.equals(self.prefs.getString("account", null)))) {
                    edit.remove("binding");
                }
                edit.apply();
                retryAt = 300000L;
                final JSONObject push = session.optJSONObject("push");
                if (push != null && push.optBoolean("enabled")) {
                    // Passes the whole session along, because mode 2 later reads its csrf value.
                    self.mainHandler.post(new PushRegistrationTask(self, generation, push, session, server));
                    return;
                }
                self.statusText = "Background alerts need Firebase to be enabled on your CRM server.";
            } catch (ApiException ex) {
                // An ApiException leads to RetryCheckTask mode 0, which clears the binding only
                // while this generation is current. Other failures only set the status text.
                self.mainHandler.post(new RetryCheckTask(self, generation, 0));
            } catch (Exception ex) {
                if (generation == self.generation.get()) {
                    self.statusText = "Background notifications are waiting for the CRM server.";
                }
            } finally {
                // The next check is scheduled on every path.
                final long delay = retryAt;
                final androidx.activity.ActivityAction action = afterHandshake;
                self.mainHandler.post(new DelayedNotifyTask(self, generation, action, delay == 30000L ? 0 : 1));
            }
            return;
        }
        case 1: {
            final NotificationSync self = owner;
            final long generation = this.generation;
            final JSONObject push = (JSONObject) payload;
            final JSONObject session = (JSONObject) extra;
            final String server = token;
            // Checked again because the post delays this step, so a stop or a newer generation may
            // have happened meanwhile.
            if (self.stopped || generation != self.generation.get()) return;
            try {
                final ArrayList apps;
                synchronized (FirebaseApp.LOCK) {
                    apps = new ArrayList<>(FirebaseApp.INSTANCES.values());
                }
                // Sets up an app from the server's appId, apiKey, projectId and senderId only when
                // none exists yet. An existing app is kept, which is why its id is compared at the
                // next check.
                if (apps.isEmpty()) {
                    final String appId = push.getString("appId");
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.");
                    final String apiKey = push.getString("apiKey");
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
                    final String projectId = push.getString("projectId");
                    final String senderId = push.getString("senderId");
                    final FirebaseOptions options = new FirebaseOptions(appId, apiKey, null, null, senderId, null, projectId);
                    FirebaseApp.initializeApp(self.appContext, options);
                }
                final FirebaseApp app = FirebaseApp.getInstance();
                app.checkNotDeleted();
                // A mismatch between the existing app's id and the server's appId stops here with
                // a status message instead of registering.
                if (!app.options.applicationId.equals(push.getString("appId"))) {
                    self.statusText = "Install the latest Rapivexa APK to use the updated notification connection.";
                    return;
                }
                FirebaseMessaging handle;
                synchronized (FirebaseMessaging.class) {
                    handle = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
                }
                handle.enableAutoInit();
                synchronized (FirebaseMessaging.class) {
                    handle = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
                }
                final tasks.TaskCompletion tokenSource = new tasks.TaskCompletion();
                handle.initExecutor.execute(new androidx.activity.PairedTask(3, handle, tokenSource));
                final Task tokenTask = tokenSource.task;
                // The token arrives asynchronously, so this step returns right away. The listener
                // receives generation, session and server to carry the registration forward.
                final TokenListener listener = new TokenListener(self, generation, session, server);
                final Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                tokenTask.listenerQueue.add(new CompleteListenerEntry(mainExecutor, listener));
                tokenTask.flushIfComplete();
                return;
            } catch (Exception ex) {
                self.statusText = "The server\u2019s Firebase app configuration needs to be checked.";
            }
            return;
        }
        default: {
            final NotificationSync self = owner;
            final JSONObject session = (JSONObject) extra;
            final String fcmToken = token;
            final String server = (String) payload;
            final long generation = this.generation;
            try {
                // The csrf value goes both in the body and as the request argument. installationId
                // comes from preferences.
                final JSONObject body = new JSONObject()
                        .put("csrf", session.getString("csrf"))
                        .put("installationId", self.prefs.getString("installation", ""))
                        .put("token", fcmToken)
                        .put("appVersion", "1.1.0");
                final JSONObject result = NotificationSync.requestJson("POST", "/api/staff-app/devices", server, session.getString("csrf"), body);
                // If a newer generation started during the POST, the result is ignored and the
                // stored binding stays unchanged.
                if (generation != self.generation.get()) return;
                self.prefs.edit().putString("binding", result.getString("bindingId")).apply();
                self.bindingToken = fcmToken;
                self.statusText = "Connected for clinic alerts.";
            } catch (Exception ex) {
                if (generation != self.generation.get()) return;
                self.statusText = "Notification registration needs a retry. Open the app again with an internet connection.";
                // RetryCheckTask mode 1 pushes nextAttemptAt 30 s ahead.
                self.mainHandler.post(new RetryCheckTask(self, generation, 1));
            }
            return;
        }
        }
    }
}
