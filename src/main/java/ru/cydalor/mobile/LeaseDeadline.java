/*
 * Returns the activation time plus the remaining lease, where the lease is the earlier expiry
 * minus now, capped at 15 minutes and never negative.
 */
package ru.cydalor.mobile;

public final class LeaseDeadline {
    private LeaseDeadline() {}

    public static long calculate(long activeAt, long now,
            long leaseExpiresAt,
            long profileSafetyExpiresAt) {
        long byLease = Math.max(
                0L, Math.min(15L * 60_000L, Math.min(leaseExpiresAt,
                        profileSafetyExpiresAt) - now));
        return activeAt + byLease;
    }
}
