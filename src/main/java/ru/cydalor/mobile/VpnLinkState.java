package ru.cydalor.mobile;

/** Pure lease/tunnel state projection. */
final class VpnLinkState {
    enum State { DOWN, EXPIRED, EXITS_UNKNOWN, CONFIRMED, WAITING }

    /**
     * Checks run in priority order: tunnel not up, lease over, exit unknown, then handshake
     * freshness.
     */
    static State evaluate(boolean tunnelUp, long remainingSeconds, boolean exitKnown,
                          long handshakeAgeSeconds, boolean recentlyReceived) {
        if (!tunnelUp) return State.DOWN;
        if (remainingSeconds <= 0) return State.EXPIRED;
        if (!exitKnown) return State.EXITS_UNKNOWN;
        // A handshake older than 180 s, or more than 5 s in the future, counts as unconfirmed
        // unless recentlyReceived is set.
        if (!recentlyReceived && (handshakeAgeSeconds < -5 || handshakeAgeSeconds > 180)) {
            return State.WAITING;
        }
        return State.CONFIRMED;
    }
}
