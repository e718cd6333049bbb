/*
 * Computes delays in milliseconds for lease renewal, retries and status polling. A negative delay
 * means no polling, and the adjusters pass it through unchanged.
 */
package ru.cydalor.mobile;

/** Pure timing policy. */
final class VpnSchedule {
    /**
     * The server lead is clamped to 30–180 s, then capped at half the remaining lease with a 1 s
     * floor. For example, lead 300 s with 100 s left gives min(180000, 50000) = 50000 ms.
     */
    static long renewDelay(int serverLeadSeconds, long remainingMillis) {
        long configured = Math.max(30, Math.min(180, serverLeadSeconds)) * 1000L;
        return Math.min(configured, Math.max(1_000L, remainingMillis / 2));
    }

    static long statisticsDelay(long delayMillis, boolean interactive, boolean visible,
                                boolean connected, boolean hasProblem, long sinceTunnelStartMillis) {
        // Samples every 250 ms only within the first 3 s after the tunnel started. A negative delay
        // stays negative.
        return delayMillis >= 0 && interactive && visible && !connected && !hasProblem
                && sinceTunnelStartMillis >= 0 && sinceTunnelStartMillis < 3_000
                ? Math.min(delayMillis, 250) : delayMillis;
    }

    /**
     * For example, a 5000 ms poll with statistics due in 1200 ms returns 1200.
     */
    static long untilStatistics(long pollDelayMillis, long nowMillis, long statisticsDueMillis,
                                boolean tunnelUp, boolean connected) {
        return pollDelayMillis >= 0 && tunnelUp && !connected && statisticsDueMillis > nowMillis
                ? Math.min(pollDelayMillis, statisticsDueMillis - nowMillis) : pollDelayMillis;
    }

    /**
     * Backoff is 30, 60 and then 120 s for attempts 1, 2, and 3 or more. Attempt 0 or lower gives
     * 30 s.
     */
    static long retryDelay(int attempt, long remainingMillis) {
        long base = 30_000L << Math.max(0, Math.min(2, attempt - 1));
        if (remainingMillis > 0) return Math.min(base, Math.max(1_000L, remainingMillis / 2));
        return base;
    }

    /**
     * Polling is fastest while an unconfirmed link is fresh, then slows to 5, 15 and 60 s as it
     * stays unconfirmed.
     */
    static long pollDelay(boolean wanted, boolean hasNetwork, boolean interactive,
                          boolean visible, boolean connected, boolean hasProblem, long unconfirmedMillis) {
        if (!wanted || !hasNetwork) return -1;
        if (hasProblem) return interactive ? 30_000L : 60_000L;
        if (connected) return interactive ? (visible ? 5_000 : 15_000) : 60_000L;
        if (unconfirmedMillis < 10_000) return interactive ? 1_000L : 5_000L;
        if (unconfirmedMillis < 30_000) return 5_000L;
        if (unconfirmedMillis < 60_000) return 15_000L;
        return 60_000L;
    }

    static boolean shouldCheckServer(boolean serverRenews, boolean tunnelUp,
                                     boolean interactive, boolean networkChanged) {
        // Also true whenever the server does not renew the lease or the tunnel is not up.
        return !serverRenews || !tunnelUp || interactive || networkChanged;
    }
}
