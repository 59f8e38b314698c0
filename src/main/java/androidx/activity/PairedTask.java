/*
 * Multiplexes ten unrelated deferred tasks on a kind code, with each branch casting its two
 * constructor arguments to the types it needs. The tasks are: registering a back-dispatch
 * observer, shrinking and re-orienting a picked photo in place, answering a web page's camera or
 * microphone request, completing tasks with computed values, finishing a scheduled job, filling
 * deferred and set-valued providers, running work under a thread priority and policy, and
 * completing a future from a Callable. A kind paired with the wrong arguments fails with
 * ClassCastException inside run().
 */
package androidx.activity;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.PermissionRequest;

import app.bridge.ActivityStringPredicate;
import app.bridge.AppUrls;
import app.bridge.AppWebChromeClient;

import com.alpharapid.staff.MainActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import messaging.TokenFetcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public final class PairedTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PairedTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.first;
                OnBackPressedDispatcher registry = (OnBackPressedDispatcher) this.second;
                // Builds the BackInvokedDispatcherObserver that gives this back dispatcher its
                // platform dispatcher on ON_CREATE, and passes it to the activity's lifecycle
                // registry.
                activity.lifecycleRegistry.addObserver(new BackInvokedDispatcherObserver(registry, activity));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.first;
                Uri uri = (Uri) this.second;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass decodes only the image bounds, so the full bitmap is never
                    // loaded just to learn its size.
                    options.inJustDecodeBounds = true;
                    int orientation;
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(inputStream, null, options);
                    }
                    int sampleSize = 1;
                    // The sample size doubles while one more halving would still leave the long
                    // edge at 3000 or more. For an 8000 px edge: 8000/2=4000 sets size 2, then
                    // 8000/4=2000 stops, so the bitmap decodes at about 4000 px. If the bounds
                    // could not be read, the sizes are negative and the size stays 1.
                    while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= 3000) {
                        sampleSize *= 2;
                    }
                    BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                    sampleOptions.inSampleSize = sampleSize;
                    Bitmap sample;
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        sample = BitmapFactory.decodeStream(inputStream, null, sampleOptions);
                    }
                    // A null decode means the content was not a readable image, so the file is
                    // left untouched.
                    if (sample == null) {
                        return;
                    }
                    // A third stream is opened because the earlier ones were consumed. When the
                    // Orientation tag is missing it defaults to 1, which leaves the matrix as the
                    // identity.
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        ExifInterface exif = new ExifInterface(inputStream);
                         orientation = exif.getAttributeInt("Orientation", 1);
                    }
                    Matrix matrix = new Matrix();
                    // Each EXIF orientation maps to the rotation or mirror that turns the stored
                    // pixels upright. Rotate-270 is expressed as -90, and the flip and transpose
                    // cases combine a rotation with a horizontal mirror.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.setRotate(-90);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            matrix.setScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            matrix.setRotate(180);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            matrix.setRotate(90);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            matrix.setRotate(-90);
                            matrix.postScale(-1, 1);
                            break;
                        default:
                            break;
                    }
                    // Applying the matrix here bakes the orientation into the pixels. With an
                    // identity matrix, createBitmap can return the source bitmap itself, which the
                    // recycle checks below allow for.
                    Bitmap rotated = Bitmap.createBitmap(sample, 0, 0, sample.getWidth(), sample.getHeight(), matrix, true);
                    // Caps the long edge at exactly 3000 without enlarging smaller images. For
                    // example, 4000x3000 gives a scale of 0.75 and a result of 3000x2250, while
                    // 2000x1500 keeps a scale of 1.0. Each side is kept at 1 px or more.
                    double scale = Math.min(1.0, 3000.0 / Math.max(rotated.getWidth(), rotated.getHeight()));
                    Bitmap resized = Bitmap.createScaledBitmap(rotated,
                            Math.max(1, (int)(rotated.getWidth() * scale)), Math.max(1, (int)(rotated.getHeight() * scale)), true);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // The image is compressed as JPEG at quality 85 first. If that exceeds
                    // 3,800,000 bytes, the buffer is cleared and the image is recompressed once at
                    // 72, and the second size is not checked.
                    resized.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    if (output.size() > 3800000) {
                        output.reset();
                        resized.compress(Bitmap.CompressFormat.JPEG, 72, output);
                    }
                    // The whole image is encoded in memory before the file is opened. Mode "wt"
                    // truncates the file, so a shorter result leaves no trailing bytes from the
                    // old content.
                    try (OutputStream outputStream = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        if (outputStream != null) {
                            output.writeTo(outputStream);
                        }
                    }
                    // resized and rotated may be the same object as an earlier bitmap. These
                    // identity checks make sure each distinct bitmap is recycled exactly once.
                    if (resized != rotated && resized != sample) {
                        resized.recycle();
                    }
                    if (rotated != sample) {
                        rotated.recycle();
                    }
                    sample.recycle();
                } catch (Exception ignored) {
                }
                return;
            }
            // The page's media request is denied unless both its origin and the WebView's current
            // URL pass isTrustedHttpsUrl. It is also denied, with a toast, while another Android
            // permission prompt is pending, because the activity tracks only one request. Audio
            // capture maps to RECORD_AUDIO and video capture to CAMERA, and a request naming
            // neither is denied. After filtering through the two ActivityStringPredicate
            // instances, the request is stored on the activity. It is then either granted at once,
            // or the remaining permissions are requested under code 203.
            case 2: { AppWebChromeClient client = (AppWebChromeClient) this.first; PermissionRequest pendingRequest = (PermissionRequest) this.second; MainActivity activity = client.activity; if (!AppUrls.isTrustedHttpsUrl(pendingRequest.getOrigin().toString()) || !AppUrls.isTrustedHttpsUrl(activity.webView.getUrl())) { pendingRequest.deny(); } else if (activity.pendingPermissionRequest != null || activity.pendingPermissionCode != 0) { pendingRequest.deny(); activity.showToast("Finish the current Android permission prompt, then try again."); } else { java.util.ArrayList<String> androidPermissions = new java.util.ArrayList<>(); for (String resource : pendingRequest.getResources()) { if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) { androidPermissions.add(Manifest.permission.RECORD_AUDIO); } if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) { androidPermissions.add(Manifest.permission.CAMERA); } } if (androidPermissions.isEmpty()) { pendingRequest.deny(); return; } androidPermissions.removeIf(new ActivityStringPredicate(activity, 0)); activity.pendingPermissionRequest = pendingRequest; if (androidPermissions.isEmpty()) { activity.grantWebPermission(); } else { java.util.List<String> missingPermissions = androidPermissions.stream().filter(new ActivityStringPredicate(activity, 1)).collect(java.util.stream.Collectors.toList()); if (missingPermissions.isEmpty()) { activity.grantWebPermission(); } else { activity.requestPermissionsWithCode(203, missingPermissions.toArray(new String[0])); } } } return; }
            case 3: {
                // The task is completed with fm.blockingGetToken(), or failed with whatever it
                // throws, so errors reach the waiting caller through the task rather than this
                // thread.
                FirebaseMessaging fm = (FirebaseMessaging) this.first;
                tasks.TaskCompletion completion = (tasks.TaskCompletion) this.second;
                try {
                    completion.setResult(fm.blockingGetToken());
                } catch (java.lang.Exception e) {
                    completion.task.setException(e);
                }
                return;
            }
            case 4: {
                TokenFetcher fetcher = (TokenFetcher) this.first;
                // This follows the same pattern as kind 3, with the result coming from
                // fetcher.fetch().
                tasks.TaskCompletion completion = (tasks.TaskCompletion) this.second;
                try {
                    completion.setResult(fetcher.fetch());
                } catch (java.lang.Exception e) {
                    completion.task.setException(e);
                }
                return;
            }
            // jobFinished is called with wantsReschedule set to false, so the scheduler treats the
            // job as done and does not retry it.
            case 5: { JobService service = (JobInfoSchedulerService) this.first; JobParameters parameters = (JobParameters) this.second; service.jobFinished(parameters, false); return; }
            // A deferred provider is filled only once: a second call throws IllegalStateException
            // because delegate is no longer EMPTY. Under the provider's lock, the waiting handler
            // is taken and cleared in the same step that sets the delegate, so the handler is
            // handed the delegate only once.
            case 6: { components.DeferredProvider provider = (components.DeferredProvider) this.first; providers.ValueProvider delegate = (providers.ValueProvider) this.second; if (provider.delegate != components.DeferredProvider.EMPTY) { throw new IllegalStateException("provide() can be called only once."); } bridge.ProviderHandler handler; synchronized (provider) { handler = provider.handler; provider.handler = null; provider.delegate = delegate; } handler.handle(delegate); return; }
            // Under the set's lock, a provider that arrives before values exists is queued in
            // pending. Once values exists, the provider is resolved right away through get() and
            // its value is added.
            case 7: { components.ProviderSet providerSet = (components.ProviderSet) this.first; providers.ValueProvider valueProvider = (providers.ValueProvider) this.second; synchronized (providerSet) { if (providerSet.values == null) { providerSet.pending.add(valueProvider); } else { providerSet.values.add(valueProvider.get()); } } return; }
            // Process.setThreadPriority and setThreadPolicy both affect the calling thread, so the
            // priority and optional StrictMode policy apply to whichever thread runs this task,
            // before the wrapped runnable starts.
            case 8: { executors.ThreadSettings settings = (executors.ThreadSettings) this.first; Runnable runnable = (Runnable) this.second; android.os.Process.setThreadPriority(settings.priority); StrictMode.ThreadPolicy policy = settings.policy; if (policy != null) { StrictMode.setThreadPolicy(policy); } runnable.run(); return; }
            default: {
                // The callable runs, and its result is published into the future. A null result is
                // replaced by NULL_VALUE, because the CAS expects null as the not-yet-set marker,
                // and storing null would leave the future looking incomplete. The CAS fails, and
                // nothing is done, if the future already holds a value.
                Callable callable = (Callable) this.first;
                futures.FutureCompleter completer = (futures.FutureCompleter) this.second;
                try {
                    Object value = callable.call();
                    executors.ResultFuture future = (executors.ResultFuture) completer.future;
                    if (value == null) {
                        value = concurrent.BaseFuture.NULL_VALUE;
                    }
                    if (concurrent.BaseFuture.ATOMIC.casValue(future, null, value)) {
                        concurrent.BaseFuture.complete(future);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // Anything the callable throws goes to completer.fail instead of propagating
                    // out of run().
                    completer.fail(e);
                    return;
                }
            }
        }
     }
}
