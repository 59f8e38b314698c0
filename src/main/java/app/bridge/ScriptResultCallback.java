/*
 * Receives the value returned by evaluated JavaScript. Any result other than the JSON text true,
 * including null, triggers the native back handling, unless the activity is already destroyed.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.alpharapid.staff.MainActivity;

/** Unless the script returned "true", falls back to MainActivity's back handling while the activity is alive. */
public final class ScriptResultCallback implements ValueCallback<String> {
    public final ActivityState holder;

    public ScriptResultCallback(ActivityState holder) {
        this.holder = holder;
    }

    @Override
    public void onReceiveValue(String value) {
        MainActivity shell = holder.activity;
        if (!shell.destroyed && !"true".equals(value)) MainActivity.handleBackPress(shell);
    }
}
