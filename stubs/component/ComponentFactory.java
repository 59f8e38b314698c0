/* Stand-in for Firebase components' ComponentFactory. */
package component;

public interface ComponentFactory {
    Object create(registry.Container container);
}
