/*
 * Builds a compact JSON support report from the current device state and the tail of the on-disk
 * diagnostic log. collect sorts non-VPN internet networks into a network label and reads up to the
 * last 64 KiB of each of two log files. It passes each parsed line through sanitize and keeps the
 * six newest surviving events, together with the VPN state taken from CydaLorService and the
 * power-save flag. sanitize rebuilds each event from a few checked fields instead of copying the
 * input line. preview and eventLabel turn such a report into multi-line Russian text for the user,
 * reading only the fields that collect writes.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SupportDiagnostics {
    // Closed vocabularies: only these event names and codes are passed on.
    static final Set<String> EVENTS = Set.of("create", "network_change", "entry_fallback",
            "wake_recovery", "admission_ok", "admission_reused", "admission_error",
            "terminal_disconnect", "android_revoke", "destroy", "disconnect_request",
            "silent_check", "silent_recovery", "prepare", "renew", "status", "queue");
    /**
     * A code outside this set is dropped from the event, but the event itself is kept.
     */
    static final Set<String> CODES = Set.of("no_network", "network_available",
            "local_port_retry", "no_initial_handshake", "stale_tunnel", "tunnel_ok",
            "direct_unavailable", "tunnel_recovered", "tunnel_failed", "access_denied",
            "system", "network_restart", "stop", "explicit_command",
            "SERVICE_UNAVAILABLE", "INVALID_SESSION", "SUBSCRIPTION_EXPIRED",
            "ACCESS_REVOKED", "VPN_UNAVAILABLE", "RATE_LIMITED");

    /**
     * Missing system services leave the defaults in place: network becomes "none" and power_save
     * becomes false. Unreadable files or lines only shorten the event list.
     */
    static JSONObject collect(Context context) throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        boolean wifi = false;
        boolean mobile = false;
        boolean other = false;
        if (connectivity != null) {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                // VPN networks are skipped so the tunnel is not reported as the underlying
                // connection. Networks without the internet capability are ignored too.
                if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                wifi |= capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                mobile |= capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                other |= !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        // Wi-Fi plus cellular gives wifi_mobile. "other" is chosen only when neither Wi-Fi nor
        // cellular is present, so Wi-Fi plus some other transport still reports wifi.
        String network = wifi && mobile ? "wifi_mobile"
                : wifi ? "wifi" : mobile ? "mobile" : other ? "other" : "none";
        long now = System.currentTimeMillis();
        JSONArray events = new JSONArray();
        // The previous file is read before the current one, so newer entries land at the end of
        // the array where the last six are taken below.
        for (String name : new String[]{"vpn-diagnostics.previous.jsonl", "vpn-diagnostics.jsonl"}) {
            File file = new File(context.getNoBackupFilesDir(), name);
            if (!file.isFile()) continue;
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                // Only the last 65536 bytes are read. A 100000-byte file seeks to 34464 and reads
                // 65536 bytes; a smaller file is read whole from offset 0.
                long start = Math.max(0, reader.length() - 65536);
                reader.seek(start);
                // The length is at most 65536, so the cast to int cannot overflow.
                byte[] bytes = new byte[(int) (reader.length() - start)];
                reader.readFully(bytes);
                // A UTF-8 character cut at the seek point can only spoil the first line, which the
                // loop below skips when start is above zero.
                String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
                // When reading from the middle of the file the first line is likely cut off.
                for (int index = start > 0 ? 1 : 0; index < lines.length; index++) {
                    try {
                        JSONObject event = sanitize(new JSONObject(lines[index]), now);
                        if (event != null) events.put(event);
                    } catch (JSONException ignored) {
                        // A partially written diagnostic line is skipped.
                    }
                }
            } catch (IOException ignored) {
                // Diagnostics are best-effort.
            }
        }
        // With 10 events, first is 4 and indices 4 to 9 are copied. With six or fewer events, all
        // of them are kept.
        int first = Math.max(0, events.length() - 6);
        JSONArray selected = new JSONArray();
        for (int index = first; index < events.length(); index++) selected.put(events.get(index));
        PowerManager power = context.getSystemService(PowerManager.class);
        // "connected" takes precedence. If a service is running but not yet connected, the state
        // is "connecting"; otherwise it is "off".
        return new JSONObject()
                .put("schema", 1)
                .put("network", network)
                .put("vpn_state", CydaLorService.connected ? "connected"
                        : CydaLorService.running != null ? "connecting" : "off")
                .put("power_save", power != null && power.isPowerSaveMode())
                .put("events", selected);
    }

    /**
     * Returns null to drop the event. The output is built from scratch, so no other field of the
     * raw line reaches the report.
     */
    static JSONObject sanitize(JSONObject raw, long now) throws Exception {
        String event = raw.optString("event");
        // Map older event names to the current taxonomy.
        if (event.equals("vpn_timing")) event = raw.optString("step");
        if (event.equals("http_timing")) event = "api_request";
        // Only the known processing steps are kept, together with wall-clock time and duration.
        if (!EVENTS.contains(event) && !event.equals("api_request")) return null;
        long time = raw.optLong("wall_ms", 0);
        // Rejects a missing timestamp, one in the future, and one older than 24 hours (86_400_000
        // ms). For example, an event from 25 hours ago is dropped.
        if (time <= 0 || time > now || now - time > 86_400_000L) return null;
        JSONObject output = new JSONObject()
                .put("time_ms", time)
                .put("event", event);
        // Clamp the duration to the range of zero to one hour.
        long duration = raw.optLong("duration_ms", 0);
        // For example, -5 becomes 0 and 5_000_000 becomes 3_600_000. A missing duration is
        // recorded as 0.
        output.put("duration_ms", Math.max(0, Math.min(duration, 3_600_000L)));
        int http = raw.optInt("http_status", 0);
        // Only values in the HTTP status range 100–599 are kept. A missing value reads as 0 and is
        // left out.
        if (http >= 100 && http <= 599) output.put("http_status", http);
        String code = raw.optString("code");
        if (CODES.contains(code)) output.put("code", code);
        return output;
    }

    /** User-facing summary of the collected diagnostics. Unknown fields are ignored. */
    static String preview(JSONObject diagnostics) {
        StringBuilder summary = new StringBuilder();
        // Any value not listed, including a missing field, falls to the default label.
        String network = switch (diagnostics.optString("network")) {
            case "wifi" -> "Wi-Fi";
            case "mobile" -> "мобильная";
            case "wifi_mobile" -> "Wi-Fi и мобильная";
            case "other" -> "другая";
            default -> "не обнаружена";
        };
        String state = switch (diagnostics.optString("vpn_state")) {
            case "connected" -> "подключён";
            case "connecting" -> "подключается";
            default -> "выключен";
        };
        summary.append("Сеть: ").append(network)
                .append("\nVPN: ").append(state)
                .append("\nЭнергосбережение: ")
                .append(diagnostics.optBoolean("power_save") ? "включено" : "выключено");
        JSONArray events = diagnostics.optJSONArray("events");
        // The count is the array length, including entries that the loop below skips because they
        // are not objects.
        summary.append("\nПоследние события за сутки: ")
                .append(events == null ? 0 : events.length());
        for (int index = 0; events != null && index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null) continue;
            // The time is shown in the device's default time zone, as day.month and time of day.
            summary.append("\n").append(Instant.ofEpochMilli(event.optLong("time_ms"))
                            .atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("dd.MM HH:mm:ss")))
                    .append(" · ").append(eventLabel(event.optString("event")))
                    .append(" · ").append(event.optLong("duration_ms")).append(" мс");
            if (event.has("http_status")) {
                summary.append(" · HTTP ").append(event.optInt("http_status"));
            }
            // The code is shown as stored, with no translation.
            if (event.has("code")) summary.append(" · ").append(event.optString("code"));
        }
        return summary.toString();
    }

    /**
     * Any name not listed, including api_request, gets the server-request label.
     */
    static String eventLabel(String event) {
        return switch (event) {
            case "create" -> "запуск VPN";
            case "prepare" -> "подготовка доступа";
            case "status" -> "проверка состояния";
            case "admission_ok" -> "подготовка доступа";
            case "admission_reused" -> "повторное использование допуска";
            case "admission_error" -> "ошибка доступа";
            case "entry_fallback" -> "резервный вход";
            case "wake_recovery" -> "восстановление после сна";
            case "terminal_disconnect" -> "доступ закрыт";
            case "android_revoke" -> "отключение Android";
            case "disconnect_request" -> "команда отключения";
            case "silent_check" -> "проверка передачи";
            case "silent_recovery" -> "восстановление передачи";
            case "destroy" -> "остановка VPN";
            case "renew" -> "продление доступа";
            case "queue" -> "ожидание операции";
            case "network_change" -> "смена сети";
            default -> "запрос к серверу";
        };
    }
}
