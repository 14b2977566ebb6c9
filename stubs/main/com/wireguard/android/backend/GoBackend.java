// Stand-in for com.wireguard.android.backend.GoBackend of com.wireguard.android:tunnel, which no
// registry here serves, and for the device's tunnel behind it: it keeps each tunnel's state and
// tells the tunnel of each change. On UP it sends one handshake datagram holding the device's
// public key to each peer's Endpoint, and records the time when that peer answers from there with
// its own public key. It carries no traffic.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private final Map<Tunnel, DatagramSocket> sockets = new HashMap<>();
    private final Map<Tunnel, Map<Key, Long>> handshakes = new HashMap<>();

    /**
     * The context is ignored. The library's GoBackend uses it to load its native library.
     */
    public GoBackend(Context context) {}

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return sockets.containsKey(tunnel) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** UP with a config replaces the running one; a change of state is told to the tunnel. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws Exception {
        Tunnel.State before = getState(tunnel);
        DatagramSocket old = sockets.remove(tunnel);
        if (old != null) old.close();
        if (state == Tunnel.State.UP) up(tunnel, config);
        if (state != before) tunnel.onStateChange(state);
        return state;
    }

    private void up(Tunnel tunnel, Config config) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        Map<Key, Long> times = new ConcurrentHashMap<>();
        Map<SocketAddress, Key> endpoints = new HashMap<>();
        byte[] hello = new KeyPair(config.getPrivateKey()).getPublicKey().getBytes();
        for (Map.Entry<Key, InetSocketAddress> peer : config.getPeers().entrySet()) {
            times.put(peer.getKey(), 0L);
            if (peer.getValue() == null) continue;
            InetSocketAddress endpoint =
                    new InetSocketAddress(peer.getValue().getHostString(), peer.getValue().getPort());
            endpoints.put(endpoint, peer.getKey());
            socket.send(new DatagramPacket(hello, hello.length, endpoint));
        }
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[64];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    Key peer = endpoints.get(answer.getSocketAddress());
                    byte[] data = Arrays.copyOf(buffer, answer.getLength());
                    if (peer != null && Arrays.equals(data, peer.getBytes())) {
                        times.put(peer, System.currentTimeMillis());
                    }
                } catch (Exception closed) {
                    return;
                }
            }
        }, "Tunnel " + tunnel.getName());
        receiver.setDaemon(true);
        receiver.start();
        sockets.put(tunnel, socket);
        handshakes.put(tunnel, times);
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        return new Statistics(sockets.containsKey(tunnel) ? handshakes.get(tunnel) : Map.of());
    }
}
