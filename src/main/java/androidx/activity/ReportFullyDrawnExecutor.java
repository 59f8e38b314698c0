/*
 * Runs a task tied to the activity's next frame. viewCreated() registers the executor as a draw
 * listener. execute() stores a single task and forces a redraw. onDraw() runs that task and then
 * reads the shared draw state under its lock. run() unregisters the listener once the state reports
 * finished, or once ten seconds after construction pass with no task pending.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alpharapid.staff.MainActivity;

import java.util.concurrent.Executor;

/**
 * Runs the posted runnable on the next draw and removes itself from the view tree observer
 * once drawing has settled or the timeout has passed.
 */
public final class ReportFullyDrawnExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final MainActivity activity;
    /**
     * True while registered as a draw listener. execute() uses it to choose between forcing a
     * redraw and posting a one-off run.
     */
    public boolean onDrawScheduled;
    /**
     * Holds at most one pending task, so a second execute() before the next draw replaces the
     * first.
     */
    public Runnable runnable;
    public final long endWatchTimeMillis;

    public ReportFullyDrawnExecutor(MainActivity mainActivity) {
        this.activity = mainActivity;
        // The deadline is 10,000 ms of uptime after construction. For example, an executor built
        // at uptime 5,000 stops listening on the first idle draw after 15,000.
        this.endWatchTimeMillis = SystemClock.uptimeMillis() + 10000;
    }

    /**
     * If not already listening, start listening for the first frame.
     */
    public final void viewCreated(View view) {
        if (!this.onDrawScheduled) {
            this.onDrawScheduled = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        checks.Checks.checkParameterNotNull(runnable, "runnable");
        this.runnable = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        checks.Checks.checkExpressionNotNull(decorView, "window.decorView");
        if (this.onDrawScheduled) {
            // invalidate() may only be called on the main thread, so other threads use
            // postInvalidate() to schedule the redraw.
            if (checks.Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        // When not listening, no draw would ever run the task, so it is posted for the next
        // animation frame through PostedTask kind 0, which runs the task and clears it.
        decorView.postOnAnimation(new PostedTask(0, this));
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.runnable;
        if (runnable != null) {
            runnable.run();
            this.runnable = null;
            // After a task runs, listening continues until the draw state reports finished.
            // Removal is then posted through run(), because the framework rejects removing an
            // OnDrawListener from inside onDraw.
            FullyDrawnReporter drawState = this.activity.fullyDrawnReporter.get();
            boolean finished;
            synchronized (drawState.lock) {
                finished = drawState.reportedFullyDrawn;
            }
            if (finished) {
                this.onDrawScheduled = false;
                this.activity.getWindow().getDecorView().post(this);
            }
            return;
        }
        // With no task pending, only the timeout ends listening.
        if (SystemClock.uptimeMillis() > this.endWatchTimeMillis) {
            this.onDrawScheduled = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
