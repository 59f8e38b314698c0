/*
 * One dialog click listener whose kind picks the action. Kinds 0 to 5 treat the target as
 * MainActivity: they open the file picker or camera, deliver the pending file URIs, handle a
 * permission chooser, or open system settings. Any other kind reaches the activity through an
 * AppWebChromeClient target. Kind 3 branches the most: it refuses while another permission prompt
 * is pending, and otherwise either requests the permission or falls back to a status dialog or the
 * app's details settings page.
 */
package app.bridge;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alpharapid.staff.MainActivity;

/** Lambda replacement for Android dialog listeners. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final MainActivity activity;
        switch (kind) {
            case 0:
                ((MainActivity) target).openFilePicker();
                break;
            case 1:
                ((MainActivity) target).openCamera();
                break;
            case 2:
                activity = (MainActivity) target;
                // Delivers every page gathered so far, which ends the chooser with the photos
                // already taken.
                activity.deliverFileChooserResult(activity.pendingFileUris.toArray(new Uri[0]));
                break;
            case 3:
                activity = (MainActivity) target;
                // A nonzero pendingPermissionCode means a request is still outstanding, so a
                // second one is not started on top of it.
                if (activity.pendingPermissionCode != 0) {
                    activity.showToast("Finish the current Android permission prompt first.");
                } else if (which == 0) {
                    // The runtime notification permission exists only from API 33. Below that, or
                    // when it is already granted or can no longer be requested, the status dialog
                    // is shown instead.
                    if (Build.VERSION.SDK_INT >= 33
                            && !activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)
                            && activity.shouldRequestPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                        activity.requestPermissionsWithCode(
                                205,
                                Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        // If notifications are enabled the dialog shows
                        // cookieSyncer.statusText; otherwise it shows a fixed hint. Its
                        // positive button uses kind 4 to open the notification settings.
                        String notificationMessage = activity.areNotificationsEnabled()
                                ? activity.cookieSyncer.statusText
                                : "Android notifications are off. Open Phone settings to enable Clinic team updates.";
                        activity.newAlertDialogBuilder().setTitle("Clinic notifications")
                                .setMessage(notificationMessage)
                                .setPositiveButton("Phone settings",
                                        new DialogClickHandler(4, activity))
                                .setNegativeButton("Done", null)
                                .show();
                    }
                } else {
                    // Item 1 means camera; any other nonzero item means microphone.
                    String permission = which == 1
                            ? Manifest.permission.CAMERA
                            : Manifest.permission.RECORD_AUDIO;
                    // The permission is asked for again only when it is missing and may still be
                    // requested; otherwise the app's details settings page is opened so the user
                    // can change it there.
                    if (!activity.hasPermission(permission)
                            && activity.shouldRequestPermission(permission)) {
                        activity.requestPermissionsWithCode(
                                206, permission);
                    } else {
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                }
                break;
            case 4:
                activity = (MainActivity) target;
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                break;
            case 5:
                activity = (MainActivity) target;
                // The pending chooser is closed with no result before the settings page opens.
                activity.deliverFileChooserResult(null);
                activity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
                break;
            default:
                activity = ((AppWebChromeClient) target).activity;
                // In the default kind, item 0 opens the camera and any other item opens the file
                // picker.
                if (which == 0) activity.openCamera();
                else activity.openFilePicker();
        }
    }
}
