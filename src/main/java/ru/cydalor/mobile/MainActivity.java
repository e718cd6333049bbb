/*
 * Builds the main screen: a connection card whose power button starts or stops the VPN service, a
 * server-choice card, and an account card rebuilt from the client's state. While the screen is
 * resumed, a 500 ms tick repaints the connection from CydaLorService's static fields. Once per
 * exit, the tick also starts a location lookup over the VPN network. Every account action goes
 * through run, which runs a Task on the application's account executor, reloads localUiState and,
 * when the scope allows, the account, and hands both to render on the UI thread. render chooses
 * sign-in, device transfer or subscription content, and their buttons call run again, so each
 * action ends with a freshly built card.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

/**
 * Main screen: the connection card with the power button, the account card that follows the
 * session state (sign-in, subscription or device transfer) and the way to every other screen.
 * Only one account task runs at a time, guarded by busy.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult checks, so only the VPN consent result leads to connect
     * or to the canceled message.
     */
    private static final int VPN_CONSENT = 1;

    private HbrApplication app;
    private AppScreen screen;
    private final PowerIndicator power = new PowerIndicator();
    /**
     * Bound to the main looper, so tick and each of its reposts run on the UI thread where the
     * views are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView connection, location, notifications, status;
    private Button notificationsHelp, exit, restart;
    private CheckBox exitEnabled;
    private LinearLayout account;
    /**
     * Kept in a field because the help button added in render reads it when pressed, so help
     * follows the card shown at that moment.
     */
    private String accountTitle = "Вход";
    /**
     * The exit a location lookup was last started for; it is reset to null on disconnect, so the
     * next connection looks the place up again even on the same exit.
     */
    private String locatedExit;
    /**
     * busy is set in run and cleared in run's UI callback; run and chooseExit return at once while
     * it is set, so taps during a task are dropped, not queued.
     */
    private boolean busy, resumed;
    private final Runnable tick = new Runnable() {
        // The chain stops once the screen is paused. onResume starts a new one.
        @Override public void run() {
            if (!resumed) return;
            showConnection();
            handler.postDelayed(this, 500);
        }
    };

    /** User message for an ApiClient.ApiError code; unknown codes get the general message. */
    static String errorMessage(String code) {
        // A Java switch on a String throws NullPointerException for a null code, so callers pass
        // the code of a thrown ApiError.
        return switch (code) {
            case "PHONE_OFFLINE" -> "Нет подключения к интернету. Проверьте сеть и повторите.";
            case "CLOCK_SKEW" -> "Время на телефоне расходится с сервером. Включите автоматическое время и повторите.";
            // These three codes share the message that points at the "Войти заново" button, but
            // isExpired makes run show that button only for the first two.
            case "SESSION_EXPIRED", "INVALID_SESSION", "ACCESS_REVOKED" ->
                    "Вход на этом телефоне больше не действует. Нажмите «Войти заново».";
            case "ACCOUNT_LINK_REQUIRED" -> "Сначала войдите по почте на главном экране.";
            case "SUBSCRIPTION_EXPIRED" -> "Подписка не активна. Продлите её, чтобы подключить VPN.";
            case "DEVICE_NOT_ACTIVE" -> "Подписка сейчас закреплена за другим устройством. Перенесите её на этот телефон.";
            case "DEVICE_REVOKED" -> "Подписка перенесена на другое устройство. VPN на этом телефоне отключён.";
            case "STATE_CHANGED" -> "Данные аккаунта изменились. Повторите действие.";
            case "TRANSFER_PENDING" -> "Перенос ещё выполняется. Нажмите кнопку переноса ещё раз через несколько секунд.";
            case "TRANSFER_FAILED" -> "Перенос не удался. Повторите попытку.";
            case "LOCAL_CODE_FORMAT" -> "Код из письма состоит из шести цифр.";
            case "LOCAL_RECOVERY_CODE_FORMAT" -> "Резервный код состоит из 32 латинских букв и цифр от 2 до 7.";
            case "MIGRATION_IN_PROGRESS" -> "Сначала завершите перенос из Telegram.";
            case "MIGRATION_ACCOUNT_EXISTS" -> "Перенос из Telegram доступен только до входа по почте.";
            case "MIGRATION_NOT_STARTED" -> "Перенос из Telegram ещё не начат.";
            case "MIGRATION_NOT_READY" -> "Перенос ещё не подтверждён в Telegram.";
            case "MIGRATION_EMAIL_REQUIRED" -> "Сначала получите код на почту для переноса.";
            case "RECOVERY_CODE_NOT_REQUESTED" -> "Сначала создайте резервный код.";
            case "RECOVERY_REQUIRES_NEW_SIGN_IN" -> "Восстановление по коду доступно только до входа в аккаунт на этом телефоне.";
            case "PAYMENTS_DISABLED" -> "Оплата в приложении временно недоступна.";
            case "PAYMENT_ALREADY_PENDING" -> "Уже есть начатый платёж. Проверьте или продолжите его.";
            case "PAYMENT_NOT_STARTED" -> "Платёж ещё не создан. Выберите тариф.";
            case "PLAN_CHANGED" -> "Тариф изменился. Выберите его заново.";
            case "INVALID_PAYMENT_URL" -> "Адрес страницы оплаты не прошёл проверку.";
            case "RATE_LIMITED" -> "Слишком много попыток. Подождите немного и повторите.";
            case "SERVICE_UNAVAILABLE" -> "Сервис временно недоступен. Повторите позже.";
            case "VPN_UNAVAILABLE" -> "VPN-серверы временно недоступны.";
            // CydaLorService recognises this text by its first words.
            case "VPN_STATUS_UNKNOWN" -> "Не удалось проверить состояние VPN.";
            case "VPN_ADMISSION_EXPIRED" -> "Допуск к VPN истёк. Подключаемся заново.";
            case "VPN_KEY_PENDING", "VPN_PREPARING" -> "Сервер готовит подключение. Повторим автоматически.";
            case "EXIT_SELECTION_UNAVAILABLE" -> "Выбор сервера сейчас недоступен. Сервер выбирается автоматически.";
            case "INVALID_RESPONSE", "UNEXPECTED_REDIRECT", "HTTP_ERROR" ->
                    "Сервер ответил неожиданно. Повторите позже.";
            default -> "Не удалось выполнить действие. Повторите попытку.";
        };
    }

    @Override protected void onDestroy() {
        UiFeedback.destroy(this);
        power.stop();
        super.onDestroy();
    }

    /**
     * Views are created in the order they appear: status line, connection card, server card,
     * account card, then the navigation buttons.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        app = (HbrApplication) getApplication();
        screen = new AppScreen(this, getString(R.string.title));
        // AboutActivity and AutomaticUpdates treat any other package id as a trial install.
        if (!"ru.cydalor.mobile".equals(getPackageName())) {
            screen.text(screen.content, getString(R.string.development_scope), 14, false);
        }
        status = screen.status(screen.content);

        LinearLayout vpn = screen.card();
        screen.text(vpn, "Подключение", 20, true);
        // Each help button gets a supplier, read when tapped, giving the help topic key.
        ScreenHelp.button(this, vpn, () -> "connect");
        View button = new View(this);
        button.setBackground(power);
        button.setContentDescription("Подключить или отключить VPN");
        button.setOnClickListener(view -> toggle());
        // The power drawable gets a square 160 dp view, centered, 12 dp below the card title.
        int size = BrandTheme.dp(this, 160);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        params.topMargin = BrandTheme.dp(this, 12);
        vpn.addView(button, params);
        connection = screen.text(vpn, "", 17, true);
        location = screen.text(vpn, "", 15, false);
        ScreenHelp.button(this, vpn, () -> "location");
        notifications = screen.text(vpn, "Уведомления выключены: состояние VPN не будет видно "
                + "в шторке телефона.", 14, false);
        notificationsHelp = ScreenHelp.button(this, vpn, () -> "notification");

        LinearLayout network = screen.card();
        screen.text(network, "Сервер VPN", 20, true);
        ScreenHelp.button(this, network, () -> "network");
        exitEnabled = new CheckBox(this);
        exitEnabled.setText("Выбирать сервер вручную");
        exitEnabled.setTextColor(BrandTheme.TEXT);
        exitEnabled.setTextSize(16);
        exitEnabled.setOnCheckedChangeListener((box, checked) -> {
            // Unticked by the user (not by showExit following the stored value): back to automatic.
            boolean untick = !checked && ExitChoice.enabled(this);
            // Stored before showExit, because showExit reads the stored flag to set the box and
            // the button's visibility.
            ExitChoice.enabled(this, checked);
            // showExit sets the box to the value just stored, and CompoundButton only calls this
            // listener when the state changes, so this does not loop.
            showExit();
            // Index 0 is the entry showExit names when no server is preferred; going through
            // selectExit also makes a running VPN reconnect.
            if (untick) selectExit(0);
        });
        network.addView(exitEnabled);
        exit = screen.button(network, "", false, this::chooseExit);
        // Called once here so the exit button gets its text and visibility before the first tick
        // or task.
        showExit();

        account = screen.card();
        // Hidden until a run ends with an expired-session code; its task goes through run, so the
        // card is rebuilt as the sign-in form afterwards.
        restart = screen.button(screen.content, "Войти заново", true,
                () -> run(() -> {
                    app.client().restartSignIn();
                    return "Введите почту, чтобы войти заново.";
                }));
        restart.setVisibility(View.GONE);
        screen.button(screen.content, "Приложения без VPN", false,
                () -> startActivity(new Intent(this, SplitTunnelActivity.class)));
        screen.button(screen.content, "Восстановление аккаунта", false,
                () -> startActivity(new Intent(this, RecoveryActivity.class)));
        screen.button(screen.content, "О приложении", false,
                () -> startActivity(new Intent(this, AboutActivity.class)));
    }

    @Override protected void onStart() {
        super.onStart();
        // The application re-arms this on every entry into the app, so the check runs once per
        // entry rather than on every return to this screen.
        if (app.consumeUpdateEntry()) {
            AutomaticUpdates.check(this, update -> {
                // A null update means the check found nothing to offer, and no dialog is shown.
                if (update != null) AutomaticUpdates.show(this, update);
            });
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Read again on every resume, so a change in the system notification setting shows as soon
        // as the user returns.
        boolean enabled = getSystemService(NotificationManager.class).areNotificationsEnabled();
        notifications.setVisibility(enabled ? View.GONE : View.VISIBLE);
        notificationsHelp.setVisibility(enabled ? View.GONE : View.VISIBLE);
        handler.post(tick);
        // An empty task: its null message leaves the status blank, but run still reloads the
        // account state and rebuilds the card on each resume, unless a task is already running.
        run(() -> null);
    }

    @Override protected void onPause() {
        // The flag stops a tick from rescheduling itself, and removeCallbacks drops the one
        // already posted.
        resumed = false;
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void showConnection() {
        // The power drawable follows the service's button state on each tick.
        power.show(CydaLorService.buttonState());
        String notice = CydaLorService.exitNotice;
        // The exit notice, when present, goes on a second line under the service's display text.
        connection.setText(notice.isEmpty() ? CydaLorService.display
                : CydaLorService.display + "\n" + notice);
        // Disconnected: the location is cleared and locatedExit reset, so reconnecting triggers a
        // fresh lookup.
        if (!CydaLorService.connected) {
            locatedExit = null;
            location.setText("");
            return;
        }
        // Looked up once per connection and again after the exit changes.
        if (CydaLorService.selectedExit.equals(locatedExit)) return;
        Network tunnel = null;
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        // The last network with VPN transport wins; none is found while the tunnel is not up yet.
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                tunnel = candidate;
            }
        }
        // locatedExit stays unchanged here, so the next tick tries again until the tunnel network
        // appears.
        if (tunnel == null) return;
        // Set before the asynchronous lookup, so ticks arriving while it runs do not start a
        // second one.
        locatedExit = CydaLorService.selectedExit;
        location.setText("Определяем местоположение…");
        Network lookup = tunnel;
        // The lookup runs on the application's location executor and is given the tunnel network;
        // an empty city or any exception ends as the "not determined" text.
        app.locationExecutor.execute(() -> {
            String city = "";
            try {
                city = IpLocation.lookup(lookup);
            } catch (Exception ignored) {
                // The line below says that the place is unknown.
            }
            String shown = city.isEmpty() ? "Местоположение не определено" : "Вы в сети как: " + city;
            runOnUiThread(() -> {
                // The result is dropped if the activity is gone or the VPN disconnected while the
                // lookup ran.
                if (!isDestroyed() && CydaLorService.connected) location.setText(shown);
            });
        });
    }

    private void toggle() {
        // A non-null running service means the button acts as disconnect.
        if (CydaLorService.running != null) {
            startService(new Intent(this, CydaLorService.class).setAction(CydaLorService.DISCONNECT));
            return;
        }
        // VpnService.prepare returns null once the user has already granted VPN consent, otherwise
        // the intent for the system consent dialog.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            connect();
            return;
        }
        try {
            startActivityForResult(consent, VPN_CONSENT);
        } catch (ActivityNotFoundException error) {
            status.setText(getString(R.string.vpn_permission_canceled));
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != VPN_CONSENT) return;
        if (result == RESULT_OK) connect();
        else status.setText(getString(R.string.vpn_permission_canceled));
    }

    private void connect() {
        status.setText("");
        // The status line is cleared of any earlier permission message before the service is
        // started with the CONNECT action as a foreground service.
        startForegroundService(new Intent(this, CydaLorService.class).setAction(CydaLorService.CONNECT));
    }

    private void showExit() {
        String preferred = ExitChoice.preferred(this);
        // An empty preferred id is shown as the first name in NAMES; any other id is turned into
        // its label by ExitChoice.name.
        exit.setText("Сервер: " + (preferred.isEmpty() ? ExitChoice.NAMES[0] : ExitChoice.name(preferred)));
        // The client switches the choice off when the server refuses it.
        exitEnabled.setChecked(ExitChoice.enabled(this));
        exit.setVisibility(ExitChoice.enabled(this) ? View.VISIBLE : View.GONE);
    }

    private void chooseExit() {
        // Ignored while an account task runs, since the choice itself is sent through run.
        if (busy) return;
        String preferred = ExitChoice.preferred(this);
        int current = 0;
        // current ends as the index whose id equals the stored preference, or 0 when none matches;
        // with a match at index 2 the dialog opens with the third name checked.
        for (int index = 0; index < ExitChoice.IDS.length; index++) {
            if (ExitChoice.IDS[index].equals(preferred)) current = index;
        }
        new AlertDialog.Builder(this).setTitle("Сервер VPN")
                .setSingleChoiceItems(ExitChoice.NAMES, current, (dialog, index) -> {
                    // Picking a name closes the dialog and applies it at once, with no confirm
                    // step.
                    dialog.dismiss();
                    selectExit(index);
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void selectExit(int index) {
        run(() -> {
            // The list index is passed as is; the client maps it to a server.
            app.client().selectExit(index);
            // Only a running service is asked to reconnect; otherwise the choice
            // applies on the next connection.
            if (CydaLorService.running == null) return "Сервер выбран.";
            startService(new Intent(this, CydaLorService.class)
                    .setAction(CydaLorService.RECONFIGURE));
            return "Сервер выбран. VPN переподключается.";
        });
    }

    /**
     * Runs the task on the account executor, then reloads the account state and rebuilds the
     * account card. The returned string, or the error's message, becomes the status text.
     */
    private void run(Task task) {
        if (busy) return;
        busy = true;
        // UiFeedback is started here and stopped only in the UI callback below.
        UiFeedback.start(this);
        status.setText("");
        app.accountExecutor.execute(() -> {
            String message;
            boolean expired = false;
            JSONObject local = null, body = null;
            try {
                message = task.run();
            } catch (ApiClient.ApiError error) {
                // An ApiError becomes its user message; SESSION_EXPIRED or INVALID_SESSION also
                // marks the session expired so the restart button shows.
                message = errorMessage(error.code);
                expired = isExpired(error.code);
            } catch (Exception error) {
                // Any other failure, such as a network exception, gets the general no-answer
                // message.
                message = "Нет подтверждённого ответа сервера. Проверьте интернет и повторите.";
            }
            // The state reload runs even after a failed task, so the card always reflects what the
            // server and the stored state now say.
            try {
                local = app.client().localUiState();
                String scope = local.getString("scope");
                // After a recovery the session stays recovery_only; once the new address is
                // confirmed, the account card offers the transfer to this phone.
                if ("full".equals(scope) || "recovery_only".equals(scope)
                        && local.optBoolean("email_confirmed")) body = app.client().account();
            } catch (ApiClient.ApiError error) {
                // The task's message wins; a load error is shown only when the task gave none, as
                // with the empty task from onResume.
                if (message == null) message = errorMessage(error.code);
                // Either step can mark the session expired.
                expired |= isExpired(error.code);
            } catch (Exception error) {
                if (message == null) message = "Не удалось загрузить данные аккаунта. Проверьте интернет.";
            }
            // Effectively final copies for the UI lambda.
            String result = message;
            JSONObject state = local, loaded = body;
            boolean restartNeeded = expired;
            runOnUiThread(() -> {
                // If the activity is gone, nothing is touched and busy stays set on the dead
                // instance.
                if (isDestroyed()) return;
                busy = false;
                UiFeedback.stop(this);
                restart.setVisibility(restartNeeded ? View.VISIBLE : View.GONE);
                // A null state means localUiState failed, so the card keeps its previous content.
                if (state != null) render(state, loaded);
                showExit();
                // A null result leaves the status line as cleared when the task started.
                if (result != null) status.setText(result);
            });
        });
    }

    private static boolean isExpired(String code) {
        // ACCESS_REVOKED shares their message in errorMessage but does not make the restart button
        // appear.
        return code.equals("SESSION_EXPIRED") || code.equals("INVALID_SESSION");
    }

    private void render(JSONObject local, JSONObject body) {
        // The card is rebuilt from scratch on every render.
        account.removeAllViews();
        JSONObject active = body == null ? null : body.optJSONObject("active_device");
        // No account body means sign-in; an active device whose is_current is false means
        // transfer; anything else, including a missing active_device, means subscription.
        accountTitle = body == null ? "Вход"
                : active != null && !active.optBoolean("is_current") ? "Перенос устройства" : "Подписка";
        screen.text(account, accountTitle, 20, true);
        ScreenHelp.button(this, account, () -> accountTitle);
        // Dispatch follows the title string just chosen, so the two must stay in step.
        if (body == null) signIn(local);
        else if (accountTitle.equals("Перенос устройства")) transfer();
        else subscription(local, body);
    }

    private void signIn(JSONObject local) {
        if (local.optBoolean("migration_pending")) {
            screen.text(account, getString(R.string.migration_resume_help), 15, false);
        }
        screen.text(account, "Введите почту: пришлём код для входа.", 15, false);
        EditText email = screen.input(account, "Электронная почта",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        // The address is prefilled from the stored state.
        email.setText(local.optString("email"));
        screen.button(account, "Отправить код", !local.optBoolean("challenge_pending"), () -> {
            String address = email.getText().toString().trim();
            // Checked against Android's Patterns.EMAIL_ADDRESS before any request; a mismatch
            // shows a hint and no task runs.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                status.setText("Введите адрес электронной почты.");
                return;
            }
            run(() -> {
                app.client().email(address);
                return "Код отправлен на " + address + ".";
            });
        });
        // The code field appears only once the stored state says a code was requested.
        if (local.optBoolean("challenge_pending")) code("Войти", "Вы вошли в аккаунт.");
        screen.button(account, getString(R.string.migration_title), false,
                () -> startActivity(new Intent(this, MigrationActivity.class)));
    }

    /**
     * Shared by sign-in and email confirmation, which differ only in the button label and the
     * success message.
     */
    private void code(String label, String done) {
        EditText code = screen.input(account, "6 цифр из письма",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, true);
        ScreenHelp.button(this, account, () -> "confirm");
        screen.button(account, label, true, () -> {
            String value = code.getText().toString().trim();
            // Cleared before the request, so the code does not stay on screen.
            code.setText("");
            run(() -> {
                app.client().verify(value);
                return done;
            });
        });
    }

    private void transfer() {
        screen.text(account, "Подписка сейчас закреплена за другим устройством. Перенесите её "
                + "на этот телефон: на прежнем устройстве VPN отключится.", 15, false);
        // Confirmed in a dialog first; Cancel closes it without running any task.
        screen.button(account, "Перенести на этот телефон", true, () -> new AlertDialog.Builder(this)
                .setTitle("Перенести подписку на этот телефон?")
                .setMessage("VPN на прежнем устройстве перестанет работать.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перенести", (dialog, which) -> run(() -> {
                    app.client().transfer();
                    return "Подписка перенесена на этот телефон.";
                })).show());
    }

    private void subscription(JSONObject local, JSONObject body) {
        JSONObject subscription = body.optJSONObject("subscription");
        String state = subscription == null ? "" : subscription.optString("status");
        // A missing or JSON-null expires_at gives an empty date; otherwise the ISO instant is
        // shown as day, month, year, hours and minutes in the phone's time zone.
        String expiry = subscription == null || subscription.isNull("expires_at") ? ""
                : DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
                .format(Instant.parse(subscription.optString("expires_at")));
        screen.text(account, switch (state) {
            case "active" -> "Подписка активна до " + expiry;
            case "expired" -> "Подписка истекла " + expiry;
            case "revoked" -> "Доступ отозван";
            // A missing subscription or any unlisted status reads as no active subscription.
            default -> "Нет действующей подписки";
        }, 17, true);
        String notice = subscription == null ? "" : SubscriptionNotice.message(subscription, "");
        // The notice line is added only when SubscriptionNotice returns text.
        if (!notice.isEmpty()) screen.text(account, notice, 15, false);
        screen.button(account, "Продлить подписку", true,
                () -> startActivity(new Intent(this, PaymentActivity.class)));
        if (local.optBoolean("challenge_pending")) {
            code("Подтвердить", "Почта подтверждена.");
        } else {
            // The sensitive-action code that RecoveryActivity asks for before a new reserve code.
            screen.button(account, "Подтвердить почту", false, () -> run(() -> {
                // getString throws when the stored email is missing; inside the task this ends as
                // run's general no-answer message.
                app.client().email(local.getString("email"));
                return "Код отправлен на " + local.getString("email") + ".";
            }));
        }
        // The support label changes when the account reports an unread reply.
        screen.button(account, body.optBoolean("support_unread") ? "Поддержка · новый ответ"
                : "Поддержка", false, () -> startActivity(new Intent(this, FeedbackActivity.class)));
    }

    /** Runs off the UI thread. The returned string, if any, becomes the status text. */
    interface Task {
        /**
         * Checked exceptions are allowed; run turns an ApiError into its user message and any
         * other exception into the general no-answer message.
         */
        String run() throws Exception;
    }
}
