// Stand-in for the AmneziaWG library's wg-quick configuration (no TUN, written for this project).
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.amnezia.awg.crypto.Key;

public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = peers;
    }

    /** One [Interface] section and at least one [Peer] section. */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        List<String> interfaceLines = null;
        List<List<String>> peerSections = new ArrayList<>();
        List<String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String header = line.replaceFirst("#.*", "").trim();
            if (header.equalsIgnoreCase("[Interface]")) {
                if (interfaceLines != null) throw new BadConfigException("Duplicate [Interface]");
                interfaceLines = section = new ArrayList<>();
            } else if (header.equalsIgnoreCase("[Peer]")) {
                section = new ArrayList<>();
                peerSections.add(section);
            } else if (header.startsWith("[")) {
                throw new BadConfigException("Unknown section " + header);
            } else if (section != null) {
                section.add(line);
            } else if (!header.isEmpty()) {
                throw new BadConfigException("Configuration line outside a section");
            }
        }
        if (interfaceLines == null) throw new BadConfigException("Missing [Interface] section");
        Builder builder = new Builder().setInterface(Interface.parse(interfaceLines));
        for (List<String> peerLines : peerSections) {
            builder.addPeers(List.of(Peer.parse(peerLines)));
        }
        return builder.build();
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static final class Builder {
        private Interface iface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface iface) {
            this.iface = iface;
            return this;
        }

        public Builder addPeers(Collection<Peer> peers) {
            this.peers.addAll(peers);
            return this;
        }

        public Config build() throws BadConfigException {
            if (iface == null) throw new BadConfigException("Missing [Interface] section");
            // This stub rejects a configuration with no [Peer] section, unlike the AmneziaWG
            // library, which builds a Config with only an [Interface] section.
            if (peers.isEmpty()) throw new BadConfigException("Missing [Peer] section");
            Set<Key> keys = new HashSet<>();
            for (Peer peer : peers) {
                if (!keys.add(peer.getPublicKey())) {
                    throw new BadConfigException("Duplicate peer PublicKey");
                }
            }
            return new Config(iface, List.copyOf(peers));
        }
    }
}
