/*
 * Supplies the typed array that a stream's toArray needs, so the result can be cast to Uri[] or
 * String[]; the kind fixed at construction picks which.
 */
package app.bridge;

import android.net.Uri;

import java.util.function.IntFunction;

/** Array generator for stream toArray calls: kind 0 makes Uri arrays, any other kind String arrays. */
public final class ArrayFactory implements IntFunction<Object[]> {
    public final int kind;

    public ArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object[] apply(int size) {
        switch (kind) {
            case 0:
                return new Uri[size];
            default:
                return new String[size];
        }
    }
}
