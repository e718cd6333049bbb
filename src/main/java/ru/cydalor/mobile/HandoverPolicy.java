package ru.cydalor.mobile;

final class HandoverPolicy {

    /**
     * The last confirmation must lie within the last 3 min and the snapshot must be saved within
     * 15 s. More than 30 s must remain before leaseDeadline. Timestamps in the future fail.
     */
    static boolean allowed(long now, long leaseDeadline, long confirmedAt,
                           long savedAt, boolean ready, boolean networkReachable,
                           boolean reconnectEnabled) {
        return reconnectEnabled && ready && networkReachable
                && confirmedAt > 0L && now >= confirmedAt
                && now - confirmedAt <= 3L * 60L * 1_000L
                && now >= savedAt
                && now - savedAt <= 15L * 1_000L
                && leaseDeadline - now > 30L * 1_000L;
    }
}
