// Stand-in for com.wireguard.config.Config of com.wireguard.android:tunnel, which no registry here
// serves: reads the wg-quick text and refuses what is malformed.
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Config {
    private Key privateKey;
    private final Map<Key, InetSocketAddress> peers = new LinkedHashMap<>();

    private Config() {}

    /**
     * One [Interface] with a PrivateKey, then [Peer] sections each with a PublicKey. Addresses are
     * IP literals with a prefix length, the DNS servers IP literals, numbers whole numbers, and an
     * Endpoint host:port (an IPv6 host in brackets). Unknown sections or keys are refused.
     */
    public static Config parse(InputStream stream) throws IOException {
        Config config = new Config();
        String section = null;
        Key peer = null;
        InetSocketAddress endpoint = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                config.finish(section, peer, endpoint);
                if (!(line.equals("[Interface]") && section == null || line.equals("[Peer]") && section != null)) {
                    throw new IOException("Unexpected section " + line);
                }
                section = line;
                peer = null;
                endpoint = null;
                continue;
            }
            int equals = line.indexOf('=');
            if (section == null || equals < 0) throw new IOException("Unexpected line " + line);
            String name = line.substring(0, equals).trim().toLowerCase();
            String value = line.substring(equals + 1).trim();
            try {
                // Address, DNS, MTU, ListenPort, PersistentKeepalive and PresharedKey values are
                // only checked here and then dropped, and every bad value surfaces as an
                // IOException, unlike the library, which keeps them in Interface and Peer objects
                // and reports them with BadConfigException.
                switch (section + name) {
                    case "[Interface]privatekey": config.privateKey = Key.fromBase64(value); break;
                    case "[Interface]address": case "[Peer]allowedips": addresses(value, true); break;
                    case "[Interface]dns": addresses(value, false); break;
                    case "[Interface]mtu": case "[Interface]listenport": case "[Peer]persistentkeepalive":
                        Integer.parseUnsignedInt(value);
                        break;
                    case "[Peer]publickey": peer = Key.fromBase64(value); break;
                    case "[Peer]presharedkey": Key.fromBase64(value); break;
                    case "[Peer]endpoint":
                        URI uri = new URI("udp://" + value);
                        if (uri.getHost() == null || uri.getPort() < 0) throw new IOException(value);
                        endpoint = InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort());
                        break;
                    default: throw new IOException("Unknown key " + name);
                }
            } catch (Exception error) {
                throw new IOException("Bad value in " + line, error);
            }
        }
        config.finish(section, peer, endpoint);
        if (config.privateKey == null) throw new IOException("The interface needs a PrivateKey");
        return config;
    }

    private void finish(String section, Key peer, InetSocketAddress endpoint) throws IOException {
        if (!"[Peer]".equals(section)) return;
        if (peer == null) throw new IOException("A peer needs a PublicKey");
        peers.put(peer, endpoint);
    }

    private static void addresses(String list, boolean prefixed) throws IOException {
        for (String item : list.split(",")) {
            String[] parts = item.trim().split("/", -1);
            if (!parts[0].matches("[0-9a-fA-F:.]*[:.][0-9a-fA-F:.]*") || parts.length > (prefixed ? 2 : 1)) {
                throw new IOException("Not an address: " + item);
            }
            int bits = InetAddress.getByName(parts[0]).getAddress().length * 8;
            if (parts.length == 2 && Integer.parseUnsignedInt(parts[1]) > bits) throw new IOException(item);
        }
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    /** Each peer's public key with its endpoint, not yet resolved, or null. */
    public Map<Key, InetSocketAddress> getPeers() {
        // In the library, getPeers returns a list of Peer objects rather than this map from public
        // key to endpoint.
        return peers;
    }
}
