/*
 * Validates a JSON VPN payload issued for this device and turns it into an AmneziaWG Config. parse
 * checks the transport and schema, that the payload belongs to the local key pair, and then the
 * routes, endpoint, ports, MTU, addresses, DNS and masking parameters. Each accepted value is
 * written into INI-style text, which Config.parse then reads. Bad values throw
 * IllegalArgumentException, and missing keys throw JSONException, so callers get either a complete
 * config or an exception. fallbackPort lets callers learn whether an alternative port exists, and
 * parse with alternativePort true puts that port into the endpoint.
 */
package ru.cydalor.mobile;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AwgConfiguration {

    private AwgConfiguration() {
    }

    /**
     * Same as the three-argument form with the primary endpoint port.
     */
    static Config parse(JSONObject payload, Key privateKey) throws Exception {
        return parse(payload, privateKey, false);
    }

    /**
     * A return of 0 means the payload has no alternative port. A present value must be 1..65535
     * and differ from endpoint_port, so a fallback of 51820 with an endpoint of 51820 throws.
     */
    static int fallbackPort(JSONObject payload) throws JSONException {
        if (!payload.has("fallback_endpoint_port")) return 0;
        int port = integer(payload, "fallback_endpoint_port");
        if (port < 1 || port > 65535 || port == integer(payload, "endpoint_port")) {
            throw new IllegalArgumentException("Invalid alternative entry");
        }
        return port;
    }

    static Config parse(JSONObject payload, Key privateKey, boolean alternativePort)
            throws Exception {
        int schema = integer(payload, "transport_schema");
        // Only schema 1 and 2 are accepted, and schema 2 also needs the header-protection checks
        // further down.
        if (!"amneziawg".equals(payload.getString("transport"))
                || schema != 1 && schema != 2) {
            throw new IllegalArgumentException("Unsupported VPN configuration");
        }
        // The public key derived from the local private key must equal device_public_key as text,
        // so a payload issued for another key pair is rejected before any other field is used.
        String expectedPublicKey = new KeyPair(privateKey).getPublicKey().toBase64();
        if (!expectedPublicKey.equals(payload.getString("device_public_key"))) {
            throw new IllegalArgumentException("VPN configuration belongs to another device");
        }

        JSONArray routes = payload.getJSONArray("allowed_ips");
        Set<String> routeSet = new HashSet<>();
        for (int i = 0; i < routes.length(); i++) routeSet.add(routes.getString(i));
        if (routes.length() != 2
                || !routeSet.contains("0.0.0.0/0")
                || !routeSet.contains("::/0")) {
            throw new IllegalArgumentException("Both default routes are required");
        }

        String endpointIpv4 = payload.getString("endpoint_ipv4");
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into "1","2","3","" and the
        // empty part then fails the pattern.
        String[] octets = endpointIpv4.split("\\.", -1);
        if (octets.length != 4) throw new IllegalArgumentException("IPv4 entry is required");
        for (String octet : octets) {
            // Decimal octets without signs or leading zeros, each at most 255, so "01" and "256"
            // fail and host names can never pass.
            if (!octet.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(octet) > 255) {
                throw new IllegalArgumentException("Invalid IPv4 entry");
            }
        }
        int primaryPort = integer(payload, "endpoint_port");
        // The fallback port is validated even when the primary port is used
        int fallbackPort = fallbackPort(payload);
        // The fallback is used only when it is requested and present; otherwise the primary port
        // is used.
        int endpointPort = alternativePort && fallbackPort != 0 ? fallbackPort : primaryPort;

        int mtu = integer(payload, "mtu");
        int keepalive = integer(payload, "persistent_keepalive_seconds");
        if (endpointPort < 1 || endpointPort > 65535
                || mtu < 1280 || mtu > 1500
                || keepalive < 0 || keepalive > 65535) {
            throw new IllegalArgumentException("Invalid VPN parameters");
        }

        // field rejects CR and LF, so a value cannot add extra lines to the generated text.
        String addressIpv4 = field(payload.getString("address_ipv4"));
        String addressIpv6 = field(payload.getString("address_ipv6"));
        // Each address needs a single-host prefix, and no comma is allowed because the Address
        // line joins the two addresses with a comma.
        if (!addressIpv4.endsWith("/32") || !addressIpv6.endsWith("/128")
                || addressIpv4.contains(",") || addressIpv6.contains(",")) {
            throw new IllegalArgumentException("Individual device addresses are required");
        }
        // The suffix alone does not prove the family, since an IPv6 literal ending in "/32" would
        // pass it. This parse rejects that case.
        if (!(InetNetwork.parse(addressIpv4).getAddress() instanceof Inet4Address)
                || !(InetNetwork.parse(addressIpv6).getAddress() instanceof Inet6Address)) {
            throw new IllegalArgumentException("IPv4 and IPv6 address families are required");
        }

        StringBuilder output = new StringBuilder();
        output.append("[Interface]\n")
                .append("PrivateKey = ").append(privateKey.toBase64()).append('\n')
                .append("Address = ").append(addressIpv4).append(", ")
                .append(addressIpv6).append('\n')
                .append("MTU = ").append(mtu).append('\n')
                .append("DNS = ");
        JSONArray dns = payload.getJSONArray("dns");
        // One to four servers. The "DNS = " prefix is already appended, but a throw discards the
        // whole builder.
        if (dns.length() == 0 || dns.length() > 4) {
            throw new IllegalArgumentException("Invalid DNS list");
        }
        for (int i = 0; i < dns.length(); i++) {
            if (i != 0) output.append(", ");
            String value = field(dns.getString(i));
            // Only hex digits, colons and dots are allowed, which limits entries to numeric
            // literals and excludes host names.
            if (!value.matches("[0-9a-fA-F:.]+")) {
                throw new IllegalArgumentException("Numeric DNS required");
            }
            output.append(value);
        }

        JSONObject awg = payload.getJSONObject("awg");
        String[] names = {"Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4"};
        for (String name : names) {
            // awg.get throws if any name is missing, and toString accepts both 5 and "5".
            String value = field(awg.get(name).toString());
            // H values may be one number or a range such as "100-200"; the other parameters must
            // be digits only.
            String pattern = name.startsWith("H") ? "[0-9]+(-[0-9]+)?" : "[0-9]+";
            if (!value.matches(pattern)) {
                throw new IllegalArgumentException("Invalid AmneziaWG parameter");
            }
            output.append('\n').append(name).append(" = ").append(value);
        }
        if (schema == 2) {
            if (!"header-protection-v1".equals(payload.optString("obfuscation_profile"))) {
                throw new IllegalArgumentException("Unsupported masking profile");
            }
            // Under schema 2, any key in awg outside this set throws. Schema 1 does not check for
            // extra keys.
            Set<String> exact = Set.of(
                    "Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4",
                    "H1", "H2", "H3", "H4", "HeaderProtectionKey");
            Iterator<String> actual = awg.keys();
            while (actual.hasNext()) {
                if (!exact.contains(actual.next())) {
                    throw new IllegalArgumentException("Unsupported masking parameter");
                }
            }
            // S1..S4 must each be 12..64 in one or two digits, and each Hn must be exactly n. For
            // example, H3 must be "3", so "03" or "3-3" fails.
            for (int index = 1; index <= 4; index++) {
                String value = awg.get("S" + index).toString();
                if (!value.matches("[0-9]{1,2}")
                        || Integer.parseInt(value) < 12
                        || Integer.parseInt(value) > 64
                        || !Integer.toString(index).equals(awg.get("H" + index).toString())) {
                    throw new IllegalArgumentException("Invalid protected header parameters");
                }
            }
            // The key is decoded and re-encoded, and a key of 32 zero bytes is refused.
            Key headerKey = Key.fromBase64(field(awg.getString("HeaderProtectionKey")));
            if (headerKey.equals(Key.fromBytes(new byte[32]))) {
                throw new IllegalArgumentException("Empty header protection key");
            }
            output.append("\nHeaderProtectionKey = ").append(headerKey.toBase64());
        }

        // The server key is also round-tripped through Key. AllowedIPs is written as a constant
        // that matches the routes checked earlier.
        output.append("\n[Peer]\n")
                .append("PublicKey = ")
                .append(Key.fromBase64(payload.getString("server_public_key")).toBase64())
                .append('\n')
                .append("Endpoint = ").append(endpointIpv4).append(':').append(endpointPort).append('\n')
                .append("AllowedIPs = 0.0.0.0/0, ::/0\n")
                .append("PersistentKeepalive = ").append(keepalive).append('\n');
        // isNull is true for both an absent key and JSON null, so the preshared key is optional.
        if (!payload.isNull("preshared_key")) {
            output.append("PresharedKey = ")
                    .append(Key.fromBase64(payload.getString("preshared_key")).toBase64())
                    .append('\n');
        }
        return Config.parse(new BufferedReader(new StringReader(output.toString())));
    }

    /**
     * Only JSON Integer or Long values are accepted, so 1420.0 or "1420" throw. Long values
     * outside the int range throw instead of wrapping.
     */
    private static int integer(JSONObject payload, String key) throws JSONException {
        Object value = payload.get(key);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException("Integer VPN parameter required");
        }
        long number = ((Number) value).longValue();
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("VPN parameter outside integer range");
        }
        return (int) number;
    }

    private static String field(String value) {
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid VPN field");
        }
        return value;
    }
}
