// Stand-in for the HBR API server and its outside helpers, written for this project (not a copy of
// any real server). HTTPS on 127.0.0.1:443 with stubs/tls.p12, dispatched by the Host header:
// api.example (/api/v2: devices, sessions, e-mail codes, account, recovery, support, Telegram
// migration, device replacement, VPN key / prepare / lease, plans, payments), updates.example
// (/app/latest.json), ipwho.is (/<ip>), service.example (a plain page) and /cdn-cgi/trace on any
// host. Plays the mail, Telegram-bot and payment-provider sides through a few test-facing methods;
// starts the UDP VpnEndpoint. State is in memory, guarded by this object's lock.
package ru.cydalor.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HbrServer {
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;
    private static final long ACCESS_MS = 15 * MINUTE, REFRESH_MS = 30 * DAY, SKEW_MS = MINUTE,
            LEASE_MS = 5 * MINUTE, CODE_MS = 10 * MINUTE, FLOW_MS = 30 * MINUTE, GRACE_MS = 30_000L;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Exit id, exit IP (what the trace reports), Russian city (ipwho.is), state. */
    private static final String[][] EXITS = {
            {"us-main", "203.0.113.10", "Нью-Йорк", "up"},
            {"us-reserve", "203.0.113.20", "Даллас", "down"},
            {"fi", "203.0.113.30", "Хельсинки", "up"}};
    /** plan_id, version, title, duration_days, amount_minor (RUB). */
    private static final String[][] PLANS = {
            {"3f0c6a52-8a1e-4c1b-9d44-0d1f6b2a7c01", "3", "Месяц", "30", "19900"},
            {"3f0c6a52-8a1e-4c1b-9d44-0d1f6b2a7c02", "3", "Три месяца", "90", "49900"},
            {"3f0c6a52-8a1e-4c1b-9d44-0d1f6b2a7c03", "3", "Год", "365", "169000"}};
    /**
     * Refused credentials answer 403, not 401: the JDK's HttpsURLConnection (what the app gets under
     * Robolectric) hides the body of a 401 to a streamed POST, so the app could not read the code.
     */
    private static final int AUTH = 403;
    private static final String OWNER = "hbr-stubs-server-owner";
    private static HbrServer instance;

    private final HttpsServer https;
    private final VpnEndpoint vpn;
    private final String serverKey;
    private final SecureRandom random = new SecureRandom();
    private final List<String> log = new ArrayList<>();
    private long shift, lastStamp;
    private String lastExitIp = "";
    private final Map<String, Device> devices = new HashMap<>(), installations = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>(), emails = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, Object[]> replies = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, String> mail = new HashMap<>();
    private final Map<String, Migration> migrations = new HashMap<>();
    private final Map<String, Object[]> operations = new HashMap<>();
    private final Map<String, Admission> admissions = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();

    static final class Device { String id, installation, identity, vpnKey; PublicKey key; Account account; Admission admission; int index; }
    static final class Account {
        String id = UUID.randomUUID().toString(), thread = UUID.randomUUID().toString(), email, recovery;
        long version = 1, generation = 1, expires; Device active; JSONObject lastReply;
        final List<JSONObject> history = new ArrayList<>(), chat = new ArrayList<>();
    }
    static final class Session { Device d; Account a; String scope; Recovery recovery; long sensitiveUntil; boolean revoked; JSONObject json; }
    static final class Token { Session s; boolean refresh; long expires, until = Long.MAX_VALUE; }
    static final class Challenge { String id, email, purpose, code; Device d; Migration m; long expires; int attempts; boolean used; }
    static final class Migration { String id, status = "awaiting_telegram", url, operation; Device d; long expires; }
    static final class Recovery { String id; Account a; long expires; boolean verified, done; }
    static final class Admission { String id, exit; Device d; Account a; long generation, expires; boolean fallback; }
    static final class Payment { String id, status = "pending"; Account a; String[] plan; long created, paid; JSONObject entry; }
    record Reply(int status, String type, byte[] body) {}
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        Fail(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    private HbrServer() throws Exception {
        char[] password = "hbrstub".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("hbr.stubs", "stubs"), "tls.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        serverKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        vpn = new VpnEndpoint();
        try {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
        } catch (Exception e) {
            vpn.close();
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "hbr-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes the daemon state of the thread that starts it.
        Thread starter = new Thread(https::start, "hbr-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /**
     * Starts the server and the UDP endpoint once per class loader. A Robolectric sandbox loads its
     * own copy of this class: its first start() stops the copy started by another loader (through
     * that copy's owner thread) and takes over the ports with a fresh state.
     */
    public static synchronized HbrServer start() {
        if (instance != null) return instance;
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (OWNER.equals(thread.getName())) { thread.interrupt(); thread.join(5000); }
            }
            HbrServer server = new HbrServer();
            Thread owner = new Thread(() -> {
                try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) {
                    server.https.stop(0);
                    server.vpn.close();
                }
            }, OWNER);
            owner.setDaemon(true);
            owner.start();
            return instance = server;
        } catch (Exception e) {
            throw new IllegalStateException("HBR server stand-in did not start", e);
        }
    }

    // ---- test-facing side ----

    /** The latest six-digit code mailed to this address, or null. */
    public synchronized String mailCode(String email) { return mail.get(email.trim().toLowerCase(Locale.ROOT)); }

    /** The payment provider confirms the payment: the subscription is extended by the plan. */
    public synchronized void markPaid(String paymentId) {
        Payment p = payments.get(paymentId);
        if (p == null) throw new IllegalArgumentException("Unknown payment " + paymentId);
        if (!p.status.equals("pending")) return;
        int days = Integer.parseInt(p.plan[3]);
        p.status = "succeeded";
        p.paid = now();
        p.a.expires = Math.max(now(), p.a.expires) + days * DAY;
        put(p.entry, "status", "succeeded", "applied", true, "days", days);
    }

    /** The Telegram bot confirms the migration (the user pressed the button in the bot). */
    public synchronized void confirmTelegram(String migrationId) {
        Migration m = migrations.get(migrationId);
        if (m == null || !expire(m).status.equals("awaiting_telegram")) throw new IllegalStateException("Migration not awaiting Telegram");
        m.status = "telegram_confirmed";
    }

    /** A support agent answers in the account's chat. */
    public synchronized void supportReply(String accountId, String text) {
        Account a = accounts.get(accountId);
        if (a == null) throw new IllegalArgumentException("Unknown account " + accountId);
        JSONObject message = message(a, "support", text);
        a.lastReply = o("id", message.optString("id"), "created_at", message.optString("created_at"));
    }

    /** Moves the server clock (positive: forward). */
    public synchronized void shiftClock(long ms) { shift += ms; }

    /** "METHOD host/path?query" of every request received, oldest first. */
    public synchronized List<String> requests() { return new ArrayList<>(log); }

    /** Datagrams received by the VPN endpoint (both ports). */
    public long vpnDatagrams() { return vpn.received(); }

    // ---- HTTP ----

    private void handle(HttpExchange x) {
        Reply reply;
        try (x) {
            try {
                byte[] body = x.getRequestBody().readNBytes(262_145);
                String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
                String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
                String method = x.getRequestMethod();
                synchronized (this) { log.add(method + " " + host + path + (query == null ? "" : "?" + query)); }
                if (path.equals("/cdn-cgi/trace")) reply = trace(host, x);
                else if (host.equals("api.example")) reply = api(method, path, query, body, x.getRequestHeaders());
                else if (host.equals("updates.example") && path.equals("/app/latest.json")) reply = json(200, o(
                        "schema", 1, "application_id", "ru.cydalor.mobile", "abi", "arm64-v8a",
                        "version_code", 100, "version_name", "1.1.0", "min_sdk", 26,
                        "notes", "Исправления стабильности подключения.\nНовые подсказки на экранах."));
                else if (host.equals("ipwho.is")) reply = location(path.substring(1));
                else if (host.equals("service.example")) reply = new Reply(200, "text/html; charset=utf-8",
                        "<!doctype html><title>HBR VPN</title><p>HBR VPN</p>".getBytes(StandardCharsets.UTF_8));
                else reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                reply = json(500, o("error", o("code", "SERVICE_UNAVAILABLE")));
            }
            x.getResponseHeaders().set("Content-Type", reply.type());
            x.getResponseHeaders().set("Cache-Control", "no-store");
            x.getResponseHeaders().set("Server-Timing", "app;dur=1");
            x.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) x.getResponseBody().write(reply.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized Reply trace(String host, HttpExchange x) {
        // Cloudflare's trace reports the address the request came from; here ip is the exit chosen
        // by the latest /vpn/prepare once there has been one, whether or not traffic goes through
        // a tunnel, and nothing here clears it again.
        String ip = lastExitIp.isEmpty() ? x.getRemoteAddress().getAddress().getHostAddress() : lastExitIp;
        // Cloudflare gives ts with a fractional part and adds lines such as colo, loc and uag;
        // here ts is whole seconds and those lines are absent.
        String text = "fl=hbr\nh=" + host + "\nip=" + ip + "\nts=" + now() / 1000 + "\nvisit_scheme=https\n"
                + "http=http/1.1\ntls=TLSv1.3\nwarp=off\ngateway=off\n";
        return new Reply(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply location(String ip) {
        // Unlike ipwho.is, which also returns the country, coordinates and more, this answers only
        // success and city, with the same names whatever the query asks for, and any address not
        // listed in EXITS, public ones included, gets success false, where the real service
        // locates public addresses.
        for (String[] exit : EXITS) if (exit[1].equals(ip)) return json(200, o("success", true, "city", exit[2]));
        return json(200, o("success", false, "message", "Reserved range"));
    }

    private synchronized Reply api(String method, String path, String query, byte[] raw, Headers h) {
        try {
            if (!path.startsWith("/api/v2/")) throw new Fail(404, "NOT_FOUND");
            if (raw.length > 262_144) throw new Fail(413, "REQUEST_TOO_LARGE");
            String p = path.substring(7);
            if (p.equals("/time")) return json(200, o("server_time", iso(now())));
            JSONObject in;
            try {
                in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException e) { throw new Fail(400, "INVALID_REQUEST"); }
            String key = h.getFirst("Idempotency-Key");
            if (key == null && !method.equals("GET")) throw new Fail(400, "IDEMPOTENCY_KEY_REQUIRED");
            if (p.equals("/devices/register") || p.equals("/auth/bootstrap")) {
                if (!method.equals("POST")) throw new Fail(405, "METHOD_NOT_ALLOWED");
                return identity(p.equals("/devices/register"), p, in, key);
            }
            // Signed request: device, signature, clock, nonce, then replay, then bearer token.
            Device d = devices.get(String.valueOf(h.getFirst("X-HBR-Device-Id")));
            if (d == null) throw new Fail(AUTH, "INVALID_SESSION");
            String stamp = h.getFirst("X-HBR-Timestamp-Ms"), nonce = h.getFirst("X-HBR-Nonce");
            String signature = h.getFirst("X-HBR-Signature"), auth = h.getFirst("Authorization");
            boolean rotation = p.equals("/auth/session");
            String bearer = rotation ? in.optString("refresh_token", "")
                    : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (stamp == null || !stamp.matches("-?[0-9]{1,19}") || nonce == null || nonce.isEmpty() || signature == null) {
                throw new Fail(AUTH, "INVALID_SIGNATURE");
            }
            String signed = String.join("\n", "HBR-REQUEST-V2", d.id, stamp, nonce, method,
                    path + (query == null ? "" : "?" + query), sha256(raw),
                    sha256(bearer.getBytes(StandardCharsets.UTF_8)));
            if (!verify(d.key, signature, signed)) throw new Fail(AUTH, "INVALID_SIGNATURE");
            clock(Long.parseLong(stamp));
            nonce(d.id, nonce);
            Reply stored = replay(d.id, key, p);
            if (stored != null) return stored;
            if (bearer.isEmpty()) throw new Fail(AUTH, "INVALID_SESSION");
            Session s = session(d, bearer, rotation);
            return remember(d.id, key, p, route(s, method, p, query, in));
        } catch (Fail f) {
            return json(f.status, o("error", o("code", f.code)));
        } catch (JSONException | IllegalArgumentException e) {
            return json(400, o("error", o("code", "INVALID_REQUEST")));
        } catch (Exception e) {
            e.printStackTrace();
            return json(500, o("error", o("code", "SERVICE_UNAVAILABLE")));
        }
    }

    private Reply identity(boolean register, String p, JSONObject in, String key) throws Exception {
        String installation = in.getString("installation_id"), identity = in.getString("public_identity");
        String nonce = in.getString("nonce");
        long stamp = in.getLong("timestamp_ms");
        if (installation.isEmpty() || installation.length() > 100 || nonce.isEmpty()) throw new Fail(400, "INVALID_REQUEST");
        PublicKey publicKey = p256(identity);
        String signed = String.join("\n", register ? "HBR-REGISTER-V2" : "HBR-BOOTSTRAP-V2",
                installation, identity, Long.toString(stamp), nonce);
        if (!verify(publicKey, in.getString("signature"), signed)) throw new Fail(AUTH, "INVALID_SIGNATURE");
        clock(stamp);
        nonce("installation:" + installation, nonce);
        Reply stored = replay("installation:" + installation, key, p);
        if (stored != null) return stored;
        Device d = installations.get(installation);
        if (register) {
            if (d != null) throw new Fail(409, "DEVICE_ALREADY_REGISTERED");
            d = new Device();
            d.id = UUID.randomUUID().toString();
            d.installation = installation;
            d.identity = identity;
            d.key = publicKey;
            d.index = devices.size() + 1;
            devices.put(d.id, d);
            installations.put(installation, d);
        } else if (d == null || !d.identity.equals(identity)) {
            throw new Fail(403, "DEVICE_UNKNOWN");
        }
        JSONObject body = o("session", issue(d, null, "bootstrap", null, 0, null).json);
        if (register) body.put("device_id", d.id);
        return remember("installation:" + installation, key, p, json(register ? 201 : 200, body));
    }

    private Reply route(Session s, String m, String p, String query, JSONObject in) throws Exception {
        Device d = s.d;
        Account a = s.a;
        switch (m + " " + p) {
            case "POST /auth/session": {
                Recovery r = s.recovery;
                boolean upgraded = r != null && r.done && d.account == r.a;
                return ok(o("session", issue(d, a, upgraded ? "full" : s.scope, upgraded ? null : r,
                        s.sensitiveUntil, s).json));
            }
            case "POST /auth/email/request": return ok(emailRequest(s, in));
            case "POST /auth/email/verify": return ok(emailVerify(s, in));
            case "POST /auth/recovery": {
                if (!s.scope.equals("bootstrap")) throw new Fail(403, "RECOVERY_REQUIRES_NEW_SIGN_IN");
                String code = in.getString("recovery_code").replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
                Account owner = null;
                if (code.matches("[A-Z2-7]{32}")) {
                    for (Account candidate : accounts.values()) if (sha256(code.getBytes(StandardCharsets.UTF_8)).equals(candidate.recovery)) owner = candidate;
                }
                if (owner == null) throw new Fail(400, "INVALID_RECOVERY_CODE");
                owner.recovery = null;
                Recovery r = new Recovery();
                r.id = UUID.randomUUID().toString();
                r.a = owner;
                r.expires = now() + FLOW_MS;
                return ok(o("next_action", "verify_new_email", "recovery_id", r.id, "expires_at", iso(r.expires),
                        "session", issue(d, owner, "recovery_only", r, 0, null).json));
            }
            case "GET /account": {
                scope(s, "full", "recovery_only");
                return ok(o("account_id", a.id, "email", a.email, "account_version", a.version,
                        "account_generation", a.generation, "subscription", subscription(a),
                        "active_device", a.active == null ? null : o("device_id", a.active.id, "is_current", a.active == d),
                        "support_last_reply", a.lastReply, "recovery_code_set", a.recovery != null));
            }
            case "GET /account/history": {
                scope(s, "full");
                int offset = Integer.parseInt(param(query, "offset", "0"));
                if (offset < 0) throw new Fail(400, "INVALID_REQUEST");
                JSONArray items = new JSONArray();
                for (int i = a.history.size() - 1 - offset; i >= 0 && items.length() < 10; i--) items.put(a.history.get(i));
                return ok(o("items", items, "next_offset", offset + 10 < a.history.size() ? offset + 10 : null, "notice", ""));
            }
            case "POST /account/recovery-code": {
                scope(s, "full");
                if (s.sensitiveUntil < now()) throw new Fail(403, "EMAIL_CONFIRMATION_REQUIRED");
                String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 32; i++) code.append(alphabet.charAt(random.nextInt(32)));
                a.recovery = sha256(code.toString().getBytes(StandardCharsets.UTF_8));
                return ok(o("recovery_code", code.toString(), "created_at", iso(now())));
            }
            case "GET /support/chat": {
                scope(s, "full");
                String before = param(query, "before", null);
                int end = a.chat.size();
                if (before != null) {
                    end = -1;
                    for (int i = 0; i < a.chat.size(); i++) if (a.chat.get(i).optString("id").equals(before)) end = i;
                    if (end < 0) throw new Fail(400, "INVALID_CURSOR");
                }
                int start = Math.max(0, end - 20);
                return ok(o("thread_id", a.thread, "messages", new JSONArray(a.chat.subList(start, end)),
                        "next_before", start > 0 ? a.chat.get(start).optString("id") : null));
            }
            case "POST /feedback": {
                scope(s, "full");
                String text = in.getString("message").trim();
                if (text.isEmpty()) throw new Fail(400, "MESSAGE_REQUIRED");
                if (text.length() > 4000) throw new Fail(400, "MESSAGE_TOO_LONG");
                if (in.has("thread_id") && !a.thread.equals(in.getString("thread_id"))) throw new Fail(404, "THREAD_NOT_FOUND");
                JSONObject message = message(a, "customer", text);
                return ok(o("status", "accepted", "feedback_id", UUID.randomUUID().toString(),
                        "thread_id", a.thread, "message_id", message.optString("id")));
            }
            case "POST /migrations/telegram": {
                if (!s.scope.equals("bootstrap")) throw new Fail(403, "MIGRATION_ACCOUNT_EXISTS");
                Migration g = new Migration();
                g.id = UUID.randomUUID().toString();
                g.d = d;
                g.expires = now() + FLOW_MS;
                byte[] start = new byte[24];
                random.nextBytes(start);
                g.url = "https://t.me/HbrVpnBot?start=mv2_" + Base64.getUrlEncoder().withoutPadding().encodeToString(start);
                migrations.put(g.id, g);
                return ok(o("migration", migration(g)));
            }
            case "POST /devices/replace": {
                scope(s, "full", "recovery_only");
                if (!d.id.equals(in.getString("device_id"))) throw new Fail(403, "DEVICE_MISMATCH");
                if (!in.optBoolean("confirm_revoke_previous")) throw new Fail(400, "CONFIRMATION_REQUIRED");
                if (s.recovery != null && !s.recovery.verified) throw new Fail(403, "EMAIL_CONFIRMATION_REQUIRED");
                if (in.getLong("expected_account_version") != a.version) throw new Fail(409, "STATE_CHANGED");
                activate(a, d);
                if (s.recovery != null) s.recovery.done = true;
                return ok(o("operation", operation(d, "device_replace")));
            }
            case "POST /vpn/prepare": {
                scope(s, "full");
                if (!d.id.equals(in.getString("device_id"))) throw new Fail(403, "DEVICE_MISMATCH");
                access(a, d, "DEVICE_NOT_ACTIVE");
                if (d.vpnKey == null) throw new Fail(409, "VPN_KEY_REQUIRED");
                JSONObject route = in.optJSONObject("route");
                String preferred = route == null || route.isNull("preferred") ? "" : route.getString("preferred");
                String[] chosen = null, first = null;
                for (String[] exit : EXITS) {
                    if (exit[0].equals(preferred)) chosen = exit;
                    if (first == null && exit[3].equals("up")) first = exit;
                }
                if (!preferred.isEmpty() && chosen == null) throw new Fail(400, "EXIT_SELECTION_UNAVAILABLE");
                if (first == null) throw new Fail(503, "VPN_UNAVAILABLE");
                Admission ad = new Admission();
                ad.id = UUID.randomUUID().toString();
                ad.d = d;
                ad.a = a;
                ad.generation = a.generation;
                ad.expires = now() + LEASE_MS;
                ad.fallback = chosen != null && !chosen[3].equals("up");
                ad.exit = (chosen == null || ad.fallback ? first : chosen)[0];
                admissions.put(ad.id, ad);
                d.admission = ad;
                lastExitIp = exit(ad.exit)[1];
                int n = d.index;
                JSONObject awg = o("Jc", 4, "Jmin", 40, "Jmax", 70, "S1", 15, "S2", 68, "S3", 24, "S4", 16,
                        "H1", 1184273411, "H2", 1489205367, "H3", 1862447103, "H4", 2034915622);
                return ok(lease(ad).put("configuration", o("transport", "amneziawg", "transport_schema", 1,
                        "device_public_key", d.vpnKey, "server_public_key", serverKey,
                        "endpoint_ipv4", "127.0.0.1", "endpoint_port", VpnEndpoint.PORT,
                        "fallback_endpoint_port", VpnEndpoint.FALLBACK_PORT,
                        "address_ipv4", "10.66." + (n / 250) + "." + (n % 250 + 2) + "/32",
                        "address_ipv6", "fd66::" + Integer.toHexString(n + 1) + "/128",
                        "mtu", 1280, "dns", new JSONArray().put("127.0.0.1"), "persistent_keepalive_seconds", 25,
                        "allowed_ips", new JSONArray().put("0.0.0.0/0").put("::/0"), "awg", awg)));
            }
            case "POST /vpn/lease/renew": {
                scope(s, "full");
                Admission ad = admissions.get(in.getString("admission_id"));
                if (ad == null || ad.d != d) throw new Fail(409, "STATE_CHANGED");
                access(a, d, "DEVICE_REVOKED");
                if (ad != d.admission || ad.a != a || ad.generation != a.generation
                        || in.getLong("account_generation") != ad.generation || ad.expires <= now()) {
                    throw new Fail(409, "STATE_CHANGED");
                }
                ad.expires = now() + LEASE_MS;
                return ok(lease(ad));
            }
            case "GET /vpn/status": {
                scope(s, "full");
                return ok(d.admission == null ? o("admission", null, "server_time", iso(now()),
                        "network", o("status", "available", "selected_exit", null, "fallback", false),
                        "subscription", subscription(a)) : lease(d.admission));
            }
            case "GET /plans": {
                scope(s, "full");
                JSONArray plans = new JSONArray();
                for (String[] plan : PLANS) plans.put(plan(plan));
                return ok(o("plans", plans));
            }
            case "POST /payments": {
                scope(s, "full");
                String[] plan = null;
                for (String[] candidate : PLANS) if (candidate[0].equals(in.getString("plan_id"))) plan = candidate;
                if (plan == null) throw new Fail(404, "PLAN_NOT_FOUND");
                if (in.getInt("plan_version") != Integer.parseInt(plan[1])) throw new Fail(409, "PLAN_CHANGED");
                Payment pay = new Payment();
                pay.id = UUID.randomUUID().toString();
                pay.a = a;
                pay.plan = plan;
                pay.created = now();
                pay.entry = o("id", pay.id, "kind", "payment", "created_at", iso(pay.created),
                        "amount_minor", Long.parseLong(plan[4]), "currency", "RUB", "status", "pending",
                        "applied", false, "days", null);
                a.history.add(pay.entry);
                payments.put(pay.id, pay);
                return ok(payment(pay));
            }
            default:
        }
        String[] seg = p.substring(1).split("/");
        if (m.equals("GET") && seg.length == 3 && seg[0].equals("migrations") && seg[1].equals("telegram")) {
            return ok(o("migration", migration(ownMigration(d, seg[2]))));
        }
        if (m.equals("POST") && seg.length == 4 && seg[0].equals("migrations") && seg[1].equals("telegram")
                && seg[3].equals("complete")) {
            scope(s, "full");
            Migration g = ownMigration(d, seg[2]);
            if (!g.status.equals("ready") || d.account != a) throw new Fail(409, "MIGRATION_NOT_READY");
            if (!in.optBoolean("confirm_revoke_previous")) throw new Fail(400, "CONFIRMATION_REQUIRED");
            activate(a, d);
            a.expires = Math.max(now(), a.expires) + 30 * DAY;
            a.history.add(o("id", UUID.randomUUID().toString(), "kind", "migration", "created_at", iso(now()),
                    "amount_minor", null, "status", "applied", "applied", true, "days", 30));
            JSONObject op = operation(d, "telegram_migration");
            g.operation = op.getString("operation_id");
            g.status = "completed";
            return ok(o("operation", op, "migration", migration(g)));
        }
        if (m.equals("GET") && seg.length == 2 && seg[0].equals("operations")) {
            Object[] op = operations.get(seg[1]);
            if (op == null || op[0] != d) throw new Fail(404, "NOT_FOUND");
            return ok(o("operation", op[1]));
        }
        if (m.equals("PUT") && seg.length == 3 && seg[0].equals("devices") && seg[2].equals("vpn-key")) {
            scope(s, "full");
            if (!d.id.equals(seg[1])) throw new Fail(403, "DEVICE_MISMATCH");
            if (a.active != d) throw new Fail(403, "DEVICE_NOT_ACTIVE");
            if (in.getLong("expected_account_version") != a.version) throw new Fail(409, "STATE_CHANGED");
            String key = in.getString("public_key");
            if (!key.matches("[A-Za-z0-9+/]{43}=") || Base64.getDecoder().decode(key).length != 32) {
                throw new Fail(400, "INVALID_PUBLIC_KEY");
            }
            if (!key.equals(d.vpnKey)) { d.vpnKey = key; a.version++; }
            return ok(o("status", "registered", "device_id", d.id, "public_key", key));
        }
        if (m.equals("GET") && seg.length == 2 && seg[0].equals("payments")) {
            scope(s, "full");
            Payment pay = payments.get(seg[1]);
            if (pay == null || pay.a != a) throw new Fail(404, "PAYMENT_NOT_FOUND");
            return ok(payment(pay));
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private JSONObject emailRequest(Session s, JSONObject in) throws Exception {
        String email = in.getString("email").trim().toLowerCase(Locale.ROOT), purpose = in.getString("purpose");
        if (email.length() > 254 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "INVALID_EMAIL");
        purpose(s, purpose);
        Account owner = emails.get(email);
        Migration g = null;
        if (purpose.equals("telegram_migration")) {
            g = ownMigration(s.d, in.optString("migration_id"));
            if (!List.of("telegram_confirmed", "awaiting_email", "ready").contains(g.status)) throw new Fail(409, "MIGRATION_NOT_READY");
            if (owner != null) throw new Fail(409, "EMAIL_ALREADY_USED");
            g.status = "awaiting_email";
        }
        if (purpose.equals("sensitive_action") && !email.equals(s.a.email)) throw new Fail(403, "EMAIL_MISMATCH");
        if (purpose.equals("recovery") && owner != null && owner != s.a) throw new Fail(409, "EMAIL_ALREADY_USED");
        Challenge c = new Challenge();
        c.id = UUID.randomUUID().toString();
        c.email = email;
        c.purpose = purpose;
        c.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        c.d = s.d;
        c.m = g;
        c.expires = now() + CODE_MS;
        challenges.put(c.id, c);
        mail.put(email, c.code);
        System.out.println("[mail] to " + email + " code " + c.code + " (" + purpose + ")");
        return o("challenge_id", c.id, "purpose", purpose, "email", email, "expires_at", iso(c.expires));
    }

    private JSONObject emailVerify(Session s, JSONObject in) throws Exception {
        Challenge c = challenges.get(in.getString("challenge_id"));
        if (c == null || c.d != s.d) throw new Fail(404, "CHALLENGE_NOT_FOUND");
        if (c.used) throw new Fail(409, "CODE_ALREADY_USED");
        if (c.expires <= now()) throw new Fail(400, "CODE_EXPIRED");
        if (c.attempts >= 5) throw new Fail(429, "TOO_MANY_ATTEMPTS");
        if (!MessageDigest.isEqual(c.code.getBytes(StandardCharsets.UTF_8), in.getString("code").getBytes(StandardCharsets.UTF_8))) {
            if (++c.attempts >= 5) throw new Fail(429, "TOO_MANY_ATTEMPTS");
            throw new Fail(400, "INVALID_CODE");
        }
        purpose(s, c.purpose);
        Account owner = emails.get(c.email);
        switch (c.purpose) {
            case "sign_in": {
                if (owner == null) owner = account(c.email);
                link(s.d, owner);
                if (owner.active == null) activate(owner, s.d);
                c.used = true;
                return o("session", issue(s.d, owner, "full", null, 0, null).json, "account_id", owner.id,
                        "next_action", owner.active == s.d ? "none" : "replace_device");
            }
            case "sensitive_action":
                c.used = true;
                return o("session", issue(s.d, s.a, "full", null, now() + ACCESS_MS, null).json, "next_action", "none");
            case "recovery": {
                if (owner != null && owner != s.a) throw new Fail(409, "EMAIL_ALREADY_USED");
                emails.remove(s.a.email);
                s.a.email = c.email;
                emails.put(c.email, s.a);
                s.recovery.verified = true;
                c.used = true;
                return o("session", issue(s.d, s.a, "recovery_only", s.recovery, 0, null).json, "next_action", "replace_device");
            }
            default: {
                Migration g = expire(c.m);
                if (!g.status.equals("awaiting_email")) throw new Fail(409, "MIGRATION_NOT_READY");
                if (owner != null) throw new Fail(409, "EMAIL_ALREADY_USED");
                owner = account(c.email);
                link(s.d, owner);
                g.status = "ready";
                c.used = true;
                return o("session", issue(s.d, owner, "full", null, 0, null).json, "account_id", owner.id,
                        "next_action", "complete_telegram_migration", "migration", migration(g));
            }
        }
    }

    // ---- state helpers ----

    private long now() { return System.currentTimeMillis() + shift; }

    private static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A new session; any earlier session of the device is revoked, or, for a rotation, retired. */
    private Session issue(Device d, Account a, String scope, Recovery r, long sensitiveUntil, Session rotated) throws Exception {
        long now = now();
        for (Map.Entry<String, Token> entry : new ArrayList<>(tokens.entrySet())) {
            Token t = entry.getValue();
            if (t.s.d != d) continue;
            if (rotated == null) t.s.revoked = true;
            else if (t.refresh) tokens.remove(entry.getKey());
            else t.until = Math.min(t.until, now + GRACE_MS);
        }
        Session s = new Session();
        s.d = d;
        s.a = a;
        s.scope = scope;
        s.recovery = r;
        s.sensitiveUntil = sensitiveUntil;
        String access = token(), refresh = token();
        long refreshExpires = r != null ? r.expires : now + REFRESH_MS;
        tokens.put(access, tokenOf(s, false, now + ACCESS_MS));
        tokens.put(refresh, tokenOf(s, true, refreshExpires));
        s.json = o("scope", scope, "device_id", d.id, "access_token", access, "access_expires_at", iso(now + ACCESS_MS),
                "refresh_token", refresh, "refresh_expires_at", iso(refreshExpires));
        if (a != null && !scope.equals("bootstrap")) s.json.put("account_id", a.id);
        return s;
    }

    private static Token tokenOf(Session s, boolean refresh, long expires) {
        Token t = new Token();
        t.s = s;
        t.refresh = refresh;
        t.expires = expires;
        return t;
    }

    private Session session(Device d, String bearer, boolean refresh) throws Fail {
        Token t = tokens.get(bearer);
        if (t == null || t.refresh != refresh || t.s.revoked || t.s.d != d || now() >= t.until) throw new Fail(AUTH, "INVALID_SESSION");
        if (now() >= t.expires) throw new Fail(AUTH, "SESSION_EXPIRED");
        return t.s;
    }

    private static void scope(Session s, String... allowed) throws Fail {
        if (!Arrays.asList(allowed).contains(s.scope)) throw new Fail(403, "ACCOUNT_LINK_REQUIRED");
    }

    /** E-mail code purposes each session scope may ask for and use. */
    private static void purpose(Session s, String purpose) throws Fail {
        if (!(switch (s.scope) {
            case "bootstrap" -> List.of("sign_in", "telegram_migration");
            case "recovery_only" -> List.of("recovery");
            default -> List.of("sensitive_action");
        }).contains(purpose)) throw new Fail(403, "PURPOSE_NOT_ALLOWED");
    }

    private void clock(long stamp) throws Fail {
        if (Math.abs(stamp - now()) > SKEW_MS) throw new Fail(400, "CLOCK_SKEW");
    }

    private void nonce(String scope, String nonce) throws Fail {
        long now = now();
        nonces.values().removeIf(seen -> seen < now - 10 * SKEW_MS);
        if (nonces.putIfAbsent(scope + "\n" + nonce, now) != null) throw new Fail(AUTH, "NONCE_REUSED");
    }

    private Reply replay(String scope, String key, String path) throws Fail {
        Object[] stored = key == null ? null : replies.get(scope + "\n" + key);
        if (stored == null) return null;
        if (!stored[0].equals(path)) throw new Fail(422, "IDEMPOTENCY_KEY_REUSED");
        return (Reply) stored[1];
    }

    /** Successful answers are kept per device (or installation) and Idempotency-Key. */
    private Reply remember(String scope, String key, String path, Reply reply) {
        if (key != null && reply.status() < 300) replies.put(scope + "\n" + key, new Object[]{path, reply});
        return reply;
    }

    private Account account(String email) {
        Account a = new Account();
        a.email = email;
        accounts.put(a.id, a);
        emails.put(email, a);
        return a;
    }

    /** Moves the device to the account (leaving the active place of its previous one). */
    private static void link(Device d, Account a) {
        if (d.account == a) return;
        if (d.account != null && d.account.active == d) {
            d.account.active = null;
            d.account.version++;
            d.account.generation++;
        }
        d.account = a;
        a.version++;
    }

    /** The device becomes the account's only active device; the previous one loses VPN access. */
    private static void activate(Account a, Device d) {
        link(d, a);
        if (a.active == d) return;
        a.active = d;
        a.version++;
        a.generation++;
    }

    private void access(Account a, Device d, String notActive) throws Fail {
        if (a.active != d) throw new Fail(403, notActive);
        if (a.expires <= now()) throw new Fail(403, "SUBSCRIPTION_EXPIRED");
    }

    private JSONObject subscription(Account a) {
        return o("status", a.expires == 0 ? "none" : a.expires > now() ? "active" : "expired",
                "expires_at", a.expires == 0 ? null : iso(a.expires), "is_trial", false);
    }

    private JSONObject lease(Admission ad) {
        boolean current = ad.a.active == ad.d && ad.d.account == ad.a && ad.a.expires > now()
                && ad.generation == ad.a.generation && ad.d.admission == ad;
        return o("admission", o("admission_id", ad.id, "account_generation", ad.generation,
                        "confirmation_state", !current ? "revoked" : ad.expires <= now() ? "expired" : "confirmed",
                        "renewal_owner", "client", "renew_after_seconds", 60,
                        "admission_expires_at", iso(ad.expires), "subscription_expires_at", iso(ad.a.expires)),
                "server_time", iso(now()),
                "network", o("status", "available", "selected_exit", ad.exit, "fallback", ad.fallback),
                "subscription", subscription(ad.a));
    }

    private static String[] exit(String id) {
        for (String[] exit : EXITS) if (exit[0].equals(id)) return exit;
        throw new IllegalStateException(id);
    }

    private JSONObject operation(Device d, String kind) {
        JSONObject op = o("operation_id", UUID.randomUUID().toString(), "kind", kind, "status", "succeeded",
                "created_at", iso(now()));
        operations.put(op.optString("operation_id"), new Object[]{d, op});
        return op;
    }

    private Migration ownMigration(Device d, String id) throws Fail {
        Migration g = migrations.get(id);
        if (g == null || g.d != d) throw new Fail(404, "MIGRATION_NOT_FOUND");
        return expire(g);
    }

    private Migration expire(Migration g) {
        if (g.expires <= now() && !List.of("completed", "failed").contains(g.status)) g.status = "expired";
        return g;
    }

    private JSONObject migration(Migration g) {
        return o("migration_id", g.id, "status", g.status, "expires_at", iso(g.expires),
                "confirmation_url", g.status.equals("awaiting_telegram") ? g.url : null,
                "operation_id", g.operation, "legacy_disconnect_policy", "after_connection");
    }

    private JSONObject message(Account a, String author, String text) {
        lastStamp = Math.max(now(), lastStamp + 1);
        JSONObject message = o("id", UUID.randomUUID().toString(), "author", author, "message", text,
                "created_at", iso(lastStamp));
        a.chat.add(message);
        return message;
    }

    private static JSONObject plan(String[] plan) {
        return o("plan_id", plan[0], "version", Integer.parseInt(plan[1]), "title", plan[2],
                "duration_days", Integer.parseInt(plan[3]), "amount_minor", Long.parseLong(plan[4]), "currency", "RUB");
    }

    private JSONObject payment(Payment p) {
        boolean pending = p.status.equals("pending");
        return o("payment", o("payment_id", p.id, "plan_id", p.plan[0], "status", p.status,
                        "amount_minor", Long.parseLong(p.plan[4]), "currency", "RUB",
                        "duration_days", Integer.parseInt(p.plan[3]), "created_at", iso(p.created),
                        "paid_at", pending ? null : iso(p.paid),
                        "confirmation_url", pending ? "https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + p.id : null,
                        "subscription_update", pending ? "pending" : "applied"),
                "subscription", subscription(p.a));
    }

    // ---- crypto, JSON and HTTP helpers ----

    private static PublicKey p256(String identity) throws Fail {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(identity)));
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec p256 = parameters.getParameterSpec(ECParameterSpec.class);
            ECParameterSpec actual = ((ECPublicKey) key).getParams();
            if (actual.getOrder().equals(p256.getOrder()) && actual.getGenerator().equals(p256.getGenerator())) return key;
        } catch (Exception ignored) {
            // falls through to the refusal
        }
        throw new Fail(400, "INVALID_PUBLIC_IDENTITY");
    }

    private static boolean verify(PublicKey key, String signature, String message) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(String query, String name, String fallback) {
        if (query != null) for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return fallback;
    }

    private static JSONObject o(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    private static JSONObject put(JSONObject target, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) target.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            return target;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok(JSONObject body) { return json(200, body); }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
