/*
 * Talks to the app's HTTPS JSON API and keeps sessions, email challenges, pending operations and
 * VPN keys in the SecureState data map, saving after each change. Most calls go through request,
 * then signedRequest, then exchange, then exchangeActual. signedRequest refreshes the access token
 * when it is near expiry and signs a timestamped envelope using the cached server clock, and
 * request retries once on CLOCK_SKEW. exchangeActual picks a network, limits the response size and
 * turns HTTP errors into ApiError codes. Multi-step flows such as migration, transfer, recovery,
 * VPN preparation and payment save their idempotency key or request body before sending, so a
 * retry after a lost response replays the same operation; they drop it on terminal refusals.
 * prepareVpn sets a per-thread timing collector that the lower layers add to.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

/**
 * One instance shares a single server-clock sample (clockElapsedMs with clockServerMs) and one
 * retained network across all calls, while the vpn* fields hold diagnostics from the most recent
 * VPN preparation for callers to read.
 */
class ApiClient {
  /**
   * Every request URL is this base plus a path that already starts with "/api/v2".
   */
  private static final String BASE = "https://api.example";
  private final SecureState state;
  private final Context context;
  /**
   * Last non-VPN network picked for API traffic; cleared when the active network is used instead
   * or no candidate qualifies.
   */
  private Network retainedApiNetwork;
  /**
   * Elapsed-realtime moment the server clock was sampled; -1 means there is no usable sample, and
   * it is set after any HTTP error and on CLOCK_SKEW.
   */
  private long clockElapsedMs = -1L;
  /**
   * Server epoch milliseconds read at clockElapsedMs; only meaningful while clockElapsedMs is not
   * -1.
   */
  private long clockServerMs;
  /**
   * Both reset to 0 at the start of prepareVpnActual; vpnAccountMs stays 0 when the key was
   * already registered and no account lookup ran.
   */
  long vpnAccountMs;
  long vpnPrepareRequestMs;
  /**
   * Phase breakdown of the last /api/v2/vpn/prepare exchange, cleared by prepareVpn before each
   * preparation.
   */
  String vpnHttpTiming = "";
  /**
   * Written in prepareVpn's finally block, so it holds the snapshot of the latest preparation
   * whether it succeeded or failed.
   */
  String vpnStages = "";
  /**
   * Set only on the thread running prepareVpn; on any other thread get() returns null and every
   * timing hook is skipped.
   */
  private final ThreadLocal<PreparationTiming> preparationTiming = new ThreadLocal<>();
  private long lastRequestServerTime;
  /**
   * Volatile so diagnostics read from another thread see the latest refresh count, duration and
   * result.
   */
  volatile long foregroundRefreshCount;
  volatile long foregroundRefreshMs;
  volatile String foregroundRefreshResult = "none";

  ApiClient(SecureState state, Context context) {
    this.state = state;
    this.context = context;
  }

  /**
   * Adds the elapsed time and outcome to the current thread's PreparationTiming, if any, then
   * returns or rethrows exactly what exchangeActual produced; catching Throwable means runtime
   * errors are counted as failures too.
   */
  private JSONObject exchange(String path, String method, byte[] body, Map<String, String> headers)
      throws Exception {
    long started = SystemClock.elapsedRealtime();
    try {
      JSONObject json = exchangeActual(path, method, body, headers);
      PreparationTiming timing = preparationTiming.get();
      if (timing != null) timing.http(path, SystemClock.elapsedRealtime() - started, true);
      return json;
    } catch (Throwable failure) {
      PreparationTiming timing = preparationTiming.get();
      if (timing != null) timing.http(path, SystemClock.elapsedRealtime() - started, false);
      throw failure;
    }
  }

  /**
   * Picks a route, sends one HTTPS request with a JSON body if given, reads at most 1 MiB of JSON
   * and throws ApiError for redirects, missing bodies and HTTP status 400 or higher.
   */
  private JSONObject exchangeActual(String path, String method, byte[] body, Map<String, String> headers)
      throws Exception {
    long writeCompletedAt = 0;
    long headersReceivedAt = 0;
    String serverTiming = "";
    int status = 0;
    long started = SystemClock.elapsedRealtime();
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    Network active = cm.getActiveNetwork();
    NetworkCapabilities activeCapabilities = cm.getNetworkCapabilities(active);
    // The default route is used only when the active network is a VPN and CydaLorService.running
    // is null; otherwise the request is bound to a non-VPN network.
    boolean useActiveNetwork = activeCapabilities != null && activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        && CydaLorService.running == null;
    Network selected = null;
    int bestScore = -1;
    // Only networks that have internet access and are not VPNs count. Being active scores 32,
    // being validated 16 and being Wi-Fi 8. Example: an active validated cellular network scores
    // 48 and beats an inactive validated Wi-Fi network at 24. Because the comparison is strict,
    // the first of two equal scores wins.
    for (Network candidate : cm.getAllNetworks()) {
      NetworkCapabilities capabilities = cm.getNetworkCapabilities(candidate);
      if (capabilities == null || !capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_INTERNET)
          || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
        continue;
      }
      int score = (candidate.equals(active) ? 32 : 0)
          + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 16 : 0)
          + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 8 : 0);
      if (score > bestScore) {
        bestScore = score;
        selected = candidate;
      }
    }
    // When a non-VPN network is picked it becomes the retained network; the else branch clears it
    // both when the VPN route is used and when nothing qualified.
    if (!useActiveNetwork && selected != null) {
      if (!selected.equals(retainedApiNetwork)) retainedApiNetwork = selected;
      selected = retainedApiNetwork;
    } else {
      retainedApiNetwork = null;
    }
    // PHONE_OFFLINE is raised only when the request cannot go over the active VPN and no non-VPN
    // network has internet access.
    if (selected == null && !useActiveNetwork) {
      throw new ApiError("PHONE_OFFLINE");
    }
    URL url = new URL(BASE + path);
    // The active-VPN case opens on the default route; every other case is bound to the chosen
    // Network.
    HttpsURLConnection conn = (HttpsURLConnection) (useActiveNetwork
        ? url.openConnection() : selected.openConnection(url));
    // Connection setup may take up to 15 s, and each read may block for up to 25 s.
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(25000);
    // Redirects and cached responses are never accepted.
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
    conn.setRequestMethod(method);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Content-Type", "application/json");
    // Caller headers are applied after the defaults, so they can override Accept or Content-Type.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      conn.setRequestProperty(header.getKey(), header.getValue());
    }
    try {
      // GETs pass a null body and send nothing; otherwise the exact byte length is declared up
      // front and the body is streamed in one write.
      if (body != null) {
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body);
        }
        // Stays 0 when there is no body, which makes send_ms and headers_ms report -1 in the
        // prepare timing.
        writeCompletedAt = SystemClock.elapsedRealtime();
      }
      status = conn.getResponseCode();
      headersReceivedAt = SystemClock.elapsedRealtime();
      serverTiming = conn.getHeaderField("Server-Timing");
      // The Server-Timing header is kept only if it is at most 1024 characters of lowercase
      // letters, digits, underscore, semicolon, equals sign, dot, comma and space; anything else
      // is replaced by an empty string before it reaches the timing text.
      if (serverTiming == null || serverTiming.length() > 1024 || !serverTiming.matches("[a-z_0-9;=., ]+")) {
        serverTiming = "";
      }
      // Redirects are turned off above, so a 3xx is reported as an error here instead of being
      // followed.
      if (status >= 300 && status < 400) {
        throw new ApiError("UNEXPECTED_REDIRECT");
      }
      // Error statuses are read from the error stream; if the connection gives no stream at all,
      // the response counts as invalid.
      InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      if (in == null) throw new ApiError("INVALID_RESPONSE");
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      try (in) {
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
          // The size is checked before each write, so exactly 1,048,576 bytes is accepted and one
          // byte more fails.
          if (response.size() + read > 1_048_576) throw new ApiError("INVALID_RESPONSE");
          response.write(buffer, 0, read);
        }
      }
      // Error responses must also be a JSON object; a body that is not a JSON object throws
      // JSONException instead of ApiError.
      JSONObject json = new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
      if (status >= 400) {
        // Any HTTP error drops the clock sample, so the next signed request fetches server time
        // again.
        clockElapsedMs = -1L;
        JSONObject error = json.optJSONObject("error");
        // A 404 without an error envelope on payment endpoints means payments
        // are disabled.
        if (status == 404 && error == null
            && (path.equals("/api/v2/plans") || path.startsWith("/api/v2/payments"))) {
          throw new ApiError("PAYMENTS_DISABLED");
        }
        // The code is taken from error.code; a missing envelope or missing code gives HTTP_ERROR.
        throw new ApiError(error == null ? "HTTP_ERROR" : error.optString("code", "HTTP_ERROR"));
      }
      return json;
    } finally {
      // This finally block runs on success and on failure. Example: started at 1000, written at
      // 1050, headers at 1300, finished at 1320 gives send_ms=50 headers_ms=250 body_ms=20, and
      // any phase not reached reports -1.
      if (path.equals("/api/v2/vpn/prepare")) {
        long end = SystemClock.elapsedRealtime();
        vpnHttpTiming = "send_ms=" + (writeCompletedAt == 0 ? -1 : writeCompletedAt - started)
            + " headers_ms=" + (headersReceivedAt == 0 || writeCompletedAt == 0
                ? -1 : headersReceivedAt - writeCompletedAt)
            + " body_ms=" + (headersReceivedAt == 0 ? -1 : end - headersReceivedAt)
            + " server=" + serverTiming;
      }
      conn.disconnect();
      // Paths not listed, including those with query strings, are labelled "other"; status is 0
      // when no response code was read.
      String stage = switch (path) {
        case "/api/v2/time" -> "time";
        case "/api/v2/auth/session" -> "session";
        case "/api/v2/vpn/prepare" -> "prepare";
        case "/api/v2/vpn/lease/renew" -> "renew";
        case "/api/v2/account" -> "account";
        case "/api/v2/vpn/status" -> "status";
        default -> "other";
      };
      VpnDiagnostics.timing(context, "http_timing", stage, SystemClock.elapsedRealtime() - started,
          status);
    }
  }

  /**
   * Estimates server time as the sampled server time plus the monotonic time elapsed since
   * sampling. Example: a sample taken at elapsed 10,000 and read at 70,000 returns clockServerMs +
   * 60,000. A sample that is missing, has a negative age or is at least 900,000 ms old is fetched
   * again.
   */
  private long serverTime() throws Exception {
    long now = SystemClock.elapsedRealtime();
    long monotonicAge = now - clockElapsedMs;
    // A server clock sample is reused for up to fifteen minutes of monotonic
    // time so signed requests do not each need an extra round trip.
    if (clockElapsedMs >= 0 && monotonicAge >= 0 && monotonicAge < 900_000L) {
      if (preparationTiming.get() != null) preparationTiming.get().clockCacheHits++;
      return clockServerMs + monotonicAge;
    }
    // Cleared before the fetch so a failed fetch leaves no stale sample behind.
    clockElapsedMs = -1;
    JSONObject response = exchange("/api/v2/time", "GET", null, Collections.emptyMap());
    // server_time must be an ISO-8601 instant, otherwise parsing throws and no new sample is
    // stored.
    clockServerMs = Instant.parse(response.getString("server_time")).toEpochMilli();
    clockElapsedMs = SystemClock.elapsedRealtime();
    return clockServerMs;
  }

  /**
   * Does nothing once a session exists; otherwise it signs a registration proof with the identity
   * key and server time and stores the returned session.
   */
  void register() throws Exception {
    if (state.data.has("session")) return;
    String installation = state.data.getString("installation_id");
    String publicIdentity = state.publicIdentity();
    long timestamp = serverTime();
    String nonce = UUID.randomUUID().toString();
    byte[] proof = RequestProof.registration(installation, publicIdentity, timestamp, nonce);
    saveSession(exchange("/api/v2/devices/register", "POST",
        new JSONObject().put("installation_id", installation)
            .put("public_identity", publicIdentity).put("timestamp_ms", timestamp)
            .put("nonce", nonce).put("signature", RequestProof.sign(state.identityKey(), proof))
            .toString().getBytes(StandardCharsets.UTF_8),
        Collections.singletonMap("Idempotency-Key", state.operation("register"))));
  }

  /**
   * The session is saved before the application is told, so a listener that reads state sees the
   * new session.
   */
  private void saveSession(JSONObject json) throws Exception {
    state.data.put("session", json.getJSONObject("session"));
    state.save();
    ((HbrApplication) context.getApplicationContext()).sessionChanged();
  }

  long refreshSessionWhileVisible(BooleanSupplier visible) throws Exception {
    // Refreshes a full session shortly before access expiry while the UI is
    // visible. Returns the delay until the next check, 0 when not visible, or
    // -1 when there is no full session to keep alive.
    if (!visible.getAsBoolean()) return 0;
    JSONObject session = state.data.optJSONObject("session");
    if (session == null || !"full".equals(session.optString("scope"))) return -1;
    long now = serverTime();
    long expires = Instant.parse(session.getString("access_expires_at")).toEpochMilli();
    long remaining = expires - now;
    // Example: access expiring 600,000 ms after the current server time returns 420,000, so the
    // next check lands 180,000 ms before expiry.
    if (remaining > 180_000L) return remaining - 180_000L;
    // Visibility is checked again right before the network call, because it can change while the
    // server time is fetched.
    if (!visible.getAsBoolean()) return 0;
    long startedAt = SystemClock.elapsedRealtime();
    try {
      saveSession(request("/auth/session", "POST",
          new JSONObject().put("refresh_token", session.getString("refresh_token")),
          "refresh:" + session.getString("refresh_expires_at")));
      foregroundRefreshCount++;
      foregroundRefreshResult = "ok";
    } catch (ApiError failure) {
      foregroundRefreshResult = "rejected";
      // An expired or revoked session ends the refresh loop; other failures
      // propagate.
      if (failure.code.equals("SESSION_EXPIRED") || failure.code.equals("INVALID_SESSION")) return -1;
      throw failure;
    } catch (Exception failure) {
      foregroundRefreshResult = "network_error";
      throw failure;
    } finally {
      foregroundRefreshMs = SystemClock.elapsedRealtime() - startedAt;
    }
    if (!visible.getAsBoolean()) return 0;
    JSONObject refreshed = state.data.getJSONObject("session");
    // Never schedules sooner than 60,000 ms. Example: a new access token valid for 200,000 ms
    // gives max(60,000, 20,000) = 60,000.
    return Math.max(60_000L, Instant.parse(refreshed.getString("access_expires_at")).toEpochMilli()
        - serverTime() - 180_000L);
  }

  /**
   * Reads the three volatile fields separately, so a refresh running at the same moment can
   * produce a mixed snapshot.
   */
  String foregroundSessionDiagnostics() {
    return "count=" + foregroundRefreshCount + " duration_ms=" + foregroundRefreshMs
        + " result=" + foregroundRefreshResult;
  }

  void restartSignIn() throws Exception {
    // Without a session this is a plain registration; otherwise a fresh
    // bootstrap session is obtained for the same device identity.
    if (!state.data.has("session")) {
      register();
      return;
    }
    // The pending operation name is saved before the request, so a retry after a lost response
    // sends the same idempotency key.
    if (!state.data.has("bootstrap_pending")) {
      state.data.put("bootstrap_pending", "bootstrap:" + UUID.randomUUID());
      state.save();
    }
    String installation = state.data.getString("installation_id");
    String publicIdentity = state.publicIdentity();
    long timestamp = serverTime();
    String nonce = UUID.randomUUID().toString();
    byte[] proof = RequestProof.bootstrap(installation, publicIdentity, timestamp, nonce);
    JSONObject request = new JSONObject().put("installation_id", installation)
        .put("public_identity", publicIdentity).put("timestamp_ms", timestamp)
        .put("nonce", nonce).put("signature",
            RequestProof.sign(state.identityKey(), proof));
    JSONObject response;
    try {
      response = exchange("/api/v2/auth/bootstrap", "POST",
          request.toString().getBytes(StandardCharsets.UTF_8),
          Collections.singletonMap("Idempotency-Key",
              state.operation(state.data.getString("bootstrap_pending"))));
    } catch (ApiError failure) {
      // Forget only the pending bootstrap operation, never the device identity.
      if (failure.code.equals("SESSION_EXPIRED") || failure.code.equals("INVALID_SESSION")) {
        state.data.remove("bootstrap_pending");
        state.save();
      }
      throw failure;
    }
    JSONObject session = response.getJSONObject("session");
    // A session of another scope or for another device id is rejected, and nothing is stored.
    if (!"bootstrap".equals(session.getString("scope")) || !deviceId().equals(session.getString("device_id"))) {
      throw new ApiError("INVALID_RESPONSE");
    }
    // A new auth epoch drops any pending challenge and keeps earlier email
    // operations from being replayed.
    state.data.put("session", session);
    state.data.put("auth_epoch", UUID.randomUUID().toString());
    state.data.remove("challenge");
    state.data.remove("challenge_consumed");
    state.data.remove("bootstrap_pending");
    state.save();
  }

  /**
   * Retries at most once, and only for CLOCK_SKEW; the retry forces a fresh server-time fetch, and
   * a second failure of any kind propagates.
   */
  JSONObject request(String path, String method, JSONObject body, String operation) throws Exception {
    try {
      return signedRequest(path, method, body, operation);
    } catch (ApiError failure) {
      if (!failure.code.equals("CLOCK_SKEW")) throw failure;
      if (preparationTiming.get() != null) preparationTiming.get().clockRetries++;
      clockElapsedMs = -1L;
      // Resynchronise the clock and sign a fresh envelope under the same
      // operation key.
      return signedRequest(path, method, body, operation);
    }
  }

  /**
   * Signs one request with the current session: it refreshes first if the access token expires
   * within 120,000 ms, then builds the device, timestamp, nonce, signature and optional
   * idempotency headers.
   */
  private JSONObject signedRequest(String path, String method, JSONObject body, String operation)
      throws Exception {
    JSONObject session = state.data.getJSONObject("session");
    long now = serverTime();
    // The refresh call itself must not trigger another refresh.
    if (!path.equals("/auth/session")
        && Instant.parse(session.getString("access_expires_at")).toEpochMilli() - now < 120_000L) {
      if (preparationTiming.get() != null) preparationTiming.get().refreshes++;
      saveSession(request("/auth/session", "POST",
          new JSONObject().put("refresh_token", session.getString("refresh_token")),
          "refresh:" + session.getString("refresh_expires_at")));
      session = state.data.getJSONObject("session");
      now = serverTime();
    }
    long proofStarted = SystemClock.elapsedRealtime();
    // The bearer value is part of the signed data in both cases, even though only non-refresh
    // requests send it as a header.
    String bearer = path.equals("/auth/session")
        ? session.getString("refresh_token") : session.getString("access_token");
    // A null body is signed as zero bytes; GET bodies are signed this way but never sent.
    byte[] raw = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    String nonce = UUID.randomUUID().toString();
    // Includes any query string, such as "/api/v2/account/history?offset=20", so the query is
    // covered by the signature.
    String pathAndQuery = "/api/v2" + path;
    Map<String, String> headers = new HashMap<>();
    headers.put("X-HBR-Device-Id", session.getString("device_id"));
    headers.put("X-HBR-Timestamp-Ms", Long.toString(now));
    headers.put("X-HBR-Nonce", nonce);
    headers.put("X-HBR-Signature", RequestProof.sign(state.identityKey(), RequestProof.request(
        session.getString("device_id"), now, nonce, method, pathAndQuery, raw, bearer)));
    // GET callers pass a null operation and send no Idempotency-Key.
    if (operation != null) headers.put("Idempotency-Key", state.operation(operation));
    // For session rotation the refresh token is bound through the signature
    // only; no Authorization header is sent.
    if (!path.equals("/auth/session")) headers.put("Authorization", "Bearer " + bearer);
    // Recorded before the exchange, so it reflects the latest attempt even when that request
    // fails.
    lastRequestServerTime = now;
    if (preparationTiming.get() != null) {
      preparationTiming.get().proofMs += SystemClock.elapsedRealtime() - proofStarted;
    }
    return exchange(pathAndQuery, method, method.equals("GET") ? null : raw, headers);
  }

  long lastRequestServerTime() {
    return lastRequestServerTime;
  }

  /**
   * Refuses while a migration is unfinished. If the same normalized email already has an
   * unconsumed challenge that is unexpired by server time, it returns that challenge without a
   * network call.
   */
  JSONObject email(String email) throws Exception {
    JSONObject pendingMigration = state.data.optJSONObject("telegram_migration");
    if (pendingMigration != null && !MigrationState.terminal(pendingMigration)) {
      throw new ApiError("MIGRATION_IN_PROGRESS");
    }
    // Trimming and lowercasing with Locale.ROOT makes reuse checks and operation keys independent
    // of case and surrounding spaces.
    String normalized = email.trim().toLowerCase(Locale.ROOT);
    register();
    JSONObject existing = state.data.optJSONObject("challenge");
    long now = serverTime();
    if (existing != null && !state.data.optBoolean("challenge_consumed")
        && normalized.equals(state.data.optString("email"))
        && Instant.parse(existing.getString("expires_at")).toEpochMilli() > now) {
      return existing;
    }

    // The purpose follows the session scope; the operation key is bound to the
    // local auth epoch and the previous challenge.
    String scope = state.data.getJSONObject("session").getString("scope");
    String purpose = switch (scope) {
      case "bootstrap" -> "sign_in";
      case "recovery_only" -> "recovery";
      default -> "sensitive_action";
    };
    String authEpoch = state.data.optString("auth_epoch", "initial");
    // Example: a bootstrap session, the default epoch and no earlier challenge give
    // "email:initial:sign_in:<normalized>:first", and each new challenge id or epoch yields a new
    // key.
    String emailOperation = "email:" + authEpoch + ":" + purpose + ":" + normalized + ":"
        + (existing == null ? "first" : existing.getString("challenge_id"));
    JSONObject challenge = request("/auth/email/request", "POST",
        new JSONObject().put("email", normalized).put("purpose", purpose)
            .put("migration_id", JSONObject.NULL), emailOperation);
    // Stored only after the server answers, with challenge_consumed reset so the new challenge is
    // treated as pending.
    state.data.put("email", normalized);
    state.data.put("challenge", challenge);
    state.data.put("challenge_consumed", false);
    state.save();
    return challenge;
  }

  /**
   * The code must be exactly six ASCII digits; a missing stored challenge makes getJSONObject
   * throw.
   */
  JSONObject verify(String code) throws Exception {
    if (!code.matches("[0-9]{6}")) throw new ApiError("LOCAL_CODE_FORMAT");
    String challengeId = state.data.getJSONObject("challenge").getString("challenge_id");
    JSONObject session = request("/auth/email/verify", "POST",
        new JSONObject().put("challenge_id", challengeId).put("code", code),
        // Derive retry identity without retaining the code on disk.
        "verify:" + challengeId + ":" + RequestProof.sha256(
            code.getBytes(StandardCharsets.UTF_8)));
    saveSession(session);
    // Marks the challenge as used so email() will not hand it out again and localUiState reports
    // the email as confirmed.
    state.data.put("challenge_consumed", true);
    state.save();
    return session;
  }

  /**
   * Fetches the account and adds a support_unread value computed locally from the stored support
   * state for that account.
   */
  JSONObject account() throws Exception {
    JSONObject response = request("/account", "GET", null, null);
    // Save only when the support cursor actually changed.
    JSONObject support = SupportState.forAccount(state.data,
        response.getString("account_id"));
    // A support_last_reply key holding JSON null gives a null object here, which removes the
    // stored latest cursor.
    if (response.has("support_last_reply")) {
      String previous = support.toString();
      JSONObject latest = response.optJSONObject("support_last_reply");
      if (latest != null) support.put("latest", SupportState.cursor(latest));
      else support.remove("latest");
      if (!previous.equals(support.toString())) state.save();
    }
    response.put("support_unread", SupportState.unread(support));
    return response;
  }

  /**
   * Requires a full-scope session with a non-empty account_id; it returns a parsed copy, so
   * changes by the caller never touch stored state.
   */
  JSONObject supportLocal() throws Exception {
    JSONObject session = state.data.optJSONObject("session");
    String account = session == null ? "" : session.optString("account_id");
    if (account.isEmpty() || !"full".equals(session.optString("scope"))) {
      throw new ApiError("ACCOUNT_LINK_REQUIRED");
    }
    return new JSONObject(SupportState.forAccount(state.data, account).toString());
  }

  void supportDraft(String account, String draft) throws Exception {
    // Ignore a draft captured for an account that is no longer signed in.
    if (!account.equals(supportLocal().getString("account_id"))) return;
    // The limit is 1500 Java chars, checked only after the account matches.
    if (draft.length() > 1500) throw new IllegalArgumentException("Draft too long");
    SupportState.forAccount(state.data, account).put("draft", draft);
    state.save();
  }

  void supportSeen(String account, JSONObject cursor) throws Exception {
    if (!account.equals(supportLocal().getString("account_id"))) return;
    JSONObject support = SupportState.forAccount(state.data, account);
    JSONObject observed = SupportState.cursor(cursor);
    // The seen cursor only moves forward; an equal or older cursor leaves state unchanged and
    // unsaved.
    if (SupportState.compare(observed, support.optJSONObject("seen")) > 0) {
      support.put("seen", observed);
      state.save();
    }
  }

  JSONObject accountHistory(int offset) throws Exception {
    // Offsets from 0 to 100000 inclusive are accepted and go into the signed query string.
    if (offset < 0 || offset > 100000) throw new IllegalArgumentException("History offset");
    return request("/account/history?offset=" + offset, "GET", null, null);
  }

  JSONObject supportChat(String before) throws Exception {
    // UUID.fromString rejects malformed cursors with IllegalArgumentException before any request;
    // a null cursor sends no query.
    return request("/support/chat" + (before == null ? ""
        : ("?before=" + UUID.fromString(before))), "GET", null, null);
  }

  JSONObject supportThreads(String before) throws Exception {
    return request("/support/threads" + (before == null ? ""
        : ("?before=" + UUID.fromString(before))), "GET", null, null);
  }

  JSONObject supportThread(String id, String before) throws Exception {
    return request("/support/threads/" + UUID.fromString(id)
        + (before == null ? "" : ("?before=" + UUID.fromString(before))), "GET", null, null);
  }

  /**
   * Returns a copy of the saved feedback body, or null; a saved entry is removed if its account_id
   * differs from the current session's account.
   */
  JSONObject pendingFeedback() throws Exception {
    JSONObject pending = state.data.optJSONObject("feedback_pending");
    // A pending submission saved under another account is discarded.
    if (pending != null && !pending.optString("account_id").equals(
        state.data.getJSONObject("session").optString("account_id"))) {
      state.data.remove("feedback_pending");
      state.save();
      pending = null;
    }
    return pending == null ? null : new JSONObject(pending.getJSONObject("body").toString());
  }

  /**
   * The context parameter shadows the Context field; the body is a copy of it with message added.
   * An entry saved earlier is resent with its original body and key, and the new message is
   * ignored.
   */
  JSONObject sendFeedback(String message, JSONObject context) throws Exception {
    // Reconcile an older draft without letting it survive account rebinding.
    pendingFeedback();
    JSONObject pending = state.data.optJSONObject("feedback_pending");
    if (pending == null) {
      // Keep one submission identity and a copy of the context until the
      // server accepts it.
      pending = new JSONObject()
          .put("operation", "feedback:" + UUID.randomUUID())
          .put("account_id", state.data.getJSONObject("session").getString("account_id"))
          .put("body", new JSONObject(context.toString()).put("message", message));
      state.data.put("feedback_pending", pending);
      state.save();
    }
    JSONObject response = request("/feedback", "POST", pending.getJSONObject("body"),
        pending.getString("operation"));
    if (!"accepted".equals(response.optString("status"))) {
      throw new ApiError("INVALID_RESPONSE");
    }
    // feedback_id must parse as a UUID, otherwise an exception is thrown while the pending entry
    // is still saved for a retry.
    UUID.fromString(response.getString("feedback_id"));
    state.data.remove("feedback_pending");
    // Clears the support draft of the account that sent the feedback once the server has accepted
    // it.
    SupportState.forAccount(state.data, state.data.getJSONObject("session")
        .getString("account_id")).put("draft", "");
    state.save();
    return response;
  }

  /**
   * Reports "bootstrap" as the scope when no session is stored.
   */
  JSONObject localUiState() throws Exception {
    JSONObject session = state.data.optJSONObject("session");
    JSONObject migration = state.data.optJSONObject("telegram_migration");
    // Built from local state only, without a network request.
    return new JSONObject()
        .put("scope", session == null ? "bootstrap" : session.optString("scope"))
        .put("migration_pending", migration != null && !MigrationState.terminal(migration))
        .put("email", state.data.optString("email"))
        .put("challenge_pending", state.data.has("challenge")
            && !state.data.optBoolean("challenge_consumed"))
        .put("email_confirmed", state.data.optBoolean("challenge_consumed"));
  }

  JSONObject recoveryCode(boolean create) throws Exception {
    // Rotation is the only operation allowed to replace a maybe-created
    // code. Normal retries must retain one operation, otherwise a lost response
    // could display one code while the server stores another.
    if (create) {
      state.data.put("recovery_code_operation", "recovery-code:" + UUID.randomUUID());
      state.save();
    }
    if (!state.data.has("recovery_code_operation")) {
      throw new ApiError("RECOVERY_CODE_NOT_REQUESTED");
    }
    // Every call asks for rotation under the saved operation key; the returned code goes through
    // RecoveryState.normalizeCode, whose result is not used, and the response is returned as
    // received.
    JSONObject response = request("/account/recovery-code", "POST",
        new JSONObject().put("rotate", true), state.data.getString("recovery_code_operation"));
    RecoveryState.normalizeCode(response.getString("recovery_code"));
    return response;
  }

  void acknowledgeRecoveryCode() throws Exception {
    // A future rotation must never reuse the operation whose response was
    // actually shown.
    state.data.remove("recovery_code_operation");
    state.save();
  }

  /**
   * Registers if needed, then accepts the code only from a device with no linked account. The
   * operation key uses a hash of the normalized code, so the code itself is not saved.
   */
  void recoverAccount(String code) throws Exception {
    String normalized = RecoveryState.normalizeCode(code);
    register();
    if (!canStartMigration()) throw new ApiError("RECOVERY_REQUIRES_NEW_SIGN_IN");
    JSONObject response = request("/auth/recovery", "POST",
        new JSONObject().put("recovery_code", normalized),
        "recover:" + RequestProof.sha256(normalized.getBytes(StandardCharsets.UTF_8)));
    // Only a recovery_only session whose next action is verifying a new email is accepted; any
    // other shape is rejected before state changes.
    if (!"verify_new_email".equals(response.optString("next_action"))
        || !"recovery_only".equals(response.getJSONObject("session").getString("scope"))) {
      throw new ApiError("INVALID_RESPONSE");
    }
    state.data.put("session", response.getJSONObject("session"));
    // A recovery-only credential must not continue any pre-recovery email
    // challenge.
    state.data.put("auth_epoch", UUID.randomUUID().toString());
    // Records the recovery id and its expiry for the following email verification.
    state.data.put("recovery_flow", new JSONObject()
        .put("id", response.getString("recovery_id"))
        .put("expires_at", response.getString("expires_at")));
    state.data.remove("challenge");
    state.data.remove("challenge_consumed");
    state.save();
  }

  /**
   * Returns a parsed copy, or null when no migration is saved.
   */
  JSONObject migrationLocal() throws Exception {
    JSONObject migration = state.data.optJSONObject("telegram_migration");
    return migration == null ? null : new JSONObject(migration.toString());
  }

  boolean canStartMigration() {
    // Only a device without a linked account may start migration or recovery.
    JSONObject session = state.data.optJSONObject("session");
    return session == null || "bootstrap".equals(session.optString("scope"));
  }

  /**
   * Registers first and resumes an unfinished migration. Otherwise a new record is started from
   * the previous one only when the device has no linked account.
   */
  JSONObject startMigration() throws Exception {
    register();
    JSONObject migration = state.data.optJSONObject("telegram_migration");
    if (migration != null && !MigrationState.terminal(migration)) return resumeMigration();
    if (!canStartMigration()) throw new ApiError("MIGRATION_ACCOUNT_EXISTS");
    state.data.put("telegram_migration", MigrationState.begin(migration));
    state.save();
    return resumeMigration();
  }

  /**
   * Polls a known migration by id or starts it with its saved start_operation key, then merges the
   * reply. If completion was confirmed but not yet sent, it completes; if an operation is known,
   * it polls it and maps its status.
   */
  JSONObject resumeMigration() throws Exception {
    JSONObject migration = state.data.optJSONObject("telegram_migration");
    if (migration == null) throw new ApiError("MIGRATION_NOT_STARTED");
    JSONObject response = migration.has("migration_id")
        ? request("/migrations/telegram/" + MigrationState.uuid(
            migration.getString("migration_id")), "GET", null, null)
        : request("/migrations/telegram", "POST", new JSONObject(),
            migration.getString("start_operation"));
    MigrationState.accept(migration, response);
    state.save();
    // A completion confirmed before a restart but never acknowledged is sent again here through
    // completeMigration.
    if (migration.optBoolean("completion_requested") && !migration.has("operation_id")
        && !MigrationState.terminal(migration)) {
      return completeMigration();
    }
    if (migration.has("operation_id")) {
      JSONObject operation = request("/operations/" + MigrationState.uuid(
          migration.getString("operation_id")), "GET", null, null).getJSONObject("operation");
      // The polled operation must carry the same id as the one saved; otherwise nothing is
      // changed.
      if (!migration.getString("operation_id").equals(operation.getString("operation_id"))) {
        throw new ApiError("INVALID_RESPONSE");
      }
      // succeeded refreshes the session and checks that this phone is active before marking the
      // migration completed; failed and pending map to failed and transferring; any other status
      // is rejected. The record is saved after each branch.
      switch (operation.getString("status")) {
        case "succeeded" -> {
          refresh();
          JSONObject account = account();
          JSONObject active = account.optJSONObject("active_device");
          // Success is not itself terminal until the server confirms this
          // phone as the current device.
          if (active == null || !active.optBoolean("is_current")) {
            throw new ApiError("DEVICE_NOT_ACTIVE");
          }
          migration.getJSONObject("migration").put("status", "completed");
          migration.put("account", account);
        }
        case "failed" -> migration.getJSONObject("migration").put("status", "failed");
        case "pending" -> migration.getJSONObject("migration").put("status", "transferring");
        default -> throw new ApiError("INVALID_RESPONSE");
      }
      state.save();
    }
    return migrationLocal();
  }

  JSONObject migrationEmail(String email) throws Exception {
    JSONObject response = resumeMigration();
    // Email entry is allowed only in the telegram_confirmed, awaiting_email and ready states
    // reported after a fresh resume.
    if (!Set.of("telegram_confirmed", "awaiting_email", "ready")
        .contains(MigrationState.status(response))) throw new ApiError("MIGRATION_NOT_READY");
    JSONObject migration = state.data.getJSONObject("telegram_migration");
    String normalized = email.trim().toLowerCase(Locale.ROOT);
    JSONObject existing = migration.optJSONObject("challenge");
    long now = serverTime();
    // Same reuse rule as email(), but it checks the challenge stored inside the migration record.
    if (existing != null && !migration.optBoolean("challenge_consumed")
        && normalized.equals(migration.optString("email"))
        && Instant.parse(existing.getString("expires_at")).toEpochMilli() > now) return existing;
    JSONObject challenge = request("/auth/email/request", "POST",
        new JSONObject().put("email", normalized).put("purpose", "telegram_migration")
            .put("migration_id", migration.getString("migration_id")),
        "migration-email:" + migration.getString("migration_id") + ":" + normalized + ":"
            + (existing == null ? "first" : existing.getString("challenge_id")));
    migration.put("email", normalized).put("challenge", challenge).put("challenge_consumed", false);
    state.save();
    return challenge;
  }

  /**
   * Requires a six-digit code and a stored migration challenge; a successful verification saves
   * the session, marks the challenge used and then resumes the migration.
   */
  JSONObject verifyMigrationEmail(String code) throws Exception {
    if (!code.matches("[0-9]{6}")) throw new ApiError("LOCAL_CODE_FORMAT");
    JSONObject migration = state.data.getJSONObject("telegram_migration");
    JSONObject challenge = migration.optJSONObject("challenge");
    if (challenge == null) throw new ApiError("MIGRATION_EMAIL_REQUIRED");
    String challengeId = challenge.getString("challenge_id");
    JSONObject session = request("/auth/email/verify", "POST",
        new JSONObject().put("challenge_id", challengeId).put("code", code),
        "migration-verify:" + challengeId + ":"
            + RequestProof.sha256(code.getBytes(StandardCharsets.UTF_8)));
    // The server must direct the client to finish the migration, otherwise the session is not
    // saved.
    if (!"complete_telegram_migration".equals(session.optString("next_action"))) {
      throw new ApiError("INVALID_RESPONSE");
    }
    saveSession(session);
    migration.put("challenge_consumed", true);
    state.save();
    return resumeMigration();
  }

  JSONObject completeMigration() throws Exception {
    JSONObject migration = state.data.getJSONObject("telegram_migration");
    if (migration.has("operation_id")) return resumeMigration();
    if (!migration.optBoolean("completion_requested")) {
      if (!"ready".equals(MigrationState.status(migration))) {
        throw new ApiError("MIGRATION_NOT_READY");
      }
      // Persist the user's confirmation before the mutation. A lost response
      // must replay this operation rather than asking the user to repeat a
      // destructive revoke choice after restart.
      migration.put("completion_requested", true)
          .put("complete_operation", "migration-complete:" + UUID.randomUUID());
      state.save();
    }
    JSONObject response = request("/migrations/telegram/" + MigrationState.uuid(
        migration.getString("migration_id")) + "/complete", "POST",
        new JSONObject().put("confirm_revoke_previous", true),
        migration.getString("complete_operation"));
    // The operation id is checked by MigrationState.uuid and saved, so later resumes poll it
    // instead of posting the completion again.
    migration.put("operation_id", MigrationState.uuid(
        response.getJSONObject("operation").getString("operation_id")));
    state.save();
    return resumeMigration();
  }

  /**
   * Makes this phone the account's active device through a saved replace intent: it creates the
   * intent once, posts it once, then polls its operation on later calls.
   */
  JSONObject transfer() throws Exception {
    // If this phone is already the active device, an earlier replace command
    // has committed; only the session needs refreshing.
    JSONObject account = account();
    JSONObject active = account.optJSONObject("active_device");
    if (active != null && active.optBoolean("is_current")
        && !"recovery_only".equals(state.data.getJSONObject("session").getString("scope"))) {
      refresh();
      return account;
    }

    JSONObject pending = state.data.optJSONObject("transfer_pending");
    if (pending == null) {
      // The intent fixes the idempotency key and the expected account version, so replays send the
      // same request.
      pending = new JSONObject().put("key", "transfer:" + UUID.randomUUID()).put("body",
          new JSONObject().put("device_id", deviceId())
              .put("expected_account_version", account.getLong("account_version"))
              .put("confirm_revoke_previous", true));
      state.data.put("transfer_pending", pending);
      state.save();
    }
    JSONObject operation;
    // Once an operation id is known, later calls only poll it and never post the replace again.
    if (pending.has("operation_id")) {
      operation = request("/operations/" + pending.getString("operation_id"), "GET", null, null);
    } else {
      try {
        operation = request("/devices/replace", "POST", pending.getJSONObject("body"),
            pending.getString("key"));
      } catch (ApiError failure) {
        // A changed account version is terminal for this intent. Clear it so
        // the next button tap can create a new intent instead of replaying the
        // same request forever.
        if (failure.code.equals("STATE_CHANGED")) {
          state.data.remove("transfer_pending");
          state.save();
        }
        throw failure;
      }
      // Saved at once, so a crash after this point resumes by polling.
      pending.put("operation_id", operation.getJSONObject("operation").getString("operation_id"));
      state.save();
    }

    JSONObject body = operation.getJSONObject("operation");
    // On success the session is refreshed and the intent cleared, and fresh account data is
    // returned.
    if (body.getString("status").equals("succeeded")) {
      refresh();
      state.data.remove("transfer_pending");
      state.save();
      return account();
    }
    if (body.getString("status").equals("failed")) {
      // A failed operation ends this intent, so the next tap creates a new one.
      state.data.remove("transfer_pending");
      state.save();
      throw new ApiError("TRANSFER_FAILED");
    }
    // Any other status keeps the intent, so the next call polls the same operation again.
    throw new ApiError("TRANSFER_PENDING");
  }

  /**
   * Rotates the session with the refresh token, using the same key rule as the other refresh
   * calls.
   */
  private void refresh() throws Exception {
    JSONObject session = state.data.getJSONObject("session");
    saveSession(request("/auth/session", "POST",
        new JSONObject().put("refresh_token", session.getString("refresh_token")),
        "refresh:" + session.getString("refresh_expires_at")));
  }

  /**
   * Throws JSONException when no session is saved.
   */
  String deviceId() throws Exception {
    return state.data.getJSONObject("session").getString("device_id");
  }

  /**
   * The private key is created once, saved as Base64 and reused; later calls only decode it.
   */
  Key vpnPrivateKey() throws Exception {
    if (!state.data.has("vpn_private")) {
      state.data.put("vpn_private", new KeyPair().getPrivateKey().toBase64());
      state.save();
    }
    return Key.fromBase64(state.data.getString("vpn_private"));
  }

  /**
   * Counts HTTP time, proof time, clock behaviour and refreshes for one prepareVpn call on one
   * thread.
   */
  private static final class PreparationTiming {
    final long started = SystemClock.elapsedRealtime();
    long httpMs;
    long proofMs;
    int count;
    int clockCacheHits;
    int refreshes;
    int clockRetries;
    final StringBuilder steps = new StringBuilder();

    /**
     * All elapsed time is added to httpMs, but only the first 16 requests are listed in steps.
     * Example: the 17th request still raises count and httpMs but adds no step.
     */
    void http(String path, long elapsed, boolean ok) {
      String stage = switch (path) {
        case "/api/v2/time" -> "time";
        case "/api/v2/auth/session" -> "session";
        case "/api/v2/vpn/prepare" -> "prepare";
        case "/api/v2/account" -> "account";
        default -> "other";
      };
      httpMs += elapsed;
      if (++count <= 16) {
        steps.append(stage).append(':').append(elapsed).append(':').append(ok ? "ok" : "error").append(',');
      }
    }

    /**
     * other_ms is total time minus HTTP and proof time, floored at 0.
     */
    String snapshot() {
      long total = SystemClock.elapsedRealtime() - started;
      return "total_ms=" + total + " http_ms=" + httpMs + " proof_ms=" + proofMs
          + " other_ms=" + Math.max(0, total - httpMs - proofMs)
          + " refreshes=" + refreshes + " clock_retries=" + clockRetries
          + " clock_cache_hits=" + clockCacheHits
          + " requests=" + count + " steps=" + steps;
    }
  }

  /**
   * The thread-local is removed in finally, so later calls on the same thread are not timed into
   * this preparation.
   */
  JSONObject prepareVpn() throws Exception {
    PreparationTiming timing = new PreparationTiming();
    preparationTiming.set(timing);
    vpnHttpTiming = "";
    try { return prepareVpnActual(); }
    finally { vpnStages = timing.snapshot(); preparationTiming.remove(); }
  }

  /**
   * Registers the VPN public key once per saved state, checking that the subscription is active
   * and this device is current, then requests a configuration under a saved prepare operation.
   */
  private JSONObject prepareVpnActual() throws Exception {
    vpnAccountMs = 0;
    vpnPrepareRequestMs = 0;
    if (!state.data.optBoolean("vpn_key_registered")) {
      long started = SystemClock.elapsedRealtime();
      JSONObject account = account();
      vpnAccountMs = SystemClock.elapsedRealtime() - started;
      if (!"active".equals(account.getJSONObject("subscription").getString("status"))) {
        throw new ApiError("SUBSCRIPTION_EXPIRED");
      }
      JSONObject active = account.optJSONObject("active_device");
      if (active == null || !active.optBoolean("is_current")) {
        throw new ApiError("DEVICE_NOT_ACTIVE");
      }

      // The key body is saved before sending, so retries repeat the same public key and expected
      // account version.
      JSONObject keyBody = state.data.optJSONObject("vpn_key_body");
      if (keyBody == null) {
        keyBody = new JSONObject()
            .put("public_key", new KeyPair(vpnPrivateKey()).getPublicKey().toBase64())
            .put("expected_account_version", account.getLong("account_version"));
        state.data.put("vpn_key_body", keyBody);
        state.save();
      }
      JSONObject response;
      try {
        response = request("/devices/" + deviceId() + "/vpn-key", "PUT", keyBody, "vpn-key");
      } catch (ApiError failure) {
        if (failure.code.equals("STATE_CHANGED")) {
          state.data.remove("vpn_key_body");
          // STATE_CHANGED drops the saved body and the "vpn-key" entry under "operations", so the
          // next attempt builds a new body with the current account version.
          state.data.getJSONObject("operations").remove("vpn-key");
          state.save();
        }
        throw failure;
      }
      // Any status other than registered leaves the flag false, so the next call tries
      // registration again.
      if (!"registered".equals(response.optString("status"))) throw new ApiError("VPN_KEY_PENDING");
      state.data.put("vpn_key_registered", true);
      state.save();
    }

    // A new prepare operation and its route are created only when none is pending.
    if (!state.data.has("prepare_operation")) {
      String connectionId = UUID.randomUUID().toString();
      // Persist the operation and its route intent together before the
      // network exchange.
      state.data.put("prepare_operation", "prepare:" + connectionId);
      // Snapshot the exit choice once so a resumed operation keeps the same
      // request shape.
      if (ExitChoice.enabled(context)) {
        String preferred = ExitChoice.preferred(context);
        // An empty preferred exit is sent as JSON null.
        state.data.put("prepare_route", new JSONObject()
            .put("preferred", preferred.isEmpty() ? JSONObject.NULL : preferred)
            .put("connection_id", connectionId));
      } else {
        state.data.remove("prepare_route");
      }
      state.save();
    }
    long started = SystemClock.elapsedRealtime();
    JSONObject prepared;
    try {
      JSONObject body = new JSONObject().put("device_id", deviceId())
          .put("capabilities", new JSONObject().put("awg_schema", 1).put("ipv4", true)
              .put("ipv6", true));
      if (state.data.has("prepare_route")) body.put("route", state.data.getJSONObject("prepare_route"));
      prepared = request("/vpn/prepare", "POST", body, state.data.getString("prepare_operation"));
      // The operation is cleared only when a configuration arrives; a reply without one keeps it,
      // so the next call replays the same key.
      if (prepared.has("configuration")) {
        state.data.remove("prepare_operation");
        state.save();
      }
    } catch (ApiError failure) {
      // EXIT_SELECTION_UNAVAILABLE also turns off exit choice, so the next operation is created
      // without a route.
      if (failure.code.equals("EXIT_SELECTION_UNAVAILABLE")) ExitChoice.enabled(context, false);
      if (failure.code.equals("STATE_CHANGED") || failure.code.equals("VPN_UNAVAILABLE")
          || failure.code.equals("EXIT_SELECTION_UNAVAILABLE")) {
        state.data.remove("prepare_operation");
        state.save();
      }
      throw failure;
    }
    finally { vpnPrepareRequestMs = SystemClock.elapsedRealtime() - started; }
    return prepared;
  }

  /**
   * The key follows the lease's admission_expires_at, so retries for one lease share a key.
   */
  JSONObject renewVpn(JSONObject lease) throws Exception {
    String key = "renew:" + lease.getString("admission_expires_at");
    try {
      return request("/vpn/lease/renew", "POST",
          new JSONObject().put("admission_id", lease.getString("admission_id"))
              .put("account_generation", lease.getLong("account_generation")), key);
    } catch (ApiError failure) {
      // Forget the operation key after a terminal refusal so a later renewal
      // is not replayed verbatim.
      if (failure.code.equals("VPN_UNAVAILABLE") || failure.code.equals("STATE_CHANGED")) {
        state.data.getJSONObject("operations").remove(key);
        state.save();
      }
      throw failure;
    }
  }

  JSONObject vpnStatus() throws Exception { return request("/vpn/status", "GET", null, null); }

  /**
   * Changing the exit drops any pending preparation, so the next prepareVpn takes a fresh
   * operation and route.
   */
  void selectExit(int index) throws Exception {
    ExitChoice.select(context, index);
    // Any half-finished preparation was made with the previous preference.
    // The next attempt snapshots a fresh route and connection binding.
    state.data.remove("prepare_operation");
    state.data.remove("prepare_route");
    state.save();
  }

  JSONObject plans() throws Exception {
    return request("/plans", "GET", null, null);
  }

  /**
   * Returns a parsed copy of the saved checkout, or null.
   */
  JSONObject checkout() throws Exception {
    JSONObject stored = state.data.optJSONObject("checkout");
    return stored == null ? null : new JSONObject(stored.toString());
  }

  /**
   * CheckoutState.begin builds the checkout from the previous one and the plan; it is saved before
   * the network call.
   */
  JSONObject startPayment(JSONObject plan) throws Exception {
    JSONObject checkout = CheckoutState.begin(state.data.optJSONObject("checkout"), plan);
    state.data.put("checkout", checkout);
    state.save();
    return resumePayment();
  }

  JSONObject resumePayment() throws Exception {
    JSONObject checkout = state.data.optJSONObject("checkout");
    if (checkout == null) throw new ApiError("PAYMENT_NOT_STARTED");
    JSONObject response;
    // With a payment id the payment is only polled; otherwise it is created once under the
    // checkout's saved operation key.
    if (checkout.has("payment_id")) {
      response = request("/payments/" + UUID.fromString(checkout.getString("payment_id")),
          "GET", null, null);
    } else {
      JSONObject plan = checkout.getJSONObject("plan");
      try {
        response = request("/payments", "POST", new JSONObject()
                .put("plan_id", plan.getString("plan_id")).put("plan_version", plan.getInt("version")),
            checkout.getString("operation"));
      } catch (ApiError failure) {
        // A changed plan invalidates this checkout; the next attempt starts
        // from a fresh plan.
        if (failure.code.equals("PLAN_CHANGED")) {
          state.data.remove("checkout");
          state.save();
        }
        throw failure;
      }
    }
    // The merged checkout is saved and a copy is returned, so callers cannot change stored state.
    CheckoutState.accept(checkout, response);
    state.save();
    return new JSONObject(checkout.toString());
  }

  /**
   * The code is also the exception message, and callers match it by exact string.
   */
  static final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    final String code;
    ApiError(String code) { super(code); this.code = code; }
  }
}
