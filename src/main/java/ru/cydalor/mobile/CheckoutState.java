/*
 * Stateless helpers around a JSON checkout record called the store. begin creates a record for a
 * chosen plan, accept cross-checks a server payment response against it and merges it in, and
 * terminal tells whether the stored payment has finished so another may begin. paymentUrl
 * validates confirmation links, and price formats minor units. Rejections throw ApiClient.ApiError
 * with a code.
 */
package ru.cydalor.mobile;

import java.math.BigDecimal;
import java.net.URI;
import java.util.UUID;

import org.json.JSONObject;

final class CheckoutState {

    /**
     * Terminal means canceled, or succeeded with the subscription applied. Pending, succeeded but
     * not yet applied, a missing response and a null store all return false.
     */
    static boolean terminal(JSONObject store) {
        JSONObject response = store == null ? null : store.optJSONObject("response");
        JSONObject payment = response == null ? null : response.optJSONObject("payment");
        return payment != null && ("canceled".equals(payment.optString("status"))
                || "succeeded".equals(payment.optString("status"))
                && "applied".equals(payment.optString("subscription_update")));
    }

    static JSONObject begin(JSONObject store, JSONObject selectedPlan) throws Exception {
        // A new checkout may replace only a null or terminal store.
        if (store != null && !terminal(store)) {
            throw new ApiClient.ApiError("PAYMENT_ALREADY_PENDING");
        }
        // A bad plan_id throws IllegalArgumentException here rather than ApiError. The integer
        // calls check that the fields are integral before getLong and getInt read them.
        UUID.fromString(selectedPlan.getString("plan_id"));
        integer(selectedPlan, "amount_minor");
        integer(selectedPlan, "version");
        integer(selectedPlan, "duration_days");
        if (!"RUB".equals(selectedPlan.getString("currency"))
                || selectedPlan.getLong("amount_minor") <= 0
                || selectedPlan.getInt("version") < 0
                || selectedPlan.getInt("duration_days") <= 0) {
            throw new ApiClient.ApiError("INVALID_RESPONSE");
        }
        // Each checkout gets a fresh random operation id. The plan is copied through its string
        // form, so later edits to selectedPlan do not reach the store.
        return new JSONObject()
                .put("operation", "payment:" + UUID.randomUUID())
                .put("plan", new JSONObject(selectedPlan.toString()));
    }

    static void accept(JSONObject store, JSONObject response) throws Exception {
        JSONObject payment = response.getJSONObject("payment");
        integer(payment, "amount_minor");
        UUID.fromString(payment.getString("payment_id"));
        // Once a payment_id is stored, every later response must carry the same id.
        if (store.has("payment_id")
                && !store.getString("payment_id").equals(payment.getString("payment_id"))) {
            throw new ApiClient.ApiError("INVALID_RESPONSE");
        }
        JSONObject plan = store.getJSONObject("plan");
        // The amount must equal the plan's amount exactly in minor units.
        if (payment.getLong("amount_minor") != plan.getLong("amount_minor")
                || !"RUB".equals(payment.getString("currency"))) {
            throw new ApiClient.ApiError("INVALID_RESPONSE");
        }
        String status = payment.getString("status");
        // && binds tighter than ||. The status must be one of the three values, and "succeeded"
        // also needs a non-empty paid_at.
        if (!status.equals("pending") && !status.equals("canceled")
                && !status.equals("succeeded")
                || status.equals("succeeded") && (payment.isNull("paid_at")
                || payment.optString("paid_at").isEmpty())) {
            throw new ApiClient.ApiError("INVALID_RESPONSE");
        }
        if (!payment.isNull("confirmation_url")
                && !payment.optString("confirmation_url").isEmpty()) {
            // Only the throw matters here; the returned URL is not used.
            paymentUrl(payment.getString("confirmation_url"));
        }
        // The store is changed only after every check passes, so a rejected response leaves it as
        // it was.
        store.put("payment_id", payment.getString("payment_id"));
        store.put("response", new JSONObject(response.toString()));
    }

    static String paymentUrl(String value) throws Exception {
        URI uri = new URI(value);
        // Requires https on the fixed host, with no user info, the default port or 443, no
        // fragment, and a path under /checkout/payments/.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"yoomoney.ru".equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443
                || uri.getFragment() != null
                || !uri.getPath().startsWith("/checkout/payments/")) {
            throw new ApiClient.ApiError("INVALID_PAYMENT_URL");
        }
        return uri.toASCIIString();
    }

    static String price(long amountMinor) {
        // Scale 2 puts the decimal point two places left, so 12345 gives "123.45 ₽" and 100 gives
        // "1.00 ₽".
        return BigDecimal.valueOf(amountMinor, 2).toPlainString() + " ₽";
    }

    private static void integer(JSONObject payload, String key) throws Exception {
        Object value = payload.get(key);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new ApiClient.ApiError("INVALID_RESPONSE");
        }
    }
}
