/* Stand-in for Firebase components' Qualified key. */
package component;

public record ComponentKey(Class<?> type) {
    public static ComponentKey of(Class<?> type) {
        return new ComponentKey(type);
    }
}
