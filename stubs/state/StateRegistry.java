/* Stand-in for AndroidX's SavedStateRegistry: its provider, written on every save, and the flag set between start and stop. */
package state;

public final class StateRegistry {
    public boolean savingAllowed;
    public StateProvider provider;
}
