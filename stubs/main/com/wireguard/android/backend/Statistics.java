// Stand-in for com.wireguard.android.backend.Statistics of com.wireguard.android:tunnel, which no
// registry here serves: the time of each peer's latest handshake, 0 for none.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Statistics {
    /**
     * The library's PeerStats also carries rxBytes and txBytes.
     */
    public record PeerStats(long latestHandshakeEpochMillis) {}

    private final Map<Key, PeerStats> peers = new LinkedHashMap<>();

    Statistics(Map<Key, Long> handshakes) {
        handshakes.forEach((key, time) -> peers.put(key, new PeerStats(time)));
    }

    public Key[] peers() {
        return peers.keySet().toArray(new Key[0]);
    }

    public PeerStats peer(Key key) {
        return peers.get(key);
    }
}
