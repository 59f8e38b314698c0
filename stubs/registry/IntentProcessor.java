/* Stand-in for Firebase messaging's intent handler. */
package registry;

import android.content.Intent;

public interface IntentProcessor {
    void process(Intent intent);
}
