/*
 * Applies one bridge command from the page on the thread that runs it, with mode choosing the
 * handler. Mode 0 sets keep-screen-on, and mode 1 stores voiceScribeBusy. Mode 2 drives speech
 * through the activity's SpeechPlayer. Any other mode records the page's branch and resyncs
 * cookies when that branch changes.
 */
package app.bridge;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.alpharapid.staff.MainActivity;

import java.util.Locale;

import org.json.JSONObject;

public final class BridgeCommandTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject object;

    public BridgeCommandTask(MainActivity activity, JSONObject command, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.object = command;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        JSONObject command = this.object;
        MainActivity activity = this.activity;
        switch (mode) {
        case 0:
            activity.setKeepScreenOn(command.optBoolean("active"));
            return;
        case 1:
            activity.voiceScribeBusy = command.optBoolean("active");
            return;
        case 2:
            SpeechPlayer speechPlayer = activity.speechPlayer;
            TextToSpeech tts = speechPlayer.tts;
            switch (command.optString("action")) {
            case "speak":
                // Any current speech is cancelled before its fields are overwritten.
                speechPlayer.cancelSpeech();
                speechPlayer.utteranceId = command.optString("id");
                speechPlayer.text = command.optString("text");
                // lastSpokenText receives the language tag, defaulting to "en-IN". language
                // receives the voice name, matched later against the engine's voices.
                speechPlayer.lastSpokenText = command.optString("lang", "en-IN");
                speechPlayer.language = command.optString("voice");
                // Clamped ranges: rate 0.3 to 2.0, pitch 0.5 to 2.0, volume 0 to 1. For example, a
                // rate of 3.5 becomes 2.0, and a missing value becomes 1.0.
                speechPlayer.speechRate = (float) Math.max(0.3, Math.min(2.0, command.optDouble("rate", 1.0)));
                speechPlayer.pitch = (float) Math.max(0.5, Math.min(2.0, command.optDouble("pitch", 1.0)));
                speechPlayer.volume = (float) Math.max(0.0, Math.min(1.0, command.optDouble("volume", 1.0)));
                speechPlayer.retryCount = 0;
                speechPlayer.textOffset = 0;

                // The request is rejected if the engine is not ready or the id is longer than 100
                // characters.
                boolean invalid = !speechPlayer.ready || speechPlayer.utteranceId.length() > 100;
                if (!invalid) {
                    // Text made only of whitespace is rejected.
                    invalid = true;
                    for (int i3 = 0, length = speechPlayer.text.length(); i3 < length; i3 += Character.charCount(Character.codePointAt(speechPlayer.text, i3))) {
                        if (!Character.isWhitespace(Character.codePointAt(speechPlayer.text, i3))) {
                            // At the first non-whitespace code point, the text is valid only if
                            // shorter than the engine's maximum input. Empty or all-whitespace
                            // text leaves invalid true.
                            invalid = speechPlayer.text.length() >= TextToSpeech.getMaxSpeechInputLength();
                            break;
                        }
                    }
                }
                if (!invalid) {
                    int setLanguage = tts.setLanguage(Locale.forLanguageTag(speechPlayer.lastSpokenText));
                    // -1 and -2 are TextToSpeech.LANG_MISSING_DATA and LANG_NOT_SUPPORTED. If no
                    // voice name matches, the engine keeps its current voice.
                    if (setLanguage != -1 && setLanguage != -2) {
                        if (tts.getVoices() != null) {
                            for (Voice voice : tts.getVoices()) {
                                if (voice.getName().equals(speechPlayer.language)) {
                                    tts.setVoice(voice);
                                    break;
                                }
                            }
                        }
                        speechPlayer.speak();
                        return;
                    }
                }
                // After the error event is sent, the id is cleared so pause and resume do nothing.
                speechPlayer.sendEvent("error", speechPlayer.utteranceId);
                speechPlayer.utteranceId = null;
                return;
            case "pause":
                if (speechPlayer.utteranceId != null) {
                    // speaking set to true marks the paused state that resume checks for.
                    speechPlayer.speaking = true;
                    speechPlayer.utteranceCounter++;
                    speechPlayer.currentUtteranceKey = "paused";
                    tts.stop();
                }
                return;
            case "resume":
                if (speechPlayer.utteranceId != null && speechPlayer.speaking) {
                    speechPlayer.speaking = false;
                    // Speech restarts from the offset held in retryCount.
                    speechPlayer.textOffset = speechPlayer.retryCount;
                    speechPlayer.speak();
                }
                return;
            case "cancel":
                speechPlayer.cancelSpeech();
                return;
            case "voices":
                speechPlayer.sendVoices();
                return;
            }
            return;
        default:
            String branch = command.optString("branch");
            String appId = AppUrls.extractAppId(activity.webView.getUrl());
            // The branch must be 1 to 4 digits with no leading zero: "12" passes, but "012" and
            // "10000" fail. A URL with no app id also stops here.
            if (appId == null || !branch.matches("[1-9][0-9]{0,3}")) return;
            // Cookies are resynced only when the same app reports a different branch than before.
            // The first branch for an app just gets recorded.
            if (appId.equals(activity.lastBranchAppId)) {
                String previousId = activity.lastBranch;
                if (previousId != null && !previousId.equals(branch)) {
                    activity.cookieSyncer.invalidate();
                    activity.syncCookies(true);
                }
            }
            activity.lastBranch = branch;
            activity.lastBranchAppId = appId;
            return;
        }
    }
}
