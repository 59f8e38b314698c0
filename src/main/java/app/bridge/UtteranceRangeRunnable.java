/*
 * One Runnable type with two uses: kind 0, posted by the speech listener, updates the player's
 * position, and kind 1 passes an index and a value to a dispatcher's callback. The constructor
 * used fixes the kind, and offset and payload hold different data for each kind.
 */
package app.bridge;

import dispatch.SpeechDispatcher;

/** Kind 0 records the spoken range start for the current utterance; kind 1 passes an index and
 * value on to a dispatcher's callback. */
public final class UtteranceRangeRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int offset;

    public UtteranceRangeRunnable(SpeechProgressListener target, String utteranceId, int start) {
        this.kind = 0;
        this.target = target;
        this.payload = utteranceId;
        this.offset = start;
    }

    public UtteranceRangeRunnable(SpeechDispatcher target, int idx, Object params) {
        this.kind = 1;
        this.target = target;
        this.offset = idx;
        this.payload = params;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                SpeechProgressListener listener = (SpeechProgressListener) target;
                String utteranceId = (String) payload;
                if (utteranceId.equals(listener.speech.currentUtteranceKey)) {
                    // start counts from the beginning of this utterance's text, so textOffset is
                    // added: a textOffset of 120 and a start of 15 store 135 in retryCount.
                    listener.speech.retryCount = listener.speech.textOffset + offset;
                }
                return;
            default:
                SpeechDispatcher holder = (SpeechDispatcher) target;
                holder.callback.dispatch(offset, payload);
        }
    }
}
