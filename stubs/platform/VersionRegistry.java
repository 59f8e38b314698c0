/* Stand-in for Firebase's GlobalLibraryVersionRegistrar: the shared registry instance. */
package platform;

import java.util.HashSet;

public final class VersionRegistry {
    public static VersionRegistry instance;
    public final HashSet<VersionEntry> entries = new HashSet<>();

    public VersionRegistry(int ignored) {
    }
}
