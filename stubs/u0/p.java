/* Stand-in for play-services' Preconditions. */
package u0;

public final class p {
    public static String c(String value, Object message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }
}
