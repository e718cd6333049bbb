/*
 * Shows two cards: one to fetch, show and acknowledge a backup recovery code, and one to submit a
 * saved code to recover the account. Every network action goes through run(), which sets a busy
 * flag, disables all registered buttons, runs a Task on the application's account executor, maps
 * failures to a message and posts that message to the status line on the UI thread. The fetched
 * code lives only in a TextView that is cleared when a new action starts and in onStop, and it is
 * excluded from saved instance state.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class RecoveryActivity extends Activity {
    private HbrApplication app;
    private AppScreen screen;
    private TextView generated, status;
    private EditText entered;
    /**
     * Set by run() until its result has been posted back on the UI thread; checked both in each
     * click handler and in run() itself.
     */
    private boolean busy;
    /**
     * Holds every button made through button(), including "Назад", so all of them are disabled
     * while an action runs.
     */
    private final ArrayList<Button> actions = new ArrayList<>();

    @Override protected void onDestroy() {
        UiFeedback.destroy(this);
        super.onDestroy();
    }

    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        app = (HbrApplication) getApplication();
        screen = new AppScreen(this, "Восстановление аккаунта");
        screen.text(screen.content, "Если почта доступна, входи по коду из письма. "
            + "Если почта потеряна, понадобится заранее сохранённый резервный код.", 16, false);
        status = screen.status(screen.content);

        LinearLayout reserve = screen.card();
        screen.text(reserve, "Сохранить резервный код", 20, true);
        ScreenHelp.button(this, reserve, () -> "reserve");
        screen.text(reserve, "Сделай это заранее. Храни код отдельно от телефона и никому не передавай.", 15, false);
        generated = screen.text(reserve, "", 20, false);
        generated.setTextIsSelectable(true);
        // Keeps the displayed code out of saved instance state, so a recreated activity does not
        // bring it back.
        generated.setSaveEnabled(false);
        button(reserve, "Создать или заменить резервный код", () ->
            new AlertDialog.Builder(this)
                .setTitle("Создать новый резервный код?")
                .setMessage("Предыдущий резервный код перестанет работать. "
                    + "Для этого действия сначала открой «Подписка» → «Подтвердить почту». "
                    + "Новый резервный код сохрани отдельно от телефона.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Создать",
                    (dialog, which) -> createRecoveryCode(true))
                .show());
        // Same request as the confirmed path but with replace set to false.
        button(reserve, "Повторить получение начатого кода",
            () -> createRecoveryCode(false));
        button(reserve, "Я сохранил резервный код", () -> {
            String code = generated.getText().toString();
            // Acknowledging is allowed only while a code is on screen; run() then clears that text
            // before the request goes out.
            if (code.isEmpty()) {
                status.setText("Сначала получи и сохрани резервный код.");
                return;
            }
            run(() -> {
                app.client().acknowledgeRecoveryCode();
                return "Резервный код скрыт. Храни свою копию вне этого телефона.";
            });
        });

        LinearLayout recovery = screen.card();
        screen.text(recovery, "Вернуть доступ к аккаунту", 20, true);
        screen.text(recovery, "Введи ранее сохранённый резервный код. "
            + "Затем потребуется подтвердить доступную почту и перенос устройства.", 15, false);
        entered = screen.input(recovery, "Сохранённый резервный код",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
        button(recovery, "Восстановить по резервному коду", () -> {
            String code = entered.getText().toString();
            // The code is copied into a local and the field is emptied before the request, so the
            // secret does not stay in the input.
            entered.setText("");
            run(() -> {
                app.client().recoverAccount(code);
                return "Код принят. Вернись на главный экран, введи доступную тебе новую почту, "
                    + "получи и подтверди код из письма. Приложение предложит завершить вход. "
                    + "Прежний доступ отключится после вашего подтверждения. "
                    + "На восстановление есть 30 минут.";
            });
        });
        // Also registered in actions, so leaving the screen is blocked while a request is in
        // flight.
        button(screen.content, "Назад", this::finish);
    }

    private void createRecoveryCode(boolean replace) {
        run(() -> {
            // Runs on the executor thread; a missing "recovery_code" key throws, and run() then
            // reports its generic message.
            String code = app.client().recoveryCode(replace).getString("recovery_code");
            // Show the secret only while this screen is in front; onStop clears it again.
            runOnUiThread(() -> {
                // The text is set only if the screen is still alive and focused; otherwise the
                // code is never shown and the returned message tells the user to fetch it again.
                // This post is queued before run()'s own result post, so it is not cleared by it.
                if (!isDestroyed() && !isFinishing() && hasWindowFocus()) generated.setText(code);
            });
            return "Сохрани резервный код отдельно от телефона. При уходе с экрана он будет скрыт. "
                + "Если код не виден, нажми «Повторить получение начатого кода».";
        });
    }

    @Override protected void onStop() {
        generated.setText("");
        entered.setText("");
        super.onStop();
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        // Whether the third argument is true depends on the exact label text, so renaming either
        // of these labels changes that flag.
        Button button = screen.button(parent, label,
            label.equals("Создать или заменить резервный код")
                || label.equals("Восстановить по резервному коду"), () -> {
            if (!busy) action.run();
        });
        actions.add(button);
    }

    private void run(Task task) {
        // A second guard, since createRecoveryCode is also reached from the dialog button, which
        // is not in actions.
        if (busy) return;
        busy = true;
        generated.setText("");
        status.setText("");
        UiFeedback.start(this);
        for (Button button : actions) button.setEnabled(false);
        app.accountExecutor.execute(() -> {
            // Kept when the task throws anything other than ApiClient.ApiError.
            String message = "Нет подтверждённого результата. Проверь интернет и повтори начатое действие.";
            try {
                message = task.run();
            } catch (ApiClient.ApiError e) {
                message = MainActivity.errorMessage(e.code);
            } catch (Exception e) {
                // Other failures keep the generic message.
            }
            String result = message;
            runOnUiThread(() -> {
                // After destruction nothing is touched, and busy stays true for the dead instance.
                if (!isDestroyed()) {
                    busy = false;
                    UiFeedback.stop(this);
                    status.setText(result);
                    for (Button button : actions) button.setEnabled(true);
                }
            });
        });
    }

    /**
     * Returns the message shown in the status line on success.
     */
    interface Task {
        String run() throws Exception;
    }
}
