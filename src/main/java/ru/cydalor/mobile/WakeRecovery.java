package ru.cydalor.mobile;

/** Detects a stalled tunnel after a long screen-off period and grants at most one recovery attempt per wake. */
final class WakeRecovery {
    /**
     * -1 marks each field as unset.
     */
    private long screenOffAt = -1;
    private long wakeAt = -1;
    private long baselineRx = -1;
    private long lastAttempt = -1;

    synchronized void screenOff(long nowMs) { screenOffAt = nowMs; wakeAt = -1; }

    synchronized void screenOn(long nowMs) {
        // A wake qualifies only after at least 60 s screen-off and 180 s since the last attempt.
        if (screenOffAt >= 0 && nowMs - screenOffAt >= 60_000
                && (lastAttempt < 0 || nowMs - lastAttempt >= 180_000)) {
            wakeAt = nowMs;
            baselineRx = -1;
        }
        screenOffAt = -1;
    }

    synchronized boolean sample(long nowMs, long rx, long ageSeconds,
                                long confirmedAtMs, boolean stateMatches) {
        if (wakeAt < 0) return false;
        if (nowMs - wakeAt > 120_000) { wakeAt = -1; return false; }
        // The first sample after a wake only records the rx baseline.
        if (baselineRx < 0) { baselineRx = rx; return false; }
        // Traffic moved or the handshake is fresh: the tunnel recovered on its own.
        if (rx != baselineRx || (ageSeconds >= 0 && ageSeconds <= 180)) {
            wakeAt = -1;
            return false;
        }
        // Grants only 30 s or more into the window, with a server confirmation not older than the
        // wake and matching state. Closing the window allows one attempt per wake.
        if (!stateMatches || confirmedAtMs < wakeAt || nowMs - wakeAt < 30_000) return false;
        lastAttempt = nowMs;
        wakeAt = -1;
        return true;
    }
}
