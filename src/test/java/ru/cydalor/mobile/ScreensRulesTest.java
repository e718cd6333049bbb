package ru.cydalor.mobile;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {
    private static final String ID = "0b7e6c1e-5f0c-4c43-9a1e-2d3b4c5d6e7f", ID2 = "1b7e6c1e-5f0c-4c43-9a1e-2d3b4c5d6e7f";
    private static final String PLAN = "{'plan_id':'" + ID + "','version':3,'duration_days':30,'amount_minor':19900,'currency':'RUB'}";
    private static final String PAYMENT = "{'payment':{'payment_id':'" + ID + "','amount_minor':19900,'currency':'RUB',"
            + "'status':'pending','paid_at':null,'confirmation_url':null,'subscription_update':'pending'}}";
    private static final String MIGRATION = "{'migration':{'migration_id':'" + ID + "','status':'ready',"
            + "'expires_at':'2026-01-01T00:05:00Z','operation_id':null,'confirmation_url':null}}";

    /** JSON text from single-quoted text, with "from=>to" replacements applied first. */
    private static String text(String text, String... swaps) {
        for (String swap : swaps) text = text.replace(swap.split("=>")[0], swap.split("=>", -1)[1]);
        return text.replace('\'', '"');
    }

    private static JSONObject json(String text, String... swaps) throws Exception { return new JSONObject(text(text, swaps)); }

    private static void code(String expected, ThrowingRunnable call) {
        assertEquals(expected, assertThrows(ApiClient.ApiError.class, call).code);
    }

    @Test
    public void checkoutState() throws Exception {
        assertFalse(CheckoutState.terminal(null));
        assertFalse(CheckoutState.terminal(new JSONObject()));
        assertFalse(CheckoutState.terminal(json("{'response':" + PAYMENT + "}")));
        assertTrue(CheckoutState.terminal(json("{'response':" + PAYMENT + "}", "'pending','paid=>'canceled','paid")));
        assertTrue(CheckoutState.terminal(json("{'response':" + PAYMENT + "}", "'pending','paid=>'succeeded','paid", "'pending'}=>'applied'}")));
        assertFalse(CheckoutState.terminal(json("{'response':" + PAYMENT + "}", "'pending','paid=>'succeeded','paid")));

        JSONObject plan = json(PLAN), store = CheckoutState.begin(null, plan);
        assertTrue(store.getString("operation").startsWith("payment:"));
        assertNotEquals(store.getString("operation"), CheckoutState.begin(null, plan).getString("operation"));
        plan.put("amount_minor", 1);
        assertEquals(19900, store.getJSONObject("plan").getLong("amount_minor"));
        code("PAYMENT_ALREADY_PENDING", () -> CheckoutState.begin(store, json(PLAN)));
        CheckoutState.begin(json("{'response':" + PAYMENT + "}", "'pending','paid=>'canceled','paid"), json(PLAN));
        for (String bad : new String[]{"RUB=>USD", "19900=>0", "19900=>199.0", "'version':3=>'version':-1", "'version':3=>'version':'3'", ":30=>:0"}) {
            code("INVALID_RESPONSE", () -> CheckoutState.begin(null, json(PLAN, bad)));
        }
        assertThrows(IllegalArgumentException.class, () -> CheckoutState.begin(null, json(PLAN, ID + "=>plan-1")));

        JSONObject bound = CheckoutState.begin(null, json(PLAN)).put("payment_id", ID);
        String before = bound.toString();
        for (String bad : new String[]{"19900=>100", "RUB=>EUR", "'pending','paid=>'refunded','paid", "19900=>'19900'",
                "'pending','paid=>'succeeded','paid", ID + "=>" + ID2}) {
            code("INVALID_RESPONSE", () -> CheckoutState.accept(bound, json(PAYMENT, bad)));
        }
        code("INVALID_PAYMENT_URL", () -> CheckoutState.accept(bound, json(PAYMENT, "'confirmation_url':null=>'confirmation_url':'https://evil.example/checkout/payments/1'")));
        assertThrows(IllegalArgumentException.class, () -> CheckoutState.accept(bound, json(PAYMENT, ID + "=>42")));
        assertEquals(before, bound.toString());
        JSONObject fresh = CheckoutState.begin(null, json(PLAN));
        CheckoutState.accept(fresh, json(PAYMENT, "'pending','paid_at':null=>'succeeded','paid_at':'2026-01-01T00:00:00Z'", "'pending'}=>'applied'}"));
        assertEquals(ID, fresh.getString("payment_id"));
        assertTrue(CheckoutState.terminal(fresh));

        String url = "https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + ID;
        assertEquals(url, CheckoutState.paymentUrl(url));
        CheckoutState.paymentUrl(url.replace(".ru/", ".ru:443/"));
        for (String bad : new String[]{url.replace("https", "http"), url.replace("yoomoney.ru", "yoomoney.ru.evil.example"),
                url.replace("//", "//user@"), url.replace(".ru/", ".ru:8443/"), url + "#top", url.replace("checkout/payments", "checkout/other")}) {
            code("INVALID_PAYMENT_URL", () -> CheckoutState.paymentUrl(bad));
        }
        assertEquals("123.45 ₽", CheckoutState.price(12345));
        assertEquals("0.05 ₽", CheckoutState.price(5));
        assertEquals("199.00 ₽", CheckoutState.price(19900));
    }

    @Test
    public void migrationState() throws Exception {
        assertEquals("not_started", MigrationState.status(null));
        assertEquals("", MigrationState.status(json("{'migration':{}}")));
        for (String end : new String[]{"completed", "failed", "expired"}) assertTrue(MigrationState.terminal(json(MIGRATION, "ready=>" + end)));
        assertFalse(MigrationState.terminal(json(MIGRATION)));
        assertFalse(MigrationState.terminal(null));
        assertTrue(MigrationState.preservesLegacy(json(MIGRATION, "null}=>null,'legacy_disconnect_policy':'after_connection'}")));
        assertFalse(MigrationState.preservesLegacy(json(MIGRATION, "null}=>null,'legacy_disconnect_policy':'immediate'}")));

        JSONObject running = json(MIGRATION), resumed = MigrationState.begin(running);
        assertNotSame(running, resumed);
        assertEquals(running.toString(), resumed.toString());
        assertTrue(MigrationState.begin(json(MIGRATION, "ready=>expired")).getString("start_operation").startsWith("migration-start:"));
        assertTrue(MigrationState.begin(null).has("start_operation"));

        assertEquals(ID, MigrationState.uuid(ID));
        assertThrows(IllegalArgumentException.class, () -> MigrationState.uuid(ID.toUpperCase()));
        assertThrows(IllegalArgumentException.class, () -> MigrationState.uuid(ID.substring(1)));

        String url = "https://t.me/HbrVpnBot?start=mv2_" + "a".repeat(31) + "-";
        assertEquals(url, MigrationState.telegramUrl(url));
        for (String bad : new String[]{url.replace("https", "http"), url.replace("HbrVpnBot", "Bot"), url.replace("HbrVpnBot", "1HbrVpnBot"),
                url.replace("mv2_", "mv1_"), url + "a", url.substring(0, url.length() - 1), url.replace("t.me", "t.me.evil.example")}) {
            assertThrows(bad, IllegalArgumentException.class, () -> MigrationState.telegramUrl(bad));
        }

        JSONObject saved = new JSONObject();
        MigrationState.accept(saved, json(MIGRATION, "ready=>awaiting_telegram", "'operation_id':null=>'operation_id':'" + ID2 + "'",
                "'confirmation_url':null=>'confirmation_url':'" + url + "'"));
        assertEquals(ID, saved.getString("migration_id"));
        assertEquals(url, saved.getString("confirmation_url"));
        assertEquals(ID2, saved.getString("operation_id"));
        String before = saved.toString();
        for (String bad : new String[]{ID + "=>" + ID2, "ready=>unknown", "2026-01-01T00:05:00Z=>tomorrow",
                "'operation_id':null=>'operation_id':'" + ID + "'", "'confirmation_url':null=>'confirmation_url':'https://t.me/x'",
                ID + "=>" + ID.toUpperCase()}) {
            assertThrows(bad, Exception.class, () -> MigrationState.accept(saved, json(MIGRATION, bad)));
            assertEquals(bad, before, saved.toString());
        }
        MigrationState.accept(saved, json(MIGRATION, "ready=>completed"));
        assertEquals("completed", MigrationState.status(saved));
        assertEquals(ID2, saved.getString("operation_id"));
        assertEquals(url, saved.getString("confirmation_url"));
    }

    @Test
    public void supportState() throws Exception {
        String message = "{'id':'" + ID + "','created_at':'2026-01-01T10:00:00Z'}";
        JSONObject early = json(message), late = json(message, "00Z=>01Z"), sameTime = json(message, ID + "=>" + ID2, "00Z=>00.000Z");
        assertEquals(0, SupportState.compare(null, null));
        assertEquals(-1, SupportState.compare(null, early));
        assertEquals(1, SupportState.compare(early, null));
        assertTrue(SupportState.compare(early, late) < 0 && SupportState.compare(late, early) > 0);
        assertTrue(SupportState.compare(early, sameTime) < 0 && SupportState.compare(sameTime, early) > 0);
        assertEquals(0, SupportState.compare(early, json(message, "00Z=>00.000Z")));

        assertEquals(early.toString(), SupportState.cursor(json(message, "}=>,'author':'support'}")).toString());
        for (String bad : new String[]{ID + "=>42", "2026-01-01T10:00:00Z=>yesterday", ",'created_at':'2026-01-01T10:00:00Z'=>"}) {
            assertThrows(bad, Exception.class, () -> SupportState.cursor(json(message, bad)));
        }

        assertTrue(SupportState.unread(new JSONObject().put("latest", late).put("seen", early)));
        assertFalse(SupportState.unread(new JSONObject().put("latest", early).put("seen", early)));
        assertFalse(SupportState.unread(new JSONObject().put("latest", early).put("seen", late)));
        assertTrue(SupportState.unread(new JSONObject().put("latest", early)));
        assertFalse(SupportState.unread(new JSONObject().put("seen", early)));

        JSONObject database = new JSONObject();
        SupportState.forAccount(database, "a").put("draft", "text");
        assertEquals("text", SupportState.forAccount(database, "a").getString("draft"));
        assertEquals("", SupportState.forAccount(database, "b").getString("draft"));
        assertEquals("b", database.getJSONObject("support_local").getString("account_id"));
    }

    @Test
    public void splitTunnelSettings() {
        Context context = RuntimeEnvironment.getApplication();
        String own = context.getPackageName();
        assertTrue(SplitTunnelSettings.valid("com.example", own));
        assertTrue(SplitTunnelSettings.valid("org.Example_1.app2", own));
        for (String bad : new String[]{own, "example", "1a.b", "a.b-c", "a..b", ".a.b", "a.b.", "_a.b", "a b.c"}) {
            assertFalse(bad, SplitTunnelSettings.valid(bad, own));
        }
        assertTrue(SplitTunnelSettings.save(context, Set.of("org.b.app", "com.a.app")));
        assertEquals("[com.a.app, org.b.app]", SplitTunnelSettings.read(context).toString());
        assertThrows(IllegalArgumentException.class, () -> SplitTunnelSettings.save(context, Set.of("com.c.app", own)));
        assertThrows(IllegalArgumentException.class, () -> SplitTunnelSettings.save(context, Set.of("com.c.app", "bad")));
        Set<String> read = SplitTunnelSettings.read(context);
        assertEquals(Set.of("com.a.app", "org.b.app"), read);
        read.clear();
        assertEquals(2, SplitTunnelSettings.read(context).size());
    }

    @Test
    public void updateInfoAndRecoveryCode() throws Exception {
        String good = "{'schema':1,'application_id':'ru.cydalor.mobile','abi':'arm64-v8a','version_code':100,"
                + "'version_name':'1.1.0','min_sdk':26,'notes':'Исправления.\\nНовое:\\tподсказки'}";
        UpdateInfo info = UpdateInfo.parse(text(good));
        assertEquals("1.1.0", info.version);
        assertEquals(26, info.minSdk);
        assertEquals("Исправления.\nНовое:\tподсказки", info.notes);
        assertTrue(info.isNewer(99));
        assertFalse(info.isNewer(100));
        assertFalse(info.isNewer(101));
        for (String bad : new String[]{"ru.cydalor.mobile=>ru.other", "arm64-v8a=>x86_64", "'schema':1=>'schema':2",
                "'schema':1=>'schema':'1'", "'schema':1=>'schema':1.0", "100=>100.0", "100=>'100'", "100=>0", "100=>-1",
                "100=>4294967396", "'min_sdk':26=>'min_sdk':25", "1.1.0=>v1.1", "1.1.0=>1 1", "1.1.0=>" + "1".repeat(41),
                "подсказки=>\\u0007", "подсказки=>" + "я".repeat(1000), ",'min_sdk':26=>"}) {
            assertThrows(bad, Exception.class, () -> UpdateInfo.parse(text(good, bad)));
        }
        UpdateInfo.parse(text(good, "1.1.0=>" + "1".repeat(40)));

        String code = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        assertEquals(code, RecoveryState.normalizeCode("abcd-efgh ijkl-mnop qrst-uvwx yz23-4567"));
        for (String bad : new String[]{code.substring(1), code + "A", code.replace('2', '1'), code.replace('A', '0'), code.replace('B', '_')}) {
            code("LOCAL_RECOVERY_CODE_FORMAT", () -> RecoveryState.normalizeCode(bad));
        }
    }
}
