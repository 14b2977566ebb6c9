/*
 * Drives the connect and disconnect buttons through the VPN consent request and checks how
 * MainActivity, TunnelProbe and TlsRelay bring the tunnel up. The paths covered are straight to
 * the peer, through the relay when the peer's port stays silent, and back down again. Each test
 * gets a local WireGuard peer and an address service; the service's request count shows whether
 * the internet probe ran. device chooses which endpoint the stored config names and whether the
 * peer is given the key, and relay starts enrolment servers aimed at the peer's port, with or
 * without an account key.
 */
package ir.bellavan.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.wireguard.android.backend.Tunnel;

import ir.bellavan.pilot.host.AddressService;
import ir.bellavan.pilot.host.VendorServers;
import ir.bellavan.pilot.host.WireGuardPeer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TunnelTest extends AppTest {
    private final WireGuardPeer peer;
    private final AddressService addresses;

    /**
     * These are started in the constructor, and JUnit makes a new instance for each test, so every
     * test gets its own peer and address service, closed by AppTest.stop.
     */
    public TunnelTest() throws Exception {
        peer = serve(new WireGuardPeer());
        addresses = serve(new AddressService());
    }

    /** Taps the connect button and answers the VPN consent request with this result. */
    private static void tap(Activity activity, String button, int consent) throws Exception {
        click(activity, button);
        // Returns the consent activity's own intent as its result, as if the user had answered the
        // system dialog. This fails when the tap started no such activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, consent, null);
        settle();
    }

    /** An activated device whose config points at the peer (known to it or not) or at a silent port. */
    private String device(boolean known, boolean direct) throws Exception {
        // A bound UDP socket that never reads, so a handshake sent to its port gets no answer.
        // serve closes it after the test.
        DatagramSocket silent = serve(new DatagramSocket(0, InetAddress.getByName("127.0.0.1")));
        // activated returns the device's pair. Its public key is what peer.devices and the relay
        // account are matched against.
        String key = activated(peer.keys.getPublicKey().toBase64(), direct ? peer.port() : silent.getLocalPort())
                .getPublicKey().toBase64();
        if (known) peer.devices.add(key);
        return key;
    }

    private VendorServers relay(String key) throws Exception {
        VendorServers servers = serve(new VendorServers(new InetSocketAddress("127.0.0.1", peer.port())));
        // A null key leaves CODE with no account key on the relay.
        if (key != null) servers.accounts.put(CODE, key);
        return servers;
    }

    @Test public void connectsDirectlyAndDisconnects() throws Exception {
        device(true, true);
        ActivityController<MainActivity> controller = launch();
        Activity activity = controller.get();
        tap(activity, "اتصال", Activity.RESULT_OK);
        assertEquals("متصل", status(activity));
        assertEquals("قطع اتصال", ((Button) field(activity, "connect")).getText().toString());
        // One address request shows the probe ran once on connect.
        assertEquals(1, addresses.requests.get());
        // Pausing and resuming while the tunnel is UP shows the active-tunnel status instead of
        // the connected one.
        controller.pause().resume();
        settle();
        assertEquals("تونل فعال است", status(activity));

        tap(activity, "قطع اتصال", Activity.RESULT_OK);
        assertEquals("اتصال قطع شد", status(activity));
        assertEquals(Tunnel.State.DOWN, NovaApp.backend.getState(NovaApp.tunnel));
    }

    @Test public void connectNeedsActivationAndConsent() throws Exception {
        Activity fresh = launch().get();
        click(fresh, "اتصال");
        // With nothing stored, connect is refused before any consent request. That is why click is
        // used here and not tap, which expects one.
        assertEquals("اول دستگاه را فعال کن", status(fresh));

        device(true, true);
        Activity activity = launch().get();
        // A refused consent keeps the ready status, leaves no tunnel and makes no probe request.
        tap(activity, "اتصال", Activity.RESULT_CANCELED);
        assertEquals("آمادهٔ اتصال", status(activity));
        assertEquals(Tunnel.State.DOWN, NovaApp.backend.getState(NovaApp.tunnel));
        assertEquals(0, addresses.requests.get());
    }

    @Test public void probeNeedsAVpnNetwork() throws Exception {
        // With the VPN network removed, hasInternet is false without asking the address service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).removeNetwork(vpn);
        assertFalse(TunnelProbe.hasInternet(app));
        assertEquals(0, addresses.requests.get());
    }

    @Test public void silentEndpointFallsBackToTheRelay() throws Exception {
        // The peer is given the key and the config names the silent port, so only the relay, which
        // holds the key for CODE, can reach the peer.
        VendorServers servers = relay(device(true, false));
        Activity activity = launch().get();
        tap(activity, "اتصال", Activity.RESULT_OK);
        // The fallback message is found only in statuses, because the final connected status
        // overwrites it.
        assertTrue(statuses.contains("در حال امتحان مسیر جایگزین…"));
        assertEquals("متصل", status(activity));
        assertTrue(servers.carried.get() > 0);
        // The relay is taken before disconnecting, since disconnecting sets NovaApp.relay to null.
        TlsRelay relay = NovaApp.relay;
        assertTrue(relay.isReady());

        tap(activity, "قطع اتصال", Activity.RESULT_OK);
        assertNull(NovaApp.relay);
        assertFalse(relay.isReady());
    }

    @Test public void refusedRelayEndsTheAttemptAtOnce() throws Exception {
        VendorServers servers = relay(null);
        device(false, false);
        Activity activity = launch().get();
        // The wall-clock bound shows that the relay's refusal ends the attempt, rather than it
        // running into a longer wait.
        long started = System.currentTimeMillis();
        tap(activity, "اتصال", Activity.RESULT_OK);
        assertTrue(System.currentTimeMillis() - started < 25_000);
        assertEquals("اتصال ناموفق؛ دوباره امتحان کن", status(activity));
        // A single request to the enrolment servers shows the refused relay is not asked again.
        assertEquals(1, servers.server.getRequestCount());
        assertEquals(Tunnel.State.DOWN, NovaApp.backend.getState(NovaApp.tunnel));
    }

    @Test public void handshakeWithoutInternetIsToldApart() throws Exception {
        VendorServers servers = relay(device(true, true));
        Activity activity = launch().get();
        // Moving the expected exit address off the loopback address that the address service
        // reports makes the probe fail after the handshake has succeeded. The finally block
        // restores the value even if tap throws.
        System.setProperty("nova.exit.address", "127.0.0.9");
        try {
            tap(activity, "اتصال", Activity.RESULT_OK);
        } finally {
            System.setProperty("nova.exit.address", "127.0.0.1");
        }
        assertEquals("تونل برقرار شد، اما اینترنت تأیید نشد", status(activity));
        // Two probe requests together with relay traffic show that the direct path probed, failed,
        // fell back to the relay and probed again before giving up.
        assertEquals(2, addresses.requests.get());
        assertTrue(servers.carried.get() > 0);
        // The attempt leaves the tunnel DOWN, with its own status separate from a failed
        // handshake.
        assertEquals(Tunnel.State.DOWN, NovaApp.backend.getState(NovaApp.tunnel));
    }
}
