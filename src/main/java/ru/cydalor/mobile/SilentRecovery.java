/*
 * Watches cumulative traffic counters for a streak where bytes keep going out but none come in,
 * and decides when a probe may run. sample() updates the streak, due() checks its length, volume
 * and recency against the probe schedule, and started() pushes the next probe three minutes out.
 * All methods are synchronized.
 */
package ru.cydalor.mobile;

final class SilentRecovery {
    private static final long MIN_SESSION_MS = 30_000;
    private static final long INTERVAL_MS = 180_000;
    private static final long MIN_TX_BYTES = 1024;
    private static final long ACTIVITY_TIMEOUT_MS = 30_000;
    private long rx = -1;
    private long tx = -1;
    private long since = -1;
    private long bytes;
    private long lastSend = -1;
    private long nextProbe;
    private boolean failed;

    synchronized void sample(long now, long rxBytes, long txBytes) {
        // Any received byte or a drop in tx ends the streak and clears the failed flag.
        if (rx >= 0 && rxBytes == rx && txBytes >= tx) {
            if (txBytes > tx) {
                if (since < 0) since = now;
                bytes += txBytes - tx;
                lastSend = now;
            }
            rx = rxBytes;
            tx = txBytes;
            return;
        }
        since = -1;
        bytes = 0;
        lastSend = -1;
        failed = false;
        rx = rxBytes;
        tx = txBytes;
    }

    synchronized boolean due(long now) {
        // Example: sending since 0 s with 2 KB out and a last send at 40 s gives true at 45 s,
        // provided nextProbe is 45 s or earlier.
        return since >= 0 && now - since >= MIN_SESSION_MS
                && bytes >= MIN_TX_BYTES
                // Requires recent outbound activity, so an idle tunnel is never probed.
                && now - lastSend <= ACTIVITY_TIMEOUT_MS && now >= nextProbe;
    }

    synchronized void started(long now) { nextProbe = now + INTERVAL_MS; }
    synchronized void result(boolean failed) { this.failed = failed; }
    synchronized boolean failed() { return failed; }
}
