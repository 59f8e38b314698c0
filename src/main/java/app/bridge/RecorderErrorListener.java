/*
 * Reports a MediaRecorder error to the ScribeRecorder as a microphone failure, but only when the
 * failing recorder is still its current one.
 */
package app.bridge;

import android.media.MediaRecorder;

/** Reports a microphone failure when the active recorder signals an error. */
public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final ScribeRecorder owner;

    public RecorderErrorListener(ScribeRecorder owner) {
        this.owner = owner;
    }

    @Override
    public void onError(MediaRecorder recorder, int ignoredGeneric, int ignoredSpecific) {
        if (recorder == owner.recorder)
            owner.fail("Android interrupted the microphone. Check Mic access and try again.");
    }
}
