package ru.cydalor.mobile;

/** Pure timing policy. */
final class VpnSchedule {
    static long renewDelay(int serverLeadSeconds, long remainingMillis) {
        // Server lead is clamped to 30..180 s. For example, lead 600 s with 100 s left gives
        // min(180000, 50000) = 50000 ms.
        long configured = Math.max(30, Math.min(180, serverLeadSeconds)) * 1000L;
        return Math.min(configured, Math.max(1_000L, remainingMillis / 2));
    }

    static long statisticsDelay(long delayMillis, boolean wanted, boolean backendRunning,
                                boolean monitorBusy, boolean dozing, long sinceLastSampleMillis) {
        // Samples every 250 ms only while the last sample is under 3 s old. A negative delay stays
        // negative.
        return delayMillis >= 0 && wanted && backendRunning && !monitorBusy && !dozing
                && sinceLastSampleMillis >= 0 && sinceLastSampleMillis < 3_000
                ? Math.min(delayMillis, 250) : delayMillis;
    }

    static long untilStatistics(long pollDelayMillis, long nowMillis, long statisticsDueMillis,
                                boolean wanted, boolean monitorBusy) {
        // Wakes early when statistics fall due; -1 (no polling) is returned unchanged.
        return pollDelayMillis >= 0 && wanted && !monitorBusy && statisticsDueMillis > nowMillis
                ? Math.min(pollDelayMillis, statisticsDueMillis - nowMillis) : pollDelayMillis;
    }

    static long retryDelay(int attempt, long remainingMillis) {
        // Gives 30 s, 60 s, then 120 s for attempt 3 and above; attempts of 0 or less give 30 s.
        long base = 30_000L << Math.max(0, Math.min(2, attempt - 1));
        // Capped at half the remaining lease, but never under 1 s.
        if (remainingMillis > 0) return Math.min(base, Math.max(1_000L, remainingMillis / 2));
        return base;
    }

    static long pollDelay(boolean wanted, boolean connected, boolean turbo,
                          boolean urgent, boolean stale, boolean operationActive, long remainingMillis) {
        // -1 means no polling.
        if (!wanted || !connected) return -1;
        if (operationActive) return turbo ? 30_000L : 60_000L;
        if (stale) return turbo ? (urgent ? 5_000 : 15_000) : 60_000L;
        if (remainingMillis < 10_000) return turbo ? 1_000L : 5_000L;
        if (remainingMillis < 30_000) return 5_000L;
        if (remainingMillis < 60_000) return 15_000L;
        return 60_000L;
    }

    static boolean shouldCheckServer(boolean wanted, boolean connected,
                                     boolean operationActive, boolean routePollDue) {
        // Also true whenever the tunnel is not wanted or not connected.
        return !wanted || !connected || operationActive || routePollDue;
    }
}
