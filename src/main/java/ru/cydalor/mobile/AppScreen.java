/*
 * Builds a themed, scrolling, single-column page for an activity and provides factory methods that
 * create styled views and add them to a given parent. The constructor must run before any other
 * call: it marks the window secure, installs root as the content view, then adds a header with the
 * app name, a help button and the page title. Later calls to text, button, status, input and card
 * append views below these, in call order. Sizes are given in dp and scaled by the display
 * density.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AppScreen {
    private static final int INK = BrandTheme.TEXT;
    private static final int MUTED = BrandTheme.MUTED;
    private final Activity activity;
    /**
     * Outer column that receives the system window insets as padding.
     */
    final LinearLayout root;
    /**
     * Scrolling column that callers fill; card() always adds its panel here.
     */
    final LinearLayout content;

    AppScreen(Activity activity, String title) {
        this.activity = activity;
        Window window = activity.getWindow();
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A value of 0 clears any system UI visibility flags set earlier on the decor view.
        window.getDecorView().setSystemUiVisibility(0);
        content = column();
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setPadding(dp(24), dp(24), dp(24), dp(32));
        content.setBackground(BrandTheme.backdrop());
        root = column();
        root.setBackground(BrandTheme.backdrop());
        ScrollView scroll = new ScrollView(activity);
        // Stretches content to at least the viewport height, so the backdrop fills the screen on
        // short pages.
        scroll.setFillViewport(true);
        scroll.addView(content);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        // A height of 0 with weight 1 lets the scroll view fill whatever height root has left.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);
        // Padding root by the system window insets keeps the page clear of the status and
        // navigation bars; the insets are returned unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(header);
        // Width 0 with weight 1 gives the app name all the spare header width, which pushes the
        // help button to the end.
        text(header, "HBR VPN", 20, true).setLayoutParams(
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ScreenHelp.button(activity, header, () -> ScreenHelp.topic(activity));
        text(content, title, 28, true);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, at density 2.75, dp(24) gives 66.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout card() {
        LinearLayout view = column();
        view.setPadding(dp(20), dp(20), dp(20), dp(20));
        view.setBackground(BrandTheme.shape(activity, BrandTheme.PANEL, 24));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(20);
        content.addView(view, params);
        return view;
    }

    TextView text(LinearLayout parent, String value, int size, boolean primary) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        // Primary text uses INK and bold; other text uses MUTED.
        view.setTextColor(primary ? INK : MUTED);
        view.setGravity(Gravity.CENTER);
        if (primary) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(10));
        parent.addView(view);
        return view;
    }

    TextView status(LinearLayout parent) {
        // Starts empty; the polite live region lets accessibility services announce later text
        // changes.
        TextView view = text(parent, "", 17, false);
        UiFeedback.status(activity, view);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(dp(52));
        button.setTextColor(primary ? Color.WHITE : INK);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        BrandTheme.button(button, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(button, params);
        // The feedback call runs before the action, so it still happens when the action finishes
        // the activity.
        button.setOnClickListener(v -> {
            UiFeedback.select(activity, button);
            action.run();
        });
        return button;
    }

    EditText input(LinearLayout parent, String hint, int type, boolean sensitive) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setInputType(type);
        field.setSingleLine(true);
        // Sensitive fields do not save their text into instance state, so the value is not
        // restored after the activity is recreated.
        if (sensitive) field.setSaveEnabled(false);
        BrandTheme.input(field);
        parent.addView(field);
        return field;
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
}
