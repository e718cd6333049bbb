/*
 * Guides a user through moving a subscription from a Telegram bot into this app: start the move,
 * confirm it in Telegram, verify an email with a code, then complete it. Every server call goes
 * through run, which locks all buttons, runs the task on the application's account executor and
 * then, on the UI thread, passes the returned migration JSON and a can-start flag to render.
 * render alone decides which controls are visible and what status text shows, driven by the step
 * string from MigrationState. The last rendered JSON is kept in local so the Telegram and complete
 * buttons can read it later.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONObject;

public final class MigrationActivity extends Activity {
    private HbrApplication app;
    private AppScreen screen;
    private TextView status;
    private EditText email;
    private EditText code;
    private Button start;
    private Button telegram;
    private Button check;
    private Button send;
    private Button verify;
    private Button complete;
    /**
     * Holds every button made through button(), so run can disable and re-enable all of them
     * together.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * True from the moment run launches a task until its result is rendered on the UI thread; taps
     * and new tasks are ignored meanwhile.
     */
    private boolean busy;
    /**
     * Last value given to render, null before the first result or when nothing is stored locally.
     */
    private JSONObject local;

    @Override protected void onDestroy() {
        UiFeedback.destroy(this);
        super.onDestroy();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        app = (HbrApplication) getApplication();
        screen = new AppScreen(this, "Перенос из Telegram");

        final LinearLayout migration = screen.card();
        screen.text(migration, "Текущий шаг", 20, true);

        status = screen.status(migration);

        // The JSON returned by the client call becomes the new screen state through run and
        // render.
        start = button(migration, "Начать перенос", () -> run(() -> app.client().startMigration()));

        check = button(migration, "Проверить или продолжить перенос", () -> run(() -> app.client().resumeMigration()));

        telegram = button(migration, "Открыть Telegram для подтверждения", () -> {
            try {
                // This button shows only when the rendered state has confirmation_url, but any
                // failure here (a missing key, null state, or no app able to open the link) is
                // caught and reported in the status line.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MigrationState.telegramUrl(local.getString("confirmation_url")))));
            } catch (final Exception ignored) {
                status.setText("Не удалось открыть Telegram. Проверь наличие Telegram или браузера.");
            }
        });

        email = screen.input(migration, "Почта для перенесённой подписки", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        send = button(migration, "Получить код для переноса", () -> {
            final String value = email.getText().toString().trim();
            // Invalid input is rejected before run, so no request is made and the buttons stay
            // enabled.
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                status.setText("Введи адрес электронной почты.");
                return;
            }
            run(() -> {
                app.client().migrationEmail(value);
                // The screen is rendered from the locally stored migration state, not from the
                // result of the email request.
                return app.client().migrationLocal();
            });
        });

        code = screen.input(migration, "6 цифр из письма", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, true);
        verify = button(migration, "Подтвердить почту для переноса", () -> {
            final String value = code.getText().toString().trim();
            // The code is captured and the field cleared before sending, so it does not stay on
            // screen even if the request fails.
            code.setText("");
            run(() -> app.client().verifyMigrationEmail(value));
        });

        // The confirmation text depends on the state last passed to render; only the positive
        // button triggers completeMigration.
        complete = button(migration, "Завершить перенос", () -> new AlertDialog.Builder(this)
                .setTitle("Перенести подписку в приложение?")
                .setMessage(MigrationState.preservesLegacy(local)
                        ? "Старый ключ сохранится до подтверждённого подключения этого приложения. После переноса вернись на главный экран и подключи VPN. Срок подписки сохранится; автопродление выключится."
                        : "Старые VPN-ключи этой подписки перестанут работать. Доступ будет закреплён за этим приложением на этом телефоне. Срок подписки сохранится; автопродление выключится.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перенести", (dialog, which) -> run(() -> app.client().completeMigration())).show());

        final LinearLayout guide = screen.card();
        screen.text(guide, "Как проходит перенос", 20, true);
        screen.text(guide,
                "1. Начни перенос и подтверди его в своём боте.\n" +
                "2. Вернись сюда и подтверди почту.\n" +
                "3. Заверши перенос отдельной кнопкой.",
                16, false);
        screen.text(guide,
                "Срок подписки сохранится; автопродление будет выключено. Перед завершением приложение покажет, когда отключится старый ключ. Ссылка действует 5 минут.",
                15, false);

        button(screen.content, "Назад", this::finish);
        // Placeholder render with no state; onResume runs right after onCreate and starts a
        // refresh that replaces it.
        render(null, false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including coming back from Telegram: a stored
        // migration with a migration_id is refreshed from the server, otherwise the stored value
        // (possibly null) is shown as is.
        run(() -> {
            final JSONObject current = app.client().migrationLocal();
            return current != null && current.has("migration_id") ? app.client().resumeMigration() : current;
        });
    }

    private Button button(final LinearLayout parent, final String label, final Runnable action) {
        // Passes false as the third argument for the back and check buttons and true for the rest;
        // labels are compared by exact text, so renaming either one changes this.
        final Button created = screen.button(parent, label, !label.equals("Назад") && !label.equals("Проверить или продолжить перенос"), () -> {
            if (!busy) {
                action.run();
            }
        });
        buttons.add(created);
        return created;
    }

    private void render(final JSONObject value, final boolean canStart) {
        local = value;
        final String step = MigrationState.status(value);
        final boolean confirmed = step.equals("telegram_confirmed");
        // The email controls stay visible from Telegram confirmation through ready, so the email
        // can be re-sent at any of these steps.
        final boolean emailStep = confirmed || step.equals("awaiting_email") || step.equals("ready");
        // Start is offered only when the client reports a new migration is allowed and there is no
        // migration or it has reached a terminal state.
        start.setVisibility(canStart && (value == null || MigrationState.terminal(value)) ? View.VISIBLE : View.GONE);
        check.setVisibility(value == null ? View.GONE : View.VISIBLE);
        telegram.setVisibility(value != null && value.has("confirmation_url") && step.equals("awaiting_telegram") ? View.VISIBLE : View.GONE);
        email.setVisibility(emailStep ? View.VISIBLE : View.GONE);
        send.setVisibility(emailStep ? View.VISIBLE : View.GONE);
        // optBoolean yields false when challenge_consumed is absent, so a fresh challenge shows
        // the code input.
        final boolean codeReady = emailStep && value != null && value.has("challenge") && !value.optBoolean("challenge_consumed");
        code.setVisibility(codeReady ? View.VISIBLE : View.GONE);
        verify.setVisibility(codeReady ? View.VISIBLE : View.GONE);
        complete.setVisibility(step.equals("ready") ? View.VISIBLE : View.GONE);

        // No migration and no permission to start means the app already holds an account; the step
        // switch is skipped.
        if (value == null && !canStart) {
            status.setText("В этом приложении уже есть аккаунт. Объединение его с подпиской Telegram не предусмотрено. Текущий аккаунт сохранён.");
            return;
        }
        String message;
        switch (step) {
            case "awaiting_telegram" -> message = "Открой Telegram, подтверди перенос в боте и вернись сюда.";
            case "telegram_confirmed", "awaiting_email" -> message = codeReady
                    ? "Код отправлен. Введи код из последнего письма для переноса."
                    : "Telegram подтверждён. Укажи почту, которая ещё не связана с другим аккаунтом приложения.";
            case "ready" -> message = "Почта подтверждена. Старый ключ пока работает. Для переноса нажми «Завершить перенос».";
            case "completed" -> message = MigrationState.preservesLegacy(value)
                    ? "Подписка перенесена. Вернись на главный экран и подключи VPN. Старый ключ отключается только после подтверждённого подключения приложения или окончания подписки."
                    : "Перенос завершён. Телефон привязан; старые ключи отключены. Вернись назад и нажми «Проверить подписку», затем «Подключить VPN».";
            case "transferring" -> message = MigrationState.preservesLegacy(value)
                    ? "Сервер подготавливает приложение. Старый ключ пока сохраняется в пределах срока подписки. Повтори проверку через несколько секунд."
                    : "Сервер переносит доступ. Повтори проверку через несколько секунд. Старый ключ может уже не работать.";
            case "failed" -> message = "Перенос не завершён. Не создавай новый аккаунт: требуется проверка состояния администратором.";
            case "expired" -> message = "Срок переноса истёк. Можно начать заново.";
            // Also covers any step string not listed above.
            default -> message = value == null
                    ? "Начни перенос до обычной регистрации по почте."
                    : "Результат начала переноса пока неизвестен. Нажми «Проверить или продолжить перенос».";
        }
        try {
            // Expiry is added only for non-terminal states; an instant of 09:05:30 UTC shows as
            // 12:05:30 on a phone set to UTC+3. A missing or unparsable value leaves the message
            // without it.
            if (value != null && !MigrationState.terminal(value) && value.has("migration")) {
                final JSONObject migration = value.getJSONObject("migration");
                final String expires = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
                        .format(Instant.parse(migration.getString("expires_at")));
                message += "\nСрок: " + expires;
            }
        } catch (final Exception ignored) { }
        status.setText(message);
    }

    /**
     * Lets tasks throw checked exceptions; the returned JSON becomes the next rendered state.
     */
    interface Task { JSONObject run() throws Exception; }

    private void run(final Task task) {
        // A call made while another task runs is dropped without notice, for example an onResume
        // refresh during a pending request.
        if (busy) {
            return;
        }
        busy = true;
        for (final Button button : buttons) {
            button.setEnabled(false);
        }
        UiFeedback.start(this);
        status.setText("");
        app.accountExecutor.execute(() -> {
            JSONObject value = null;
            String error = null;
            // An ApiError is mapped through its code; any other exception gets a generic retry
            // message. The local state is then reloaded so the screen still reflects what is
            // stored after a failure.
            try { value = task.run(); } catch (final Exception exception) {
                error = exception instanceof ApiClient.ApiError api
                        ? MainActivity.errorMessage(api.code)
                        : "Нет подтверждённого результата. Проверь интернет и повтори ту же операцию.";
                try { value = app.client().migrationLocal(); } catch (final Exception ignored) { }
            }
            boolean canStart = false;
            // If this check fails, canStart stays false and the start button stays hidden.
            try { canStart = app.client().canStartMigration(); } catch (final Exception ignored) { }
            final JSONObject resolved = value;
            final boolean startable = canStart;
            final String message = error;
            runOnUiThread(() -> {
                // The activity can be destroyed while the background task runs; in that case
                // nothing is touched.
                if (isDestroyed()) {
                    return;
                }
                busy = false;
                UiFeedback.stop(this);
                render(resolved, startable);
                // An error message replaces the step text that render just set.
                if (message != null) {
                    status.setText(message);
                }
                // Buttons are re-enabled only after the new state is rendered, so a tap cannot act
                // on stale visibility.
                for (final Button button : buttons) {
                    button.setEnabled(true);
                }
            });
        });
    }
}
