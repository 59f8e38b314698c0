/* Stand-in for AndroidX's back-callback cancellable slot. */
package callbacks;

public interface ChangeCallback {
}
