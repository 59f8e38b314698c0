/*
 * Snapshots the activity's result registry into a Bundle when saved state is requested. It stores
 * request codes, keys, launched keys and a copy of the pending-result bundle.
 */
package androidx.activity;

import android.os.Bundle;

import com.alpharapid.staff.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ResultRegistrySaver implements state.StateProvider {
    public final MainActivity mainActivity;

    public ResultRegistrySaver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        ActivityResultRegistry registry = mainActivity.activityResultRegistry;
        LinkedHashMap linkedHashMap = registry.keyToRc;
        // values() and keySet() of one LinkedHashMap iterate in the same order, so entry i of the
        // codes list pairs with entry i of the keys list.
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(linkedHashMap.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(linkedHashMap.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.launchedKeys));
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(registry.pendingResults));
        return bundle;
    }
}
