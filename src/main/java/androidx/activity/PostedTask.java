/*
 * Multiplexes five unrelated deferred tasks on the kind code, casting the shared target to
 * whatever type each branch expects. The branches run a draw executor's pending task, poll a
 * recorder's level, persist a queue to preferences, time out a messaging service request, and hand a
 * send to an event transport. A kind paired with the wrong target fails with ClassCastException
 * inside run().
 */
package androidx.activity;

import android.content.SharedPreferences;
import android.util.Log;

import app.bridge.ScribeRecorder;
import app.bridge.WebMessageListener;

import dispatch.EventTransport;

import messaging.EventSender;
import messaging.PreferencesQueue;
import messaging.ServiceRequest;

import transport.EventTransportImpl;


public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ReportFullyDrawnExecutor drawnExecutor = (ReportFullyDrawnExecutor) target;
                Runnable runnable = drawnExecutor.runnable;
                // The pending task is cleared after it runs, so a later draw or repost cannot run
                // it a second time. When no task is pending, nothing happens.
                if (runnable != null) {
                    runnable.run();
                    drawnExecutor.runnable = null;
                    return;
                }
                return;
            case 1:
                ScribeRecorder.pollLevel((ScribeRecorder) target);
                return;
            case 2:
                PreferencesQueue queue = (PreferencesQueue) target;
                // Holding the queue's own lock while joining keeps the written snapshot consistent
                // with concurrent changes. Every entry, including the last, is followed by the
                // separator.
                synchronized (queue.queue) {
                    SharedPreferences.Editor editor = queue.preferences.edit();
                    String key = queue.key;
                    StringBuilder builder = new StringBuilder();
                    for (String entry : queue.queue) {
                        builder.append(entry);
                        builder.append(queue.separator);
                    }
                    // commit() writes synchronously on the running thread, so the value is
                    // persisted before the lock is released.
                    editor.putString(key, builder.toString()).commit();
                }
                return;
            case 3:
                ServiceRequest request = (ServiceRequest) target;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.intent.getAction() + " finishing.");
                // After the warning, the request's completion is given a null result so whoever
                // waits on it is released.
                request.completion.tryComplete(null);
                return;
            default:
                EventSender sender = (EventSender) target;
                EventTransport eventTransport = sender.transport;
                // This branch does no sending itself. It wraps the sender in a WebMessageListener
                // and passes that to the transport's schedule.
                WebMessageListener webMessageListener = new WebMessageListener(8, sender);
                ((EventTransportImpl) eventTransport).schedule(webMessageListener);
                return;
        }
    }
}
