package ru.cydalor.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import ru.cydalor.stubs.HbrHost;
import ru.cydalor.stubs.HbrServer;

/** Starts each test on a fresh phone: the host's part, the server stand-in, no running VPN. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected HbrServer server;
    protected HbrApplication app;
    private long shifted;

    @Before
    public void phone() {
        server = HbrHost.prepare();
        app = (HbrApplication) RuntimeEnvironment.getApplication();
        CydaLorService.running = null;
        CydaLorService.display = "VPN отключён";
        CydaLorService.selectedExit = "";
        CydaLorService.exitNotice = "";
        CydaLorService.connected = false;
    }

    @After
    public void stopVpn() {
        if (CydaLorService.running != null) CydaLorService.running.onDestroy();
        server.shiftClock(-shifted);
    }

    /** Moves the stand-in's clock; undone after the test, since the stand-in outlives tests. */
    protected void shift(long ms) {
        shifted += ms;
        server.shiftClock(ms);
    }

    /** Requests the stand-in received since index from, as "METHOD /path" for the API host. */
    protected List<String> since(int from) {
        List<String> all = server.requests();
        return all.subList(from, all.size()).stream().map(r -> r.replace(" api.example/api/v2", " ")).toList();
    }

    protected static boolean shows(Activity activity, String prefix) {
        return HbrHost.texts(activity).stream().anyMatch(text -> text.startsWith(prefix));
    }

    /** Opens the launcher activity as the launcher does. */
    protected MainActivity main() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        HbrHost.until(() -> HbrHost.find(main, "Отправить код") != null || HbrHost.find(main, "Продлить подписку") != null);
        return main;
    }

    /** Signs in on the main screen with the code the stand-in mailed; returns the address. */
    protected String signIn(MainActivity main, String email) {
        ((EditText) HbrHost.find(main, "Электронная почта")).setText(email);
        HbrHost.click(main, "Отправить код");
        HbrHost.until(() -> HbrHost.find(main, "6 цифр из письма") != null);
        ((EditText) HbrHost.find(main, "6 цифр из письма")).setText(server.mailCode(email));
        HbrHost.click(main, "Войти");
        HbrHost.until(() -> HbrHost.find(main, "Продлить подписку") != null);
        return email;
    }

    /** Pays the first plan through the app's client; only test code marks the payment paid. */
    protected void subscribe() throws Exception {
        JSONObject plan = app.client().plans().getJSONArray("plans").getJSONObject(0);
        server.markPaid(app.client().startPayment(plan).getString("payment_id"));
    }

    /** Taps the power button with VPN consent already given and runs the service it starts. */
    protected void tapPower(MainActivity main) {
        ShadowVpnService.setPrepareResult(null);
        HbrHost.find(main, "Подключить или отключить VPN").performClick();
        HbrHost.until(() -> CydaLorService.running != null);
    }

    /** Opens the screen that the activity just started. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String email(String name) {
        return name + "-" + System.nanoTime() + "@mail.example";
    }
}
