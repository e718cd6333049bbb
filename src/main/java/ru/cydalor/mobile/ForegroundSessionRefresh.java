/*
 * Runs a refresh operation repeatedly while the screen is visible and the device is interactive,
 * using an injected Platform for time, timers and worker threads. The timer runs dispatch, which
 * runs the operation through execute. The result is then posted back through later, where queued
 * and retryAfter are updated. The operation returns the delay before the next run, and a negative
 * value stops the cycle. A failure waits five minutes, and queued prevents overlapping runs.
 */
package ru.cydalor.mobile;

final class ForegroundSessionRefresh {

    interface Operation {
        long run() throws Exception;
    }

    interface Platform {
        boolean interactive();

        long now();

        void later(Runnable task, long delayMillis);

        void cancel(Runnable task);

        void execute(Runnable task);
    }

    private final Platform platform;

    private final Operation operation;

    /**
     * A single Runnable instance, so cancel can remove exactly the pending timer.
     */
    private final Runnable timer = this::dispatch;

    /**
     * Volatile because active() is also read on the worker thread.
     */
    private volatile boolean visible;

    private boolean queued;

    private long retryAfter;

    ForegroundSessionRefresh(Platform platform, Operation operation) {
        this.platform = platform;
        this.operation = operation;
    }

    boolean active() {
        return visible && platform.interactive();
    }

    void visible(boolean value) {
        visible = value;
        platform.cancel(timer);
        // Becoming visible asks for an immediate run, which is still held back until retryAfter.
        if (value) schedule(0L);
    }

    void sessionChanged() {
        if (active() && !queued) schedule(0L);
    }

    private void schedule(long delayMillis) {
        platform.cancel(timer);
        // A negative delay, for example from an operation returning -1, stops scheduling.
        if (!active() || queued || delayMillis < 0L) return;
        // After a failure at time T, retryAfter is T+300000, so becoming visible at T+60000 waits
        // 240000 ms.
        platform.later(timer, Math.max(
                delayMillis, Math.max(0L, retryAfter - platform.now())));
    }

    private void dispatch() {
        if (!active() || queued) return;
        queued = true;
        platform.execute(() -> {
            // Inactive when the worker runs: skip the operation and retry at once if it becomes active again
            boolean immediate = !active();
            long delayMillis = -1L;
            boolean failed = false;
            if (!immediate) {
                failed = true;
                try {
                    delayMillis = operation.run();
                    failed = false;
                } catch (Exception ignored) {
                }
            }
            final long nextDelay = delayMillis;
            final boolean requestFailed = failed;
            platform.later(() -> {
                queued = false;
                // This is set even when the refresher is inactive, so a failure still delays the
                // next visible run.
                retryAfter = requestFailed ? platform.now() + 5L * 60L * 1_000L : 0L;
                if (!active()) return;
                long delay = immediate ? 0L
                        : requestFailed ? 5L * 60L * 1_000L : nextDelay;
                schedule(delay);
            }, 0L);
        });
    }
}
