// Stand-in for the AmneziaWG library's [Peer] section (no TUN, written for this project).
package org.amnezia.awg.config;

import java.net.Inet6Address;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.amnezia.awg.crypto.Key;

public final class Peer {
    private static final List<String> NAMES = List.of(
            "PublicKey", "PresharedKey", "Endpoint", "AllowedIPs", "PersistentKeepalive");
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";

    /**
     * Only these four values are kept: the preshared key and allowed IPs are checked in parse and
     * then dropped, whereas the library's Peer keeps them and returns them from getPreSharedKey
     * and getAllowedIps.
     */
    private final Key publicKey;
    private final String endpointHost;
    private final int endpointPort;
    private final int persistentKeepalive;

    private Peer(Key publicKey, String endpointHost, int endpointPort, int persistentKeepalive) {
        this.publicKey = publicKey;
        this.endpointHost = endpointHost;
        this.endpointPort = endpointPort;
        this.persistentKeepalive = persistentKeepalive;
    }

    /** Lines of one [Peer] section, without the header. */
    static Peer parse(Iterable<? extends CharSequence> lines) throws BadConfigException {
        Set<String> seen = new HashSet<>();
        Key publicKey = null;
        String host = null;
        int port = 0;
        int keepalive = 0;
        for (CharSequence line : lines) {
            String[] pair = Syntax.pair(line);
            if (pair == null) continue;
            String name = Syntax.name(NAMES, pair[0]);
            if (!seen.add(name) && !name.equals("AllowedIPs")) {
                throw new BadConfigException("Duplicate key " + name);
            }
            String value = pair[1];
            switch (name) {
                case "PublicKey" -> publicKey = Syntax.key(name, value);
                case "PresharedKey" -> Syntax.key(name, value);
                case "AllowedIPs" -> {
                    for (String item : Syntax.list(name, value)) InetNetwork.parse(item);
                }
                case "PersistentKeepalive" -> keepalive = (int) Syntax.number(name, value, 0, 65535);
                default -> {
                    // Endpoint: "[IPv6]:port", "IPv4:port" or "hostname:port".
                    String portText;
                    if (value.startsWith("[")) {
                        int close = value.indexOf("]:");
                        if (close < 0) throw new BadConfigException("Invalid Endpoint");
                        host = value.substring(1, close);
                        portText = value.substring(close + 2);
                        if (!(Syntax.address(host) instanceof Inet6Address)) {
                            throw new BadConfigException("Invalid Endpoint");
                        }
                    } else {
                        int colon = value.lastIndexOf(':');
                        if (colon <= 0) throw new BadConfigException("Invalid Endpoint");
                        host = value.substring(0, colon);
                        portText = value.substring(colon + 1);
                        if (host.matches("[0-9.]+")) {
                            Syntax.address(host);
                        } else if (!host.matches(LABEL + "(\\." + LABEL + ")*")) {
                            throw new BadConfigException("Invalid Endpoint");
                        }
                    }
                    port = (int) Syntax.number("Endpoint port", portText, 1, 65535);
                }
            }
        }
        if (publicKey == null) throw new BadConfigException("Missing PublicKey in [Peer]");
        return new Peer(publicKey, host, port, keepalive);
    }

    public Key getPublicKey() {
        return publicKey;
    }

    /** The endpoint host without brackets, or null when the peer has no Endpoint. */
    public String getEndpointHost() {
        // The library has no such getter; it exposes the endpoint as getEndpoint, an Optional
        // InetEndpoint.
        return endpointHost;
    }

    /** 0 when the peer has no Endpoint. */
    public int getEndpointPort() {
        return endpointPort;
    }

    /** Seconds; 0 when off or missing. */
    public int getPersistentKeepalive() {
        // The library's getter returns an Optional that is empty when the key is missing, not 0.
        return persistentKeepalive;
    }
}
