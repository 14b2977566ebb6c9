// The host's part of every run, shared by StartExample and the tests: Robolectric stands in for
// the device; this adds what it lacks. It installs the AndroidKeyStore stand-in and adds a
// VPN-transport network beside the host's cellular and Wi-Fi ones. The shadows below are
// registered for every run in robolectric.properties.
package ir.bellavan.pilot.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * setUp must run before code looks up the AndroidKeyStore provider or a VPN network; it adds the
 * provider at most once per process, but each call registers the VPN network again and returns it.
 */
public final class Host {
    private Host() {}

    public static Network setUp() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(90);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(vpn, capabilities);
        return vpn;
    }

    /** The servers' side of the certificate that the build makes and the run trusts. */
    static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream file = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(file, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The host's VpnService lacks protect(DatagramSocket); there is no VPN here to leave out of. */
    @Implements(VpnService.class)
    public static class ProtectingVpnService extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) {
            // This stub reports success without binding the socket anywhere, whereas Android's
            // protect keeps that socket's traffic off the VPN.
            return true;
        }
    }

    /** The host's Network lacks name lookups, which Network.openConnection uses. */
    @Implements(Network.class)
    public static class ResolvingNetwork extends ShadowNetwork {
        @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            // Names resolve through the host's resolver whichever network is asked, unlike
            // Android, where a Network resolves on that network.
            return InetAddress.getAllByName(host);
        }

        @Implementation protected InetAddress getByName(String host) throws UnknownHostException {
            return InetAddress.getByName(host);
        }
    }
}
