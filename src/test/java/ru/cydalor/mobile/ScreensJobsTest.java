package ru.cydalor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cydalor.stubs.HbrHost.click;
import static ru.cydalor.stubs.HbrHost.find;
import static ru.cydalor.stubs.HbrHost.until;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import ru.cydalor.stubs.HbrHost;

public class ScreensJobsTest extends AppTest {
    /**
     * Content description carried by every «?» button; helps collects the buttons by it.
     */
    private static final String HELP = "Помощь по этому экрану";
    private int before;

    @Before
    public void mark() { before = server.requests().size(); }

    /** Opens the started screen in front, with window focus as on a phone. */
    private static <T extends Activity> ActivityController<T> front(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the started intent, so each started screen can be opened
        // this way only once.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().windowFocusChanged(true);
    }

    private static void await(Activity a, String prefix) {
        try {
            // until fails with an AssertionError when the text never appears; it is caught to
            // rethrow with the texts actually on screen.
            until(() -> shows(a, prefix));
        } catch (AssertionError e) {
            throw new AssertionError(prefix + " not in " + HbrHost.texts(a));
        }
    }

    /**
     * Fails with a cast or null error if no view carries the hint, which marks a missing field as
     * a test failure.
     */
    private static void type(Activity a, String hint, String text) { ((EditText) find(a, hint)).setText(text); }

    /** Waits until the button is there and enabled again (the screen's task has finished). */
    private static void enabled(Activity a, String label) { until(() -> find(a, label) != null && find(a, label).isEnabled()); }

    /**
     * Counts exact matches, unlike shows, which matches prefixes.
     */
    private static long count(Activity a, String text) { return HbrHost.texts(a).stream().filter(text::equals).count(); }

    /** The newest dialog shown by this screen (the main screen's own update dialog may come later). */
    private static Dialog dialog(Activity owner) {
        // Walks from the newest dialog backwards, so the latest dialog of this owner wins over
        // older ones.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // A dialog's context is usually a wrapper around the activity, so wrappers are peeled
            // off until an Activity or a non-wrapper is reached.
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper w && !(c instanceof Activity)) c = w.getBaseContext();
            // Owner is compared by identity, and dismissed dialogs still in the list are skipped.
            if (c == owner && shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private static String dialogText(Activity owner) {
        Dialog d = dialog(owner);
        // An empty string when nothing is showing lets callers use contains inside until without a
        // null check.
        return d == null ? "" : String.join("\n", HbrHost.texts(d.getWindow().getDecorView()));
    }

    /**
     * Presses the positive button of this screen's newest dialog.
     */
    private static void confirm(Activity owner) {
        ((AlertDialog) dialog(owner)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests of this kind the stand-in received since the test began (the stand-in outlives tests). */
    private long sent(String request) {
        return server.requests().subList(before, server.requests().size()).stream().filter(request::equals).count();
    }

    private static Intent view(Activity a) {
        // Link buttons are expected to start a plain ACTION_VIEW intent, whose data is the opened
        // address.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private PaymentActivity payment(MainActivity main) {
        click(main, "Продлить подписку");
        PaymentActivity pay = next(main, PaymentActivity.class);
        // The refresh button is enabled again only once the plans have loaded, so the screen is
        // ready for use.
        enabled(pay, "Обновить тарифы");
        return pay;
    }

    @Test
    public void about() throws Exception {
        MainActivity main = main();
        click(main, "О приложении");
        AboutActivity about = front(main, AboutActivity.class).get();
        assertTrue(shows(about, "HBR VPN · 1.0"));
        click(about, "Проверить обновления");
        await(about, "Доступна версия 1.1.0");
        assertTrue(dialogText(about).contains("Доступно обновление 1.1.0"));
        dialog(about).dismiss();
        click(about, "Go crypto");
        // The licence dialog must show the whole asset text, so the expected text is read from the
        // same asset.
        String licence = new String(about.getAssets().open("licenses/go-crypto.txt").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(dialogText(about).contains(licence));
        click(about, "Обработка данных");
        assertEquals("https://service.example/privacy", view(about).getDataString());
    }

    @Test
    public void payment() throws Exception {
        MainActivity main = main();
        signIn(main, email("pay"));
        click(main, "Продлить подписку");
        ActivityController<PaymentActivity> c = front(main, PaymentActivity.class);
        PaymentActivity pay = c.get();
        enabled(pay, "Обновить тарифы");
        click(pay, "90 дней     499.00 ₽");
        assertTrue(shows(pay, "К оплате   499.00 ₽"));
        click(pay, "Перейти к оплате");
        confirm(pay);
        enabled(pay, "Открыть страницу оплаты");
        assertTrue(shows(pay, "Ожидается оплата: 499.00 ₽"));
        click(pay, "Открыть страницу оплаты");
        String url = view(pay).getDataString();
        assertTrue(url, url.startsWith("https://yoomoney.ru/checkout/payments/"));
        c.pause().stop().restart().resume();
        enabled(pay, "Проверить или продолжить платёж");
        assertTrue(shows(pay, "Ожидается оплата: 499.00 ₽"));
        // Exactly one payment request after the restart shows that reopening the screen reused the
        // pending payment instead of starting another.
        assertEquals(1, sent("POST api.example/api/v2/payments"));
        server.markPaid(android.net.Uri.parse(url).getQueryParameter("orderId"));
        click(pay, "Проверить или продолжить платёж");
        // The second format argument is set to a marker, and only the text before it is awaited,
        // since the value the screen fills in there is not fixed by the test.
        String applied = pay.getString(R.string.payment_applied, "активна", "|");
        await(pay, applied.substring(0, applied.indexOf('|')));
    }

    @Test
    public void history() throws Exception {
        MainActivity main = main();
        signIn(main, email("history"));
        PaymentActivity pay = payment(main);
        click(pay, "Оплаты и начисления");
        await(next(pay, HistoryActivity.class), "Оплат и начислений пока нет.");
        JSONObject plan = app.client().plans().getJSONArray("plans").getJSONObject(0);
        for (int i = 0; i < 11; i++) {
            server.markPaid(app.client().startPayment(plan).getString("payment_id"));
            // resumePayment after each markPaid takes each payment through the client before the
            // next one starts.
            app.client().resumePayment();
        }
        click(pay, "Оплаты и начисления");
        HistoryActivity history = next(pay, HistoryActivity.class);
        await(history, "Показать ещё");
        assertEquals(10, count(history, "Оплата подписки"));
        assertEquals(10, count(history, "Добавлено дней: 30"));
        // Every row shows the first plan's amount as the history formats it.
        assertEquals(10, count(history, "199,00 ₽"));
        click(history, "Показать ещё");
        until(() -> count(history, "Оплата подписки") == 11);
        assertNull(find(history, "Показать ещё"));
    }

    /**
     * Registers a fake installed app with a label and a launcher activity, optionally holding a
     * granted INTERNET permission.
     */
    private void install(String name, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        // Apps without this permission are left off the split-tunnel list, which splitTunnel
        // checks with the calculator.
        if (internet) {
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void splitTunnel() throws Exception {
        install("ru.mts.mymts", "Мой МТС", true);
        install("org.example.browser", "Браузер", true);
        install("org.example.calc", "Калькулятор", false);
        MainActivity main = main();
        click(main, "Приложения без VPN");
        SplitTunnelActivity split = next(main, SplitTunnelActivity.class);
        // A suggested row shows the app label and its suggestion reason on two lines.
        String suggested = "Мой МТС\n" + SplitTunnelSuggestions.reason("ru.mts.mymts");
        List<String> shown = HbrHost.texts(split);
        assertTrue(shown.toString(), shown.indexOf("Можно попробовать без VPN") < shown.indexOf(suggested));
        assertTrue(shown.indexOf(suggested) < shown.indexOf("Другие приложения"));
        assertTrue(shown.indexOf("Другие приложения") < shown.indexOf("Браузер"));
        assertFalse(shown.contains("Калькулятор"));
        type(split, "Найти приложение", "брауз");
        assertNull(find(split, suggested));
        assertNull(find(split, "Можно попробовать без VPN"));
        // Clearing the search brings all rows back before the browser is ticked.
        type(split, "Найти приложение", "");
        click(split, "Браузер");
        click(split, "Сохранить");
        confirm(split);
        assertEquals(Set.of("org.example.browser"), SplitTunnelSettings.read(app));
        assertTrue(shows(split, "Настройки сохранены. Изменения будут применены при следующем"));
        // With no running service, saving only stores the set and starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // A built but not created service is enough for the screen to treat the VPN as running.
        CydaLorService.running = Robolectric.buildService(CydaLorService.class).get();
        // Ticking the suggested app and saving now sends RECONFIGURE to the service.
        try {
            ((CheckBox) find(split, suggested)).performClick();
            click(split, "Сохранить");
            confirm(split);
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(CydaLorService.RECONFIGURE, sent.getAction());
            assertEquals(CydaLorService.class.getName(), sent.getComponent().getClassName());
        } finally {
            CydaLorService.running = null;
        }
        assertEquals(Set.of("org.example.browser", "ru.mts.mymts"), SplitTunnelSettings.read(app));
    }

    /** A new phone: no session file, no keystore keys, no client in memory. */
    private void newPhone() throws Exception {
        // The session file must exist after sign-in; delete returning false fails the test.
        assertTrue(new File(app.getNoBackupFilesDir(), "session.enc").delete());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Both key aliases are removed so the next client cannot read the old session or identity.
        keys.deleteEntry("hbr.identity.v1");
        keys.deleteEntry("hbr.storage.v1");
        // The cached client is cleared by reflection so app.client() builds a new one on the empty
        // phone.
        Field client = HbrApplication.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(app, null);
    }

    @Test
    public void recovery() throws Exception {
        MainActivity main = main();
        String mail = signIn(main, email("recovery"));
        click(main, "Подтвердить почту");
        until(() -> find(main, "6 цифр из письма") != null);
        type(main, "6 цифр из письма", server.mailCode(mail));
        click(main, "Подтвердить");
        await(main, "Почта подтверждена.");
        click(main, "Восстановление аккаунта");
        RecoveryActivity r = front(main, RecoveryActivity.class).get();
        click(r, "Повторить получение начатого кода");
        // Asking again before any recovery code was requested shows that error's message.
        await(r, MainActivity.errorMessage("RECOVERY_CODE_NOT_REQUESTED"));
        click(r, "Создать или заменить резервный код");
        confirm(r);
        // The reserve code is 32 characters of the base32 alphabet, A to Z and 2 to 7.
        until(() -> HbrHost.texts(r).stream().anyMatch(t -> t.matches("[A-Z2-7]{32}")));
        String code = HbrHost.texts(r).stream().filter(t -> t.matches("[A-Z2-7]{32}")).findFirst().get();
        click(r, "Я сохранил резервный код");
        await(r, "Резервный код скрыт.");
        // After hiding, the code text is gone from the screen.
        assertNull(find(r, code));

        newPhone();
        MainActivity phone = main();
        click(phone, "Восстановление аккаунта");
        RecoveryActivity r2 = front(phone, RecoveryActivity.class).get();
        type(r2, "Сохранённый резервный код", code);
        click(r2, "Восстановить по резервному коду");
        await(r2, "Код принят.");
        // A fresh main screen reads the restored state; the earlier activities belong to the old
        // phone.
        MainActivity again = main();
        String mail2 = email("recovered");
        type(again, "Электронная почта", mail2);
        click(again, "Отправить код");
        until(() -> find(again, "6 цифр из письма") != null);
        type(again, "6 цифр из письма", server.mailCode(mail2));
        click(again, "Войти");
        await(again, "Перенести на этот телефон");
        // This screen shows five help buttons, with no login or notification topic.
        helps(again, "update", "connect", "location", "network", "device");
        click(again, "Перенести на этот телефон");
        confirm(again);
        await(again, "Подписка перенесена на этот телефон.");
    }

    @Test
    public void migration() throws Exception {
        MainActivity main = main();
        click(main, app.getString(R.string.migration_title));
        MigrationActivity m = next(main, MigrationActivity.class);
        await(m, "Начни перенос до обычной регистрации по почте.");
        click(m, "Начать перенос");
        await(m, "Открой Telegram, подтверди перенос в боте и вернись сюда.");
        click(m, "Открыть Telegram для подтверждения");
        assertTrue(view(m).getDataString().startsWith("https://t.me/HbrVpnBot?start=mv2_"));
        // While the migration is pending, a freshly opened main screen offers to resume it.
        MainActivity pending = main();
        assertTrue(shows(pending, app.getString(R.string.migration_resume_help)));
        assertNotNull(find(pending, "Перенос из Telegram"));
        server.confirmTelegram(app.client().migrationLocal().getString("migration_id"));
        click(m, "Проверить или продолжить перенос");
        await(m, "Telegram подтверждён.");
        String mail = email("telegram");
        type(m, "Почта для перенесённой подписки", mail);
        click(m, "Получить код для переноса");
        await(m, "Код отправлен.");
        type(m, "6 цифр из письма", server.mailCode(mail));
        click(m, "Подтвердить почту для переноса");
        await(m, "Почта подтверждена.");
        click(m, "Завершить перенос");
        confirm(m);
        await(m, "Подписка перенесена.");
        assertTrue(shows(main(), "Подписка активна до "));
    }

    private static void network(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Going online calls HbrHost.prepare again, the same call the base class uses for a fresh
        // phone.
        if (online) { HbrHost.prepare(); return; }
        // Offline means every network gets empty capabilities.
        for (Network n : manager.getAllNetworks()) shadowOf(manager).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance());
    }

    private ActivityController<FeedbackActivity> support(MainActivity main, boolean focus) {
        click(main, "Поддержка");
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Without window focus the screen is opened as if behind another window; support uses this
        // to see unseen replies.
        if (focus) c.windowFocusChanged(true);
        until(() -> ready(c.get()));
        return c;
    }

    private static boolean ready(FeedbackActivity f) {
        // The send button reads «Повторить» while an unconfirmed message waits for a retry.
        View send = find(f, "Отправить") != null ? find(f, "Отправить") : find(f, "Повторить");
        return send != null && send.isEnabled();
    }

    private static void send(FeedbackActivity f, String label, String text, String expect) {
        // A null text keeps the field as it is, as for a retry of the stored message.
        if (text != null) type(f, "Сообщение", text);
        String body = ((EditText) find(f, "Сообщение")).getText().toString();
        click(f, label);
        // The confirmation dialog must quote the message body and state whether diagnostics are
        // attached.
        until(() -> dialogText(f).contains(body));
        assertTrue(dialogText(f).contains(expect));
        confirm(f);
        until(() -> ready(f));
    }

    private static ScrollView scroll(Activity a) {
        ViewGroup content = a.getWindow().getDecorView().findViewById(android.R.id.content);
        // Relies on the layout nesting content, a root group and then the ScrollView as its first
        // child.
        return (ScrollView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private boolean seen() {
        try {
            // Checked exceptions are rethrown as AssertionError so seen can serve as an until
            // condition.
            return app.client().supportLocal().has("seen");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void support() throws Exception {
        MainActivity main = main();
        signIn(main, email("support"));
        String account = app.client().supportLocal().getString("account_id");
        ActivityController<FeedbackActivity> c = support(main, false);
        FeedbackActivity f = c.get();
        assertTrue(shows(f, "Опишите вопрос или проблему."));
        send(f, "Отправить", "Не открывается сайт", "Диагностика не прикладывается.");
        await(f, "Не открывается сайт");
        click(f, "Приложить диагностику");
        click(f, "Что будет отправлено?");
        until(() -> dialogText(f).contains("Состав диагностики"));
        dialog(f).dismiss();
        send(f, "Отправить", "Медленно работает", "Будет приложена диагностика:\n");
        await(f, "Медленно работает");
        // The diagnostics box is cleared again after a send.
        assertFalse(((CheckBox) find(f, "Приложить диагностику")).isChecked());

        server.supportReply(account, "Ответ поддержки");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(f, "Ответ поддержки");
        assertNotNull(find(f, "Новые ответы"));
        assertNotNull(find(main(), "Поддержка · новый ответ"));
        // The reply is marked seen only after the screen gains focus and is scrolled to the
        // bottom; then the main screen loses its badge.
        c.windowFocusChanged(true);
        scroll(f).scrollTo(0, 10_000);
        until(this::seen);
        assertNotNull(find(main(), "Поддержка"));

        type(f, "Сообщение", "Черновик вопроса");
        c.pause().stop().destroy();
        c = support(main, true);
        FeedbackActivity f2 = c.get();
        assertEquals("Черновик вопроса", ((EditText) find(f2, "Сообщение")).getText().toString());
        assertNull(find(f2, "Новые ответы"));
        c.pause().stop().destroy();

        // Twenty replies push the earlier messages out of the first loaded page.
        for (int i = 1; i <= 20; i++) server.supportReply(account, "Ответ " + i);
        c = support(main, true);
        FeedbackActivity f3 = c.get();
        assertTrue(shows(f3, "Ответ 20"));
        assertNull(find(f3, "Не открывается сайт"));
        // Scrolling away from the top and back is repeated until the older messages have loaded.
        until(() -> {
            scroll(f3).scrollTo(0, 1);
            scroll(f3).scrollTo(0, 0);
            return shows(f3, "Не открывается сайт");
        });

        network(false);
        // Sending while offline fails with the offline message and leaves the message unconfirmed.
        send(f3, "Отправить", "Повтор без дубля", "Диагностика не прикладывается.");
        await(f3, MainActivity.errorMessage("PHONE_OFFLINE"));
        c.pause().stop().destroy();
        network(true);
        FeedbackActivity f4 = support(main, true).get();
        assertTrue(shows(f4, "Отправка не подтверждена."));
        // An unconfirmed message locks the text field until it is retried.
        assertFalse(find(f4, "Сообщение").isEnabled());
        send(f4, "Повторить", null, "Диагностика не прикладывается.");
        await(f4, "Повтор без дубля");
        assertEquals(1, count(f4, "Повтор без дубля"));
        assertEquals(3, sent("POST api.example/api/v2/feedback"));
    }

    private Map<String, JSONObject> topics() throws Exception {
        JSONArray all = new JSONObject(new String(app.getAssets().open("visual-help.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("topics");
        Map<String, JSONObject> topics = new HashMap<>();
        // Topics are keyed by their id; a duplicate id would keep the later entry.
        for (int i = 0; i < all.length(); i++) topics.put(all.getJSONObject(i).getString("id"), all.getJSONObject(i));
        return topics;
    }

    /** Taps every visible «?» of the screen in order; each opens the dialog of the expected topic. */
    private void helps(Activity a, String... expected) throws Exception {
        List<View> buttons = new ArrayList<>();
        // Buttons are gathered in view traversal order, which sets the order of expected.
        for (View v : HbrHost.views(a.getWindow().getDecorView())) if (HELP.contentEquals(String.valueOf(v.getContentDescription()))) buttons.add(v);
        // The screen must show exactly as many help buttons as topics expected.
        assertEquals(a.getClass().getSimpleName(), expected.length, buttons.size());
        for (int i = 0; i < expected.length; i++) {
            buttons.get(i).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(expected[i], HbrHost.texts(d.getWindow().getDecorView()).contains(topics().get(expected[i]).getString("title")));
            d.dismiss();
        }
    }

    @Test
    public void help() throws Exception {
        // With notifications off, the main screen adds a notification help button.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity main = main();
        helps(main, "update", "connect", "location", "notification", "network", "login");
        click(main, "Перенос из Telegram");
        helps(next(main, MigrationActivity.class), "migration");
        signIn(main, email("help"));
        click(main, "Подтвердить почту");
        until(() -> find(main, "6 цифр из письма") != null);
        helps(main, "update", "connect", "location", "notification", "network", "subscription", "confirm");
        click(main, "О приложении");
        helps(next(main, AboutActivity.class), "update");
        click(main, "Приложения без VPN");
        helps(next(main, SplitTunnelActivity.class), "split");
        click(main, "Восстановление аккаунта");
        helps(next(main, RecoveryActivity.class), "recovery", "reserve");
        click(main, "Поддержка");
        helps(next(main, FeedbackActivity.class), "support");
        PaymentActivity pay = payment(main);
        helps(pay, "payment");
        click(pay, "Оплаты и начисления");
        helps(next(pay, HistoryActivity.class), "history");

        Map<String, JSONObject> topics = topics();
        // The asset must describe exactly the topics ScreenHelp lists.
        assertEquals(topics.keySet(), Set.of(ScreenHelp.TOPICS));
        for (String id : ScreenHelp.TOPICS) {
            JSONObject topic = ScreenHelp.content(main, id);
            JSONArray labels = topic.getJSONArray("labels");
            // Each kind draws a sample; the default draws the label count and the last label, for
            // example "3  " plus the third label.
            String drawn = switch (topic.getString("kind")) {
                case "power" -> "VPN работает";
                case "mail" -> "2  Код из письма:  • • • • • •";
                case "support" -> "Поддержка: ответ в этом чате";
                case "subscription" -> "Бесплатная / оплаченная";
                case "notification" -> "HBR VPN  ▾";
                case "split" -> "☑  Мой банк — без VPN";
                case "suggestions" -> "☐  " + labels.getString(0);
                default -> labels.length() + "  " + labels.getString(labels.length() - 1);
            };
            Dialog d = ScreenHelp.show(main, id);
            assertNotNull(id, d);
            List<String> shown = HbrHost.texts(d.getWindow().getDecorView());
            assertTrue(id, shown.contains(topic.getString("title")) && shown.contains(drawn));
            d.dismiss();
        }
        // Looking up by the title «Подписка» also yields the subscription topic.
        assertEquals("subscription", ScreenHelp.content(main, "Подписка").getString("id"));
        // An unknown id returns no dialog and shows the unavailable-help message on the screen.
        assertNull(ScreenHelp.show(main, "missing"));
        assertTrue(dialogText(main).contains("Помощь недоступна"));
    }
}
