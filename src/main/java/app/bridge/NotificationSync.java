/*
 * Keeps the notification-binding state for one installation and makes authenticated JSON calls to
 * the staff server. An installation id is created once in shared preferences. The generation
 * counter lets scheduled work detect that it is stale: invalidate and clearBinding increase it,
 * and runIfCurrent runs an action only while its captured generation still matches and stopped is
 * false. requestJson blocks on the network, so it must run off the main thread, for example on
 * executor.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alpharapid.staff.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds the clinic notification state of this app installation and calls the staff app endpoint. */
public final class NotificationSync {
    /** The default staff server; the system property staff.server points runs elsewhere. */
    private static final String defaultBaseUrl = "https://staff-crm.example";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, so each phase may
     * take up to 12 seconds.
     */
    private static final int requestTimeout = 12000;

    public final Context appContext;
    public final SharedPreferences prefs;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Increased by every invalidate; scheduled work compares the value it captured with this one
     * and drops itself once the binding has changed.
     */
    public final AtomicLong generation = new AtomicLong();
    public volatile boolean stopped;
    public volatile String bindingToken;
    public String clinicName;
    public String accountName;
    public volatile String statusText = "Sign in to enable clinic notifications.";
    public long nextAttemptAt;
    /**
     * -1 means no attempt is scheduled; runIfCurrent sets it back to -1 before the action runs.
     */
    public long scheduledGeneration = -1L;

    public NotificationSync(MainActivity activity) {
        appContext = activity.getApplicationContext();
        prefs = activity.getSharedPreferences("staff_notifications", Context.MODE_PRIVATE);
        // Only the first run writes an id, so the same random UUID identifies this installation
        // across launches.
        if (!prefs.contains("installation")) {
            prefs.edit().putString("installation", UUID.randomUUID().toString()).apply();
        }
    }

    /** Runs the action only while the sync is not stopped and the generation is still current. */
    public static void runIfCurrent(NotificationSync sync, long generation, long delay, androidx.activity.ActivityAction action) {
        if (!sync.stopped && generation == sync.generation.get()) {
            // The token is reset first so the action can record a new schedule. nextAttemptAt is
            // on the boot-based clock: a delay of 30000 at time 1000000 gives 1030000.
            sync.scheduledGeneration = -1L;
            sync.nextAttemptAt = SystemClock.elapsedRealtime() + delay;
            action.run();
        }
    }

    public static JSONObject requestJson(String method, String path, String cookie, String csrf, JSONObject body)
            throws ApiException, IOException, JSONException {
        // Redirects are not followed, so a 3xx, like any status other than 200, 401 or 403, ends
        // in IOException; 401 and 403 throw ApiException instead.
        String baseUrl = System.getProperty("staff.server", defaultBaseUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl.concat(path)).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(requestTimeout);
            connection.setReadTimeout(requestTimeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", baseUrl);
            if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) throw new ApiException();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Staff app endpoint unavailable");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each write: with 65000 bytes held, a further
                    // 4096-byte read gives 69096 and throws, so at most 65536 bytes are ever
                    // parsed.
                    if (response.size() + read > 65536) throw new IOException("Invalid response size");
                    response.write(buffer, 0, read);
                }
                return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    public void clearBinding() {
        invalidate();
        // invalidate has already run, so pending work is dropped even here. When neither a clinic
        // nor a binding is saved, the status text and notifications are left as they are.
        if (!prefs.contains("clinic") && !prefs.contains("binding")) return;
        prefs.edit().remove("clinic").remove("account").remove("binding").apply();
        statusText = "Sign in to enable clinic notifications.";
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void invalidate() {
        // Any runIfCurrent still holding the old generation now skips its action. The names, token
        // and next-attempt time are cleared in memory only; preferences are untouched.
        generation.incrementAndGet();
        clinicName = null;
        accountName = null;
        bindingToken = null;
        nextAttemptAt = 0L;
    }
}
