package ru.cydalor.mobile;

import android.net.Network;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Checks whether a TCP connection to a fixed address on port 443 can be opened
 * over the given network.
 */
final class TunnelReachability {
    private static final int CONNECT_TIMEOUT = 4_000;

    enum Result {
        OK,
        FAILED,
        UNAVAILABLE
    }

    /**
     * A null or unbindable network gives UNAVAILABLE. A timeout or refusal within 4 s gives
     * FAILED. Any other error gives UNAVAILABLE.
     */
    static Result check(Network network) {
        if (network == null) return Result.UNAVAILABLE;
        try (Socket socket = new Socket()) {
            try {
                // Binding sends the probe through this network instead of the default route.
                network.bindSocket(socket);
            } catch (Exception unsupportedNetwork) {
                return Result.UNAVAILABLE;
            }
            // The probe address is a setting so that runs here can point it at this machine.
            InetAddress probeAddress = InetAddress.getByName(
                    System.getProperty("hbr.probe.address", "193.124.24.165"));
            socket.connect(new InetSocketAddress(probeAddress, 443), CONNECT_TIMEOUT);
            return Result.OK;
        } catch (SocketTimeoutException | ConnectException connectionError) {
            return Result.FAILED;
        } catch (Exception other) {
            return Result.UNAVAILABLE;
        }
    }
}
