/* Stand-in for AndroidX's ViewModelStore (and FirebaseMessaging's token store): a map of entries. */
package core;

import java.util.LinkedHashMap;

public final class ScriptHandle {
    public final LinkedHashMap entries = new LinkedHashMap();
}
