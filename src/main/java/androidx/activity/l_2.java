/*
 * Keeps the activity result registrations: request code to key, key to code, launched keys, and a
 * bundle of results held as ResultData. a() routes an incoming result to its key by request code.
 */
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class l_2 {
    public final LinkedHashMap a = new LinkedHashMap();
    public final LinkedHashMap b = new LinkedHashMap();
    public final ArrayList c = new ArrayList();
    public final transient LinkedHashMap d = new LinkedHashMap();
    public final LinkedHashMap e = new LinkedHashMap();
    public final Bundle f = new Bundle();

    public l_2() {
        new LinkedHashMap<>();
    }

    /**
     * Returns false for a request code that was never registered. A key with a callback in d gets
     * the result through it and leaves the launched keys. Otherwise it drops the key from e and
     * stores the result in f. For example, code 5 registered under key k leaves ResultData holding
     * the intent and resultCode at f[k].
     */
    public final boolean a(int requestCode, int resultCode, Intent intent) {
        String key = (String) this.a.get(requestCode);
        if (key == null) {
            return false;
        }
        Object callback = this.d.get(key);
        if (callback != null) {
            ((java.util.function.Consumer) callback).accept(new result.ResultData(intent, resultCode));
            this.c.remove(key);
            return true;
        }
        this.e.remove(key);
        this.f.putParcelable(key, new result.ResultData(intent, resultCode));
        return true;
    }
}
