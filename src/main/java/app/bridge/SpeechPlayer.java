/*
 * Wraps the Android TextToSpeech engine: the constructor starts the engine with this object as its
 * init listener and attaches a SpeechProgressListener, onInit records whether the engine is ready
 * and reports the voice list, and speak plays text from textOffset with the current rate, pitch
 * and volume. Each speak call tags its utterance with a fresh key built from utteranceId and a
 * counter. cancelSpeech bumps that counter and replaces the key, so the stopped utterance's key is
 * no longer the current one. Every result leaves as a JSON string passed to the callback.
 */
package app.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.alpharapid.staff.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android text-to-speech bridge that reports voices and utterance events as JSON. */
public final class SpeechPlayer implements TextToSpeech.OnInitListener {

    public final TextToSpeech tts;
    public final ActivityConsumer callback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public float speechRate = 1f;
    public float pitch = 1f;
    public float volume = 1f;
    public boolean ready, speaking;
    public String language;
    public String utteranceId;
    public String text;
    public String currentUtteranceKey, lastSpokenText;
    public int textOffset;
    public int utteranceCounter, retryCount;

    public SpeechPlayer(MainActivity activity, ActivityConsumer callback) {
        this.callback = callback;
        this.tts = new TextToSpeech(activity, this);
        this.tts.setOnUtteranceProgressListener(new SpeechProgressListener(this));
    }

    public void sendEvent(String type, String id) {
        // A null id drops the event, so once an error or cancel clears utteranceId, later calls
        // with it send nothing; JSON or callback failures are swallowed.
        if (id == null) return;
        try { callback.accept(new JSONObject().put("type", type).put("id", id).toString()); }
        catch (Exception ignored) {}
    }

    public void speak() {
        // The pre-increment makes every key distinct, e.g. utteranceId "a" gives "a:1" on the
        // first call and "a:2" on the next.
        currentUtteranceKey = utteranceId + ":" + ++utteranceCounter;
        tts.setSpeechRate(speechRate); tts.setPitch(pitch); Bundle params = new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        // The offset is clamped to the text length, so an offset past the end speaks an empty
        // string instead of throwing. QUEUE_FLUSH drops anything still queued. On ERROR the event
        // is sent before utteranceId is cleared, because sendEvent ignores a null id.
        if (tts.speak(text.substring(Math.min(textOffset, text.length())), TextToSpeech.QUEUE_FLUSH, params, currentUtteranceKey) == TextToSpeech.ERROR) { sendEvent("error", utteranceId); utteranceId = null; }
    }

    /**
     * The counter and key change before stop(), so the stopped utterance no longer holds the
     * current key.
     */
    public void cancelSpeech() { utteranceCounter++; currentUtteranceKey = "cancelled"; utteranceId = null; speaking = false; tts.stop(); }

    public void sendVoices() {
        // Only voices whose language is "en" or "hi" are listed, and the voice name fills both
        // name and voiceURI. Before init succeeds, or when the engine has no voices, an empty list
        // is still sent.
        try { JSONArray voices = new JSONArray(); if (ready && tts.getVoices() != null) for (Voice voice : tts.getVoices()) { String lang = voice.getLocale().getLanguage(); if (lang.equals("en") || lang.equals("hi")) voices.put(new JSONObject().put("name", voice.getName()).put("voiceURI", voice.getName()).put("lang", voice.getLocale().toLanguageTag()).put("localService", !voice.isNetworkConnectionRequired()).put("default", voice.equals(tts.getDefaultVoice()))); }
            callback.accept(new JSONObject().put("type", "voices").put("voices", voices).toString()); }
        catch (Exception ignored) {}
    }

    @Override public void onInit(int status) { ready = status == TextToSpeech.SUCCESS; sendVoices(); }
}
