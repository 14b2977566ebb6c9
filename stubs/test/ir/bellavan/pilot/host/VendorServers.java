// Stand-ins for the vendor's servers on loopback port 443, with the build's certificate (their
// names resolve through stubs/hosts). The enrolment server checks a purchase, so it always refuses
// (403) and makes no key; the requests it was sent are kept (takeRequest). The relay accepts a
// WebSocket from a registered code and device key (Authorization: Bearer, X-Nova-Key), refuses
// others with 401, and carries each binary message as a datagram to the WireGuard peer and each
// reply back as a binary message.
package ir.bellavan.pilot.host;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

public final class VendorServers implements Closeable {
    public final MockWebServer server = new MockWebServer();
    /** Registered codes with the device's public key. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Datagrams carried to the peer. */
    public final AtomicInteger carried = new AtomicInteger();

    public VendorServers(SocketAddress peer) throws Exception {
        server.useHttps(Host.tls().getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (!"/relay".equals(request.getPath())) return new MockResponse().setResponseCode(403);
                String code = String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", "");
                String key = accounts.get(code);
                if (key == null || !key.equals(request.getHeader("X-Nova-Key"))) {
                    return new MockResponse().setResponseCode(401);
                }
                try {
                    return new MockResponse().withWebSocketUpgrade(new Carrier(peer));
                } catch (IOException error) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    private final class Carrier extends WebSocketListener {
        private final SocketAddress peer;
        private final DatagramSocket udp = new DatagramSocket();

        Carrier(SocketAddress peer) throws IOException {
            this.peer = peer;
        }

        @Override public void onOpen(WebSocket socket, Response response) {
            Thread replies = new Thread(() -> {
                byte[] buffer = new byte[2048];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        socket.send(ByteString.of(buffer, 0, packet.getLength()));
                    } catch (IOException closed) {
                        return;
                    }
                }
            }, "Relay replies");
            replies.setDaemon(true);
            replies.start();
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            byte[] data = bytes.toByteArray();
            try {
                udp.send(new DatagramPacket(data, data.length, peer));
                carried.incrementAndGet();
            } catch (IOException ignored) {
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
            udp.close();
        }

        @Override public void onFailure(WebSocket socket, Throwable error, Response response) {
            udp.close();
        }
    }

    @Override public void close() throws IOException {
        server.shutdown();
    }
}
