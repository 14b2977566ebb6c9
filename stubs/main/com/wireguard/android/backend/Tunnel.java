// Stand-in for com.wireguard.android.backend.Tunnel of com.wireguard.android:tunnel, which no
// registry here serves.
package com.wireguard.android.backend;

public interface Tunnel {
    /**
     * The library's State also has TOGGLE.
     */
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
