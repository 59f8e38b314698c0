/*
 * Cancellation listener for the file chooser dialogs, with kind picking the outcome. Kind 0, and
 * any unknown kind, end the chooser with null. Kind 1 delivers the pages already collected in
 * pendingFileUris. The default case reaches the activity through an AppWebChromeClient target.
 */
package app.bridge;

import android.content.DialogInterface;
import android.net.Uri;

import com.alpharapid.staff.MainActivity;

/** Lambda replacement for Android cancellation listeners. */
public final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public DialogCancelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                ((MainActivity) target).deliverFileChooserResult(null);
                break;
            case 1:
                MainActivity activity = (MainActivity) target;
                activity.deliverFileChooserResult(
                        activity.pendingFileUris.toArray(new Uri[0]));
                break;
            default:
                ((AppWebChromeClient) target)
                        .activity.deliverFileChooserResult(null);
        }
    }
}
