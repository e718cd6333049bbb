package ru.cydalor.mobile;

final class HandoverPolicy {

    /**
     * TTL must have started within the last 3 min and transport measured within 15 s. More than 30
     * s must remain before fingerprintDeadline. Timestamps in the future fail.
     */
    static boolean allowed(long now, long fingerprintDeadline, long ttlStartedAt,
                           long transportMeasuredAt, boolean ready, boolean networkReachable,
                           boolean reconnectEnabled) {
        return reconnectEnabled && ready && networkReachable
                && ttlStartedAt > 0L && now >= ttlStartedAt
                && now - ttlStartedAt <= 3L * 60L * 1_000L
                && now >= transportMeasuredAt
                && now - transportMeasuredAt <= 15L * 1_000L
                && fingerprintDeadline - now > 30L * 1_000L;
    }
}
