/*
 * Groups per-activity data in one holder: the activity, an enabled flag that the constructor
 * always sets true, a copy-on-write listener list that can be iterated while entries are added or
 * removed, and a replaceable activeCallback.
 */
package app.bridge;

import callbacks.ChangeCallback;

import com.alpharapid.staff.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the activity together with an enabled flag, a listener list and a callback slot. */
public final class ActivityState {
    public final MainActivity activity;
    public final boolean enabled;
    public final CopyOnWriteArrayList listeners;
    public ChangeCallback activeCallback;

    public ActivityState(MainActivity activity) {
        this.activity = activity;
        enabled = true;
        this.listeners = new CopyOnWriteArrayList();
    }
}
