/*
 * Builds modal help dialogs from topic entries in a bundled JSON asset, with every view created in
 * code. A "?" button from button() calls show() with whatever topic its supplier yields at click
 * time. show() resolves that topic through content(), then stacks a scrollable body above a fixed
 * footer; the body holds title, goal, an illustration, numbered steps, result, note and a
 * collapsible FAQ. illustration() picks a mock-up by the entry's "kind" and composes it from the
 * shared helpers, which each append to their parent, so the order of calls is the on-screen order.
 * Any exception raised while building is caught and replaced by a plain error alert.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Visual help dialogs for client screens. */
final class ScreenHelp {

    /**
     * Topic ids for the help screens; content() matches against the ids stored in the asset, not
     * against this array.
     */
    static final String[] TOPICS = {
            "login", "confirm", "connect", "location", "network",
            "subscription", "payment", "split", "suggestions",
            "device", "reserve", "recovery", "migration",
            "support", "update", "notification", "history"
    };

    /**
     * Adds a 48x48 dp "?" button to the end of parent. The supplier is evaluated on every click
     * rather than once here, so a screen can change its topic after the button exists.
     */
    static Button button(Activity activity, LinearLayout parent, Supplier<String> topic) {
        Button help = new Button(activity);
        help.setText("?");
        help.setAllCaps(false);
        help.setContentDescription("Помощь по этому экрану");
        BrandTheme.button(help, false);
        parent.addView(help, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        help.setOnClickListener(v -> show(activity, topic.get()));
        return help;
    }

    /**
     * Maps the running screen's class to a topic id. The checks run in order and the first match
     * wins; any activity not listed falls back to "update".
     */
    static String topic(Activity activity) {
        if (activity instanceof HistoryActivity) return "history";
        if (activity instanceof PaymentActivity) return "payment";
        if (activity instanceof SplitTunnelActivity) return "split";
        if (activity instanceof RecoveryActivity) return "recovery";
        if (activity instanceof MigrationActivity) return "migration";
        if (activity instanceof FeedbackActivity) return "support";
        return "update";
    }

    /**
     * Re-reads and re-parses the whole asset on every call, with no caching, then scans "topics"
     * linearly and returns the first entry whose "id" equals the resolved value. For example,
     * "Подписка" resolves to "subscription", while "payment" matches no case and passes through
     * unchanged. A null argument makes the string switch throw NullPointerException. An entry
     * without "id" makes getString throw JSONException.
     */
    static JSONObject content(Activity activity, String selected) throws Exception {
        // Screen titles map to topic ids; anything else is treated as an id already
        selected = switch (selected) {
            case "Подключение" -> "connect";
            case "Подписка" -> "subscription";
            case "Перенос из Telegram" -> "migration";
            case "Перенос устройства" -> "device";
            case "Вход" -> "login";
            case "Приложения без VPN" -> "split";
            case "О приложении" -> "update";
            case "Восстановление" -> "recovery";
            case "Продление подписки" -> "payment";
            case "Поддержка" -> "support";
            default -> selected;
        };
        try (InputStream stream = activity.getAssets().open("visual-help.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects all bytes before decoding, so a UTF-8 character split across two 4096-byte
            // reads is still decoded correctly.
            for (int n; (n = stream.read(buffer)) != -1; ) output.write(buffer, 0, n);
            JSONArray topics = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("topics");
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = topics.getJSONObject(i);
                if (topic.getString("id").equals(selected)) return topic;
            }
        }
        // Reached only when no entry matches; the stream has already been closed by
        // try-with-resources.
        throw new IllegalArgumentException("Unknown help topic");
    }

    /**
     * Returns null without building anything when the activity is finishing or destroyed, and also
     * after showing the error alert, so callers must accept null. The entry must supply "title",
     * "goal", "steps", "result", "note", "faq", "kind" and "labels"; a missing key throws
     * JSONException and ends in the alert.
     */
    static Dialog show(Activity activity, String topic) {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        try {
            JSONObject help = content(activity, topic);
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = column(activity);
            root.setBackground(BrandTheme.shape(activity, BrandTheme.PANEL, 24));

            ScrollView scroll = new ScrollView(activity);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout content = column(activity);
            content.setPadding(dp(activity, 20), dp(activity, 20), dp(activity, 20), dp(activity, 16));
            scroll.addView(content);
            // Zero height with weight 1 makes the scroll area take only the space left over, so
            // the footer added later always stays visible below it.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            text(content, "НАГЛЯДНАЯ ПОМОЩЬ", 12, true, BrandTheme.GREEN);
            text(content, help.getString("title"), 24, true, BrandTheme.TEXT);
            text(content, help.getString("goal"), 16, false, BrandTheme.MUTED);
            illustration(content, help);
            JSONArray steps = help.getJSONArray("steps");
            // Each step is a row: a 32 dp green badge showing i + 1, then the step text.
            for (int i = 0; i < steps.length(); i++) {
                LinearLayout step = new LinearLayout(activity);
                step.setBaselineAligned(false);
                step.setGravity(Gravity.TOP);
                margin(content, step, 16);
                TextView number = new TextView(activity);
                number.setText(Integer.toString(i + 1));
                number.setTextSize(16);
                number.setTextColor(BrandTheme.BACKGROUND);
                number.setGravity(Gravity.CENTER);
                number.setTypeface(null, Typeface.BOLD);
                number.setMinHeight(dp(activity, 32));
                number.setBackground(BrandTheme.shape(activity, BrandTheme.GREEN, 16));
                step.addView(number, new LinearLayout.LayoutParams(dp(activity, 32),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // text() has already added body with a full-width layout; replacing its params
                // with zero width and weight 1 lets it share the row with the badge. Clearing the
                // padding drops the default 8 dp so the text lines up with the top of the badge.
                TextView body = text(step, steps.getString(i), 16, false, BrandTheme.TEXT);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // A start margin rather than a left margin keeps the 12 dp gap on the correct side
                // in right-to-left layouts.
                params.setMarginStart(dp(activity, 12));
                body.setLayoutParams(params);
                body.setPadding(0, 0, 0, 0);
            }
            LinearLayout result = panel(content, 0xff17362c, 18);
            text(result, "Что получится", 15, true, BrandTheme.GREEN);
            text(result, help.getString("result"), 16, false, BrandTheme.TEXT);
            text(content, help.getString("note"), 15, false, 0xffe9bd70);
            // faqBody is created before the toggle button but added after it, so the button sits
            // above the hints it expands.
            LinearLayout faqBody = column(activity);
            Button faqButton = action(content, "Если не получается  ▾", false);
            faqButton.setContentDescription("Если не получается. Развернуть подсказки");
            content.addView(faqBody);
            JSONArray faq = help.getJSONArray("faq");
            for (int i = 0; i < faq.length(); i++)
                text(faqBody, faq.getString(i), 16, false, BrandTheme.MUTED);
            // Starts collapsed. The listener decides from the current visibility: the first click
            // sees GONE, so open is true, and it shows the hints and switches both the label and
            // the spoken description to "hide".
            faqBody.setVisibility(View.GONE);
            faqButton.setOnClickListener(v -> {
                boolean open = faqBody.getVisibility() != View.VISIBLE;
                faqBody.setVisibility(open ? View.VISIBLE : View.GONE);
                faqButton.setText(open ? "Скрыть подсказки  ▴" : "Если не получается  ▾");
                faqButton.setContentDescription(
                        open ? "Скрыть подсказки" : "Если не получается. Развернуть подсказки");
            });

            LinearLayout footer = column(activity);
            footer.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 16));
            root.addView(footer);
            Button close = action(footer, "Понятно", true);
            close.setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(root);
            // FLAG_SECURE on the dialog window keeps its content out of screenshots and non-secure
            // displays.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The size is applied after show(), using the activity's decor view size. Width is
            // min(decor width − 24 dp, 560 dp) and height is max(180 dp, 88% of decor height). At
            // density 2 with a 1080x2200 px decor, that gives min(1032, 1120) = 1032 px wide and
            // max(360, 1936) = 1936 px tall.
            dialog.show();
            int width = activity.getWindow().getDecorView().getWidth();
            int height = activity.getWindow().getDecorView().getHeight();
            dialog.getWindow().setLayout(Math.min(width - dp(activity, 24), dp(activity, 560)),
                    Math.max(dp(activity, 180), (int) (height * 0.88f)));
            return dialog;
        } catch (Exception e) {
            // The alert covers asset, parsing and layout failures alike; the error itself is not
            // shown.
            new AlertDialog.Builder(activity)
                    .setTitle("Помощь недоступна")
                    .setMessage("Не удалось открыть инструкцию. Вернитесь на экран и попробуйте ещё раз.")
                    .setPositiveButton("Понятно", null)
                    .show();
            return null;
        }
    }

    /**
     * The mock panel and all its children are hidden from accessibility services because it only
     * pictures controls and is not interactive. "labels" is read for every kind, so it must exist
     * even for kinds that ignore it. The default case numbers the labels, joins them with down
     * arrows and styles the last as primary; three labels yield "1 a", ↓, "2 b", ↓, then a green
     * "3 c".
     */
    private static void illustration(LinearLayout content, JSONObject help) throws Exception {
        Activity activity = (Activity) content.getContext();
        LinearLayout panel = panel(content, 0xff0a1822, 16);
        panel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        text(panel, "ПРИМЕР · не нажимается", 12, false, BrandTheme.MUTED);
        String kind = help.getString("kind");
        JSONArray labels = help.getJSONArray("labels");
        switch (kind) {
            case "power" -> {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER);
                panel.addView(row);
                // Two equal-weight cells: i == 0 draws the off-state button with "Нажмите", and i
                // == 1 draws the connected button with the green "VPN работает".
                for (int i = 0; i < 2; i++) {
                    LinearLayout cell = column(activity);
                    row.addView(cell, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    PowerExample power = new PowerExample(activity, i == 1);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dp(activity, 72), dp(activity, 72));
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.topMargin = dp(activity, 16);
                    params.bottomMargin = dp(activity, 8);
                    cell.addView(power, params);
                    text(cell, i == 0 ? "Нажмите" : "VPN работает", 15, true,
                            i == 0 ? BrandTheme.TEXT : BrandTheme.GREEN).setGravity(Gravity.CENTER);
                    if (i == 0) {
                        // The arrow is added to the row after the first cell and before the next
                        // iteration adds the second, which places it between them. Wrap-content
                        // params replace text()'s full width so it takes only its own width.
                        TextView arrow = text(row, "→", 24, false, BrandTheme.GREEN);
                        arrow.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        arrow.setGravity(Gravity.CENTER);
                    }
                }
                text(panel, "Первый раз: разрешите VPN в Android", 14, false,
                        BrandTheme.MUTED);
            }
            case "suggestions" -> {
                for (int i = 0; i < labels.length(); i++) {
                    example(panel, "☐  " + labels.getString(i), false);
                }
            }
            case "mail" -> {
                example(panel, "1  Ваша почта", false);
                example(panel, "Отправить код", true);
                arrow(panel);
                example(panel, "2  Код из письма:  • • • • • •", false);
                example(panel, "Войти", true);
            }
            case "support" -> {
                example(panel, "Вы: опишите проблему", false);
                example(panel, "Поддержка: ответ в этом чате", false);
                text(panel, "☐  Приложить диагностику", 15, false, BrandTheme.MUTED);
                example(panel, "Отправить → подтвердить", true);
            }
            case "subscription" -> {
                text(panel, "Бесплатная / оплаченная", 19, true, BrandTheme.GREEN);
                text(panel, "Дата окончания по времени телефона", 15, false,
                        BrandTheme.MUTED);
                example(panel, "Продлить подписку", true);
            }
            case "notification" -> {
                text(panel, "HBR VPN  ▾", 19, true, BrandTheme.TEXT);
                text(panel, "VPN подключён", 15, false, BrandTheme.MUTED);
                example(panel, "Отключить", true);
            }
            case "split" -> {
                example(panel, "☑  Мой банк — без VPN", false);
                example(panel, "☐  Браузер — через VPN", false);
                text(panel, "Отмечено → обычный интернет", 14, false, BrandTheme.MUTED);
                example(panel, "Сохранить", true);
            }
            default -> {
                for (int i = 0; i < labels.length(); i++) {
                    example(panel, (i + 1) + "  " + labels.getString(i), i == labels.length() - 1);
                    if (i < labels.length() - 1) arrow(panel);
                }
            }
        }
    }

    /**
     * A centred down arrow with no padding, used as a connector between example items.
     */
    private static void arrow(LinearLayout panel) {
        TextView down = text(panel, "↓", 20, false, BrandTheme.GREEN);
        down.setGravity(Gravity.CENTER);
        down.setPadding(0, 0, 0, 0);
    }

    /**
     * Draws a fake button: primary items get a green fill with background-coloured text, and the
     * rest get a dark fill with normal text. The 10 dp value serves as both inner padding and top
     * margin.
     */
    private static void example(LinearLayout panel, String label, boolean primary) {
        TextView item = text(panel, label, 15, true,
                primary ? BrandTheme.BACKGROUND : BrandTheme.TEXT);
        item.setBackground(BrandTheme.shape(panel.getContext(), primary ? BrandTheme.GREEN
                : 0xff1a2d39, 12));
        item.setGravity(Gravity.CENTER);
        int padding = BrandTheme.dp(panel.getContext(), 10);
        item.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        item.setLayoutParams(params);
    }

    /**
     * Adds a vertical box with 12 dp padding and an 18-radius rounded background, placed topDp
     * below the previous child of content.
     */
    private static LinearLayout panel(LinearLayout content, int background, int topDp) {
        LinearLayout panel = column((Activity) content.getContext());
        int pad = BrandTheme.dp(content.getContext(), 12);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(BrandTheme.shape(content.getContext(), background, 18));
        margin(content, panel, topDp);
        return panel;
    }

    private static LinearLayout column(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Appends view at full width with a top margin converted from dp; every vertical gap in the
     * dialog goes through here or through example().
     */
    private static void margin(LinearLayout content, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = BrandTheme.dp(content.getContext(), topDp);
        content.addView(view, params);
    }

    /**
     * The int size passes to setTextSize, which treats it as scaled pixels, so text follows the
     * user's font scale. Each text gets 8 dp of padding above and below and is appended at full
     * width.
     */
    private static TextView text(LinearLayout parent, String value, int size, boolean bold, int color) {
        TextView textView = new TextView(parent.getContext());
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color);
        if (bold) textView.setTypeface(null, Typeface.BOLD);
        int pad = BrandTheme.dp(parent.getContext(), 8);
        textView.setPadding(0, pad, 0, pad);
        parent.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * Appends a full-width themed button with a 48 dp minimum height; accent selects the
     * highlighted style for the closing action.
     */
    private static Button action(LinearLayout parent, String label, boolean accent) {
        Button button = new Button(parent.getContext());
        button.setText(label);
        BrandTheme.button(button, accent);
        button.setMinHeight(BrandTheme.dp(parent.getContext(), 48));
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private static int dp(Activity activity, int value) {
        return BrandTheme.dp(activity, value);
    }

    /**
     * Draws a power-button icon scaled to the view's smaller side. With a 72 dp view at density 2
     * (144 px), the disc radius is 67.68 px, the stroke is 6.48 px and the arc radius is 33.12 px.
     * The arc runs from −48° through 276°, which leaves an 84° gap centred at −90°, the top. The
     * line runs through that gap from cy − 41.76 px down to the centre.
     */
    private static final class PowerExample extends View {
        private final boolean connected;

        PowerExample(Activity activity, boolean connected) {
            super(activity);
            this.connected = connected;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float side = Math.min(getWidth(), getHeight());
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(connected ? BrandTheme.GREEN : 0xff1a2d39);
            canvas.drawCircle(cx, cy, side * 0.47f, paint);
            paint.setColor(connected ? BrandTheme.BACKGROUND : BrandTheme.MUTED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(side * 0.045f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float symbol = side * 0.23f;
            canvas.drawArc(cx - symbol, cy - symbol, cx + symbol, cy + symbol,
                    -48f, 276f, false, paint);
            canvas.drawLine(cx, cy - side * 0.29f, cx, cy, paint);
        }
    }
}
