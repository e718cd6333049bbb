/*
 * Helpers for an account migration flow whose state is kept in JSON objects. status and terminal
 * read the server's migration status from an account object. begin reuses an unfinished saved
 * state or starts a new one with a random start operation key. accept checks a server response
 * against the saved state and then merges its identifiers into it. The validators throw
 * IllegalArgumentException for malformed or mismatched values.
 */
package ru.cydalor.mobile;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class MigrationState {
    /**
     * Statuses that accept allows; any other status is rejected.
     */
    private static final Set<String> STATUSES = Set.of("awaiting_telegram",
            "telegram_confirmed", "awaiting_email", "ready", "transferring",
            "completed", "failed", "expired");

    static String status(JSONObject account) {
        JSONObject migration = account == null ? null : account.optJSONObject("migration");
        // A null account or a missing migration object reads as "not_started"; a migration without
        // a status reads as an empty string.
        return migration == null ? "not_started"
                : migration.optString("status");
    }

    static boolean terminal(JSONObject account) {
        return Set.of("completed", "failed", "expired").contains(status(account));
    }

    static boolean preservesLegacy(JSONObject account) {
        JSONObject migration = account == null ? null : account.optJSONObject("migration");
        return migration != null
                && "after_connection".equals(migration.optString("legacy_disconnect_policy"));
    }

    /**
     * An unfinished saved state is copied through its string form, so changes to the result leave
     * the caller's object untouched.
     */
    static JSONObject begin(JSONObject saved) throws Exception {
        if (saved != null && !terminal(saved)) return new JSONObject(saved.toString());
        return new JSONObject().put("start_operation",
                "migration-start:" + UUID.randomUUID());
    }

    static String uuid(String value) {
        // A round trip through UUID requires the canonical lowercase, hyphenated form; an
        // uppercase identifier parses but fails the comparison.
        UUID parsed = UUID.fromString(value);
        if (!parsed.toString().equals(value)) throw new IllegalArgumentException("Invalid identifier");
        return value;
    }

    static String telegramUrl(String value) {
        // Requires a t.me link to a 5–32 character name that starts with a letter, with a start
        // parameter of "mv2_" plus exactly 32 URL-safe characters.
        if (!value.matches("https://t\\.me/[A-Za-z][A-Za-z0-9_]{4,31}\\?start=mv2_[A-Za-z0-9_-]{32}"))
            throw new IllegalArgumentException("Invalid Telegram URL");
        return value;
    }

    static void accept(JSONObject saved, JSONObject response) throws Exception {
        // Works on a copy of the response's migration object, so the response itself is not
        // changed.
        JSONObject migration = new JSONObject(response.getJSONObject("migration").toString());
        String migrationId = uuid(migration.getString("migration_id"));
        if (saved.has("migration_id") && !migrationId.equals(saved.getString("migration_id")))
            throw new IllegalArgumentException("Migration mismatch");
        if (!STATUSES.contains(migration.getString("status"))) throw new IllegalArgumentException("Unknown status");
        // Parsed only to reject a missing or malformed expiry; the result is not kept.
        Instant.parse(migration.getString("expires_at"));
        if (!migration.isNull("confirmation_url"))
            telegramUrl(migration.getString("confirmation_url"));
        String operation = migration.isNull("operation_id") ? null
                : uuid(migration.getString("operation_id"));
        // Operation ids are compared only when both the saved state and the response have one.
        if (saved.has("operation_id") && operation != null
                && !operation.equals(saved.getString("operation_id")))
            throw new IllegalArgumentException("Operation mismatch");
        // Every check happens before the first put, so a rejected response leaves the saved state
        // unchanged.
        saved.put("migration_id", migrationId).put("migration", migration);
        if (!migration.isNull("confirmation_url"))
            saved.put("confirmation_url", migration.getString("confirmation_url"));
        if (operation != null) saved.put("operation_id", operation);
    }
}
