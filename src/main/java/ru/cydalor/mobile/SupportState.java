/*
 * Keeps per-account local support state inside a shared JSON database object and orders
 * conversation markers by time and id. compare, cursor and unread work on objects that carry
 * created_at and id fields.
 */
package ru.cydalor.mobile;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

final class SupportState {
    /**
     * When the stored entry belongs to another account, the whole object is replaced, which
     * discards that account's draft and any other stored fields.
     */
    static JSONObject forAccount(JSONObject database, String accountId) throws Exception {
        JSONObject state = database.optJSONObject("support_local");
        if (state == null || !accountId.equals(state.optString("account_id"))) {
            state = new JSONObject().put("account_id", accountId).put("draft", "");
            database.put("support_local", state);
        }
        return state;
    }

    /** Compare timestamps chronologically, then ids lexically. */
    static int compare(JSONObject first, JSONObject second) {
        // A null marker sorts before any object, so a conversation that has a latest entry but no
        // seen entry counts as unread.
        if (first == null) return second == null ? 0 : -1;
        if (second == null) return 1;
        // Instant.parse throws if created_at is missing or not ISO-8601, so both objects need a
        // valid timestamp.
        int time = Instant.parse(first.optString("created_at"))
                .compareTo(Instant.parse(second.optString("created_at")));
        return time != 0 ? time : first.optString("id").compareTo(second.optString("id"));
    }

    static JSONObject cursor(JSONObject latest) throws Exception {
        // These two calls only validate: they throw on a malformed UUID or timestamp before any
        // cursor is built.
        UUID.fromString(latest.getString("id"));
        Instant.parse(latest.getString("created_at"));
        return new JSONObject().put("id", latest.getString("id"))
                .put("created_at", latest.getString("created_at"));
    }

    static boolean unread(JSONObject conversation) {
        return compare(conversation.optJSONObject("latest"), conversation.optJSONObject("seen")) > 0;
    }
}
