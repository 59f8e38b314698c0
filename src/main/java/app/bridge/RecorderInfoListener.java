/*
 * Watches MediaRecorder info events for a ScribeRecorder and stops the recording when the duration
 * or file-size limit is reached.
 */
package app.bridge;

import android.media.MediaRecorder;

/** Stops the recording when the active recorder reaches its duration or file-size limit. */
public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final ScribeRecorder owner;

    public RecorderInfoListener(ScribeRecorder owner) {
        this.owner = owner;
    }

    @Override
    public void onInfo(MediaRecorder recorder, int what, int ignoredExtra) {
        // Events from a recorder that is no longer the owner's current one are ignored, so a
        // replaced recorder cannot stop the newer recording.
        if (recorder != owner.recorder) return;
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                owner.stop();
                break;
            default:
                break;
        }
    }
}
