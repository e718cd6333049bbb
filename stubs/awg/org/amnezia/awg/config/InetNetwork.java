// Stand-in for the AmneziaWG library's address/prefix value (no TUN, written for this project).
package org.amnezia.awg.config;

import java.net.Inet4Address;
import java.net.InetAddress;

public final class InetNetwork {
    private final InetAddress address;

    private InetNetwork(InetAddress address) {
        this.address = address;
    }

    /** "address" or "address/prefix"; without a prefix the network is a single host. */
    public static InetNetwork parse(String text) throws BadConfigException {
        int slash = text.indexOf('/');
        InetAddress address = Syntax.address(slash < 0 ? text : text.substring(0, slash));
        int max = address instanceof Inet4Address ? 32 : 128;
        if (slash >= 0) Syntax.number("prefix length", text.substring(slash + 1), 0, max);
        return new InetNetwork(address);
    }

    public InetAddress getAddress() {
        return address;
    }
}
