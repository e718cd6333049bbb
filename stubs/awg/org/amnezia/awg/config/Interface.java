// Stand-in for the AmneziaWG library's [Interface] section (no TUN, written for this project).
package org.amnezia.awg.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Interface {
    /** Known keys, in the order toAwgQuickString writes them. */
    private static final List<String> NAMES = List.of("PrivateKey", "Address", "DNS", "MTU",
            "Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4",
            "HeaderProtectionKey", "ExcludedApplications");
    /** Keys that may repeat; their items accumulate as in wg-quick. */
    private static final Set<String> LISTS = Set.of("Address", "DNS", "ExcludedApplications");
    private static final long UINT32_MAX = 0xFFFFFFFFL;

    /** Canonical value text by key name. */
    private final Map<String, String> values;

    private Interface(Map<String, String> values) {
        this.values = values;
    }

    /** Lines of the [Interface] section, without the header. */
    public static Interface parse(Iterable<? extends CharSequence> lines)
            throws BadConfigException {
        Map<String, String> values = new HashMap<>();
        for (CharSequence line : lines) {
            String[] pair = Syntax.pair(line);
            if (pair == null) continue;
            String name = Syntax.name(NAMES, pair[0]);
            String value = value(name, pair[1]);
            String previous = values.get(name);
            if (previous != null && !LISTS.contains(name)) {
                throw new BadConfigException("Duplicate key " + name);
            }
            values.put(name, previous == null ? value : previous + ", " + value);
        }
        if (!values.containsKey("PrivateKey")) {
            throw new BadConfigException("Missing PrivateKey in [Interface]");
        }
        return new Interface(values);
    }

    /** The section's lines without the header, each ending in '\n'. */
    public String toAwgQuickString() {
        StringBuilder output = new StringBuilder();
        for (String name : NAMES) {
            String value = values.get(name);
            if (value != null) output.append(name).append(" = ").append(value).append('\n');
        }
        return output.toString();
    }

    private static String value(String name, String value) throws BadConfigException {
        switch (name) {
            case "PrivateKey", "HeaderProtectionKey" -> {
                return Syntax.key(name, value).toBase64();
            }
            // List items are kept as written once they are known to be valid.
            case "Address", "DNS", "ExcludedApplications" -> {
                List<String> items = Syntax.list(name, value);
                for (String item : items) {
                    if (name.equals("Address")) InetNetwork.parse(item);
                    if (name.equals("DNS")) Syntax.address(item);
                }
                return String.join(", ", items);
            }
            case "MTU" -> {
                return Long.toString(Syntax.number(name, value, 576, 65535));
            }
            case "H1", "H2", "H3", "H4" -> {
                // One 32-bit header value or an ascending range "low-high".
                String[] parts = value.split("-", -1);
                if (parts.length > 2) throw new BadConfigException("Invalid range for " + name);
                long low = Syntax.number(name, parts[0], 0, UINT32_MAX);
                if (parts.length == 1) return Long.toString(low);
                return low + "-" + Syntax.number(name, parts[1], low, UINT32_MAX);
            }
            default -> {
                return Long.toString(Syntax.number(name, value, 0, Integer.MAX_VALUE));
            }
        }
    }
}
