// Stand-in for the AmneziaWG library's GoBackend (no TUN, written for this project). There is no
// native tunnel: UP opens a UDP socket and sends handshake-sized datagrams to each peer Endpoint,
// and the statistics count only datagrams that really went out and replies that really came back.
package org.amnezia.awg.backend;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Peer;
import org.amnezia.awg.crypto.Key;

public class GoBackend {
    /** Size of a WireGuard handshake initiation. */
    private static final int PACKET_SIZE = 148;
    /** Resend interval while a peer without PersistentKeepalive has not answered yet. */
    private static final long RETRY_NANOS = 5_000_000_000L;

    private Tunnel current;
    private Config config;
    private Session session;

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current && session != null ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** Empty when the tunnel is not up. */
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Map<Key, Statistics.PeerStats> peers = new LinkedHashMap<>();
        if (getState(tunnel) == Tunnel.State.UP) {
            for (Link link : session.links) {
                peers.put(link.key, new Statistics.PeerStats(link.rx, link.tx, link.handshake));
            }
        }
        return new Statistics(peers);
    }

    /**
     * DOWN closes the socket and stops the thread; UP always starts a new session, replacing any
     * running one (which is reported DOWN first). A null config reuses the last one kept.
     */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws IOException {
        boolean up = getState(tunnel) == Tunnel.State.UP;
        if (state == Tunnel.State.TOGGLE) state = up ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.DOWN) {
            if (up) stop();
            if (config != null && tunnel == current) this.config = config;
            return Tunnel.State.DOWN;
        }
        Config next = config != null ? config : tunnel == current ? this.config : null;
        if (next == null) throw new IllegalStateException("No configuration for " + tunnel.getName());
        stop();
        current = tunnel;
        this.config = next;
        session = new Session(next, tunnel.getName());
        tunnel.onStateChange(Tunnel.State.UP);
        return Tunnel.State.UP;
    }

    private void stop() {
        if (session == null) return;
        session.close();
        session = null;
        current.onStateChange(Tunnel.State.DOWN);
    }

    public static class VpnService extends android.net.VpnService {
    }

    /** One peer's endpoint, schedule and counters. Counters are written only by one thread. */
    private static final class Link {
        final Key key;
        final String host;
        final int port;
        final long interval;
        final boolean keepalive;
        InetSocketAddress address;
        long nextSend;
        boolean stopped;
        volatile long rx;
        volatile long tx;
        volatile long handshake;

        Link(Peer peer) {
            key = peer.getPublicKey();
            host = peer.getEndpointHost();
            port = peer.getEndpointPort();
            keepalive = peer.getPersistentKeepalive() > 0;
            interval = keepalive ? peer.getPersistentKeepalive() * 1_000_000_000L : RETRY_NANOS;
            stopped = host == null;
        }
    }

    private static final class Session implements Runnable {
        final DatagramSocket socket = new DatagramSocket();
        final List<Link> links = new ArrayList<>();
        final byte[] packet = new byte[PACKET_SIZE];
        final Thread thread;
        volatile boolean closed;

        Session(Config config, String name) throws SocketException {
            // Little-endian message type 1 (handshake initiation) and a random sender index; the
            // rest stays zero.
            packet[0] = 1;
            byte[] index = new byte[4];
            new SecureRandom().nextBytes(index);
            System.arraycopy(index, 0, packet, 4, 4);
            for (Peer peer : config.getPeers()) links.add(new Link(peer));
            // The first datagrams go out before setState returns; the thread takes over after.
            long now = System.nanoTime();
            for (Link link : links) {
                if (!link.stopped) send(link, now);
            }
            thread = new Thread(this, "awg-" + name);
            thread.setDaemon(true);
            thread.start();
        }

        private void send(Link link, long now) {
            link.nextSend = now + link.interval;
            // Resolved again on each attempt until it works.
            if (link.address == null || link.address.isUnresolved()) {
                link.address = new InetSocketAddress(link.host, link.port);
                if (link.address.isUnresolved()) return;
            }
            try {
                socket.send(new DatagramPacket(packet, PACKET_SIZE, link.address));
                link.tx += PACKET_SIZE;
            } catch (IOException ignored) {
                // Not counted; the next attempt follows on schedule.
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[65536];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            while (!closed) {
                try {
                    long now = System.nanoTime();
                    long wait = Long.MAX_VALUE;
                    for (Link link : links) {
                        if (link.stopped) continue;
                        if (link.nextSend - now <= 0) send(link, now);
                        wait = Math.min(wait, link.nextSend - now);
                    }
                    // 0 blocks until a reply arrives or close() closes the socket.
                    socket.setSoTimeout(wait == Long.MAX_VALUE ? 0
                            : (int) Math.max(1L, (wait + 999_999L) / 1_000_000L));
                    reply.setLength(buffer.length);
                    socket.receive(reply);
                    long at = System.currentTimeMillis();
                    for (Link link : links) {
                        if (reply.getSocketAddress().equals(link.address)) {
                            link.rx += reply.getLength();
                            link.handshake = at;
                            // Without PersistentKeepalive, resending stops after the first reply.
                            if (!link.keepalive) link.stopped = true;
                            break;
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    // Time for the next scheduled send.
                } catch (IOException e) {
                    if (closed || socket.isClosed()) return;
                }
            }
        }

        void close() {
            closed = true;
            socket.close();
            try {
                thread.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
