/*
 * Decides whether a server status response confirms a renewal request. The admission must be
 * confirmed and match the request, the network must be available, and the server time must be at
 * or after minServerTimeMillis.
 */
package ru.cydalor.mobile;

import java.time.Instant;

import org.json.JSONObject;

/** Pure server-backed renewal status decision. */
final class VpnRenewal {
    static boolean confirmed(JSONObject status, JSONObject request,
                             long minServerTimeMillis) throws Exception {
        JSONObject admission = status.optJSONObject("admission");
        if (admission == null || !"confirmed".equals(admission.optString("confirmation_state"))) return false;
        // A confirmed admission with a different id or account generation throws STATE_CHANGED
        // instead of returning false.
        if (!request.getString("admission_id").equals(admission.getString("admission_id"))
                || request.getLong("account_generation") != admission.getLong("account_generation")) {
            throw new ApiClient.ApiError("STATE_CHANGED");
        }
        JSONObject network = status.optJSONObject("network");
        // A minServerTimeMillis of zero or less always yields false.
        return network != null && "available".equals(network.optString("status"))
                && status.has("server_time")
                && minServerTimeMillis > 0
                && Instant.parse(status.getString("server_time")).toEpochMilli()
                >= minServerTimeMillis;
    }
}
