/*
 * Writes diagnostic events as one JSON object per line to a file in no-backup storage, with one
 * older copy kept after rotation. The two public entry points are static synchronized, so they
 * share the class lock and their rotate-then-append steps never interleave. record logs lease and
 * tunnel events along with the device's power state. timing logs operation steps, but outside
 * debuggable builds it keeps only slow or failed ones. Both swallow exceptions, so logging never
 * throws into the caller.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Append-only diagnostics log kept in no-backup storage, rotated at about 1 MiB. */
final class VpnDiagnostics {
    /**
     * Stores both wall-clock and elapsed-realtime timestamps, so entries can still be ordered if
     * the wall clock changes. Power-save, interactive and idle flags are read at the moment of
     * logging.
     */
    static synchronized void record(Context context, String event, long instance,
                                    boolean wanted, boolean tunnelActive, boolean connected,
                                    long remainingSeconds, long rx, long handshakeAgeSeconds,
                                    String detail, long durationMs) {
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            append(context, new JSONObject().put("wall_ms", System.currentTimeMillis())
                    .put("elapsed_ms", SystemClock.elapsedRealtime()).put("instance", instance)
                    .put("event", event).put("wanted", wanted).put("tunnel", tunnelActive)
                    .put("connected", connected).put("remaining_s", remainingSeconds)
                    .put("rx", rx).put("handshake_age_s", handshakeAgeSeconds)
                    .put("code", detail).put("duration_ms", durationMs)
                    .put("power_save", power.isPowerSaveMode()).put("interactive", power.isInteractive())
                    .put("idle", power.isDeviceIdleMode()));
        } catch (Exception ignored) { }
    }

    static synchronized void timing(Context context, String operation, String step,
                                    long durationMs, int httpStatus) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Outside debuggable builds a step is kept only if its HTTP status is 400 or above or it
        // took 10 s or more. For example, a 200 response in 3 s is skipped, while one taking 12 s
        // is logged.
        if (!debuggable && httpStatus < 400 && durationMs < 10_000) return;
        try {
            append(context, new JSONObject().put("event", operation).put("step", step)
                    .put("wall_ms", System.currentTimeMillis())
                    .put("elapsed_ms", SystemClock.elapsedRealtime())
                    .put("duration_ms", durationMs).put("http_status", httpStatus));
        } catch (Exception ignored) { }
    }

    private static void append(Context context, JSONObject record) throws Exception {
        File target = new File(context.getNoBackupFilesDir(), "vpn-diagnostics.jsonl");
        // Size is checked before writing, so the file can exceed 1 MiB by one record before it is
        // moved aside. Only one previous generation survives.
        if (target.length() > 1_048_576L) {
            File backup = new File(context.getNoBackupFilesDir(), "vpn-diagnostics.previous.jsonl");
            // If the old backup cannot be deleted or the rename fails, this record is dropped
            // instead of being appended.
            if (backup.exists() && !backup.delete() || !target.renameTo(backup)) return;
        }
        try (FileOutputStream output = new FileOutputStream(target, true)) {
            output.write((record.toString() + '\n').getBytes(StandardCharsets.UTF_8));
        }
    }
}
