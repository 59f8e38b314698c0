/*
 * Runs a task tied to the activity's next frame. a() registers the executor as a draw listener.
 * execute() stores a single task and forces a redraw. onDraw() runs that task and then reads the
 * shared draw state under its lock. run() unregisters the listener once the state reports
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
public final class k_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final MainActivity e;
    /**
     * True while registered as a draw listener. execute() uses it to choose between forcing a
     * redraw and posting a one-off run.
     */
    public boolean d;
    /**
     * Holds at most one pending task, so a second execute() before the next draw replaces the
     * first.
     */
    public Runnable c;
    public final long b;

    public k_2(MainActivity mainActivity) {
        this.e = mainActivity;
        // The deadline is 10,000 ms of uptime after construction. For example, an executor built
        // at uptime 5,000 stops listening on the first idle draw after 15,000.
        this.b = SystemClock.uptimeMillis() + 10000;
    }

    /**
     * If not already listening, start listening for the first frame.
     */
    public final void a(View view) {
        if (!this.d) {
            this.d = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        checks.Checks.checkParameterNotNull(runnable, "runnable");
        this.c = runnable;
        View decorView = this.e.getWindow().getDecorView();
        checks.Checks.checkExpressionNotNull(decorView, "window.decorView");
        if (this.d) {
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
        // animation frame through j_2 kind 0, which runs the task and clears c.
        decorView.postOnAnimation(new j_2(0, this));
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.c;
        if (runnable != null) {
            runnable.run();
            this.c = null;
            // After a task runs, listening continues until the draw state reports finished.
            // Removal is then posted through run(), because the framework rejects removing an
            // OnDrawListener from inside onDraw.
            p drawState = (p) this.e.g.a();
            boolean finished;
            synchronized (drawState.a) {
                finished = drawState.b;
            }
            if (finished) {
                this.d = false;
                this.e.getWindow().getDecorView().post(this);
            }
            return;
        }
        // With no task pending, only the timeout ends listening.
        if (SystemClock.uptimeMillis() > this.b) {
            this.d = false;
            this.e.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        this.e.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
