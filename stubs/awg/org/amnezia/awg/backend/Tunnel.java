// Stand-in for the AmneziaWG library's tunnel callback interface (no TUN, written for this project).
package org.amnezia.awg.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State { DOWN, TOGGLE, UP }
}
