/*
 * Maps overflow item ids 0 to 5 to activity actions and always reports the click as handled,
 * including for ids not listed.
 */
package app.bridge;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.alpharapid.staff.MainActivity;

/** Routes toolbar overflow-menu selections to the matching MainActivity action. */
public final class ToolbarMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public ToolbarMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                activity.openHome();
                break;
            case 1:
                // Reload is refused while recordingActive or voiceScribeBusy is set, and the user
                // gets a toast instead.
                if (!activity.recordingActive && !activity.voiceScribeBusy) {
                    activity.webView.reload();
                } else {
                    activity.showToast("Finish Voice Scribe before refreshing.");
                }
                break;
            case 2:
                activity.showDisplaySettings();
                break;
            case 3:
                activity.showNotificationSettings();
                break;
            case 4:
                // Only a trusted https page is passed to the external opener; for any other page
                // the item does nothing.
                if (AppUrls.isTrustedHttpsUrl(activity.webView.getUrl())) {
                    activity.openExternalLink(activity.webView.getUrl());
                }
                break;
            case 5:
                // The dialog body shows the cookie syncer's current status text, and Done only
                // dismisses the dialog.
                activity.newAlertDialogBuilder().setTitle("Rapivexa 1.1.0").setMessage(activity.cookieSyncer.statusText)
                        .setPositiveButton("Done", null).show();
                break;
        }
        return true;
    }
}
