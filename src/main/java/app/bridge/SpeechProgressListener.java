/*
 * Text-to-speech reports progress on its own thread. Each callback is posted to the player's main
 * handler as a small runnable, so the player's state is read and changed on that handler's thread.
 * Range events pass on only the start offset; end and frame are not used.
 */
package app.bridge;

import android.speech.tts.UtteranceProgressListener;

/** Forwards text-to-speech progress callbacks to the speech player's main handler. */
public final class SpeechProgressListener extends UtteranceProgressListener {
    public final SpeechPlayer speech;

    public SpeechProgressListener(SpeechPlayer speech) {
        super();
        this.speech = speech;
    }

    @Override
    public void onStart(String utteranceId) {
        speech.mainHandler.post(new UtteranceEventRunnable(this, utteranceId, 1));
    }

    @Override
    public void onDone(String utteranceId) {
        speech.mainHandler.post(new UtteranceEventRunnable(this, utteranceId, 2));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onError(String utteranceId) {
        speech.mainHandler.post(new UtteranceEventRunnable(this, utteranceId, 0));
    }

    @Override
    public void onRangeStart(String utteranceId, int start, int end, int frame) {
        speech.mainHandler.post(new UtteranceRangeRunnable(this, utteranceId, start));
    }
}
