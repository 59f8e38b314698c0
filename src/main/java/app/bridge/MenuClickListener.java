/*
 * Click listener for one activity. Kind 0 opens a menu; any other kind hides the error panel and
 * reloads the login page.
 */
package app.bridge;

import android.view.View;

import com.alpharapid.staff.MainActivity;

/** Lambda replacement for Android click listeners on one activity. */
public final class MenuClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            // Without an app base URL for the current page, the native menu is shown. Otherwise
            // the page's toggle function runs, and JsResultCallback receives its result together
            // with the clicked view.
            if (AppUrls.appBaseUrl(activity.webView.getUrl()) == null) {
                activity.showMenu(view);
            } else {
                // The page toggles its own menu; the callback receives whether it did.
                activity.webView.evaluateJavascript("!!window.__alphaRapidToggleClinicMenu?.()",
                        new JsResultCallback(activity, view));
            }
            return;
        }

        // The error panel is hidden before the reload so the page underneath can show.
        activity.errorPanel.setVisibility(View.GONE);
        activity.webView.loadUrl(AppUrls.APP_URL);
    }
}
