/* Stand-in for AndroidX's SavedStateRegistry: whether state may be saved, and its provider. */
package state;

public final class StateRegistry {
    public boolean savingAllowed;
    public StateProvider provider;
}
