/*
 * Tests the rules beneath the account flow: clock-skew retry and session refresh, a verify whose
 * answer was lost and is sent again, the byte layout and signature of request proofs, encrypted
 * SecureState refusing tampering or lost keys, ForegroundSessionRefresh scheduling,
 * SubscriptionNotice thresholds and consumeUpdateEntry. Scheduling runs on the Fake platform,
 * whose timers and worker the test fires by hand, so each step can be observed in order. The
 * network tests use the AppTest server and check the exact request sequence since a mark.
 */
package ru.cydalor.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.cydalor.stubs.HbrHost;

/** The rules the account jobs rest on: signed requests, proofs, stored state, refresh, notices. */
public class AccountRulesTest extends AppTest {
    static final long MIN = 60_000L, DAY = 86_400_000L;
    /**
     * Expected hex digests for the proof test; ABC is asserted there to equal sha256 of "abc".
     */
    static final String EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
            ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    /**
     * Signs in through the client alone, without any screen.
     */
    ApiClient signedIn() throws Exception {
        ApiClient client = app.client();
        String email = email("rule");
        client.email(email);
        client.verify(server.mailCode(email));
        return client;
    }

    /**
     * A fresh SecureState reads what was actually saved to disk.
     */
    JSONObject session() throws Exception {
        return new SecureState(app).data.getJSONObject("session");
    }

    @Test
    public void clockSkewRetriesOnceAndSessionRefreshesNearExpiry() throws Exception {
        ApiClient client = signedIn();
        JSONObject before = session();
        // The server is 14 minutes ahead: the cached clock is skewed, the access token has 1 minute.
        shift(14 * MIN);
        int from = server.requests().size();
        assertEquals(before.getString("account_id"), client.account().getString("account_id"));
        // The first call fails on skew, the client fetches the server time, refreshes the nearly
        // expired session, and repeats the call once.
        assertEquals(List.of("GET /account", "GET /time", "POST /auth/session", "GET /account"), since(from));
        JSONObject after = session();
        assertFalse(after.getString("access_token").equals(before.getString("access_token")));
        // While not visible the refresh does nothing and returns 0; while visible, right after a
        // refresh, the next one is due about twelve minutes later, within 5 s.
        assertEquals(0, client.refreshSessionWhileVisible(() -> false));
        long next = client.refreshSessionWhileVisible(() -> true);
        assertEquals(12 * MIN, next, 5_000);
        // Past the refresh token's life the refresh's refusal reaches the caller.
        shift(31 * DAY);
        from = server.requests().size();
        ApiClient.ApiError expired = assertThrows(ApiClient.ApiError.class, client::account);
        assertEquals("SESSION_EXPIRED", expired.code);
        assertEquals(List.of("GET /account", "GET /time", "POST /auth/session"), since(from));
        // The refused refresh leaves the stored refresh token unchanged.
        assertEquals(after.getString("refresh_token"), session().getString("refresh_token"));
        // After a rejection the visible refresh returns -1, and the diagnostics record
        // result=rejected.
        assertEquals(-1, client.refreshSessionWhileVisible(() -> true));
        assertTrue(app.sessionDiagnostics().endsWith("result=rejected"));
    }

    @Test
    public void verifyRetriedAfterLostResponseGetsStoredAnswer() throws Exception {
        ApiClient client = app.client();
        String email = email("lost");
        client.email(email);
        String code = server.mailCode(email);
        Path file = new File(app.getNoBackupFilesDir(), "session.enc").toPath();
        JSONObject[] answer = new JSONObject[1];
        Thread phone = new Thread(() -> {
            try {
                answer[0] = client.verify(code);
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        byte[] sent;
        int from = server.requests().size();
        // The server holds the request; the phone dies with the operation key saved and no answer.
        synchronized (server) {
            phone.start();
            // Waits until the phone thread is inside exchange but past serverTime, so the request
            // is in flight while the test holds the server's lock.
            HbrHost.until(() -> {
                List<String> frames = Arrays.stream(phone.getStackTrace()).map(StackTraceElement::getMethodName).toList();
                return frames.contains("exchange") && !frames.contains("serverTime");
            });
            // Snapshot of the state file with the operation key already saved.
            sent = Files.readAllBytes(file);
        }
        phone.join();
        // Restores the snapshot, as if the phone died before receiving the answer.
        Files.write(file, sent);
        // A new client on the restored state sends verify again under the same operation key and
        // gets the same session back.
        JSONObject again = new ApiClient(new SecureState(app), app).verify(code);
        assertEquals(answer[0].getJSONObject("session").getString("access_token"),
                again.getJSONObject("session").getString("access_token"));
        // Both verify requests reached the server.
        assertEquals(2, since(from).stream().filter(r -> r.equals("POST /auth/email/verify")).count());
    }

    @Test
    public void requestProofJoinsCheckedFieldsAndVerifies() throws Exception {
        for (String bad : new String[]{"a\nb", "a\rb", null}) {
            // A null field, or one containing a line break, is refused, since fields are joined by
            // line breaks.
            assertThrows(IllegalArgumentException.class, () -> RequestProof.bootstrap("i", bad, 1, "n"));
        }
        assertEquals(ABC, RequestProof.sha256("abc".getBytes(UTF_8)));
        assertEquals("HBR-REGISTER-V2\ni\nk\n7\nn", new String(RequestProof.registration("i", "k", 7, "n"), UTF_8));
        // Fields in fixed order: prefix, device, time, nonce, method, path, body digest, then the
        // digest of the last argument.
        byte[] message = RequestProof.request("d", 5, "nonce", "GET", "/api/v2/x?y=1", new byte[0], "abc");
        assertEquals("HBR-REQUEST-V2\nd\n5\nnonce\nGET\n/api/v2/x?y=1\n" + EMPTY + "\n" + ABC,
                new String(message, UTF_8));
        SecureState state = new SecureState(app);
        byte[] signature = Base64.getDecoder().decode(RequestProof.sign(state.identityKey(), message));
        PublicKey identity = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(state.publicIdentity())));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(identity);
        verifier.update(message);
        assertTrue(verifier.verify(signature));
        // Flipping one bit of the last byte must make the same signature fail.
        message[message.length - 1] ^= 1;
        verifier.initVerify(identity);
        verifier.update(message);
        assertFalse(verifier.verify(signature));
    }

    @Test
    public void secureStateIsEncryptedAndRefusesLostKeysOrTampering() throws Exception {
        SecureState first = new SecureState(app);
        first.data.put("email", "a@mail.example");
        // The operation key for the same label stays the same across SecureState instances.
        String operation = first.operation("email:x");
        SecureState second = new SecureState(app);
        assertEquals(first.data.getString("installation_id"), second.data.getString("installation_id"));
        assertEquals("a@mail.example", second.data.getString("email"));
        assertEquals(operation, second.operation("email:x"));
        Path file = new File(app.getNoBackupFilesDir(), "session.enc").toPath();
        byte[] raw = Files.readAllBytes(file);
        // The file starts with version byte 1, and no plaintext key appears in it.
        assertEquals(1, raw[0]);
        assertFalse(new String(raw, UTF_8).contains("installation_id"));
        // A changed last byte makes decryption fail with GeneralSecurityException.
        raw[raw.length - 1] ^= 1;
        Files.write(file, raw);
        assertThrows(GeneralSecurityException.class, () -> new SecureState(app));
        // A file cut to 28 bytes is refused as invalid state.
        Files.write(file, Arrays.copyOf(raw, 28));
        assertEquals("Invalid state", assertThrows(IllegalStateException.class, () -> new SecureState(app)).getMessage());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Without the storage key in AndroidKeyStore, loading fails with the device-keys message.
        keys.deleteEntry("hbr.storage.v1");
        assertTrue(assertThrows(IllegalStateException.class, () -> new SecureState(app)).getMessage()
                .startsWith("Ключи устройства недоступны."));
    }

    /** Timers and worker of the platform, run by hand. */
    static final class Fake implements ForegroundSessionRefresh.Platform {
        boolean interactive = true;
        long now;
        /**
         * Keyed by task in insertion order, so scheduling the same Runnable again replaces its
         * delay and cancel removes it.
         */
        final Map<Runnable, Long> timers = new LinkedHashMap<>();
        final List<Runnable> work = new ArrayList<>();
        @Override public boolean interactive() { return interactive; }
        @Override public long now() { return now; }
        @Override public void later(Runnable task, long delay) { timers.put(task, delay); }
        @Override public void cancel(Runnable task) { timers.remove(task); }
        @Override public void execute(Runnable task) { work.add(task); }

        Long delay() {
            // Asserts that at most one timer is pending and returns its delay, or null if none.
            assertTrue(timers.size() <= 1);
            return timers.isEmpty() ? null : timers.values().iterator().next();
        }

        void fire() {
            // The timer is removed before it runs, so the task can schedule itself again.
            Runnable task = timers.keySet().iterator().next();
            timers.remove(task);
            task.run();
        }

        void work() {
            // Runs the oldest queued work item.
            work.remove(0).run();
        }

        /** Fires the timer, runs the operation, applies its result: the next delay or null. */
        Long cycle() {
            fire();
            work();
            fire();
            return delay();
        }
    }

    @Test
    public void foregroundRefreshSchedulesOnlyWhileVisible() {
        Fake platform = new Fake();
        long[] next = {420_000L};
        int[] runs = {0};
        boolean[] failing = {false};
        ForegroundSessionRefresh refresh = new ForegroundSessionRefresh(platform, () -> {
            runs[0]++;
            if (failing[0]) throw new Exception("offline");
            return next[0];
        });
        // Not visible yet, so a session change schedules nothing.
        refresh.sessionChanged();
        assertEquals(null, platform.delay());
        platform.interactive = false;
        // Becoming visible schedules nothing while the platform is not interactive.
        refresh.visible(true);
        assertEquals(null, platform.delay());
        platform.interactive = true;
        refresh.visible(true);
        // Visible and interactive: the first run is due at once.
        assertEquals(Long.valueOf(0), platform.delay());
        platform.fire();
        // A session change while the work is queued schedules nothing extra.
        refresh.sessionChanged();
        assertEquals(null, platform.delay());
        platform.work();
        platform.fire();
        // The operation's returned 420 000 ms becomes the next delay, and the operation ran once.
        assertEquals(Long.valueOf(420_000L), platform.delay());
        assertEquals(1, runs[0]);
        refresh.visible(false);
        assertEquals(null, platform.delay());
        // Hidden while the worker runs: skipped, then run at once when visible again.
        refresh.visible(true);
        platform.fire();
        refresh.visible(false);
        platform.work();
        refresh.visible(true);
        platform.fire();
        assertEquals(1, runs[0]);
        assertEquals(Long.valueOf(0), platform.delay());
        // A failure holds every run off for five minutes, session changes included.
        failing[0] = true;
        // A failing operation yields a 300 000 ms hold.
        assertEquals(Long.valueOf(300_000L), platform.cycle());
        platform.now += 60_000L;
        refresh.sessionChanged();
        // One minute into the hold, a session change reschedules for the remaining 300 000 − 60
        // 000 = 240 000 ms.
        assertEquals(Long.valueOf(240_000L), platform.delay());
        failing[0] = false;
        next[0] = -1L;
        // A result of -1 leaves no timer; three runs in all: one success, one failure, one
        // returning -1.
        assertEquals(null, platform.cycle());
        assertEquals(3, runs[0]);
        refresh.sessionChanged();
        // A session change after the -1 result schedules a run at once.
        assertEquals(Long.valueOf(0), platform.delay());
    }

    @Test
    public void subscriptionNoticeOnlyInLastThreeDays() throws Exception {
        String now = "2030-01-01T00:00:00Z";
        // Boundaries traced: 73 hours gives no notice, 72 gives three days, 25 two, 24 one, a
        // trial at 23 less than a day; 0 hours and expired status give none.
        assertEquals("", SubscriptionNotice.message(sub("expired", 25, false), now));
        assertEquals("", SubscriptionNotice.message(sub("active", 73, false), now));
        assertEquals("Подписка: осталось 3 дня", SubscriptionNotice.message(sub("active", 72, false), now));
        assertEquals("Подписка: осталось 2 дня", SubscriptionNotice.message(sub("active", 25, false), now));
        assertEquals("Подписка: осталось 1 день", SubscriptionNotice.message(sub("active", 24, false), now));
        assertEquals("Бесплатный доступ: осталось меньше суток", SubscriptionNotice.message(sub("active", 23, true), now));
        assertEquals("", SubscriptionNotice.message(sub("active", 0, false), now));
    }

    /**
     * A subscription JSON expiring the given number of hours after the test's fixed now.
     */
    static JSONObject sub(String status, long hours, boolean trial) throws Exception {
        return new JSONObject().put("status", status).put("is_trial", trial)
                .put("expires_at", java.time.Instant.parse("2030-01-01T00:00:00Z").plusSeconds(hours * 3600).toString());
    }

    @Test
    public void updateCheckOncePerEntryNotOnRotation() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The flag is consumed once per entry.
        assertTrue(app.consumeUpdateEntry());
        assertFalse(app.consumeUpdateEntry());
        // Recreating the screen, as on rotation, does not re-arm it.
        screen.recreate();
        assertFalse(app.consumeUpdateEntry());
        screen.pause().stop();
        // Pausing and stopping the only screen leaves the app, so the next screen consumes a new
        // entry.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(app.consumeUpdateEntry());
    }
}
