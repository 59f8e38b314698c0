/*
 * Holds one mutable ScriptHandle reference and has no behaviour of its own.
 */
package androidx.activity;

public final class NonConfigurationInstances {
    public core.ScriptHandle viewModelStore;
}
