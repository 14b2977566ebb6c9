// Stand-in for the WireGuard server on a loopback UDP port, with its own key pair: it answers a
// handshake (a datagram holding a device's public key, as the GoBackend stand-in sends it) with
// its own public key, and only for device keys registered with it.
package ir.bellavan.pilot.host;

import com.wireguard.crypto.KeyPair;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single daemon thread answers until close() shuts the socket, which makes receive throw and
 * ends the thread. Devices may be added at any time, since the set is concurrent.
 */
public final class WireGuardPeer implements Closeable {
    public final KeyPair keys = new KeyPair();
    /** The registered devices' public keys, in base64. */
    public final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final DatagramSocket socket;

    public WireGuardPeer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[2048];
            byte[] own = keys.getPublicKey().getBytes();
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String device = Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, packet.getLength()));
                    if (devices.contains(device)) {
                        socket.send(new DatagramPacket(own, own.length, packet.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    return;
                }
            }
        }, "WireGuard peer");
        answering.setDaemon(true);
        answering.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override public void close() {
        socket.close();
    }
}
