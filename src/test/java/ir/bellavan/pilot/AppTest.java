/*
 * Sets up each Robolectric test of the app with the application object, a host prepared by
 * Host.setUp and helpers that launch MainActivity, wait out its background work, find views by
 * text and read its private fields by reflection. Servers a test starts pass through serve, so
 * that stop closes them after the test. stop also sets the tunnel DOWN, because NovaApp.backend
 * and NovaApp.tunnel are static and outlive each test instance. Helpers that start work call
 * settle before returning, so tests can assert right away.
 */
package ir.bellavan.pilot;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Network;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.KeyPair;

import ir.bellavan.pilot.host.Host;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as the host does, with the stand-ins that a test starts closed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The code every activated device in these tests holds. AccountTest relies on it passing the
     * activity's check and being stored exactly as written.
     */
    static final String CODE = "NOVA-0123456789abcdefABCDEF_-01234567";
    final NovaApp app = (NovaApp) RuntimeEnvironment.getApplication();
    /**
     * Every text the status line takes, in order. Tests read it to see statuses that a later one
     * replaced.
     */
    final List<String> statuses = new ArrayList<>();
    private final List<Closeable> started = new ArrayList<>();
    /**
     * The VPN network that Host.setUp returns. TunnelTest removes it to leave the probe without
     * one.
     */
    Network vpn;

    @Before public void host() {
        vpn = Host.setUp();
    }

    @After public void stop() throws Exception {
        // The static backend is shared by every test, so a tunnel left UP would leak into the next
        // one.
        NovaApp.backend.setState(NovaApp.tunnel, Tunnel.State.DOWN, null);
        for (Closeable server : started) server.close();
    }

    <T extends Closeable> T serve(T server) {
        started.add(server);
        return server;
    }

    /** The launcher activity, started and settled, with each status it shows kept in statuses. */
    ActivityController<MainActivity> launch() throws Exception {
        // setup runs the activity through create, start, resume and visible before the listener is
        // added.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TextView) field(controller.get(), "status")).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
        settle();
        return controller;
    }

    /** Lets the worker and the main thread finish what they were given, and what that gives. */
    static void settle() throws Exception {
        // Three rounds give time for work that passes from the worker to the main thread and back.
        // Each round waits at most 60 seconds on an empty worker task, then runs the main looper
        // until it is idle.
        for (int i = 0; i < 3; i++) {
            NovaApp.worker.submit(() -> {}).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Object field(Activity activity, String name) throws Exception {
        // Looks the field up on MainActivity by name, so a renamed field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    static String status(Activity activity) throws Exception {
        return ((TextView) field(activity, "status")).getText().toString();
    }

    static void click(Activity activity, String text) throws Exception {
        View button = find(activity.getWindow().getDecorView(), text);
        // A missing label fails with the label itself as the message.
        assertNotNull(text, button);
        button.performClick();
        settle();
    }

    /**
     * Searches depth first, a parent before its children, and returns the first exact match. An
     * EditText whose text equals the label would match too, since it is a TextView.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The enrolment server's answer for a peer with this key and endpoint. */
    static JSONObject answer(String serverKey, String endpoint) throws Exception {
        // Fixed addresses and DNS server. AccountTest expects exactly these values in the built
        // config.
        return new JSONObject().put("address", "10.8.0.2/32").put("ipv6", "fd00::2/128")
                .put("dns", "1.1.1.1").put("endpoint", endpoint).put("server_public_key", serverKey);
    }

    /**
     * Stores what a successful activation stores, as the enrolment server's purchase check
     * refuses every code here. Returns the device's key pair.
     */
    KeyPair activated(String serverKey, int port) throws Exception {
        KeyPair device = new KeyPair();
        String privateKey = device.getPrivateKey().toBase64();
        // The config is built by the activity's own makeConfig, so its text has the same form that
        // activation would produce.
        Vault.save(app, new JSONObject().put("code", CODE).put("private_key", privateKey)
                .put("config", MainActivity.makeConfig(answer(serverKey, "127.0.0.1:" + port), privateKey)));
        return device;
    }
}
