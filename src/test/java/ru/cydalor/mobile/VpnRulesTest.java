/*
 * Unit tests of the VPN rule classes, run under Robolectric so that org.json and an Android
 * Context are available. Each test instance gets a fresh device key pair and server key; payload
 * builds a complete AmneziaWG configuration for schema 1 or 2, and refused changes one field and
 * checks the exact IllegalArgumentException message from AwgConfiguration.parse. The timing
 * classes take explicit millisecond timestamps, so the tests drive them as state machines with
 * chosen times in a fixed call order and check each decision. The remaining tests cover renewal
 * confirmation, diagnostics sanitizing and preview, and split-tunnel exclusions applied to a
 * parsed Config.
 */
package ru.cydalor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Set;
import java.util.function.Consumer;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cydalor.mobile.VpnLinkState.State;

@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {
    /**
     * JUnit creates a new instance for each test method, so these keys differ between tests. parse
     * always signs with this device's private key, and a payload naming any other device public
     * key is refused.
     */
    private final KeyPair device = new KeyPair();
    private final String server = new KeyPair().getPublicKey().toBase64();

    /**
     * Keeps the argument order; list() yields the empty array used to test an empty DNS list.
     */
    private static JSONArray list(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items) array.put(item);
        return array;
    }

    private JSONObject payload(int schema) throws Exception {
        JSONObject awg = new JSONObject().put("Jc", 4).put("Jmin", 40).put("Jmax", 70);
        for (int i = 1; i <= 4; i++) {
            awg.put("S" + i, schema == 1 ? 10 * i : 11 + i).put("H" + i, schema == 1 ? "" + (100 + i) : i);
        }
        JSONObject p = new JSONObject().put("transport", "amneziawg").put("transport_schema", schema)
                .put("device_public_key", device.getPublicKey().toBase64()).put("server_public_key", server)
                .put("endpoint_ipv4", "198.51.100.7").put("endpoint_port", 51820)
                .put("fallback_endpoint_port", 443).put("mtu", 1280).put("persistent_keepalive_seconds", 25)
                .put("address_ipv4", "10.66.0.2/32").put("address_ipv6", "fd66::2/128")
                .put("dns", list("1.1.1.1", "2606:4700::1111")).put("allowed_ips", list("::/0", "0.0.0.0/0"))
                .put("awg", awg);
        if (schema == 2) {
            awg.put("HeaderProtectionKey", new KeyPair().getPublicKey().toBase64());
            p.put("obfuscation_profile", "header-protection-v1");
        }
        return p;
    }

    private Config parse(JSONObject p, boolean alternative) throws Exception {
        return AwgConfiguration.parse(p, device.getPrivateKey(), alternative);
    }

    /**
     * The payload text is the assertion message, so a failure shows which changed payload produced
     * the wrong message.
     */
    private void refused(String message, int schema, Consumer<JSONObject> change) throws Exception {
        JSONObject p = payload(schema);
        change.accept(p);
        assertEquals(p.toString(), message,
                assertThrows(IllegalArgumentException.class, () -> parse(p, false)).getMessage());
    }

    /**
     * Wraps the checked JSONException so that payload changes can be written as Consumer lambdas,
     * which cannot throw checked exceptions.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awg(JSONObject p, String key, Object value) {
        put(p.optJSONObject("awg"), key, value);
    }

    @Test public void awgAccepted() throws Exception {
        Config one = parse(payload(1), false);
        // Interface text is checked as awg-quick lines: addresses and DNS are joined with ", " in
        // payload order.
        String text = one.getInterface().toAwgQuickString();
        assertTrue(text, text.contains("Address = 10.66.0.2/32, fd66::2/128\nDNS = 1.1.1.1, 2606:4700::1111\nMTU = 1280\n"));
        assertTrue(text, text.contains("S4 = 40\nH1 = 101\n"));
        // The schema 1 output must not carry the header protection key at all.
        assertFalse(text.contains("HeaderProtectionKey"));
        assertEquals(1, one.getPeers().size());
        assertEquals("198.51.100.7", one.getPeers().get(0).getEndpointHost());
        assertEquals(51820, one.getPeers().get(0).getEndpointPort());
        assertEquals(25, one.getPeers().get(0).getPersistentKeepalive());
        assertEquals(server, one.getPeers().get(0).getPublicKey().toBase64());
        assertEquals(443, parse(payload(1), true).getPeers().get(0).getEndpointPort());
        assertEquals(443, AwgConfiguration.fallbackPort(payload(1)));
        JSONObject noFallback = payload(1);
        noFallback.remove("fallback_endpoint_port");
        // fallbackPort returns 0 when the payload has no fallback port; parse with alternative
        // true then keeps the primary port.
        assertEquals(0, AwgConfiguration.fallbackPort(noFallback));
        assertEquals(51820, parse(noFallback, true).getPeers().get(0).getEndpointPort());
        JSONObject ranged = payload(1);
        // AmneziaWG parameters may be numeric strings or "low-high" ranges. Top-level fields must
        // be JSON integers, as the mtu "1280" refusal shows.
        awg(ranged, "H2", "5-10");
        awg(ranged, "Jc", "7");
        assertTrue(parse(ranged, false).getInterface().toAwgQuickString().contains("Jc = 7\n"));
        JSONObject two = payload(2);
        String header = two.getJSONObject("awg").getString("HeaderProtectionKey");
        text = parse(two, false).getInterface().toAwgQuickString();
        // In schema 2, the S and H values and the header protection key pass through to the
        // interface text in this order.
        assertTrue(text, text.contains("S1 = 12\nS2 = 13\nS3 = 14\nS4 = 15\nH1 = 1\nH2 = 2\nH3 = 3\nH4 = 4\n"
                + "HeaderProtectionKey = " + header));
    }

    @Test public void awgRefusals() throws Exception {
        String unsupported = "Unsupported VPN configuration", integer = "Integer VPN parameter required",
                params = "Invalid VPN parameters", field = "Invalid VPN field", awg = "Invalid AmneziaWG parameter";
        refused(unsupported, 1, p -> put(p, "transport", "wireguard"));
        refused(unsupported, 1, p -> put(p, "transport_schema", 3));
        // The value type is checked apart from its meaning: the string "1" fails as a non-integer,
        // while the integer 3 fails as unsupported. 1L << 32 = 4294967296 is outside the int
        // range.
        refused(integer, 1, p -> put(p, "transport_schema", "1"));
        refused("VPN parameter outside integer range", 1, p -> put(p, "transport_schema", 1L << 32));
        refused("VPN configuration belongs to another device", 1,
                p -> put(p, "device_public_key", new KeyPair().getPublicKey().toBase64()));
        for (JSONArray routes : new JSONArray[]{list("0.0.0.0/0"), list("0.0.0.0/0", "0.0.0.0/0"),
                list("0.0.0.0/0", "::/0", "10.0.0.0/8"), list("0.0.0.0/1", "::/0")}) {
            refused("Both default routes are required", 1, p -> put(p, "allowed_ips", routes));
        }
        // The entry must be a dotted IPv4 literal; host names and IPv6 addresses fail before any
        // format check.
        refused("IPv4 entry is required", 1, p -> put(p, "endpoint_ipv4", "vpn.example"));
        refused("IPv4 entry is required", 1, p -> put(p, "endpoint_ipv4", "fd00::1"));
        // Refused forms are a trailing dot, a leading zero, an octet above 255, a negative octet
        // and surrounding space.
        for (String entry : new String[]{"1.2.3.", "010.1.2.3", "256.1.2.3", "1.2.3.-4", " 1.2.3.4"}) {
            refused("Invalid IPv4 entry", 1, p -> put(p, "endpoint_ipv4", entry));
        }
        refused(params, 1, p -> put(p, "endpoint_port", 0));
        refused(params, 1, p -> put(p, "endpoint_port", 65536));
        // The fallback port must be in 1..65535 and must differ from endpoint_port (51820).
        refused("Invalid alternative entry", 1, p -> put(p, "fallback_endpoint_port", 51820));
        refused("Invalid alternative entry", 1, p -> put(p, "fallback_endpoint_port", 0));
        refused("Invalid alternative entry", 1, p -> put(p, "fallback_endpoint_port", 65536));
        // The checked limits are MTU 1280..1500 and keepalive 0..65535 seconds; the values just
        // outside them are refused.
        refused(params, 1, p -> put(p, "mtu", 1279));
        refused(params, 1, p -> put(p, "mtu", 1501));
        refused(params, 1, p -> put(p, "persistent_keepalive_seconds", -1));
        refused(params, 1, p -> put(p, "persistent_keepalive_seconds", 65536));
        refused(integer, 1, p -> put(p, "mtu", "1280"));
        refused(integer, 1, p -> put(p, "endpoint_port", 51820.0));
        // Each address must be a single /32 or /128 host; a subnet or a comma-joined pair is
        // refused.
        String individual = "Individual device addresses are required";
        refused(individual, 1, p -> put(p, "address_ipv4", "10.66.0.0/24"));
        refused(individual, 1, p -> put(p, "address_ipv6", "fd66::/64"));
        refused(individual, 1, p -> put(p, "address_ipv4", "10.66.0.2/32, 10.66.0.3/32"));
        refused("IPv4 and IPv6 address families are required", 1, p -> put(p, "address_ipv4", "fd66::3/32"));
        // A line break inside any value that ends up in the config text is refused, so it cannot
        // add lines such as a second DNS entry.
        refused(field, 1, p -> put(p, "address_ipv6", "fd66::2/128\nDNS = 9.9.9.9\n"));
        refused(field, 1, p -> put(p, "dns", list("1.1.1.1\r")));
        refused(field, 1, p -> awg(p, "Jc", "4\nJmin = 1"));
        // DNS needs one to four numeric addresses; five entries or a host name are refused.
        refused("Invalid DNS list", 1, p -> put(p, "dns", list()));
        refused("Invalid DNS list", 1, p -> put(p, "dns", list("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "9.9.9.9")));
        refused("Numeric DNS required", 1, p -> put(p, "dns", list("1.1.1.1", "dns.example")));
        // AmneziaWG numbers must be non-negative decimals or a single "a-b" range. A sign, a
        // fraction, an open range, three parts or hex are refused.
        for (String[] bad : new String[][]{{"Jc", "-1"}, {"S1", "1.5"}, {"H1", "5-"}, {"H2", "1-2-3"}, {"Jmax", "0x10"}}) {
            refused(awg, 1, p -> awg(p, bad[0], bad[1]));
        }
        // Schema 2 requires the header-protection profile and refuses the I1 parameter. Its S
        // values must stay in a range: S1 = 11, S4 = 65 and S2 = 100 each fail, as does H3 = 4,
        // which repeats H4.
        refused("Unsupported masking profile", 2, p -> p.remove("obfuscation_profile"));
        refused("Unsupported masking parameter", 2, p -> awg(p, "I1", "1"));
        String header = "Invalid protected header parameters";
        refused(header, 2, p -> awg(p, "S1", 11));
        refused(header, 2, p -> awg(p, "S4", 65));
        refused(header, 2, p -> awg(p, "S2", 100));
        refused(header, 2, p -> awg(p, "H3", 4));
        refused("Empty header protection key", 2, p -> awg(p, "HeaderProtectionKey", java.util.Base64.getEncoder().encodeToString(new byte[32])));
    }

    @Test public void entryFallback() {
        // Trace: no check is pending before started. Started at 1 000, the check falls due at 9
        // 000 (4 000 after 5 000), and a sample at 8 999 is too early. A sample counts as a
        // failure only when its third argument is true. The first failure retries with a new local
        // port and keeps the primary entry. After the restart at 10 000, a second failure at 18
        // 000 switches to the alternative. From then on canRecover is false and later failed
        // samples return false.
        EntryFallback f = new EntryFallback();
        f.selectInitial("wifi", "cfg", true, 0);
        assertFalse(f.alternative());
        assertEquals(-1, f.nextCheckDelay(0));
        f.started(1_000);
        assertEquals(4_000, f.nextCheckDelay(5_000));
        assertFalse(f.sample(8_999, false, true));
        assertFalse(f.sample(9_000, false, false));
        assertTrue(f.sample(9_000, false, true));
        assertTrue(f.localPortAction() && f.localPortRetried());
        assertFalse(f.alternative());
        assertFalse(f.canRecover(false));
        assertTrue(f.canRecover(true));
        f.selectInitial("wifi", "cfg", true, 9_500);
        assertFalse(f.alternative());
        f.started(10_000);
        assertTrue(f.sample(18_000, false, true));
        assertFalse(f.localPortAction());
        assertTrue(f.alternative());
        assertFalse(f.canRecover(true));
        // With the third selectInitial argument false, the alternative chosen before is kept.
        f.selectInitial("wifi", "cfg", false, 19_000);
        assertTrue(f.alternative());
        f.started(20_000);
        assertFalse(f.sample(30_000, false, true));
        // A remembered success at 10 000 holds for SUCCESS_MEMORY_MS. It is applied only on the
        // same network, before and at selection, with the same config and the reliable flag set,
        // and only from 10 000 up to but not including the expiry.
        long expiry = 10_000 + EntryFallback.SUCCESS_MEMORY_MS;
        assertTrue(remembered("wifi", "wifi", "cfg", true, expiry - 1));
        assertFalse(remembered("wifi", "wifi", "cfg", true, expiry));
        assertFalse(remembered("wifi", "wifi", "cfg", true, 9_999));
        assertFalse(remembered("wifi", "wifi", "new", true, 20_000));
        assertFalse(remembered("wifi", "wifi", "cfg", false, 20_000));
        assertFalse(remembered("wifi", "cell", "cfg", true, 20_000));
        assertFalse(remembered("cell", "wifi", "cfg", true, 20_000));
        // Second scenario: a sample with the second argument true cancels the start check (delay
        // -1). establishedFailure(true) then retries the local port first and, after another
        // established sample, switches to the alternative. establishedFailure(false), or a call
        // before any established sample, reports nothing.
        EntryFallback g = new EntryFallback();
        g.selectInitial("wifi", "cfg", true, 0);
        g.started(0);
        assertFalse(g.establishedFailure(true));
        assertFalse(g.sample(100, true, true));
        assertFalse(g.sample(9_000, false, true));
        assertEquals(-1, g.nextCheckDelay(100));
        assertFalse(g.establishedFailure(false));
        assertTrue(g.establishedFailure(true));
        assertTrue(g.localPortAction());
        g.started(1_000);
        g.sample(1_100, true, false);
        assertTrue(g.establishedFailure(true));
        assertTrue(g.alternative());
    }

    /** A switch to the alternative entry that worked at 10 s, then a new connect via network. */
    private static boolean remembered(String between, String network, String config, boolean reliable, long at) {
        EntryFallback f = new EntryFallback();
        f.selectInitial("wifi", "cfg", true, 0);
        // Two starts, each failing at 8 s, reach the alternative entry; the first only retried the
        // local port. Its success at 10 s is what the later selection may remember.
        for (int i = 0; i < 2; i++) {
            f.started(0);
            f.sample(8_000, false, true);
        }
        f.started(9_000);
        f.rememberSuccess(10_000);
        // reset then network(between) simulates leaving the session; selectInitial on network
        // decides whether the remembered alternative is reused.
        f.reset();
        f.network(between);
        f.selectInitial(network, config, reliable, at);
        return f.alternative();
    }

    @Test public void wakeRecovery() {
        WakeRecovery w = new WakeRecovery();
        // Screen off for just under 60 s does not arm recovery. After exactly 60 s off (100 000 to
        // 160 000), recovery fires at 190 000, 30 s after screen on. It fires only when the fourth
        // argument is not older than the screen-on time and the fifth is true, and only once.
        w.screenOff(0);
        w.screenOn(59_999);
        assertFalse(w.sample(60_000, 5, 500, 60_000, true));
        assertFalse(w.sample(95_000, 5, 500, 60_000, true));
        w.screenOff(100_000);
        w.screenOn(160_000);
        assertFalse(w.sample(161_000, 5, 500, 160_000, true));
        assertFalse(w.sample(189_999, 5, 500, 160_000, true));
        assertFalse(w.sample(190_000, 5, 500, 160_000, false));
        assertFalse(w.sample(190_000, 5, 500, 159_999, true));
        assertTrue(w.sample(190_000, 5, 500, 160_000, true));
        assertFalse(w.sample(195_000, 5, 500, 160_000, true));
        // Screen off for about 170 s with the fourth argument 369 000, earlier than the screen-on
        // time 369 999, never fires.
        w.screenOff(200_000);
        w.screenOn(369_999);
        assertFalse(w.sample(370_000, 5, 500, 369_000, true));
        assertFalse(w.sample(405_000, 5, 500, 369_000, true));
        // If the second or third sample value changes by the 31 s mark (5 to 6 or 4, or 500 to
        // 180), no recovery fires, even when it changes back later.
        long[][] recovered = {{6, 500}, {4, 500}, {5, 180}};
        long at = 1_000_000;
        for (long[] r : recovered) {
            w.screenOff(at);
            w.screenOn(at + 60_000);
            assertFalse(w.sample(at + 61_000, 5, 500, at + 60_000, true));
            assertFalse(w.sample(at + 91_000, r[0], r[1], at + 60_000, true));
            assertFalse(w.sample(at + 92_000, 5, 500, at + 60_000, true));
            at += 1_000_000;
        }
        // With -1 as the third value, recovery waits longer: a sample 180 000 ms after screen off
        // fires, and one at 180 001 does not.
        for (long end : new long[]{180_000, 180_001}) {
            w.screenOff(at);
            w.screenOn(at + 60_000);
            assertFalse(w.sample(at + 61_000, 5, -1, at + 60_000, true));
            assertEquals(end == 180_000, w.sample(at + end, 5, -1, at + 60_000, true));
            at += 1_000_000;
        }
    }

    @Test public void silentRecovery() {
        SilentRecovery s = new SilentRecovery();
        // Trace: the third value grows 1 100 by 10 s and then stays at 2 100, so due turns true at
        // 40 000, 30 s later, and reports it only once. After started(45 000), due is held off
        // until 225 000, 180 s later. result(true) sets failed, which lasts until the second value
        // changes (100 to 101). That change also clears due.
        s.sample(0, 100, 1_000);
        assertFalse(s.due(0));
        s.sample(10_000, 100, 2_100);
        assertFalse(s.due(39_999));
        s.sample(40_000, 100, 2_100);
        assertTrue(s.due(40_000));
        assertFalse(s.due(40_001));
        s.sample(45_000, 100, 2_200);
        s.started(45_000);
        assertFalse(s.due(50_000));
        s.sample(225_000, 100, 2_300);
        assertTrue(s.due(225_000));
        s.result(true);
        assertTrue(s.failed());
        s.sample(226_000, 100, 2_400);
        assertTrue(s.failed());
        s.sample(227_000, 101, 2_500);
        assertFalse(s.failed() || s.due(227_000));
        // Growth of 1 023 in the third value leaves due false at 31 000, while a total of 1 024
        // makes it true. A drop from 1 024 to 10 restarts the count, so after growth at 4 000, due
        // turns true exactly at 34 000.
        SilentRecovery small = new SilentRecovery();
        small.sample(0, 0, 0);
        small.sample(1_000, 0, 1_023);
        assertFalse(small.due(31_000));
        small.sample(2_000, 0, 1_024);
        assertTrue(small.due(31_000));
        small.sample(3_000, 0, 10);
        small.sample(4_000, 0, 2_000);
        assertFalse(small.due(33_999));
        assertTrue(small.due(34_000));
    }

    @Test public void handoverPolicy() {
        long now = 1_000_000;
        // Allowed only when all three flags are true and all of these hold: the second time is
        // more than 30 s after now, the third lies within 180 s before now (0 and future values
        // fail), and the fourth lies within 15 s before now.
        assertTrue(HandoverPolicy.allowed(now, now + 30_001, now - 180_000, now - 15_000, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 30_000, now - 1, now, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now - 180_001, now, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now + 1, now, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, 0, now, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now, now - 15_001, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now, now + 1, true, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now, now, false, true, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now, now, true, false, true));
        assertFalse(HandoverPolicy.allowed(now, now + 60_000, now, now, true, true, false));
    }

    @Test public void vpnSchedule() {
        // The renew delay never exceeds the second argument, as (60, 1 000) gives 1 000. Retry
        // delays double from 30 s after the second attempt up to 120 s, and a negative second
        // argument such as -5 acts like zero. A positive second argument lowers the delay, giving
        // 50 000 and 1 000 in the last two rows.
        assertEquals(50_000, VpnSchedule.renewDelay(600, 100_000));
        assertEquals(30_000, VpnSchedule.renewDelay(10, 600_000));
        assertEquals(60_000, VpnSchedule.renewDelay(60, 300_000));
        assertEquals(1_000, VpnSchedule.renewDelay(60, 1_000));
        long[][] retries = {{0, 0, 30_000}, {1, 0, 30_000}, {2, 0, 60_000}, {3, 0, 120_000}, {9, -5, 120_000},
                {3, 100_000, 50_000}, {1, 1_000, 1_000}};
        for (long[] r : retries) assertEquals(r[2], VpnSchedule.retryDelay((int) r[0], r[1]));
        // Polling stops (-1) when either of the first two flags is false. The last argument steps
        // the delay from 1 s or 5 s before 10 000 to 5 s, then 15 s at 30 000 and 60 s at 60 000.
        assertEquals(-1, VpnSchedule.pollDelay(false, true, true, true, true, true, 0));
        assertEquals(-1, VpnSchedule.pollDelay(true, false, true, true, true, true, 0));
        assertEquals(30_000, VpnSchedule.pollDelay(true, true, true, true, true, true, 0));
        assertEquals(60_000, VpnSchedule.pollDelay(true, true, false, true, true, true, 0));
        assertEquals(5_000, VpnSchedule.pollDelay(true, true, true, true, true, false, 0));
        assertEquals(15_000, VpnSchedule.pollDelay(true, true, true, false, true, false, 0));
        assertEquals(60_000, VpnSchedule.pollDelay(true, true, false, true, true, false, 0));
        assertEquals(1_000, VpnSchedule.pollDelay(true, true, true, false, false, false, 9_999));
        assertEquals(5_000, VpnSchedule.pollDelay(true, true, false, false, false, false, 9_999));
        assertEquals(5_000, VpnSchedule.pollDelay(true, true, true, false, false, false, 10_000));
        assertEquals(15_000, VpnSchedule.pollDelay(true, true, true, false, false, false, 30_000));
        assertEquals(60_000, VpnSchedule.pollDelay(true, true, true, false, false, false, 60_000));
        // Statistics run at 250 ms only before 3 000 with the third and fourth flags false. A
        // negative last argument or the third flag restores the base 5 000, and a base of -1 stays
        // disabled.
        assertEquals(250, VpnSchedule.statisticsDelay(5_000, true, true, false, false, 2_999));
        assertEquals(5_000, VpnSchedule.statisticsDelay(5_000, true, true, false, false, 3_000));
        assertEquals(5_000, VpnSchedule.statisticsDelay(5_000, true, true, true, false, 0));
        assertEquals(5_000, VpnSchedule.statisticsDelay(5_000, true, true, false, false, -1));
        assertEquals(-1, VpnSchedule.statisticsDelay(-1, true, true, false, false, 0));
        // The wait until the next statistics run is the base less the time since the last run, 5
        // 000 − 2 000 = 2 000 in the first row. The base is used again when no time has passed or
        // when the last flag is true.
        assertEquals(2_000, VpnSchedule.untilStatistics(5_000, 1_000, 3_000, true, false));
        assertEquals(5_000, VpnSchedule.untilStatistics(5_000, 1_000, 1_000, true, false));
        assertEquals(5_000, VpnSchedule.untilStatistics(5_000, 1_000, 3_000, true, true));
        assertEquals(-1, VpnSchedule.untilStatistics(-1, 1_000, 3_000, true, false));
        // The server check is skipped only when both first flags are true and both last ones
        // false.
        assertFalse(VpnSchedule.shouldCheckServer(true, true, false, false));
        assertTrue(VpnSchedule.shouldCheckServer(false, true, false, false));
        assertTrue(VpnSchedule.shouldCheckServer(true, false, false, false));
        assertTrue(VpnSchedule.shouldCheckServer(true, true, true, false));
        assertTrue(VpnSchedule.shouldCheckServer(true, true, false, true));
    }

    @Test public void linkStateAndLease() {
        // Checks apply in order DOWN, EXPIRED (no lease time left), EXITS_UNKNOWN. After them, the
        // fourth value must lie in -5..180 for CONFIRMED; otherwise the state is WAITING unless
        // the last flag is true.
        assertEquals(State.DOWN, VpnLinkState.evaluate(false, 100, true, 1, true));
        assertEquals(State.EXPIRED, VpnLinkState.evaluate(true, 0, true, 1, true));
        assertEquals(State.EXITS_UNKNOWN, VpnLinkState.evaluate(true, 100, false, 1, true));
        assertEquals(State.CONFIRMED, VpnLinkState.evaluate(true, 100, true, 180, false));
        assertEquals(State.CONFIRMED, VpnLinkState.evaluate(true, 100, true, -5, false));
        assertEquals(State.WAITING, VpnLinkState.evaluate(true, 100, true, 181, false));
        assertEquals(State.WAITING, VpnLinkState.evaluate(true, 100, true, -6, false));
        assertEquals(State.CONFIRMED, VpnLinkState.evaluate(true, 100, true, Long.MAX_VALUE, true));
        long minute = 60_000;
        // The first two rows use the smaller of the last two durations, while 20 and 30 minutes
        // give 15 minutes. The second argument is subtracted from that duration, and the result
        // never goes below the first argument: 5 − 1 minutes gives now + 4 minutes, and 5 − 10
        // minutes gives now itself.
        assertEquals(1_000 + 10 * minute, LeaseDeadline.calculate(1_000, 0, 20 * minute, 10 * minute));
        assertEquals(1_000 + 10 * minute, LeaseDeadline.calculate(1_000, 0, 10 * minute, 20 * minute));
        assertEquals(1_000 + 15 * minute, LeaseDeadline.calculate(1_000, 0, 20 * minute, 30 * minute));
        assertEquals(1_000 + 4 * minute, LeaseDeadline.calculate(1_000, minute, 5 * minute, 30 * minute));
        assertEquals(1_000, LeaseDeadline.calculate(1_000, 10 * minute, 5 * minute, 30 * minute));
    }

    private static JSONObject status(String id, long generation, String state, String network, String time)
            throws Exception {
        JSONObject status = new JSONObject().put("admission", new JSONObject().put("admission_id", id)
                .put("account_generation", generation).put("confirmation_state", state))
                .put("network", new JSONObject().put("status", network));
        // Leaving out server_time lets a test check that a status without it is never confirmed.
        return time == null ? status : status.put("server_time", time);
    }

    @Test public void vpnRenewal() throws Exception {
        JSONObject request = new JSONObject().put("admission_id", "a").put("account_generation", 3);
        String time = "2030-01-01T00:00:10Z";
        long at = java.time.Instant.parse(time).toEpochMilli();
        // Confirmed needs the same admission id and generation, the state "confirmed", network
        // "available", and a server_time equal to the given instant; one millisecond off, or 0,
        // fails.
        assertTrue(VpnRenewal.confirmed(status("a", 3, "confirmed", "available", time), request, at));
        assertFalse(VpnRenewal.confirmed(status("a", 3, "confirmed", "available", time), request, at + 1));
        assertFalse(VpnRenewal.confirmed(status("a", 3, "confirmed", "available", time), request, 0));
        assertFalse(VpnRenewal.confirmed(status("a", 3, "confirmed", "available", null), request, at));
        assertFalse(VpnRenewal.confirmed(status("a", 3, "confirmed", "unavailable", time), request, at));
        assertFalse(VpnRenewal.confirmed(status("a", 3, "expired", "available", time), request, at));
        assertFalse(VpnRenewal.confirmed(new JSONObject().put("server_time", time), request, at));
        // A different id or generation is false when the state is not "confirmed", but throws
        // STATE_CHANGED when it is.
        assertFalse(VpnRenewal.confirmed(status("b", 4, "revoked", "available", time), request, at));
        for (JSONObject other : new JSONObject[]{status("b", 3, "confirmed", "available", time),
                status("a", 4, "confirmed", "available", time)}) {
            assertEquals("STATE_CHANGED", assertThrows(ApiClient.ApiError.class,
                    () -> VpnRenewal.confirmed(other, request, at)).code);
        }
    }

    @Test public void supportDiagnostics() throws Exception {
        long now = 1_900_000_000_000L, day = 86_400_000L;
        JSONObject raw = new JSONObject().put("event", "admission_error").put("wall_ms", now - day)
                .put("duration_ms", -5).put("http_status", 599).put("code", "SUBSCRIPTION_EXPIRED")
                .put("rx", 123).put("instance", 9).put("email", "a@b.c");
        // Sanitizing keeps five fields: event, time_ms from wall_ms, duration_ms clamped to at
        // least 0, http_status and code. rx, instance and email are dropped.
        JSONObject clean = SupportDiagnostics.sanitize(raw, now);
        assertEquals(5, clean.length());
        assertTrue(clean.has("time_ms") && clean.has("http_status") && clean.has("code"));
        assertEquals(0, clean.getLong("duration_ms"));
        // A vpn_timing event is renamed to its step, duration is capped at 3 600 000, and the HTTP
        // status and code are dropped; http_timing becomes api_request.
        JSONObject timing = SupportDiagnostics.sanitize(new JSONObject().put("event", "vpn_timing")
                .put("step", "prepare").put("wall_ms", now).put("duration_ms", 5_000_000)
                .put("http_status", 99).put("code", "secret"), now);
        assertEquals("prepare", timing.getString("event"));
        assertEquals(3_600_000, timing.getLong("duration_ms"));
        assertFalse(timing.has("http_status") || timing.has("code"));
        assertEquals("api_request", SupportDiagnostics.sanitize(
                new JSONObject().put("event", "http_timing").put("wall_ms", now), now).getString("event"));
        // Sample events return null, as do events at time 0, 1 ms in the future, or older than one
        // day; exactly one day old is kept.
        assertNull(SupportDiagnostics.sanitize(new JSONObject().put("event", "sample").put("wall_ms", now), now));
        for (long time : new long[]{0, now + 1, now - day - 1}) {
            assertNull(SupportDiagnostics.sanitize(new JSONObject().put("event", "create").put("wall_ms", time), now));
        }

        JSONObject summary = new JSONObject().put("network", "wifi").put("vpn_state", "connecting")
                .put("power_save", true).put("events", list(clean, timing,
                        new JSONObject().put("time_ms", now).put("event", "api_request")));
        // The preview has four header lines, then one line per event: timestamp, localized event
        // name, duration in ms, and the HTTP status and code when present.
        String[] lines = SupportDiagnostics.preview(summary).split("\n");
        assertEquals("Сеть: Wi-Fi", lines[0]);
        assertEquals("VPN: подключается", lines[1]);
        assertEquals("Энергосбережение: включено", lines[2]);
        assertEquals("Последние события за сутки: 3", lines[3]);
        String stamp = "\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d · ";
        assertTrue(lines[4], lines[4].matches(stamp + "ошибка доступа · 0 мс · HTTP 599 · SUBSCRIPTION_EXPIRED"));
        assertTrue(lines[5], lines[5].matches(stamp + "подготовка доступа · 3600000 мс"));
        assertTrue(lines[6], lines[6].matches(stamp + "запрос к серверу · 0 мс"));
        assertEquals(7, lines.length);
        // An unknown network value reads as not detected, and missing fields default to off and
        // zero events.
        assertEquals("Сеть: не обнаружена\nVPN: выключен\nЭнергосбережение: выключено\n"
                + "Последние события за сутки: 0", SupportDiagnostics.preview(new JSONObject().put("network", "x")));
    }

    @Test public void splitTunnelApply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // "bad" is installed too, so it is refused as a package name rather than as a missing
        // package.
        for (String name : new String[]{"com.example.one", "org.example.two", "bad"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        Config config = parse(payload(1), false);
        // With no stored exclusions, apply returns the same Config object.
        assertSame(config, SplitTunnelSettings.apply(context, config));
        context.getSharedPreferences("split_tunnel", 0).edit().putStringSet("excluded", Set.of(
                "org.example.two", "com.example.one", "com.example.missing", "bad", context.getPackageName())).commit();
        // Only installed, valid names other than the app itself are excluded, sorted, in one line
        // appended after the unchanged interface text; peers stay equal.
        Config split = SplitTunnelSettings.apply(context, config);
        assertTrue(split.getInterface().toAwgQuickString().endsWith(
                "ExcludedApplications = com.example.one, org.example.two\n"));
        assertTrue(split.getInterface().toAwgQuickString().startsWith(config.getInterface().toAwgQuickString()));
        assertEquals(config.getPeers(), split.getPeers());
    }
}
