/*
 * Receives the result of a script evaluated in the WebView and shows the activity's menu, anchored
 * at view, unless the script returned true.
 */
package app.bridge;

import android.view.View;
import android.webkit.ValueCallback;

import com.alpharapid.staff.MainActivity;

public final class JsResultCallback implements ValueCallback {

    public final MainActivity activity;
    public final View view;

    public JsResultCallback(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String which = (String) obj;
        final MainActivity activity = this.activity;
        // The result can arrive after the activity is destroyed, so nothing is shown then.
        if (activity.destroyed) return;
        // evaluateJavascript delivers a JSON-encoded value, so a boolean true arrives as the
        // string "true". Any other value, including null, shows the menu.
        if (!"true".equals(which)) {
            activity.showMenu(view);
        }
    }
}
