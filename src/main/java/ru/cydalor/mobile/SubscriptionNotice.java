/*
 * Builds an expiry warning for an active subscription or trial that ends within three days, and
 * otherwise returns an empty string, including when a missing or invalid field makes parsing fail.
 */
package ru.cydalor.mobile;

import java.time.Instant;

import org.json.JSONObject;

final class SubscriptionNotice {
    static String message(JSONObject body, String now) {
        if (!"active".equals(body.optString("status"))) return "";
        try {
            // An empty now means the device clock; otherwise now must be an ISO-8601 instant.
            long nowMs = now.isEmpty() ? System.currentTimeMillis() : Instant.parse(now).toEpochMilli();
            long leftMs = Instant.parse(body.getString("expires_at")).toEpochMilli() - nowMs;
            if (leftMs <= 0 || leftMs > 3L * 24 * 3_600_000) return "";
            // Rounds up to whole days: 25 hours gives 2 and exactly 72 hours gives 3.
            long days = (leftMs + 24L * 3_600_000 - 1) / (24L * 3_600_000);
            // Under 24 hours always reads as less than a day; "1 день" appears only at exactly 24
            // hours, since anything longer rounds up to 2 or 3.
            String left = leftMs < 24L * 3_600_000 ? "меньше суток"
                    : days == 1 ? "1 день" : days + " дня";
            String kind = body.optBoolean("is_trial") ? "Бесплатный доступ" : "Подписка";
            return kind + ": осталось " + left;
        } catch (Exception error) {
            return "";
        }
    }
}
