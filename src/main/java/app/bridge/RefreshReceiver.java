/*
 * Turns every broadcast it receives into an appearance refresh. The intent's action and extras are
 * ignored, so which broadcasts arrive depends only on the filter it is registered with.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alpharapid.staff.MainActivity;

/** Reapplies the activity's appearance whenever a broadcast arrives. */
public final class RefreshReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public RefreshReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.applyAppearance();
    }
}
