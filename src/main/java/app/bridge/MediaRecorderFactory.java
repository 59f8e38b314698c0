/*
 * Builds a MediaRecorder through its context constructor, using the given activity as the context.
 */
package app.bridge;

import android.media.MediaRecorder;

import com.alpharapid.staff.MainActivity;

/** Creates recorders bound to the activity context. */
public abstract class MediaRecorderFactory {
    public static MediaRecorder createRecorder(MainActivity activity) {
        return new MediaRecorder(activity);
    }
}
