// Stand-in for the HBR VPN server's UDP entry (AmneziaWG), written for this project: on 127.0.0.1
// ports 51820 (main entry) and 51821 (fallback entry) it echoes every datagram back to its sender
// and counts what it received. The AmneziaWG backend stand-in takes an answer as handshake / rx.
// Started by HbrServer.start(); daemon threads.
package ru.cydalor.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class VpnEndpoint {
    static final int PORT = 51820, FALLBACK_PORT = 51821;
    private final AtomicLong received = new AtomicLong();
    private final List<DatagramSocket> sockets = new ArrayList<>();

    VpnEndpoint() throws IOException {
        try {
            for (int port : new int[]{PORT, FALLBACK_PORT}) {
                DatagramSocket socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                sockets.add(socket);
                Thread thread = new Thread(() -> echo(socket), "hbr-vpn-endpoint-" + port);
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void echo(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                received.incrementAndGet();
                socket.send(new DatagramPacket(packet.getData(), packet.getOffset(),
                        packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** Datagrams received on both ports since start. */
    public long received() {
        return received.get();
    }

    void close() {
        for (DatagramSocket socket : sockets) socket.close();
    }
}
