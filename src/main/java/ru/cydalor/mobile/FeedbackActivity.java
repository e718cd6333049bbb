/*
 * Runs a support chat screen. load() fetches the local draft and seen cursor, any unconfirmed
 * send, and a page of messages on the account executor, then merges the messages by id into
 * history, which render() redraws as dated bubbles. A poll repeats load(false) every POLL_MS while
 * the screen is in the foreground. Sending goes through confirm(), which collects diagnostics and
 * shows a dialog, and then submit(), which keeps the request in pendingBody until the server
 * confirms it. Typing saves the draft after a 400 ms pause. Scrolling reports the newest visible
 * reply as seen.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackActivity extends Activity {
    /**
     * Delay between polls. onResume schedules the first one and poll reschedules itself.
     */
    private static final int POLL_MS = 10_000;

    private AppScreen screen; private TextView instruction, status; private EditText message;
    private CheckBox attachDiagnostics;
    private Button send; private LinearLayout conversation; private ScrollView scroll;
    private String selectedThread;
    /**
     * loading stops overlapping loads. sending blocks loads and repeat taps. initialized turns
     * true after the first page is applied. hasPending means the last send was not confirmed.
     * foreground is true between onResume and onPause.
     */
    private boolean loading, sending, initialized, hasPending, foreground;
    /**
     * localAccount stays empty until supportLocal answers, and while it is empty no draft is saved
     * and no reply is marked seen. seenCursor holds the newest reply already reported as seen.
     */
    private String localAccount = ""; private JSONObject seenCursor;
    /**
     * draftLoaded makes local state apply only once. draftEdited records that the user typed.
     * restoringDraft keeps programmatic setText from counting as an edit.
     */
    private boolean draftLoaded, draftEdited, restoringDraft;
    /**
     * Keyed by message id in arrival order, not display order; render() sorts a copy.
     */
    private final LinkedHashMap<String, JSONObject> history = new LinkedHashMap<>();
    /**
     * nextBefore is the paging token for older messages, or null when none remain. metadata is set
     * in the same UI step that sets initialized, so submit(), which is reachable only after
     * initialized, sees it as non-null.
     */
    private String nextBefore; private JSONObject metadata;
    // Body of the last send whose delivery was not confirmed.
    private JSONObject pendingBody;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Separator placed before the first unread reply, used for the first scroll.
     */
    private View firstUnread;
    /**
     * Reply rows mapped to their messages, rebuilt by each render() and scanned by
     * markVisibleReplies().
     */
    private final LinkedHashMap<View, JSONObject> replyViews = new LinkedHashMap<>();
    private final Runnable saveDraft = this::persistDraft;
    private final Runnable poll = new Runnable() {
        // Stops rescheduling once the activity leaves the foreground. onResume starts the chain
        // again.
        public void run() { if (!foreground) return; load(false); handler.postDelayed(this, POLL_MS); }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        AppScreen screen = this.screen = new AppScreen(this, "Поддержка");
        // The scroll view is expected to be the first child of the screen root.
        scroll = (ScrollView) screen.root.getChildAt(0);
        instruction = screen.text(screen.content, "Опишите вопрос или проблему. Если VPN работает плохо, укажите время, оператора и тип сети: Wi-Fi или мобильная. Пароли и коды отправлять не нужно.", 16, false);
        conversation = screen.column(); screen.content.addView(conversation);

        LinearLayout footer = screen.column(); int pad = BrandTheme.dp(this, 12);
        footer.setPadding(pad, pad, pad, pad); footer.setBackgroundColor(BrandTheme.PANEL); screen.root.addView(footer);
        status = screen.status(footer); status.setTag("quiet");
        attachDiagnostics = new CheckBox(this);
        attachDiagnostics.setText("Приложить диагностику");
        attachDiagnostics.setTextColor(BrandTheme.TEXT);
        // Consent survives recreation through onSaveInstanceState.
        attachDiagnostics.setChecked(state != null && state.getBoolean("diagnostics_consent", false));
        footer.addView(attachDiagnostics);
        TextView preview = screen.text(footer, "Что будет отправлено?", 14, false);
        preview.setTextColor(BrandTheme.GREEN);
        preview.setPadding(0, 0, 0, BrandTheme.dp(this, 4));
        preview.setMinHeight(BrandTheme.dp(this, 48));
        preview.setOnClickListener(view -> previewDiagnostics());
        LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.BOTTOM); footer.addView(composer);
        message = screen.input(composer, "Сообщение", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false);
        message.setSingleLine(false); message.setMinLines(1); message.setMaxLines(4); message.setGravity(Gravity.TOP | Gravity.START);
        message.setId(View.generateViewId());
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        message.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Set before the watcher is attached, so restored text does not set draftEdited. In load()
        // neither draft branch then fires, so the restored text stays and the stored draft is not
        // applied.
        if (state != null) message.setText(state.getString("draft", ""));
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (restoringDraft) return;
                draftEdited = true;
                // Each keystroke cancels and re-posts the save, so the draft is written only after
                // 400 ms without typing.
                handler.removeCallbacks(saveDraft); handler.postDelayed(saveDraft, 400);
            }
            public void afterTextChanged(Editable s) {}
        });
        send = screen.button(composer, "Отправить", true, this::confirm);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Send stays disabled until a load succeeds.
        sendParams.setMarginStart(BrandTheme.dp(this, 8)); send.setLayoutParams(sendParams); send.setEnabled(false);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            markVisibleReplies();
            // Reaching the top (y becomes 0 from a positive offset) asks for the previous page, if
            // a token exists.
            if (y == 0 && oldY > 0 && nextBefore != null) load(true);
        });
        load(false);
    }

    private void load(boolean older) {
        // sending also blocks loads so a reload cannot reset the composer mid-send. The token is
        // captured now, before the background work starts.
        if (loading || sending) return; loading = true;
        String before = older ? nextBefore : null;
        ((HbrApplication)getApplication()).accountExecutor.execute(()-> {
            try {
                ApiClient api = ((HbrApplication)getApplication()).client();
                JSONObject localState = api.supportLocal();
                runOnUiThread(() -> {
                    // Later polls still call supportLocal, but the result is ignored after the
                    // first time. If the user typed before it arrived, their text wins and is
                    // saved instead.
                    if (isDestroyed() || draftLoaded) return;
                    localAccount = localState.optString("account_id");
                    seenCursor = localState.optJSONObject("seen");
                    draftLoaded = true;
                    if (!draftEdited && message.length() == 0) {
                        restoringDraft = true;
                        message.setText(localState.optString("draft"));
                        restoringDraft = false;
                    } else if (draftEdited) persistDraft();
                });
                // Any failure in these calls skips the UI update and lands in the outer catch.
                JSONObject pending = api.pendingFeedback();
                JSONObject page = api.supportChat(before);
                String device = Build.MANUFACTURER + " " + Build.MODEL;
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                JSONObject deviceMetadata = new JSONObject()
                        .put("device_model", device).put("android_version", Build.VERSION.RELEASE)
                        .put("app_version", version);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loading = false;
                    metadata = deviceMetadata;
                    try {
                        boolean wasInitialized = initialized;
                        initialized = true;
                        // A JSON null thread_id becomes a Java null, so submit() sends no thread.
                        selectedThread = page.isNull("thread_id") ? null : page.optString("thread_id", null);
                        // A pending send is restored only on the first load. Message and checkbox
                        // are locked so a retry resends the same content.
                        if (!wasInitialized && pending != null) {
                            hasPending = true; pendingBody = pending;
                            message.setText(pending.optString("message"));
                            message.setEnabled(false); attachDiagnostics.setChecked(pending.has("diagnostics"));
                            attachDiagnostics.setEnabled(false);
                        }
                        // Polls of the newest page keep the existing token unless history is
                        // empty. Otherwise each poll would reset the token to the page after the
                        // newest one while the user is scrolling back.
                        if (older || !wasInitialized) nextBefore = page.isNull("next_before") ? null : page.optString("next_before", null);
                        else if (history.isEmpty()) nextBefore = page.isNull("next_before") ? null : page.optString("next_before", null);
                        // Measured before render() so the scroll position can be adjusted
                        // afterward.
                        boolean canScrollDown = scroll.canScrollVertically(1);
                        int containerHeight = screen.content.getHeight(), oldScroll = scroll.getScrollY();
                        boolean added = false; JSONArray messages = page.getJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject item = messages.getJSONObject(i);
                            String id = item.getString("id");
                            // Known ids are not replaced, so a changed copy of an existing message
                            // is not shown.
                            if (!history.containsKey(id)) { history.put(id, item); added = true; }
                        }
                        if (added || !wasInitialized) render();
                        // On the first load, layout is awaited through post, then the view jumps
                        // to the unread separator or to the bottom.
                        if (!wasInitialized) {
                            scroll.post(() -> {
                                if (firstUnread != null) {
                                    Rect rect = new Rect();
                                    firstUnread.getDrawingRect(rect);
                                    screen.content.offsetDescendantRectToMyCoords(firstUnread, rect);
                                    scroll.scrollTo(0, rect.top);
                                } else scroll.fullScroll(View.FOCUS_DOWN);
                                markVisibleReplies();
                            });
                        } else if (added && !older && !canScrollDown) scroll.post(() -> { scroll.fullScroll(View.FOCUS_DOWN); markVisibleReplies(); });
                        else if (older && added) scroll.post(() -> scroll.scrollTo(0, oldScroll + Math.max(0, screen.content.getHeight() - containerHeight)));
                        // While a send is running, its status and button label take precedence.
                        if (!sending) {
                            status.setText(hasPending ? "Отправка не подтверждена. Нажмите «Повторить»." : "");
                            send.setText(hasPending ? "Повторить" : "Отправить"); send.setEnabled(true);
                        }
                    } catch (Exception e) { status.setText("Не удалось показать сообщения. Повторим загрузку автоматически."); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loading = false; status.setText("Нет связи с поддержкой. Повторим загрузку автоматически.");
                    // Send is re-enabled only if an earlier load succeeded.
                    send.setEnabled(initialized && !sending);
                });
            }
        });
    }

    /**
     * Rebuilds every view from history, which also refreshes unread styling after seenCursor
     * moves.
     */
    private void render() {
        instruction.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        conversation.removeAllViews(); replyViews.clear(); firstUnread = null; LocalDate day = null;
        ArrayList<JSONObject> ordered = new ArrayList<>(history.values());
        ordered.sort((left, right) -> {
            // Orders by comparing created_at strings, with id as the tie-breaker.
            int byTime = left.optString("created_at").compareTo(right.optString("created_at"));
            return byTime != 0 ? byTime : left.optString("id").compareTo(right.optString("id"));
        });
        for (JSONObject item : ordered) {
            // Instant.parse throws on a malformed created_at, and load() catches that and shows
            // its display error.
            ZonedDateTime time = Instant.parse(item.optString("created_at")).atZone(ZoneId.systemDefault());
            if (!time.toLocalDate().equals(day)) {
                day = time.toLocalDate();
                // A header is added whenever the local date changes. Today shows a fixed label,
                // other days a Russian long date.
                String label = day.equals(LocalDate.now()) ? "Сегодня" : day.format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru")));
                screen.text(conversation, label, 12, false).setPadding(0, BrandTheme.dp(this,16), 0, BrandTheme.dp(this,8));
            }
            String author = item.optString("author");
            boolean fromCustomer = "customer".equals(author);
            // Only messages not written by the customer can be unread, judged against seenCursor
            // by SupportState.compare.
            boolean unread = !fromCustomer && SupportState.compare(item, seenCursor) > 0;
            if (unread && firstUnread == null) {
                TextView separator = screen.text(conversation, "Новые ответы", 14, true);
                separator.setTextColor(BrandTheme.GREEN); firstUnread = separator;
            }
            LinearLayout row = new LinearLayout(this); row.setGravity(fromCustomer ? Gravity.END : Gravity.START);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.topMargin = BrandTheme.dp(this,8);
            conversation.addView(row, rowParams);
            // Caps the bubble at 82% of the row width, so 400 px gives at most 328 px.
            LinearLayout bubble = new LinearLayout(this) {
                @Override protected void onMeasure(int wSpec, int hSpec) {
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(View.MeasureSpec.getSize(wSpec) * 0.82f), View.MeasureSpec.AT_MOST), hSpec);
                }
            };
            bubble.setOrientation(LinearLayout.VERTICAL); int pad = BrandTheme.dp(this,12);
            bubble.setPadding(pad, BrandTheme.dp(this,8), pad, BrandTheme.dp(this,6));
            bubble.setBackground(BrandTheme.shape(this, fromCustomer ? Color.rgb(25,57,49) : BrandTheme.PANEL, 16));
            row.addView(bubble, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (!fromCustomer) {
                // Only replies are tracked, since only replies move the seen cursor.
                replyViews.put(row, item);
                if (unread) bubble.setBackground(BrandTheme.shape(this, 0xff17362c, 16));
            }
            TextView body = screen.text(bubble, item.optString("message"), 16, false); body.setTextColor(BrandTheme.TEXT);
            body.setGravity(Gravity.START); body.setPadding(0, 0, 0, 0);
            TextView stamp = screen.text(bubble, time.format(DateTimeFormatter.ofPattern("HH:mm")), 11, false);
            stamp.setPadding(0, BrandTheme.dp(this,2), 0, 0); stamp.setGravity(Gravity.END);
            stamp.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void confirm() {
        // Blank or whitespace-only text is ignored. The trimmed text is both shown and sent.
        if (sending || !initialized) return; String body = message.getText().toString().trim(); if (body.isEmpty()) return;
        // sending is held during diagnostics collection to block loads and double taps. It is
        // released before the dialog, and submit() sets it again.
        boolean shareDiagnostics = attachDiagnostics.isChecked(); sending = true; send.setEnabled(false);
        UiFeedback.start(this);
        ((HbrApplication)getApplication()).accountExecutor.execute(() -> {
            try {
                JSONObject pending = pendingBody;
                // A retry reuses the diagnostics of the pending send so the resent request
                // matches. Otherwise diagnostics are collected only when the box is checked.
                JSONObject diagnostics = pending != null ? pending.optJSONObject("diagnostics")
                        : shareDiagnostics ? SupportDiagnostics.collect(this) : null;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    sending = false; send.setEnabled(true);
                    UiFeedback.stop(this);
                    String diagnosticsText = diagnostics == null ? "Диагностика не прикладывается."
                            : "Будет приложена диагностика:\n" + SupportDiagnostics.preview(diagnostics);
                    new AlertDialog.Builder(this)
                            .setTitle("Отправить сообщение?")
                            .setMessage(body + "\n\n" + diagnosticsText)
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Отправить", (dialog, which) -> submit(body, diagnostics))
                            .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    sending = false; send.setEnabled(true); UiFeedback.stop(this);
                    status.setText("Не удалось подготовить диагностику. Можно снять отметку и отправить только сообщение.");
                });
            }
        });
    }

    private void previewDiagnostics() {
        // Collects diagnostics whether or not the box is checked, purely for display. Nothing is
        // sent, and sending stays untouched.
        if (sending) return;
        ((HbrApplication)getApplication()).accountExecutor.execute(() -> {
            try {
                JSONObject pending = pendingBody;
                JSONObject diagnostics = pending != null ? pending.optJSONObject("diagnostics")
                        : SupportDiagnostics.collect(this);
                String text = "С сообщением передаются модель телефона, версия Android и приложения. Сервер добавляет идентификаторы аккаунта и устройства для ответа.\n\nДополнительно, только с вашей отметкой:\n"
                        + (diagnostics == null ? "У ожидающего отправки сообщения диагностики нет." : SupportDiagnostics.preview(diagnostics))
                        + "\n\nБез ключей, кодов, IP-адресов, названий Wi-Fi и истории сайтов. Это просмотр, ничего не отправлено. При подтверждении отправки будет показан окончательный состав.";
                runOnUiThread(() -> {
                    // isFinishing is also checked so no dialog is shown on a closing activity.
                    if (!isDestroyed() && !isFinishing()) new AlertDialog.Builder(this)
                        .setTitle("Состав диагностики").setMessage(text)
                        .setPositiveButton("Понятно", null).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) status.setText("Диагностика сейчас недоступна. Сообщение можно отправить без неё.");
                });
            }
        });
    }

    private void submit(String body, JSONObject diagnostics) {
        // The composer is locked for the whole send. On failure it stays locked so a retry sends
        // the same text.
        sending = true; send.setEnabled(false); message.setEnabled(false); attachDiagnostics.setEnabled(false);
        UiFeedback.select(this, send); UiFeedback.start(this);
        String thread = selectedThread;
        ((HbrApplication)getApplication()).accountExecutor.execute(()-> {
            try {
                // The JSON round-trip copies metadata, so the added thread and diagnostics do not
                // change the shared object.
                JSONObject meta = new JSONObject(metadata.toString());
                if (thread != null) meta.put("thread_id", thread);
                if (diagnostics != null) meta.put("diagnostics", diagnostics);
                // Recorded before the network call, so a failure leaves the full request for the
                // retry path in confirm().
                pendingBody = new JSONObject(meta.toString()).put("message", body);
                ((HbrApplication)getApplication()).client().sendFeedback(body, meta);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Only a confirmed send clears the pending state, unlocks the composer and
                    // reloads to show the new message.
                    sending = false; hasPending = false; pendingBody = null; attachDiagnostics.setChecked(false);
                    attachDiagnostics.setEnabled(true);
                    UiFeedback.stop(this);
                    message.setText(""); message.setEnabled(true); send.setText("Отправить"); send.setEnabled(true);
                    status.setText(""); load(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    sending = false; hasPending = true; UiFeedback.stop(this);
                    send.setText("Повторить"); send.setEnabled(true);
                    // Server errors with a code are shown through MainActivity.errorMessage. Other
                    // failures show a generic retry notice.
                    status.setText(e instanceof ApiClient.ApiError ? MainActivity.errorMessage(((ApiClient.ApiError)e).code) : "Отправка не подтверждена. Нажмите «Повторить»: сообщение не продублируется.");
                });
            }
        });
    }

    private void persistDraft() {
        // Drops any queued debounce so a direct call from onPause or load() does not save twice.
        handler.removeCallbacks(saveDraft);
        // Nothing is saved before local state is known, without an account, or while the box holds
        // a send in progress or a pending send rather than a draft.
        if (!draftLoaded || localAccount.isEmpty() || sending || hasPending) return;
        // Text and account are read on the main thread before handing off.
        String account = localAccount, text = message.getText().toString();
        ((HbrApplication)getApplication()).accountExecutor.execute(() -> {
            try { ((HbrApplication)getApplication()).client().supportDraft(account, text); }
            catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) status.setText("Не удалось сохранить черновик на телефоне."); });
            }
        });
    }

    private void markVisibleReplies() {
        // Replies count as seen only while the window is focused and in the foreground.
        if (!foreground || !hasWindowFocus() || localAccount.isEmpty()) return;
        Rect viewport = new Rect(); if (!scroll.getGlobalVisibleRect(viewport)) return;
        JSONObject newest = seenCursor;
        for (Map.Entry<View, JSONObject> item : replyViews.entrySet()) {
            Rect visible = new Rect(); if (!item.getKey().getGlobalVisibleRect(visible)) continue;
            // Vertical overlap with the viewport. Example at density 1: viewport 100–900 and row
            // 870–1000 give 30, below the 32 dp minimum, so that row is skipped.
            int intersection = Math.min(viewport.bottom, visible.bottom) - Math.max(viewport.top, visible.top);
            if (Rect.intersects(viewport, visible) && intersection >= BrandTheme.dp(this, 32)
                    && SupportState.compare(item.getValue(), newest) > 0) newest = item.getValue();
        }
        // The cursor only moves forward. If no visible reply is newer, nothing is reported.
        if (SupportState.compare(newest, seenCursor) <= 0) return;
        // If building the cursor fails, the old cursor is kept and nothing is reported.
        try { seenCursor = SupportState.cursor(newest); }
        catch (Exception e) {
            return;
        }
        // The local cursor already advanced, so a failed report is not retried until a newer reply
        // becomes visible.
        JSONObject cursor = seenCursor; String account = localAccount;
        ((HbrApplication)getApplication()).accountExecutor.execute(() -> {
            try { ((HbrApplication)getApplication()).client().supportSeen(account, cursor); } catch (Exception ignored) {}
        });
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Read back in onCreate to restore the draft and consent after recreation.
        state.putString("draft", message.getText().toString()); state.putBoolean("diagnostics_consent", attachDiagnostics.isChecked());
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        // Clears any earlier chain first so resuming twice cannot run two polls. The first poll
        // waits a full interval.
        super.onResume(); foreground = true; handler.removeCallbacks(poll); handler.postDelayed(poll, POLL_MS);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        // Posted so visibility is measured after layout when focus returns.
        super.onWindowFocusChanged(focused); if (focused && scroll != null) scroll.post(this::markVisibleReplies);
    }

    /**
     * The draft is saved before foreground is cleared and polling stops.
     */
    @Override protected void onPause() { persistDraft(); foreground=false; handler.removeCallbacks(poll); super.onPause(); }
    @Override protected void onDestroy() {
        // Queued polls and draft saves are dropped. Background results that are still running
        // check isDestroyed before touching views.
        handler.removeCallbacks(poll); handler.removeCallbacks(saveDraft);
        UiFeedback.destroy(this); super.onDestroy();
    }

}
