/*
 * Keeps the activity result registrations: request code to key, key to code, launched keys, and a
 * bundle of results held as ResultData. dispatchResult() routes an incoming result to its key by
 * request code.
 */
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ActivityResultRegistry {
    public final LinkedHashMap rcToKey = new LinkedHashMap();
    public final LinkedHashMap keyToRc = new LinkedHashMap();
    public final ArrayList launchedKeys = new ArrayList();
    public final transient LinkedHashMap keyToCallback = new LinkedHashMap();
    public final LinkedHashMap parsedPendingResults = new LinkedHashMap();
    public final Bundle pendingResults = new Bundle();

    /**
     * Returns false for a request code that was never registered. A key with a callback in
     * keyToCallback gets the result through it and leaves the launched keys. Otherwise it drops the
     * key from parsedPendingResults and stores the result in pendingResults. For example, code 5
     * registered under key k leaves ResultData holding the intent and resultCode at
     * pendingResults[k].
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent intent) {
        String key = (String) this.rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        Object callback = this.keyToCallback.get(key);
        if (callback != null) {
            ((java.util.function.Consumer) callback).accept(new result.ResultData(intent, resultCode));
            this.launchedKeys.remove(key);
            return true;
        }
        this.parsedPendingResults.remove(key);
        this.pendingResults.putParcelable(key, new result.ResultData(intent, resultCode));
        return true;
    }
}
