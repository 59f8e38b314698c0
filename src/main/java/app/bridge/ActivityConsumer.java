/*
 * One Consumer type serves two activity hooks. The value must match the kind, a String for 0 and a
 * Boolean otherwise, or the cast throws ClassCastException.
 */
package app.bridge;

import com.alpharapid.staff.MainActivity;

import java.util.function.Consumer;

/** Forwards a value to MainActivity: kind 0 posts a string action to the UI thread,
 * any other kind sets keep-screen-on from a boolean. */
public final class ActivityConsumer implements Consumer<Object> {
    public final int kind;
    public final MainActivity activity;

    public ActivityConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0:
                activity.runOnUiThread(new MainThreadAction(activity, (String) value, 0));
                return;
            default:
                // A null value here throws NullPointerException when it is unboxed.
                activity.setKeepScreenOn((Boolean) value);
        }
    }
}
