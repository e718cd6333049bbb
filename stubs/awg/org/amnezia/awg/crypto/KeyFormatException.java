// Stand-in for the AmneziaWG library's key error (no TUN, written for this project).
package org.amnezia.awg.crypto;

public final class KeyFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyFormatException(String message) {
        super(message);
    }
}
