/*
 * Runs the app's VPN flows end to end under Robolectric and checks what the user and the server
 * would see: connecting and disconnecting from the main screen and from notification buttons,
 * manual exit choice, location lookup, recovery after a network loss, reconfiguration, revocation
 * and diagnostics. The service works asynchronously, so every step waits with HbrHost.until on the
 * static fields CydaLorService exposes (running, display, connected, selectedExit, exitNotice).
 * Results are read from posted notifications, the "vpn" preferences, the service dump and the
 * server field's request log. Request counts are taken before an action and compared after it, so
 * each assertion covers only the requests that action caused.
 */
package ru.cydalor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import ru.cydalor.stubs.HbrHost;

public class VpnJobsTest extends AppTest {
    private static final String POWER = "Подключить или отключить VPN";

    /**
     * Reads a notification by id from the shadow NotificationManager and returns null once it is
     * cancelled. In these tests, id 1 is the ongoing "connected" notification, id 2 the
     * disconnected or permission prompt, and id 3 the exit notice.
     */
    private Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * String.valueOf turns a missing text into "null", so a wrong notification fails as a text
     * mismatch rather than with a NullPointerException.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The default is true, so a missing key reads as wanted. Tests expect false after a user
     * disconnect, a refused subscription and a revoke.
     */
    private boolean wanted() {
        return app.getSharedPreferences("vpn", 0).getBoolean("wanted", true);
    }

    /**
     * The server's request list grows over the whole test, so callers compare this count with a
     * value taken before the action.
     */
    private long count(String path) {
        return server.requests().stream().filter(r -> r.contains(path)).count();
    }

    private static void untilConnected() {
        HbrHost.until(() -> "connected".equals(CydaLorService.buttonState()));
    }

    /**
     * Dereferences CydaLorService.running, so call it only while a service instance exists,
     * otherwise it throws NullPointerException.
     */
    private static String dump() {
        StringWriter out = new StringWriter();
        CydaLorService.running.dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    /**
     * Pulls the digits after " name=" out of the dump; (?s) lets .* cross line breaks. If the name
     * is missing, replaceAll returns the whole dump and parseLong throws NumberFormatException.
     * For example, "... handover_reuses=2 ..." yields 2.
     */
    private static long field(String dump, String name) {
        return Long.parseLong(dump.replaceAll("(?s).* " + name + "=(\\d+)\\b.*", "$1"));
    }

    /** Signed in, paid, connected through the power button. */
    private MainActivity connected(String name) throws Exception {
        MainActivity main = main();
        signIn(main, email(name));
        subscribe();
        tapPower(main);
        untilConnected();
        return main;
    }

    @Test public void connectDisconnect() throws Exception {
        MainActivity main = main();
        signIn(main, email("connect"));
        // With no VPN permission yet, the power button starts the system consent activity for a
        // result. Answering RESULT_CANCELED must show the cancel message and start no service.
        HbrHost.click(main, POWER);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(HbrHost.texts(main).contains(main.getString(R.string.vpn_permission_canceled)));
        assertNull(shadowOf(app).peekNextStartedService());

        // The account has no subscription yet, so the service stops by itself with
        // SUBSCRIPTION_EXPIRED. That failure also clears the wanted flag.
        tapPower(main);
        HbrHost.until(() -> CydaLorService.running == null
                && HbrHost.texts(main).contains(MainActivity.errorMessage("SUBSCRIPTION_EXPIRED")));
        assertTrue(CydaLorService.display.startsWith("Подписка не активна"));
        assertEquals("error", CydaLorService.buttonState());
        assertFalse(wanted());

        subscribe();
        long datagrams = server.vpnDatagrams(), prepares = count("/vpn/prepare"), renewals = count("/vpn/lease/renew");
        tapPower(main);
        HbrHost.until(() -> "connected".equals(CydaLorService.buttonState())
                && HbrHost.texts(main).contains("VPN подключён"));
        Notification ongoing = note(1);
        assertEquals("VPN подключён", text(ongoing));
        assertEquals("Отключить", ongoing.actions[0].title.toString());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(server.vpnDatagrams() > datagrams);
        assertTrue(wanted());

        // The lease asks for renewal after 60 s: both clocks move on, the service renews it.
        shift(61_000);
        // Idling the main looper for 61 s runs the delayed handler tasks that are due by then,
        // including the scheduled renewal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        HbrHost.until(() -> count("/vpn/lease/renew") == renewals + 1 && CydaLorService.connected);
        assertEquals(prepares + 1, count("/vpn/prepare"));

        // Power while connected stops the service, removes the ongoing notification 1 and posts
        // notification 2 with a Connect action.
        HbrHost.click(main, POWER);
        HbrHost.until(() -> CydaLorService.running == null);
        assertEquals("disconnected", CydaLorService.buttonState());
        assertNull(note(1));
        assertEquals("VPN отключён", text(note(2)));
        assertEquals("Подключить", note(2).actions[0].title.toString());
        assertFalse(wanted());
    }

    @Test public void notificationButtons() throws Exception {
        MainActivity main = main();
        signIn(main, email("buttons"));
        subscribe();
        // A non-null prepare result means consent is still needed, so a connect from the
        // notification cannot go on. Instead it posts notification 2 asking the user to open the
        // app, and no service runs.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        app.sendBroadcast(new Intent(app, VpnNotificationAction.class).setAction(CydaLorService.CONNECT));
        HbrHost.until(() -> note(2) != null);
        assertEquals("Откройте приложение и разрешите подключение VPN", text(note(2)));
        assertEquals("Открыть", note(2).actions[0].title.toString());
        assertNull(CydaLorService.running);

        ShadowVpnService.setPrepareResult(null);
        app.sendBroadcast(new Intent(app, VpnNotificationAction.class).setAction(CydaLorService.CONNECT));
        untilConnected();
        // The first action of the ongoing notification disconnects. The first action of the
        // resulting notification 2 connects again and sets wanted back to true.
        note(1).actions[0].actionIntent.send();
        HbrHost.until(() -> CydaLorService.running == null);
        assertFalse(wanted());
        assertEquals("Подключить", note(2).actions[0].title.toString());
        note(2).actions[0].actionIntent.send();
        untilConnected();
        assertTrue(wanted());
    }

    /**
     * Opens the exit dialog through the first visible text starting with "Сервер: " and clicks the
     * list item at index. In exitChoice, index 3 selects Finland.
     */
    private void pickExit(MainActivity main, int index) {
        HbrHost.click(main, HbrHost.texts(main).stream().filter(t -> t.startsWith("Сервер: "))
                .findFirst().get());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test public void exitChoice() throws Exception {
        MainActivity main = main();
        signIn(main, email("exit"));
        subscribe();
        HbrHost.click(main, "Выбирать сервер вручную");
        long prepares = count("/vpn/prepare");
        pickExit(main, 3);
        HbrHost.until(() -> HbrHost.texts(main).contains("Сервер выбран."));
        assertTrue(HbrHost.texts(main).contains("Сервер: Финляндия"));
        tapPower(main);
        HbrHost.vpnUp();
        HbrHost.until(() -> HbrHost.texts(main).contains("Вы в сети как: Хельсинки"));
        assertEquals("fi", CydaLorService.selectedExit);
        assertEquals("", CydaLorService.exitNotice);

        // Picking index 2 while connected makes the service reconnect with a second prepare. It
        // falls back to "us-main" and reports the fallback both as exitNotice and as notification
        // 3.
        pickExit(main, 2);
        String notice = "Выбранный сервер недоступен. Используется США — основной.";
        HbrHost.until(() -> CydaLorService.connected && notice.equals(CydaLorService.exitNotice));
        assertEquals(prepares + 2, count("/vpn/prepare"));
        assertEquals("us-main", CydaLorService.selectedExit);
        assertEquals(notice, text(note(3)));
        HbrHost.until(() -> HbrHost.texts(main).contains("VPN подключён\n" + notice));

        // Unticking goes back to automatic: reconnects, and the notice and notification 3 go.
        HbrHost.click(main, "Выбирать сервер вручную");
        // Turning manual choice off causes a third prepare, clears the stored preference and the
        // notice, and cancels notification 3.
        HbrHost.until(() -> count("/vpn/prepare") == prepares + 3 && CydaLorService.connected);
        assertEquals("", ExitChoice.preferred(app));
        assertEquals("", CydaLorService.exitNotice);
        assertNull(note(3));
        HbrHost.until(() -> HbrHost.texts(main).contains("VPN подключён"));
        HbrHost.click(main, "Выбирать сервер вручную");
        assertTrue(HbrHost.texts(main).contains("Сервер: Автоматически"));
    }

    @Test public void location() throws Exception {
        MainActivity main = connected("location");
        HbrHost.until(() -> HbrHost.texts(main).contains("VPN подключён"));
        // The location line appears only after HbrHost.vpnUp. It is built from the trace request
        // and then an ipwho.is lookup of the address that request returned.
        assertFalse(HbrHost.texts(main).stream().anyMatch(t -> t.startsWith("Вы в сети")));
        HbrHost.vpnUp();
        HbrHost.until(() -> HbrHost.texts(main).contains("Вы в сети как: Нью-Йорк"));
        List<String> requests = server.requests();
        assertTrue(requests.contains("GET 127.0.0.1/cdn-cgi/trace"));
        assertTrue(requests.contains("GET ipwho.is/203.0.113.10?lang=ru&fields=success,city"));
        HbrHost.click(main, POWER);
        HbrHost.until(() -> CydaLorService.running == null);
        HbrHost.until(() -> !HbrHost.texts(main).contains("Вы в сети как: Нью-Йорк"));
    }

    @Test public void serviceRecovery() throws Exception {
        connected("recovery");
        CydaLorService service = CydaLorService.running;
        // Baselines for the handover counter in the dump and for prepare requests, so the two
        // recovery paths below can be told apart.
        long reuses = field(dump(), "handover_reuses"), prepares = count("/vpn/prepare");
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network wifi = null;
        for (Network n : manager.getAllNetworks()) {
            if (manager.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifi = n;
        }
        // Removing the network from the shadow and then calling onLost on every registered
        // callback delivers the loss to the service directly.
        shadowOf(manager).removeNetwork(wifi);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        HbrHost.until(() -> CydaLorService.display.equals("Сеть изменилась. Переподключаю VPN"));
        untilConnected();
        // A network handover reuses the existing lease: the handover counter rises by one, no new
        // prepare is sent, and the same service instance keeps running.
        assertEquals(reuses + 1, field(dump(), "handover_reuses"));
        assertEquals(prepares, count("/vpn/prepare"));
        assertSame(service, CydaLorService.running);

        // RECONFIGURE reconnects through a fresh prepare and does not count as a handover reuse.
        app.startService(new Intent(app, CydaLorService.class).setAction(CydaLorService.RECONFIGURE));
        HbrHost.until(() -> CydaLorService.display.equals("Применяю настройки. Переподключаю VPN"));
        untilConnected();
        assertEquals(prepares + 1, count("/vpn/prepare"));
        assertEquals(reuses + 1, field(dump(), "handover_reuses"));

        // A system revoke stops the service and clears wanted, so the app does not reconnect by
        // itself.
        service.onRevoke();
        HbrHost.until(() -> CydaLorService.running == null);
        assertFalse(wanted());
        assertEquals("disconnected", CydaLorService.buttonState());
    }

    @Test public void diagnostics() throws Exception {
        connected("diagnostics");
        // The service writes diagnostics as JSON lines to vpn-diagnostics.jsonl in the no-backup
        // directory; each event name must appear at least once.
        String log = new String(Files.readAllBytes(
                new java.io.File(app.getNoBackupFilesDir(), "vpn-diagnostics.jsonl").toPath()), "UTF-8");
        for (String event : new String[]{"create", "network_change", "admission_ok", "sample"}) {
            assertTrue(event, log.contains("\"event\":\"" + event + "\""));
        }
        String dump = dump();
        assertTrue(dump, dump.matches("(?s).*HBR_ENERGY polls=\\d+ statistics=\\d+ notifications=\\d+"
                + " wanted=true connected=true network=true server_renews=false .* handover_check=false"
                + " .* prepare_ms=\\d+ .* remaining_ms=\\d+\\s*"));
        // Verifies that the dumped remaining lease time is above 200 s right after the connect.
        assertTrue(field(dump, "remaining_ms") > 200_000);

        // The collected summary for support keeps at most 6 events, each of them from the EVENTS
        // set, with raw fields such as rx removed.
        JSONObject collected = SupportDiagnostics.collect(app);
        assertEquals("wifi_mobile", collected.getString("network"));
        assertEquals("connected", collected.getString("vpn_state"));
        JSONArray events = collected.getJSONArray("events");
        assertTrue(events.length() > 0 && events.length() <= 6);
        for (int i = 0; i < events.length(); i++) {
            assertTrue(SupportDiagnostics.EVENTS.contains(events.getJSONObject(i).getString("event")));
            assertFalse(events.getJSONObject(i).has("rx"));
        }
        assertTrue(SupportDiagnostics.preview(collected).startsWith("Сеть: Wi-Fi и мобильная\nVPN: подключён\n"
                + "Энергосбережение: выключено\nПоследние события за сутки: " + events.length() + "\n"));
    }
}
