/*
 * One Runnable whose kind selects the body. Kind 0 adds a captured photo page to the activity's
 * file chooser. Kind 1 reads a finished recording file and posts it to the main handler as Base64
 * chunk tasks of kind 2, then posts a RecordingFinishTask. Kind 3 runs an IntentProcessor and then
 * completes a TaskCompletion. Any other kind, including 4 from the second constructor, hands an
 * event record to its named backend. Because kind 1 posts every chunk before the finish task on
 * the same handler, all chunks arrive before the stop or failure outcome.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;

import backend.Backend;
import com.alpharapid.staff.MainActivity;
import event.EventRecord;
import event.RouteContext;
import registry.DeferredAction;
import registry.IntentProcessor;
import scheduler.EventScheduler;
import store.EventStore;
import tasks.TaskCompletion;
import uploader.UploadBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/** Runnable bodies for photo pages, recording upload chunks, intent handling and event scheduling, selected by kind. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload, extra;

    public DeferredTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * The callback argument is not stored; this constructor only fixes kind 4.
     */
    public DeferredTask(EventScheduler target, RouteContext payload,
                        ServiceComponentAdapter ignoredCallback, EventRecord extra) {
        this.kind = 4;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        if (kind == 0) {
            MainActivity activity = (MainActivity) target;
            @SuppressWarnings("unchecked") ValueCallback<Uri[]> callback =
                    (ValueCallback<Uri[]>) payload;
            Uri pageUri = (Uri) extra;
            ArrayList<Uri> pages = activity.pendingFileUris;
            // Stale tasks are dropped: if the activity is destroyed or the chooser callback was
            // replaced after the photo was taken, the page is not added.
            if (activity.destroyed || callback != activity.fileChooserCallback) return;
            activity.progressBar.setVisibility(View.GONE);
            activity.progressBar.setIndeterminate(false);
            pages.add(pageUri);
            // Single-file choosers, and batches that reach 20 pages, are delivered at once;
            // otherwise the user is asked whether to take another page or use the photos.
            if (!activity.allowMultipleFiles || pages.size() >= 20) {
                activity.deliverFileChooserResult(pages.toArray(new Uri[0]));
            } else {
                activity.newAlertDialogBuilder()
                        .setTitle(pages.size() + " report page"
                                + (pages.size() == 1 ? "" : "s") + " ready")
                        .setMessage("Take another page or add these photos to the report.")
                        .setPositiveButton("Take another",
                                new DialogClickHandler(1, activity))
                        .setNegativeButton("Use photos",
                                new DialogClickHandler(2, activity))
                        .setOnCancelListener(new DialogCancelHandler(1, activity))
                        .show();
            }
            return;
        }
        if (kind == 1) {
            ScribeRecorder owner = (ScribeRecorder) target;
            File finished = (File) payload;
            String finishedId = (String) extra;
            Handler main = owner.mainHandler;
            boolean sent = false;
            try (FileInputStream input = new FileInputStream(finished)) {
                // Only files from 1 byte up to 8 MiB are sent. An empty or larger file leaves sent
                // false, so the finish task reports a failure.
                if (finished.length() > 0
                        && finished.length() <= 8 * 1024 * 1024) {
                    // Reads go in 96 KiB blocks, and copyOf trims each chunk to the bytes actually
                    // read; e.g. a 200 KiB file yields chunks of 96, 96 and 8 KiB.
                    byte[] buffer = new byte[96 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        main.post(new DeferredTask(owner, finishedId,
                                Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, read)), 2));
                    }
                    sent = true;
                }
            } catch (IOException ignored) {
            } finally {
                // The file is deleted whether or not reading succeeded.
                finished.delete();
            }
            main.post(new RecordingFinishTask(owner, finishedId, sent));
            return;
        }
        if (kind == 2) {
            ScribeRecorder owner = (ScribeRecorder) target;
            // Chunks for a scribe id that is no longer current are dropped.
            if (((String) payload).equals(owner.scribeId))
                owner.sendEvent(extra, "chunk");
            return;
        }
        if (kind != 3) {
            EventScheduler executor = (EventScheduler) target;
            RouteContext owningEvent = (RouteContext) payload;
            String backendName = owningEvent.backendName;
            EventRecord encodedPayload = (EventRecord) extra;
            try {
                Backend backend = executor.backends.get(backendName);
                if (backend == null) {
                    String error = String.format(
                            "Transport backend '%s' is not registered", backendName);
                    EventScheduler.LOGGER.warning(error);
                    new IllegalArgumentException(error);
                } else {
                    // The backend decorates the record, and the result then runs under
                    // executor.guard as a kind-1 DeferredAction. Any exception on this path is
                    // only logged.
                    EventRecord transformedFrame =
                            ((UploadBackend) backend).decorate(encodedPayload);
                    ((EventStore) executor.guard).runGuarded(
                            new DeferredAction(executor, owningEvent, transformedFrame, 1));
                }
            } catch (Exception schedulingFailure) {
                EventScheduler.LOGGER.warning("Error scheduling event "
                        + schedulingFailure.getMessage());
            }
            return;
        }
        final IntentProcessor processor = (IntentProcessor) target;
        final Intent intent = (Intent) payload;
        final TaskCompletion completion = (TaskCompletion) extra;
        try {
            processor.process(intent);
        } finally {
            // The completion is released with null even if process throws, so waiters are never
            // left hanging.
            completion.tryComplete(null);
        }
    }
}
