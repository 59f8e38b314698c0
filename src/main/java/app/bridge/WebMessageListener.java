/*
 * The page bridge. As the web-message listener of AlphaRapidNative it takes JSON posts from the
 * trusted main frame and runs each on the UI thread: print, the native menu, display settings and
 * the permissions dialog go to ActivityAction; recording, voice-scribe busy, speech and branch
 * messages go to BridgeCommandTask; blob posts are saved when their nonce is the one just issued;
 * scribeMic actions drive the ScribeRecorder. Malformed JSON is ignored. Kind 8 is the schedule
 * callback that PostedTask hands to the event transport, which needs no answer.
 */
package app.bridge;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.alpharapid.staff.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every post is cast to MainActivity from target, so a listener registered with the page must be
 * built with the activity as target. The kind field is stored but nothing shown here reads it.
 */
public final class WebMessageListener implements androidx.webkit.WebViewCompat.WebMessageListener, transport.ScheduleCallback {
    public final int kind;
    public final Object target;

    public WebMessageListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The schedule callback ignores both success and the failure argument.
     */
    @Override
    public void onSchedule(Exception failure) {
    }

    @Override
    public void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, androidx.webkit.JavaScriptReplyProxy replyProxy) {
        MainActivity activity = (MainActivity) target;
        // A post is parsed only if it comes from the main frame and its origin passes
        // AppUrls.isTrustedHttpsUrl. Posts from iframes, or from any other origin, are dropped
        // without a reply.
        if (!isMainFrame || !AppUrls.isTrustedHttpsUrl(sourceOrigin.toString())) return;
        JSONObject command;
        try {
            command = new JSONObject(message);
        } catch (JSONException malformed) {
            return;
        }
        // The command runs on the UI thread because every handler touches views, the window or the
        // recorder that the activity owns.
        activity.runOnUiThread(() -> handle(activity, command, replyProxy));
    }

    /**
     * The command is chosen by its type string. A missing or unknown type is a no-op, and so is a
     * type with a different case, because the match is exact.
     */
    private static void handle(MainActivity activity, JSONObject command, androidx.webkit.JavaScriptReplyProxy replyProxy) {
        switch (command.optString("type")) {
            case "print" -> new androidx.activity.ActivityAction(activity, 3).run();
            case "menu" -> new androidx.activity.ActivityAction(activity, 4).run();
            case "display" -> new androidx.activity.ActivityAction(activity, 5).run();
            case "permissions" -> new androidx.activity.ActivityAction(activity, 6).run();
            case "recording" -> new BridgeCommandTask(activity, command, 0).run();
            case "voiceScribe" -> new BridgeCommandTask(activity, command, 1).run();
            case "speech" -> new BridgeCommandTask(activity, command, 2).run();
            case "branch" -> new BridgeCommandTask(activity, command, 3).run();
            case "blob" -> saveBlob(activity, command);
            case "scribeMic" -> scribe(activity, command, replyProxy);
            default -> { }
        }
    }

    /** Saves a page's blob download into Downloads when it answers the nonce just issued. */
    private static void saveBlob(MainActivity activity, JSONObject command) {
        String nonce = command.optString("nonce");
        // The nonce is single-use. It is cleared as soon as it matches, before the data is
        // checked, so a second post with the same nonce is ignored even when the first post failed
        // to save.
        if (activity.blobNonce == null || !activity.blobNonce.equals(nonce)) return;
        activity.blobNonce = null;
        String mime = command.optString("mime");
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        String name = System.currentTimeMillis() + "-" + AppUrls.sanitizeFileName(null)
                + (extension == null ? "" : "." + extension);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String data = command.getString("data");
            // The prefix ";base64," is 8 characters long. For "data:application/pdf;base64,JVBER",
            // decoding starts just after the comma and reads "JVBER".
            int start = data.indexOf(";base64,");
            // A missing "data:" scheme, a missing base64 marker, or a Downloads folder that can't
            // be created all go to the same failure toast.
            if (!data.startsWith("data:") || start < 0 || (!folder.isDirectory() && !folder.mkdirs())) {
                throw new IOException("Invalid download");
            }
            byte[] bytes = Base64.getDecoder().decode(data.substring(start + 8));
            try (FileOutputStream output = new FileOutputStream(new File(folder, name))) {
                output.write(bytes);
            }
            activity.showToast("Saved to Downloads: " + name);
        } catch (JSONException | IOException | IllegalArgumentException failure) {
            activity.showToast("File could not be saved. Use Print / Save PDF.");
        }
    }

    /** Opens, prepares, records, stops or cancels the page's voice-scribe recording. */
    private static void scribe(MainActivity activity, JSONObject command, androidx.webkit.JavaScriptReplyProxy replyProxy) {
        ScribeRecorder recorder = activity.voiceRecorder;
        String token = command.optString("token");
        switch (command.optString("action")) {
            case "open" -> {
                // Opening a scribe first discards any earlier recording. The new id, token and
                // reply proxy then become the only session that prepare and record will accept.
                recorder.discardRecording();
                recorder.scribeId = command.optString("id");
                recorder.scribeToken = token;
                recorder.webMessenger = replyProxy;
            }
            case "prepare" -> {
                if (!token.equals(recorder.scribeToken)) return;
                // The permission prompt is shown only while Android can still show it. Its answer
                // comes back as code 206 in onRequestPermissionsResult, which starts the recorder
                // there. Otherwise start is called at once.
                if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)
                        && activity.shouldRequestPermission(Manifest.permission.RECORD_AUDIO)) {
                    activity.requestPermissionsWithCode(206, Manifest.permission.RECORD_AUDIO);
                } else {
                    recorder.start(token);
                }
            }
            case "record" -> {
                // Recording needs a recorder that prepare has already built, no recording in
                // progress, and the token of the open scribe. Any other post is ignored.
                if (recorder.recorder == null || recorder.recording || !token.equals(recorder.scribeToken)) return;
                try {
                    recorder.recorder.start();
                } catch (RuntimeException failure) {
                    // If the start fails, recording stays false and the screen flag is left
                    // unchanged.
                    recorder.fail("Android could not start the microphone. Try again (MIC-START).");
                    return;
                }
                recorder.recording = true;
                activity.setKeepScreenOn(true);
                // The first level sample runs 160 ms after recording starts. The screen is kept on
                // until the recording is turned off elsewhere.
                recorder.mainHandler.postDelayed(recorder.levelSampler, 160);
                recorder.sendEvent(true, "started");
            }
            case "stop" -> recorder.stop();
            case "cancel" -> recorder.discardRecording();
            default -> { }
        }
    }
}
