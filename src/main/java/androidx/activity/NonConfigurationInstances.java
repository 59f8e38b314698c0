/*
 * Holds one mutable ViewModelStore reference and has no behaviour of its own.
 */
package androidx.activity;

public final class NonConfigurationInstances {
    public androidx.lifecycle.ViewModelStore viewModelStore;
}
