// Stand-in helper for the AmneziaWG library's wg-quick parsing (no TUN, written for this project).
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyFormatException;

final class Syntax {
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final String IPV4 = "(" + OCTET + "\\.){3}" + OCTET;

    private Syntax() {
    }

    /**
     * Splits "Key = Value" at the first '=' (Base64 keys end in '='). Returns null for a blank or
     * comment-only line. Messages never quote values, which may be private keys.
     */
    static String[] pair(CharSequence raw) throws BadConfigException {
        String line = raw.toString();
        int comment = line.indexOf('#');
        if (comment >= 0) line = line.substring(0, comment);
        line = line.trim();
        if (line.isEmpty()) return null;
        int equals = line.indexOf('=');
        if (equals < 0) throw new BadConfigException("Malformed configuration line");
        String key = line.substring(0, equals).trim();
        String value = line.substring(equals + 1).trim();
        if (key.isEmpty() || value.isEmpty()) {
            throw new BadConfigException("Malformed configuration line");
        }
        return new String[] {key, value};
    }

    /** Matches a key case-insensitively against the known names and returns its usual spelling. */
    static String name(List<String> names, String key) throws BadConfigException {
        for (String name : names) {
            if (name.equalsIgnoreCase(key)) return name;
        }
        throw new BadConfigException("Unknown configuration key " + key);
    }

    static List<String> list(String name, String value) throws BadConfigException {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",", -1)) {
            item = item.trim();
            if (item.isEmpty()) throw new BadConfigException("Empty item in " + name);
            items.add(item);
        }
        return items;
    }

    /** Unsigned decimal digits only, so "+1", "-1", "1.0" and overflows are refused. */
    static long number(String name, String value, long min, long max) throws BadConfigException {
        if (!value.matches("[0-9]{1,10}")) throw new BadConfigException("Invalid number for " + name);
        long number = Long.parseLong(value);
        if (number < min || number > max) throw new BadConfigException(name + " out of range");
        return number;
    }

    static Key key(String name, String value) throws BadConfigException {
        try {
            return Key.fromBase64(value);
        } catch (KeyFormatException e) {
            throw new BadConfigException("Invalid key for " + name + ": " + e.getMessage());
        }
    }

    /**
     * A numeric IPv4 or IPv6 address. Only strict dotted quads or hex/colon text reach getByName,
     * which parses such literals itself and never looks a name up.
     */
    static InetAddress address(String text) throws BadConfigException {
        if (text.matches(IPV4) || text.indexOf(':') >= 0 && text.matches("[0-9A-Fa-f:.]+")) {
            try {
                return InetAddress.getByName(text);
            } catch (UnknownHostException ignored) {
                // Falls through to the error below.
            }
        }
        throw new BadConfigException("Invalid IP address");
    }
}
