/*
 * Defers one of several MainActivity UI actions, chosen by the integer given at construction, so a
 * single Runnable class can be posted for many tasks. Codes 0 to 5 each pick a branch, and any
 * other value falls through to showing the permissions dialog.
 */
package androidx.activity;

import com.alpharapid.staff.MainActivity;

public final class ActivityAction implements Runnable {
    public final int action;
    public final MainActivity mainActivity;

    /**
     * The action code is fixed for the life of the instance, so each post of this Runnable always
     * performs the same action.
     */
    public ActivityAction(MainActivity mainActivity, int action) {
        this.action = action;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                mainActivity.invalidateOptionsMenu();
                return;
            case 1:
                try {
                    ComponentActivity.superOnBackPressed(mainActivity);
                    return;
                } catch (IllegalStateException e) {
                    if (!checks.Checks.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e) {
                    if (!checks.Checks.areEqual(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                    return;
                }
            case 2:
                mainActivity.openPendingDeepLink();
                return;
            case 3:
                mainActivity.printPage();
                return;
            case 4:
                mainActivity.showMenu(mainActivity.menuButton);
                return;
            case 5:
                mainActivity.showDisplaySettings();
                return;
            default:
                mainActivity.showPermissionsDialog();
                return;
        }
    }
}
