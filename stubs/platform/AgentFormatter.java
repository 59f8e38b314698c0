/* Stand-in for Firebase's DefaultUserAgentPublisher: name/version pairs joined by spaces. */
package platform;

import java.util.Set;
import java.util.StringJoiner;

public final class AgentFormatter {
    private final Set<Object> entries;
    private final VersionRegistry versions;

    public AgentFormatter(Set<Object> entries, VersionRegistry versions) {
        this.entries = entries;
        this.versions = versions;
    }

    @Override
    public String toString() {
        StringJoiner agent = new StringJoiner(" ");
        for (Object entry : entries) {
            agent.add(((VersionEntry) entry).name() + "/" + ((VersionEntry) entry).version());
        }
        for (VersionEntry entry : versions.entries) {
            agent.add(entry.name() + "/" + entry.version());
        }
        return agent.toString();
    }
}
