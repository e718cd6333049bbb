/*
 * Screen that lists the account's payments and credits, fetched page by page from the API. load()
 * requests one page from the current offset on the shared account executor. On the UI thread it
 * then adds a card for each entry not yet shown, updates the status line and moves the offset
 * forward. The busy flag keeps only one request in flight. The single button loads further pages
 * and retries after failure, and it is hidden once the server reports no next offset.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryActivity extends Activity {
    /**
     * Entry ids already rendered, so overlapping pages or a retried page never produce duplicate
     * cards.
     */
    private final HashSet<String> shown = new HashSet<>();
    private AppScreen screen; private LinearLayout items; private TextView status; private Button more;
    /**
     * offset is the server-supplied start of the next page and begins at 0; busy blocks re-entry
     * while a request runs.
     */
    private int offset; private boolean busy;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new AppScreen(this, "Оплаты и начисления");
        screen.text(screen.content, "Здесь показаны оплаты, бесплатный доступ, подаренные дни и возвраты. Срок действующей подписки указан на основном экране.", 16, false);
        status = screen.status(screen.content); items = screen.column(); screen.content.addView(items);
        // The same button starts the first load, fetches later pages and retries failures.
        more = screen.button(screen.content, "Загрузить историю", false, this::load);
        screen.button(screen.content, "Назад", false, this::finish);
        load();
    }
    private void load() {
        // A tap during a running request is ignored. Otherwise the button is disabled and progress
        // feedback starts until done() or failed().
        if (busy) return; busy = true; more.setEnabled(false); more.setText("Загружаем…"); UiFeedback.select(this, more); UiFeedback.start(this);
        ((HbrApplication) getApplication()).accountExecutor.execute(() -> {
            try {
                // Network call made off the UI thread; any exception here goes to the outer catch
                // and shows the failure state.
                JSONObject page = ((HbrApplication) getApplication()).client().accountHistory(offset);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the request ran, so no views are
                    // touched in that case.
                    if (isDestroyed()) return;
                    try {
                        JSONArray entries = page.getJSONArray("items");
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            // HashSet.add returns false for an id that is already shown, which
                            // skips that entry.
                            if (shown.add(entry.getString("id"))) add(entry);
                        }
                        // The empty message appears only when no cards exist at all; otherwise the
                        // server notice is shown, or an empty string if there is none.
                        status.setText(items.getChildCount() == 0 ? "Оплат и начислений пока нет." : page.optString("notice"));
                        // A null next_offset marks the last page and keeps the offset. Otherwise
                        // the offset advances, for example to 20, and the next tap requests from
                        // 20.
                        boolean last = page.isNull("next_offset");
                        offset = last ? offset : page.getInt("next_offset");
                        done(); more.setText("Показать ещё"); more.setVisibility(last ? View.GONE : View.VISIBLE);
                    } catch (Exception ignored) { failed(); }
                });
            } catch (Exception ignored) { runOnUiThread(() -> { if (!isDestroyed()) failed(); }); }
        });
    }
    /**
     * Shared by the success and failure paths to release the busy flag, stop the progress feedback
     * and re-enable the button.
     */
    private void done() { busy = false; UiFeedback.stop(this); more.setEnabled(true); }
    /**
     * Cards added before a parse error stay on screen; the retry reuses the same offset, and the
     * shown set stops duplicates.
     */
    private void failed() { done(); status.setText("Не удалось загрузить историю. Проверьте интернет и повторите попытку."); more.setText("Повторить загрузку"); }
    /**
     * Builds one padded card for an entry and adds it to the list; missing kind, id-independent
     * fields such as created_at, or a bad date throw, which the caller turns into the failure
     * state.
     */
    private void add(JSONObject entry) throws Exception {
        LinearLayout card = screen.column(); int pad = BrandTheme.dp(this, 16); card.setPadding(pad, pad, pad, pad); card.setBackground(BrandTheme.shape(this, BrandTheme.PANEL, 16));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT); cardParams.topMargin = pad; items.addView(card, cardParams);
        String kindLabel, statusLabel; String kind = entry.getString("kind");
        // Any unlisted kind, including "payment", is labelled as a subscription payment.
        switch (kind) { case "gift": kindLabel = "Подаренные дни"; break; case "bonus": kindLabel = "Бонусные дни"; break; case "refund": kindLabel = "Возврат оплаты"; break; case "trial": kindLabel = "Бесплатный пробный доступ"; break; default: kindLabel = "Оплата подписки"; }
        screen.text(card, kindLabel, 18, true);
        // created_at must be an ISO-8601 instant; it is shown in the device's time zone as
        // day.month.year hours:minutes.
        screen.text(card, Instant.parse(entry.getString("created_at")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")), 14, false);
        // Amounts arrive in minor units and are divided by 100 in Russian locale formatting, so
        // 49900 shows as "499,00 ₽".
        if (!entry.isNull("amount_minor")) screen.text(card, String.format(new Locale("ru"), "%.2f ₽", entry.getLong("amount_minor") / 100d), 18, true);
        // optString gives an empty string when status is missing, which falls to the default
        // label.
        switch (entry.optString("status")) {
            case "pending": statusLabel = "Ожидает оплаты или подтверждения"; break;
            case "succeeded": case "applied": statusLabel = "Подтверждено"; break;
            case "refunded": statusLabel = "Оплата возвращена"; break;
            case "canceled": statusLabel = "Отменено"; break;
            case "manual_review": statusLabel = "Возврат подтверждён; срок доступа уточняется"; break;
            default: statusLabel = "Статус уточняется";
        }
        screen.text(card, statusLabel, 15, false);
        // Credited days are shown only for applied entries that carry them. Applied payments
        // without a day count get an explanatory note instead.
        if (entry.optBoolean("applied") && !entry.isNull("days")) screen.text(card, "Добавлено дней: " + entry.getInt("days"), 16, false);
        else if (kind.equals("payment") && entry.optBoolean("applied")) screen.text(card, "Точное количество начисленных дней для этой старой оплаты не сохранено.", 14, false);
    }
    @Override protected void onDestroy() { UiFeedback.destroy(this); super.onDestroy(); }
}
