/*
 * Matches the shape of a completion callback: whether the work finished normally or with an error,
 * the same runnable is posted to the UI thread.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.alpharapid.staff.MainActivity;

import java.util.function.BiConsumer;

/** When the Uri work completes, hands the result back to the file chooser on the UI thread. */
public final class FileChooserResultConsumer implements BiConsumer<Void, Throwable> {
    public final MainActivity activity;
    public final ValueCallback<Uri[]> callback;
    public final Uri captureUri;

    public FileChooserResultConsumer(MainActivity activity, ValueCallback<Uri[]> callback, Uri captureUri) {
        this.activity = activity;
        this.callback = callback;
        this.captureUri = captureUri;
    }

    @Override
    public void accept(Void ignored, Throwable error) {
        // error is never inspected. The callback and the capture Uri go unchanged into a
        // DeferredTask of kind 0, which runs on the main thread.
        activity.runOnUiThread(new DeferredTask(activity, callback, captureUri, 0));
    }
}
