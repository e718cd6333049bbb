/*
 * Robolectric tests that drive MainActivity against the test server inherited from AppTest,
 * covering the update prompt at app entry, email sign-in, the subscription card, device transfer,
 * restarting an expired sign-in and keeping the session fresh while visible. Each test taps
 * buttons by their text through HbrHost helpers and waits with until for the account executor to
 * finish. It then checks the texts on screen and the requests the server logged since a marked
 * count. shift moves time forward or back to reach expiry and refresh points.
 */
package ru.cydalor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cydalor.stubs.HbrHost.click;
import static ru.cydalor.stubs.HbrHost.find;
import static ru.cydalor.stubs.HbrHost.texts;
import static ru.cydalor.stubs.HbrHost.until;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, sign-in, account card, device transfer, restart sign-in, fresh session. */
public class AccountJobsTest extends AppTest {
    /**
     * Milliseconds: DAY is 24 × 60 × 60 000.
     */
    static final long MIN = 60_000L, DAY = 86_400_000L;

    /**
     * The app's launcher intent; the first test checks that it points at MainActivity.
     */
    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Returns once the first run has drawn the sign-in form, so callers start from a rendered
     * sign-out card.
     */
    ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        until(() -> find(c.get(), "Отправить код") != null);
        return c;
    }

    /**
     * Fills the code field and taps the given button: "Войти" on sign-in, "Подтвердить" on
     * confirmation.
     */
    static void code(MainActivity main, String code, String button) {
        ((EditText) find(main, "6 цифр из письма")).setText(code);
        click(main, button);
    }

    @Test
    public void appStartShowsUpdateOncePerEntry() {
        Intent launcher = launcher();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertTrue(app.isVisible());
        // The first screen of the first entry consumes the entry flag, so the update check runs
        // and its dialog appears.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступно обновление 1.1.0", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().startsWith("Что нового\nИсправления стабильности"));
        assertEquals("Скачать с сайта", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A second screen within the same entry does not check; leaving and coming back does. The
        // checks run one after another, so a check by the second screen would be counted below.
        int from = server.requests().size();
        // Built and destroyed within the same entry, so it consumes no update check.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        second.pause().stop().destroy();
        first.pause().stop().destroy();
        // With no screen left the app counts as left, which re-arms the entry for the next screen.
        assertFalse(app.isVisible());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != update);
        // Exactly one update request since the mark: the third screen's.
        assertEquals(1, since(from).stream().filter(r -> r.equals("GET updates.example/app/latest.json")).count());
    }

    @Test
    public void signInByEmail() {
        MainActivity main = main();
        int from = server.requests().size();
        signIn(main, email("in"));
        // A new sign-in without payment lands on the subscription card with no active
        // subscription.
        assertTrue(texts(main).containsAll(List.of("Подписка", "Нет действующей подписки", "Вы вошли в аккаунт.")));
        List<String> got = since(from);
        assertTrue(got.contains("POST /auth/email/request"));
        // The verify request must come after the code request in the server's log.
        assertTrue(got.indexOf("POST /auth/email/verify") > got.indexOf("POST /auth/email/request"));
    }

    @Test
    public void accountCardShowsSubscriptionSupportAndEmailConfirmation() throws Exception {
        // Paid 28 server days ago: the month ends in under two days of the phone's clock.
        shift(-28 * DAY);
        ActivityController<MainActivity> c = open();
        MainActivity main = c.get();
        String email = signIn(main, email("card"));
        subscribe();
        server.supportReply(app.client().account().getString("account_id"), "Здравствуйте!");
        // Pausing and resuming makes onResume's run reload the account with the new subscription
        // and support reply.
        c.pause().resume();
        until(() -> shows(main, "Подписка активна до"));
        assertTrue(texts(main).contains("Подписка: осталось 2 дня"));
        assertNotNull(find(main, "Поддержка · новый ответ"));
        int from = server.requests().size();
        // The confirm button asks for a code to the stored address, after which the code field
        // appears.
        click(main, "Подтвердить почту");
        until(() -> find(main, "6 цифр из письма") != null);
        assertTrue(texts(main).contains("Код отправлен на " + email + "."));
        code(main, server.mailCode(email), "Подтвердить");
        until(() -> texts(main).contains("Почта подтверждена."));
        List<String> got = since(from);
        assertTrue(got.contains("POST /auth/email/request") && got.contains("POST /auth/email/verify"));
        // After the code is verified the challenge is over, so the confirm button replaces the
        // code field again.
        assertNotNull(find(main, "Подтвердить почту"));
    }

    @Test
    public void deviceTransferMovesSubscriptionToThisPhone() throws Exception {
        String email = email("move");
        File other = new File(app.getFilesDir(), "other-phone");
        other.mkdirs();
        // A second client with its own SecureState in a separate directory plays the first phone
        // that holds the subscription.
        ApiClient firstPhone = new ApiClient(new SecureState(new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return other; }
        }), app);
        firstPhone.email(email);
        firstPhone.verify(server.mailCode(email));
        MainActivity main = open().get();
        ((EditText) find(main, "Электронная почта")).setText(email);
        click(main, "Отправить код");
        until(() -> find(main, "6 цифр из письма") != null);
        code(main, server.mailCode(email), "Войти");
        // Signing in on this phone finds another device active, so the transfer card is shown.
        until(() -> find(main, "Перенос устройства") != null);
        int from = server.requests().size();
        click(main, "Перенести на этот телефон");
        // Taps "Перенести" in the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> find(main, "Продлить подписку") != null);
        assertTrue(texts(main).containsAll(List.of("Подписка", "Подписка перенесена на этот телефон.")));
        assertNull(find(main, "Перенос устройства"));
        assertTrue(since(from).contains("POST /devices/replace"));
        JSONObject active = firstPhone.account().getJSONObject("active_device");
        // After the transfer, the first phone no longer sees itself as the current device.
        assertFalse(active.getBoolean("is_current"));
    }

    @Test
    public void restartSignInAfterExpiredSession() {
        ActivityController<MainActivity> c = open();
        MainActivity main = c.get();
        String email = signIn(main, email("again"));
        // 31 days pass, so the resume's reload fails with an expired session and the restart
        // button appears.
        shift(31 * DAY);
        c.pause().resume();
        until(() -> find(main, "Войти заново") != null);
        assertTrue(texts(main).containsAll(List.of("Вход",
                "Вход на этом телефоне больше не действует. Нажмите «Войти заново».")));
        int from = server.requests().size();
        click(main, "Войти заново");
        until(() -> texts(main).contains("Введите почту, чтобы войти заново."));
        assertNull(find(main, "Войти заново"));
        // Restarting sign-in sends a bootstrap request to the server.
        assertTrue(since(from).contains("POST /auth/bootstrap"));
        signIn(main, email);
        assertNotNull(find(main, "Подписка"));
    }

    @Test
    public void sessionKeptFreshWhileVisible() {
        MainActivity main = main();
        signIn(main, email("fresh"));
        int from = server.requests().size();
        // Thirteen minutes pass on both clocks: two minutes of the access token are left.
        shift(13 * MIN);
        // Runs the main looper's tasks due within 13 minutes, so the visible-screen refresh timer
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(13));
        until(() -> app.sessionDiagnostics().contains("result=ok"));
        assertTrue(since(from).contains("POST /auth/session"));
        // Exactly one session refresh was made.
        assertTrue(app.sessionDiagnostics().startsWith("count=1 "));
    }
}
