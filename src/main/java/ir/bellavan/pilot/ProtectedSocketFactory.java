/*
 * Produces TCP sockets that use a given Network and are exempted from the VPN through
 * VpnService.protect, so their traffic leaves on that network rather than looping back into the
 * tunnel. Every creation path goes through createSocket(), which protects the socket, and then
 * through connect, which optionally binds and then connects it. On any failure the socket is
 * closed before the error is rethrown, so a caller that gets an exception holds no open socket.
 */
package ir.bellavan.pilot;

import android.net.Network;
import android.net.VpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

final class ProtectedSocketFactory extends SocketFactory {
    private final SocketFactory delegate;
    private final VpnService protector = new VpnService();

    ProtectedSocketFactory(Network network) {
        delegate = network.getSocketFactory();
    }

    @Override public Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();
        try {
            // A false result from protect becomes an IOException, so the catch below closes the
            // socket.
            if (!protector.protect(socket)) throw new IOException("VPN socket protection unavailable");
            return socket;
        } catch (IOException | RuntimeException error) {
            socket.close();
            throw error;
        }
    }

    private Socket connect(InetAddress host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket socket = createSocket();
        try {
            if (localAddress != null) socket.bind(new InetSocketAddress(localAddress, localPort));
            // Binding happens only when a local address is given, and the connect waits at most 12
            // seconds.
            socket.connect(new InetSocketAddress(host, port), 12_000);
            return socket;
        } catch (IOException | RuntimeException error) {
            socket.close();
            throw error;
        }
    }

    @Override public Socket createSocket(String host, int port) throws IOException {
        // The name is resolved with InetAddress.getByName before connecting, so resolution
        // failures surface here as UnknownHostException.
        return connect(InetAddress.getByName(host), port, null, 0);
    }

    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(host, port, null, 0);
    }

    @Override public Socket createSocket(
            String host, int port, InetAddress localAddress, int localPort
    ) throws IOException {
        return connect(InetAddress.getByName(host), port, localAddress, localPort);
    }

    @Override public Socket createSocket(
            InetAddress host, int port, InetAddress localAddress, int localPort
    ) throws IOException {
        return connect(host, port, localAddress, localPort);
    }
}
