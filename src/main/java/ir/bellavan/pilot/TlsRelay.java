/*
 * Bridges local UDP datagrams to a WebSocket over TLS. start binds a loopback UDP socket and
 * starts a daemon thread that sends datagrams of up to 2048 bytes into the WebSocket; incoming
 * binary messages go back to the last local sender. open builds an OkHttp client on a physical,
 * non-VPN network through ProtectedSocketFactory and runs on the retry scheduler, which runs it
 * again two seconds after any transient failure. start blocks until the first open succeeds, fails
 * permanently, or 18 seconds pass, and close stops everything.
 */
package ir.bellavan.pilot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

final class TlsRelay implements Closeable {
    private final Context context;
    private final String code;
    private final String key;
    private final ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor();
    /**
     * Released by the first successful onOpen, by a permanent failure, or by close; start waits on
     * it.
     */
    private final CountDownLatch firstOpen = new CountDownLatch(1);

    private OkHttpClient client;
    private DatagramSocket udp;
    private volatile WebSocket webSocket;
    /**
     * Last loopback address that sent a datagram; replies are sent there, and none are sent until
     * one has arrived.
     */
    private volatile SocketAddress peer;
    private volatile boolean ready;
    private volatile boolean closed;
    private volatile Network underlying;

    TlsRelay(Context context, String code, String key) {
        this.context = context.getApplicationContext();
        this.code = code;
        this.key = key;
    }

    int start() throws Exception {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        if (!new VpnService().protect(udp)) {
            close();
            throw new IOException("Relay socket protection unavailable");
        }

        Thread forwarder = new Thread(() -> {
            // One byte larger than the limit so oversized datagrams can be detected and dropped.
            byte[] packetBytes = new byte[2049];
            while (!closed) {
                try {
                    DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length);
                    udp.receive(packet);
                    // A datagram longer than 2048 bytes fills the 2049-byte buffer and is dropped,
                    // as is any datagram from a non-loopback sender.
                    if (packet.getLength() > 2048 || !packet.getAddress().isLoopbackAddress()) continue;

                    peer = packet.getSocketAddress();
                    WebSocket socket = webSocket;
                    // Packets are dropped rather than queued while the socket is not open or its
                    // outbound queue already holds 256 × 1024 = 262144 bytes, so a stalled
                    // connection cannot grow memory without bound.
                    if (ready && socket != null && socket.queueSize() < 256L * 1024) {
                        socket.send(
                                ByteString.of(packet.getData(), packet.getOffset(), packet.getLength())
                        );
                    }
                } catch (IOException error) {
                    // A receive error, including the one caused by close shutting the socket,
                    // leaves closed set, which ends the loop.
                    if (!closed) close();
                }
            }
        }, "Nova relay UDP");
        forwarder.setDaemon(true);
        forwarder.start();

        retry.execute(this::open);

        // A timeout, or a latch released without ready being set (permanent failure or close),
        // makes start fail and tear everything down.
        if (!firstOpen.await(18, TimeUnit.SECONDS) || !ready) {
            close();
            throw new IOException("TLS relay unavailable");
        }
        return udp.getLocalPort();
    }

    /**
     * Returns the active network if it is not a VPN; otherwise returns the first non-VPN network
     * with internet that is validated, or else the last such unvalidated one seen.
     */
    private Network physicalNetwork() throws IOException {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            return active;
        }

        Network fallback = null;
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities item = manager.getNetworkCapabilities(candidate);
            if (item == null
                    || !item.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || !item.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            if (item.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return candidate;
            fallback = candidate;
        }
        if (fallback != null) return fallback;
        throw new IOException("No physical network");
    }

    /**
     * Synchronized with close, so an attempt and a shutdown never interleave; a retry that runs
     * after close returns at once.
     */
    private synchronized void open() {
        if (closed) return;
        try {
            Network physical = physicalNetwork();
            underlying = physical;
            // A retry replaces the previous client, so its dispatcher threads and pooled
            // connections are released first.
            if (client != null) {
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            }
            client = new OkHttpClient.Builder()
                    .socketFactory(new ProtectedSocketFactory(physical))
                    .dns(host -> {
                        // Only the relay host resolves, and always to one address, set by the
                        // nova.relay.address system property. Every other name fails.
                        if (!host.equals("vpn.relay.example")) throw new UnknownHostException();
                        return Collections.singletonList(InetAddress.getByName(
                                System.getProperty("nova.relay.address", "203.0.113.10")));
                    })
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .pingInterval(15, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();

            Request request = new Request.Builder()
                    .url("wss://vpn.relay.example/relay")
                    .header("Authorization", "Bearer " + code)
                    .header("X-Nova-Key", key)
                    .build();
            webSocket = client.newWebSocket(request, new WebSocketListener() {
                @Override public void onOpen(WebSocket socket, Response response) {
                    // A handshake that completes after close is cancelled instead of marking the
                    // relay ready.
                    if (closed) {
                        socket.cancel();
                        return;
                    }
                    ready = true;
                    updateUnderlyingNetwork();
                    firstOpen.countDown();
                }

                @Override public void onMessage(WebSocket socket, ByteString bytes) {
                    SocketAddress destination = peer;
                    // Messages over 2048 bytes, or arriving before any local sender is known, are
                    // dropped; send errors are ignored so one bad datagram does not end the
                    // session.
                    if (closed || destination == null || bytes.size() > 2048) return;
                    byte[] data = bytes.toByteArray();
                    try {
                        udp.send(new DatagramPacket(data, data.length, destination));
                    } catch (IOException ignored) {
                    }
                }

                @Override
                public void onFailure(WebSocket socket, Throwable error, Response response) {
                    // HTTP 401 or 403 means the code or key was refused, so the relay closes
                    // instead of retrying.
                    failed(response != null && (response.code() == 401 || response.code() == 403));
                }

                @Override public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(code, null);
                }

                @Override public void onClosed(WebSocket socket, int code, String reason) {
                    // Close code 1008 (policy violation) is treated as permanent; any other code
                    // leads to a retry.
                    failed(code == 1008);
                }
            });
        } catch (Exception error) {
            failed(false);
        }
    }

    /**
     * Permanent failures release the start latch and close; transient ones schedule open again
     * unless closed, and a schedule that races shutdownNow in close is ignored.
     */
    private void failed(boolean permanent) {
        ready = false;
        if (permanent) {
            firstOpen.countDown();
            close();
        } else if (!closed) {
            try {
                retry.schedule(this::open, 2, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    boolean isReady() {
        return ready && !closed;
    }

    void updateUnderlyingNetwork() {
        Network network = underlying;
        if (network == null || closed) return;
        try {
            new VpnService().setUnderlyingNetworks(new Network[]{network});
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The first call does the work: it wakes any waiter in start, cancels the WebSocket, closes
     * the UDP socket so the forwarder ends, drops pending retries and releases the client.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        ready = false;
        firstOpen.countDown();
        if (webSocket != null) webSocket.cancel();
        if (udp != null) udp.close();
        retry.shutdownNow();
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }
}
