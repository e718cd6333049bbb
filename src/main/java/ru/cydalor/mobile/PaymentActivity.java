/*
 * Screen for buying a subscription extension: it loads the server's plan list, lets the user pick
 * one, confirms it in a dialog, starts a payment through the app client and opens the returned
 * confirmation link in a browser. Every network call goes through run, which sets busy, disables
 * the action buttons, runs the task on the application's account executor and re-enables
 * everything on the UI thread. Results reach the views only through render and renderLocal. The
 * last checkout is shared state: while it is non-terminal, picking a plan or starting a payment is
 * refused and the user is sent to the resume action instead.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentActivity extends Activity {

    private HbrApplication app;
    private AppScreen screen;
    private TextView total, status;
    private LinearLayout plans, loading;
    private TextView loadingText;
    /**
     * Set only by a tariff button tap and cleared whenever plans reload; confirmSelected does
     * nothing while it is null.
     */
    private JSONObject selectedPlan;
    /**
     * Kept so a tap can restyle every option; each button's tag is its plan object.
     */
    private final ArrayList<Button> tariffButtons = new ArrayList<>();
    private Button refresh, pay, resume, continuePayment;
    /**
     * Cleared at the start of every renderLocal and set only for a pending payment that carries a
     * confirmation_url, so the pay button never opens a stale link.
     */
    private String confirmationUrl;
    /**
     * Last checkout returned by the server; null means no payment has been started.
     */
    private JSONObject checkout;
    /**
     * Read and written on the UI thread; true from the start of run until its finally block posts
     * the reset.
     */
    private boolean busy;

    @Override
    protected void onDestroy() {
        UiFeedback.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        app = (HbrApplication) getApplication();
        screen = new AppScreen(this, "Продление подписки");

        LinearLayout info = screen.card();
        screen.text(info, "Одно устройство · Без автопродления", 16, true);
        screen.text(info,
                "Оплаченные дни добавятся к подписке. Результат оплаты "
                        + "проверит сервер.",
                15,
                false);
        screen.text(info,
                "Если страница оплаты не открывается, отключите VPN и "
                        + "попробуйте ещё раз. После оплаты вернитесь в "
                        + "приложение.",
                16,
                true);
        status = screen.status(info);

        // Asks the server for the current state of the started payment, reusing the same order,
        // and shows the answer.
        resume = button(info, "Проверить или продолжить платёж",
                () -> run(() -> render(app.client().resumePayment())));
        pay = button(info, "Открыть страницу оплаты", () -> {
            if (confirmationUrl != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(CheckoutState.paymentUrl(confirmationUrl))));
                } catch (Exception exception) {
                    status.setText("Не удалось открыть страницу оплаты. "
                            + "Проверь наличие браузера и повтори.");
                }
            }
        });
        pay.setVisibility(View.GONE);

        LinearLayout choose = screen.card();
        screen.text(choose, "Выберите срок", 23, true);
        refresh = button(choose, "Обновить тарифы", this::loadPlans);
        loading = new LinearLayout(this);
        loading.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(this);
        int spinnerSize = BrandTheme.dp(this, 24);
        loading.addView(spinner, new LinearLayout.LayoutParams(
                spinnerSize, spinnerSize));
        loadingText = screen.text(loading, "Загружаем тарифы…", 16, false);
        loadingText.setPadding(BrandTheme.dp(this, 12), 0, 0, 0);
        // Polite live region: accessibility services announce loading text changes without
        // interrupting speech.
        loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        loading.setVisibility(View.GONE);
        choose.addView(loading);
        plans = screen.column();
        choose.addView(plans);
        total = screen.text(choose, "Выберите тариф", 20, true);
        continuePayment = screen.button(choose, "Перейти к оплате", true,
                this::confirmSelected);
        // Stays disabled until a tariff is tapped.
        continuePayment.setEnabled(false);
        screen.text(choose,
                "Оплата откроется в браузере",
                14,
                false);
        button(screen.content, "Оплаты и начисления",
                () -> startActivity(new Intent(this, HistoryActivity.class)));
        button(screen.content, "Назад", this::finish);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a task is still running, run below returns at once, so this refresh is skipped
        // entirely.
        if (!busy) {
            showLoading("Загружаем данные…");
        }
        run(() -> {
            JSONObject latest = app.client().checkout();
            // A started payment that is not yet terminal is re-queried through resumePayment, so
            // the status shown after returning from the browser is current.
            if (latest != null && latest.has("payment_id")
                    && !CheckoutState.terminal(latest)) {
                latest = app.client().resumePayment();
            }
            final JSONObject verifiedCheckout = latest;
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    checkout = verifiedCheckout;
                    renderLocal();
                }
            });
            // Plans are loaded in the same worker only when no payment is in progress; otherwise
            // only the payment status is shown.
            if (latest == null || CheckoutState.terminal(latest)) {
                loadPlansInWorker();
            }
        });
    }

    /**
     * Wraps every tap so it is ignored while busy; only the button titled "Открыть страницу
     * оплаты" gets the primary style.
     */
    private Button button(LinearLayout parent, String text, Runnable action) {
        return screen.button(parent, text, text.equals("Открыть страницу оплаты"),
                () -> {
            if (!busy) {
                action.run();
            }
        });
    }

    private void showLoading(String text) {
        loadingText.setText(text);
        loading.setVisibility(View.VISIBLE);
    }

    private void loadPlans() {
        if (busy) {
            return;
        }
        showLoading("Загружаем тарифы…");
        run(this::loadPlansInWorker);
    }

    /**
     * Runs on the worker thread. A response without a "plans" array throws here and is reported by
     * run.
     */
    private void loadPlansInWorker() throws Exception {
        // The old selection is dropped before the fetch, so a plan from an earlier list can never
        // be confirmed.
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                showLoading("Загружаем тарифы…");
                selectedPlan = null;
                continuePayment.setEnabled(false);
            }
        });
        JSONArray plansJson = app.client().plans().getJSONArray("plans");
        runOnUiThread(() -> {
            if (isDestroyed()) {
                return;
            }
            plans.removeAllViews();
            tariffButtons.clear();
            selectedPlan = null;
            continuePayment.setEnabled(false);
            total.setText("Выберите тариф");
            try {
                for (int index = 0; index < plansJson.length(); index++) {
                    JSONObject plan = plansJson.getJSONObject(index);
                    String label = plan.getString("title") + " — "
                            + plan.getInt("duration_days") + " дн., "
                            + CheckoutState.price(plan.getLong("amount_minor"));
                    // One plan in another currency aborts the whole list; the catch below removes
                    // the buttons already added.
                    if (!"RUB".equals(plan.getString("currency"))) {
                        throw new IllegalArgumentException();
                    }
                    // Label is the day count and price, for example "30 дней     " followed by the
                    // formatted amount.
                    Button option = screen.button(plans,
                            plan.getInt("duration_days")
                                    + " дней     "
                                    + CheckoutState.price(plan.getLong("amount_minor")),
                            false, () -> {
                        if (busy) {
                            return;
                        }
                        // Choosing is blocked while an earlier payment is unfinished, so a second
                        // order is not created.
                        if (checkout != null && !CheckoutState.terminal(checkout)) {
                            status.setText("Сначала проверь уже начатый платёж. "
                                    + "Новый платёж пока не создаётся.");
                            return;
                        }
                        selectedPlan = plan;
                        try {
                            total.setText("К оплате   "
                                    + CheckoutState.price(plan.getLong("amount_minor")));
                        } catch (Exception exception) {
                            // If the amount cannot be read, the selection is undone and continue
                            // stays disabled.
                            selectedPlan = null;
                            return;
                        }
                        for (Button other : tariffButtons) {
                            // Identity comparison: only the button tagged with this exact plan
                            // object is highlighted.
                            BrandTheme.button(other, other.getTag() == plan);
                        }
                        continuePayment.setEnabled(true);
                    });
                    option.setTag(plan);
                    tariffButtons.add(option);
                }
                if (plansJson.length() == 0) {
                    status.setText("Доступных тарифов пока нет.");
                }
            } catch (Exception exception) {
                plans.removeAllViews();
                status.setText("Не удалось прочитать тарифы сервера.");
            }
        });
    }

    /**
     * The checkout guard is repeated because a payment may have started after the plan was chosen.
     */
    private void confirmSelected() {
        if (busy || selectedPlan == null) {
            return;
        }
        if (checkout != null && !CheckoutState.terminal(checkout)) {
            status.setText("Сначала проверь уже начатый платёж.");
            return;
        }
        // Captured now, so the dialog starts the plan the user confirmed even if a reload clears
        // selectedPlan first.
        JSONObject plan = selectedPlan;
        new AlertDialog.Builder(this)
                .setTitle("Подтвердить оплату?")
                .setMessage(total.getText() + "\nОплата разовая. Банковские данные "
                        + "вводятся на странице платёжного сервиса.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Продолжить", (dialog, which) ->
                    run(() -> render(app.client().startPayment(plan)))).show();
    }

    /**
     * May be called from the worker thread; the update is posted to the UI thread and dropped once
     * the activity is destroyed.
     */
    private void render(JSONObject next) {
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                checkout = next;
                renderLocal();
            }
        });
    }

    /**
     * UI thread only. The link and pay button are reset first, and only the pending branch below
     * restores them.
     */
    private void renderLocal() {
        confirmationUrl = null;
        pay.setVisibility(View.GONE);
        resume.setVisibility(checkout == null ? View.GONE : View.VISIBLE);
        if (checkout == null) {
            status.setText("");
            return;
        }
        try {
            JSONObject response = checkout.optJSONObject("response");
            // A checkout without a response means payment creation has no known result yet.
            if (response == null) {
                status.setText("Результат создания платежа пока неизвестен. "
                        + "Нажми «Проверить или продолжить платёж»: повтор "
                        + "использует тот же заказ.");
                return;
            }
            JSONObject payment = response.getJSONObject("payment");
            String paymentStatus = payment.getString("status");
            if ("succeeded".equals(paymentStatus)) {
                // The payment can succeed before the server has extended the subscription; applied
                // is true only when subscription_update is "applied".
                boolean applied = "applied".equals(
                        payment.getString("subscription_update"));
                JSONObject subscription = response.getJSONObject("subscription");
                String subscriptionStatus;
                // Any status other than the three known ones is shown as no valid access.
                switch (subscription.getString("status")) {
                    case "active":
                        subscriptionStatus = "активна";
                        break;
                    case "expired":
                        subscriptionStatus = "истекла";
                        break;
                    case "revoked":
                        subscriptionStatus = "доступ отозван";
                        break;
                    default:
                        subscriptionStatus = "нет действующего доступа";
                        break;
                }
                // expires_at must be an ISO-8601 instant for Instant.parse; it is shown as
                // day.month.year hour:minute in the device time zone, and a JSON null shows a
                // dash.
                String expiry = subscription.isNull("expires_at")
                        ? "—"
                        : DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.parse(
                                subscription.getString("expires_at")));
                status.setText(applied
                        ? getString(R.string.payment_applied, subscriptionStatus,
                        expiry)
                        : "Оплата подтверждена. Сервер ещё обновляет "
                        + "подписку. Повтори проверку позже.");
                return;
            }
            if ("canceled".equals(paymentStatus)) {
                status.setText("Платёж отменён. Можно выбрать тариф заново.");
                return;
            }
            // Every status other than succeeded and canceled is treated as awaiting payment.
            status.setText("Ожидается оплата: "
                    + CheckoutState.price(payment.getLong("amount_minor"))
                    + ". Возврат из браузера сам по себе не подтверждает оплату.");
            if (!payment.isNull("confirmation_url")) {
                confirmationUrl = CheckoutState.paymentUrl(
                        payment.getString("confirmation_url"));
                pay.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            status.setText("Ответ платежа не прошёл проверку. "
                    + "Проверь статус повторно.");
        }
    }

    /**
     * Must be called on the UI thread because it touches views; a call while busy is dropped
     * without any message.
     */
    private void run(Task task) {
        if (busy) {
            return;
        }
        busy = true;
        refresh.setEnabled(false);
        resume.setEnabled(false);
        pay.setEnabled(false);
        UiFeedback.start(this);
        status.setText("");
        app.accountExecutor.execute(() -> {
            try {
                task.run();
            } catch (Exception exception) {
                // API errors map through their code; any other failure, such as a network
                // exception, gets a generic message telling the user not to start a new payment.
                String message = exception instanceof ApiClient.ApiError
                        ? MainActivity.errorMessage(
                                ((ApiClient.ApiError) exception).code)
                        : "Нет ответа сервера. Уже начатый платёж сохранён; "
                                + "повтори проверку, не создавая новый.";
                try {
                    // After a failure the checkout is fetched again so the saved payment state
                    // stays visible; an error here is ignored.
                    render(app.client().checkout());
                } catch (Exception ignored) {
                }
                // Posted after render's post, so the error message overwrites the status text that
                // renderLocal sets.
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        status.setText(message);
                    }
                });
            } finally {
                // Always posted, success or failure, so busy is cleared and the controls come back
                // unless the activity is gone.
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        busy = false;
                        loading.setVisibility(View.GONE);
                        UiFeedback.stop(this);
                        refresh.setEnabled(true);
                        resume.setEnabled(true);
                        pay.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Lets task lambdas throw checked exceptions, which run catches and turns into a status
     * message.
     */
    interface Task {
        void run() throws Exception;
    }
}
