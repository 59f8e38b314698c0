/*
 * Snapshots the activity's result registry into a Bundle when saved state is requested. It stores
 * request codes, keys, launched keys and a copy of the pending-result bundle.
 */
package androidx.activity;

import android.os.Bundle;

import com.alpharapid.staff.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class e_2 implements state.StateProvider {
    public final MainActivity a;

    public e_2(MainActivity mainActivity) {
        this.a = mainActivity;
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        MainActivity mainActivity = this.a;
        l_2 registry = mainActivity.h;
        LinkedHashMap linkedHashMap = registry.b;
        // values() and keySet() of one LinkedHashMap iterate in the same order, so entry i of the
        // codes list pairs with entry i of the keys list.
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(linkedHashMap.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(linkedHashMap.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.c));
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(registry.f));
        return bundle;
    }
}
