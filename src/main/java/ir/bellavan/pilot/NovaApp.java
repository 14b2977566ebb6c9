/*
 * Holds process-wide VPN state: the WireGuard backend created when the application starts, a
 * single-thread executor for serial background work, the active TlsRelay, and one Tunnel whose
 * DOWN state tears the relay down through closeRelay.
 */
package ir.bellavan.pilot;

import android.app.Application;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NovaApp extends Application {
    public static GoBackend backend;
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public static volatile TlsRelay relay;

    public static final Tunnel tunnel = new Tunnel() {
        @Override public String getName() {
            return "BellaVan";
        }

        @Override public void onStateChange(State state) {
            if (state == State.DOWN) closeRelay();
        }
    };

    /**
     * Clears the field before closing, so later readers no longer get the old relay; a second call
     * finds null and does nothing.
     */
    public static void closeRelay() {
        TlsRelay old = relay;
        relay = null;
        if (old != null) old.close();
    }

    @Override public void onCreate() {
        super.onCreate();
        backend = new GoBackend(this);
    }
}
