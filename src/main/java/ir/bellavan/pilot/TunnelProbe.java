/*
 * Checks whether traffic through the VPN reaches the internet. It takes the first network with VPN
 * transport, asks an HTTPS address-echo service for the public address over that network only, and
 * reports true only when the reply equals the expected exit address. No VPN network, a non-200
 * status, a body over 64 bytes, or any exception all yield false.
 */
package ir.bellavan.pilot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class TunnelProbe {
    static boolean hasInternet(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network tunnel = null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                tunnel = network;
                break;
            }
        }
        if (tunnel == null) return false;

        HttpsURLConnection connection = null;
        try {
            // Opening the connection through the tunnel Network keeps the request on the VPN
            // whatever the default network is.
            connection = (HttpsURLConnection) tunnel.openConnection(
                    new URL("https://api.ipify.org")
            );
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != 200) return false;

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[64];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    // An address reply is short, so a longer body is rejected as soon as it passes
                    // 64 bytes; for example, a 65-byte body reads 64 bytes, then 1 more, and fails
                    // at 65.
                    if (bytes.size() > 64) return false;
                }
                // The tunnel works when the public address seen by the service is the VPN exit
                // address, set by the nova.exit.address system property.
                return bytes.toString(StandardCharsets.UTF_8.name()).trim()
                        .equals(System.getProperty("nova.exit.address", "203.0.113.20"));
            }
        } catch (Exception error) {
            return false;
        } finally {
            // Disconnect runs on every path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }
}
