/*
 * Drives one microphone recording for the page: start() checks the active session id and token,
 * creates a cache file and prepares a MediaRecorder, and each outcome is reported as a JSON event
 * through webMessenger. stop() finalizes the file, frees the recorder and hands the file and
 * session id to a DeferredTask of kind 1 run on a background thread. pollLevel reposts itself on the main
 * handler every 160 ms while recording is set, sending a level between 0 and 1. fail() sends an
 * error event and then discardRecording() clears all session state, so events must be sent before
 * the messenger and id are nulled.
 */
package app.bridge;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alpharapid.staff.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.internal.WebViewFeatureInternal;

/**
 * Native audio recorder. Records a consultation to a single .m4a file (AAC),
 * reports its state to the page and hands the finished file to a background task.
 */
public final class ScribeRecorder {
    public final MainActivity activity;
    /**
     * Called with false from releaseRecorder whenever a running recording ends, whether through
     * stop or through failure.
     */
    public final ActivityConsumer completionCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in releaseRecorder can cancel exactly the
     * pending poll.
     */
    public final Runnable levelSampler = new androidx.activity.PostedTask(1, this);

    public MediaRecorder recorder;
    /**
     * A non-null file marks an existing recording; start refuses a second one until
     * discardRecording clears it.
     */
    public File audioFile;
    public String scribeId;
    public String scribeToken;
    public JavaScriptReplyProxy webMessenger;
    /**
     * recording gates stop() and polling, stopping suppresses the auto-stop and polling;
     * releaseRecorder resets both.
     */
    public boolean recording;
    public boolean stopping;

    public ScribeRecorder(MainActivity activity, ActivityConsumer completionCallback) {
        this.activity = activity;
        this.completionCallback = completionCallback;
    }

    public final void start(String token) {
        if (scribeId == null || audioFile != null) {
            // No active session, or a recording already exists.
            return;
        }
        if (!scribeToken.equals(token)) {
            // Only prepare for the currently active session token.
            return;
        }
        // The mute check runs before any file is created, so this error path has nothing on disk
        // to delete.
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        if (audioManager.isMicrophoneMute()) {
            fail("Turn on Mic access in Android Quick Settings, then tap Start again.");
            return;
        }
        try {
            File audioDir = new File(activity.getCacheDir(), "scribe-audio");
            // A mkdirs failure only matters when the folder is missing, and it becomes an
            // IOException handled by the MIC-OPEN catch below.
            if (!audioDir.isDirectory() && !audioDir.mkdirs()) {
                throw new IOException("Audio cache unavailable");
            }
            audioFile = File.createTempFile("consultation-", ".m4a", audioDir);

            recorder = Build.VERSION.SDK_INT >= 31
                    ? MediaRecorderFactory.createRecorder(activity)
                    : new MediaRecorder();
            // The setters follow MediaRecorder's required order: source, then format, then encoder
            // settings and output file, then prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            // 32 kbps: a 5-minute consultation is ~1.2 MB.
            recorder.setAudioEncodingBitRate(32_000);
            // 20-minute duration limit, with an 8 MB file size limit as a
            // byte-based safety net.
            recorder.setMaxDuration(1200_000);
            // 8 × 1024 × 1024 = 8,388,608 bytes.
            recorder.setMaxFileSize(8L * 1024L * 1024L);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.setOnInfoListener(new RecorderInfoListener(this));
            recorder.setOnErrorListener(new RecorderErrorListener(this));
            recorder.prepare();
            sendEvent(true, "prepared");
        } catch (RuntimeException | IOException exception) {
            fail("Android could not open the microphone. Try again (MIC-OPEN).");
        }
    }

    public final void stop() {
        if (!recording) {
            return;
        }
        // The file and session id are copied before stopping so the background task works on these
        // values rather than on the fields.
        File recordedFile = audioFile;
        String stoppingScribeId = scribeId;
        try {
            // MediaRecorder.stop throws when no valid audio was written, for example a stop right
            // after starting, so that case discards the file instead of handing it on.
            recorder.stop();
        } catch (RuntimeException exception) {
            fail("No audio was captured. Start again, speak for a few seconds, then tap Stop.");
            return;
        } finally {
            // Also runs after fail(), where the recorder is already null and only the flags are
            // reset again.
            releaseRecorder();
        }
        CompletableFuture.runAsync(new DeferredTask(this, recordedFile, stoppingScribeId, 1));
    }

    public final void fail(String message) {
        // The event goes out first because discardRecording nulls webMessenger and scribeId, after
        // which sendEvent would do nothing.
        sendEvent(message, "error");
        discardRecording();
    }

    public static void pollLevel(ScribeRecorder scribeRecorder) {
        if (!scribeRecorder.recording || scribeRecorder.stopping) {
            return;
        }
        try {
            // getActiveRecordingConfiguration exists from API 29; a silenced client receives
            // silence, so it is treated as a failure rather than a quiet room.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                AudioRecordingConfiguration configuration =
                        scribeRecorder.recorder.getActiveRecordingConfiguration();
                if (configuration != null && configuration.isClientSilenced()) {
                    scribeRecorder.fail("Android reported muted microphone input. Check Mic access in Quick Settings (MIC-SILENCED).");
                    return;
                }
            }
            double amplitude = scribeRecorder.recorder.getMaxAmplitude();
            // Scaled against 12,000 and capped: an amplitude of 6,000 sends 0.5, anything from
            // 12,000 upward sends 1.0.
            scribeRecorder.sendEvent(Math.min(1.0, amplitude / 12_000.0), "level");
        } catch (RuntimeException exception) {
            scribeRecorder.fail("Android interrupted the microphone. Check Mic access and try again.");
            return;
        }
        // Reschedules only after a successful sample; every early return ends the loop.
        scribeRecorder.mainHandler.postDelayed(scribeRecorder.levelSampler, 160);
    }

    public final void releaseRecorder() {
        // The pending poll is cancelled first so no sample runs against a released recorder.
        mainHandler.removeCallbacks(levelSampler);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // The callback fires once per running recording; the flags are reset afterwards so
        // repeated calls stay silent.
        if (recording) {
            completionCallback.accept(false);
        }
        recording = false;
        stopping = false;
    }

    public final void discardRecording() {
        releaseRecorder();
        if (audioFile != null) {
            // The file is deleted only here; stop() leaves it for the background task.
            audioFile.delete();
        }
        audioFile = null;
        scribeId = null;
        scribeToken = null;
        webMessenger = null;
    }

    public final void sendEvent(Object value, String event) {
        // Events are dropped while no messenger is attached, for example after discardRecording.
        if (webMessenger != null) {
            postEvent(webMessenger, scribeId, event, value);
        }
    }

    public static void postEvent(
            JavaScriptReplyProxy webMessenger,
            String scribeId,
            String event,
            Object value
    ) {
        try {
            // A null id is left out of the message, since JSONObject.put removes the key for a
            // null value.
            JSONObject message = new JSONObject()
                    .put("source", "scribeMic")
                    .put("id", scribeId)
                    .put("event", event)
                    .put("value", value);
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                // This exception is not in the catch below, so it reaches the caller.
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            webMessenger.postMessage(message.toString());
        } catch (JSONException | IllegalStateException ignored) {
            // The event is dropped.
        }
    }
}
