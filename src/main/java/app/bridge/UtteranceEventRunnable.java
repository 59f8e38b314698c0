/*
 * Runs on the speech player's main handler and turns a text-to-speech callback into an event. It
 * acts only when its utterance id still equals currentUtteranceKey, so callbacks from an earlier
 * utterance are dropped.
 */
package app.bridge;

/** Reports a speech event for the current utterance on the main thread:
 * kind 0 an error, kind 1 a start, any other kind an end. */
public final class UtteranceEventRunnable implements Runnable {
    public final int kind;
    public final SpeechProgressListener owner;
    public final String utteranceId;

    public UtteranceEventRunnable(SpeechProgressListener owner, String utteranceId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.utteranceId = utteranceId;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (utteranceId.equals(owner.speech.currentUtteranceKey)) {
                    // Error and end clear the player's utteranceId before sending, so the event
                    // still carries the old id while the player already looks idle; start leaves
                    // the id set.
                    String id = owner.speech.utteranceId;
                    owner.speech.utteranceId = null;
                    owner.speech.sendEvent("error", id);
                }
                return;
            case 1:
                if (utteranceId.equals(owner.speech.currentUtteranceKey)) {
                    owner.speech.sendEvent("start", owner.speech.utteranceId);
                }
                return;
            default:
                if (utteranceId.equals(owner.speech.currentUtteranceKey)) {
                    String id = owner.speech.utteranceId;
                    owner.speech.utteranceId = null;
                    owner.speech.sendEvent("end", id);
                }
        }
    }
}
