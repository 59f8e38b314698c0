/*
 * Serves as a stream filter over permission names. The kind set at construction decides which
 * activity check each name goes through, and that check's result is returned unchanged.
 */
package app.bridge;

import com.alpharapid.staff.MainActivity;

import java.util.function.Predicate;

/** Tests a string with one of two MainActivity checks, chosen by kind. */
public final class ActivityStringPredicate implements Predicate<String> {
    public final int kind;
    public final MainActivity activity;

    public ActivityStringPredicate(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean test(String permission) {
        switch (kind) {
            case 0:
                return activity.hasPermission(permission);
            default:
                return activity.shouldRequestPermission(permission);
        }
    }
}
