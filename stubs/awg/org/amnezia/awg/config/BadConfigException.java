// Stand-in for the AmneziaWG library's configuration error (no TUN, written for this project).
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadConfigException(String message) {
        super(message);
    }
}
