/*
 * Host shadow for android.net.Network (registered through robolectric.properties
 * {@code shadows=ru.cydalor.stubs.ShadowNetworkStub}). Network.openConnection(url) runs Android's
 * bundled OkHttp over Conscrypt and resolves names through Network.getAllByName, whose real code
 * calls InetAddress.getAllByNameOnNet, absent from the JVM; here names resolve through the JVM's
 * InetAddress, so -Djdk.net.hosts.file applies. bindSocket and getSocketFactory keep
 * ShadowNetwork's behaviour (bindSocket is a recorded no-op, see isSocketBound).
 */
package ru.cydalor.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkStub extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
