// Stand-in for the AmneziaWG library's tunnel statistics (no TUN, written for this project).
package org.amnezia.awg.backend;

import java.util.Map;

import org.amnezia.awg.crypto.Key;

public final class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
    }

    private final Map<Key, PeerStats> peers;

    Statistics(Map<Key, PeerStats> peers) {
        this.peers = peers;
    }

    public Key[] peers() {
        return peers.keySet().toArray(new Key[0]);
    }

    /** null for a key that is not a peer of the tunnel. */
    public PeerStats peer(Key peer) {
        return peers.get(peer);
    }

    public long totalRx() {
        long total = 0;
        for (PeerStats stats : peers.values()) total += stats.rxBytes();
        return total;
    }

    public long totalTx() {
        long total = 0;
        for (PeerStats stats : peers.values()) total += stats.txBytes();
        return total;
    }
}
