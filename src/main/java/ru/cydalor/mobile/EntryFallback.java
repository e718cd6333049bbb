/*
 * Decides whether a VPN attempt uses the primary or the alternative entry port, and when to retry.
 * Per-network state resets whenever the network fingerprint changes. The remembered fields keep
 * the last successful choice for up to five minutes, so a new attempt on the same network and
 * configuration starts on that port. started opens an 8 s window; sample then confirms the attempt
 * on a handshake or advances it on timeout. Callers pass monotonic milliseconds, and all public
 * methods synchronize on the instance.
 */
package ru.cydalor.mobile;

public final class EntryFallback {

    static final long INITIAL_WAIT_MS = 8_000L;
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    static final long SUCCESS_MEMORY_MS = 5L * 60L * 1_000L;

    private boolean alternative;
    private boolean confirmed;
    private boolean localPortRetried;
    private boolean localAction;
    private boolean switched;
    private long started = -1L;
    private String network = "";
    private String configuration = "";
    private String rememberedNetwork = "";
    private String rememberedConfiguration = "";
    private boolean rememberedAlternative;
    private long rememberedAt = -1L;

    /**
     * Clears per-network and per-attempt state but keeps the remembered fields, so the memory
     * outlives a reset.
     */
    public synchronized void reset() {
        network = "";
        alternative = false;
        confirmed = false;
        localPortRetried = false;
        started = -1L;
        switched = false;
        localAction = false;
        configuration = "";
    }

    public synchronized void network(String fingerprint) {
        // An empty fingerprint is ignored, and the same fingerprint is a no-op, so repeated calls
        // do not restart the attempt.
        if (fingerprint.isEmpty() || fingerprint.equals(network)) return;
        network = fingerprint;
        alternative = false;
        confirmed = false;
        localPortRetried = false;
        started = -1L;
        switched = false;
        localAction = false;
        // Leaving the remembered network drops the memory, so coming back to it later starts on
        // the primary port.
        if (!fingerprint.equals(rememberedNetwork)) rememberedAt = -1L;
    }

    /**
     * Reuses a remembered port choice only if the alternative is available, same network and
     * config, under SUCCESS_MEMORY_MS (5 min) old. A clock that went backwards drops it.
     */
    public synchronized void selectInitial(String fingerprint, String configurationText,
                                           boolean alternativeAvailable, long monotonicNow) {
        network(fingerprint);
        configuration = configurationText;
        if (!alternativeAvailable || !rememberedConfiguration.equals(configurationText)) {
            rememberedAt = -1L;
        } else if (monotonicNow < rememberedAt
                || rememberedAt >= 0L && monotonicNow - rememberedAt >= SUCCESS_MEMORY_MS) {
            rememberedAt = -1L;
        }
        // Once an attempt has started or any recovery step was taken, the current port is kept;
        // only fresh state picks the initial port.
        if (started >= 0L || localPortRetried || switched) return;
        alternative = alternativeAvailable && !fingerprint.isEmpty()
                && rememberedAt >= 0L
                && monotonicNow - rememberedAt < SUCCESS_MEMORY_MS
                && rememberedNetwork.equals(fingerprint)
                && rememberedConfiguration.equals(configurationText)
                && rememberedAlternative;
    }

    public synchronized void rememberSuccess(long monotonicNow) {
        // Records nothing unless a network, a configuration and a started attempt exist.
        if (network.isEmpty() || configuration.isEmpty() || started < 0L) return;
        rememberedNetwork = network;
        rememberedConfiguration = configuration;
        rememberedAlternative = alternative;
        rememberedAt = monotonicNow;
    }

    public synchronized boolean alternative() {
        return alternative;
    }

    public synchronized boolean localPortRetried() {
        return localPortRetried;
    }

    public synchronized boolean localPortAction() {
        return localAction;
    }

    public synchronized boolean canRecover(boolean alternativeAvailable) {
        // True if the port has not yet switched and either the same-port retry is unused or an
        // alternative exists.
        return !switched && (!localPortRetried || alternativeAvailable);
    }

    /**
     * The first failure sets localAction and localPortRetried and keeps the port. The second flips
     * alternative and sets switched, after which nothing advances again. Clearing started makes
     * nextCheckDelay return -1 until the next start.
     */
    private boolean advance() {
        rememberedAt = -1L;
        localAction = !localPortRetried;
        if (!localPortRetried) {
            localPortRetried = true;
        } else {
            alternative = !alternative;
            switched = true;
        }
        started = -1L;
        return true;
    }

    /**
     * Only a confirmed, started attempt can fail this way, and only while recovery is allowed.
     */
    public synchronized boolean establishedFailure(boolean recoveryAllowed) {
        if (!recoveryAllowed || !confirmed || switched || started < 0L) return false;
        return advance();
    }

    public synchronized void started(long monotonicNow) {
        started = monotonicNow;
        // Each new start needs its own handshake to confirm it.
        confirmed = false;
    }

    public synchronized long nextCheckDelay(long monotonicNow) {
        if (confirmed || switched || started < 0L) return -1L;
        // If started is 1000 and now is 5000, 4000 ms remain. From 9000 on, it returns -1.
        long remaining = started + INITIAL_WAIT_MS - monotonicNow;
        return remaining > 0L ? remaining : -1L;
    }

    public synchronized boolean sample(long monotonicNow, boolean recentHandshake,
                                      boolean recoveryAllowed) {
        // A recent handshake confirms the attempt for good. Without one, after 8 s, it advances
        // only when recoveryAllowed is true.
        if (recentHandshake) confirmed = true;
        if (confirmed || switched || started < 0L
                || monotonicNow - started < INITIAL_WAIT_MS
                || !recoveryAllowed) return false;
        return advance();
    }
}
