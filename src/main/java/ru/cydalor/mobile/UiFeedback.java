/*
 * Shows a rotating arc inside the button the user last pressed while an operation runs, and turns
 * a status TextView into a panel that hides itself when empty and shows new text as a toast.
 * Callers record the button with select; start then swaps the button's text for the spinner plus
 * the old label, and stop puts the old label back. destroy clears both per-activity maps. Both
 * maps hold activities as weak keys, so they do not keep a finished activity reachable.
 */
package ru.cydalor.mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.WeakHashMap;

/** In-button progress spinner and status feedback. */
final class UiFeedback {
    /**
     * Holds at most one spinner per activity, because start always stops the previous one first.
     */
    private static final WeakHashMap<Activity, Spinner> spinning = new WeakHashMap<>();
    private static final WeakHashMap<Activity, Button> clicked = new WeakHashMap<>();

    /**
     * Only remembers the button. Nothing is drawn until start is called.
     */
    static void select(Activity activity, Button button) {
        clicked.put(activity, button);
    }

    static void start(Activity activity) {
        stop(activity);
        // Because the button is removed here, each select serves one start. A second start without
        // a new select just stops the spinner.
        Button button = clicked.remove(activity);
        if (button == null) return;
        Spinner spinner = new Spinner(button);
        spinning.put(activity, spinner);
        // The object replacement character is drawn as the spinner.
        SpannableString label = new SpannableString("\ufffc  " + spinner.label);
        label.setSpan(new ImageSpan(spinner, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(label);
        spinner.animation.start();
    }

    static void stop(Activity activity) {
        Spinner spinner = spinning.remove(activity);
        if (spinner != null) {
            spinner.animation.cancel();
            // Restores the exact CharSequence captured when the spinner was built.
            spinner.button.setText(spinner.label);
        }
    }

    static void destroy(Activity activity) {
        stop(activity);
        clicked.remove(activity);
    }

    static void status(Activity activity, TextView status) {
        // Visibility is set here for the current text, because the watcher only reacts to later
        // changes.
        status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(BrandTheme.TEXT);
        status.setTypeface(null, android.graphics.Typeface.BOLD);
        status.addTextChangedListener(new TextWatcher() {
            private String last = "";

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String current = text.toString();
                status.setVisibility(current.isEmpty() ? View.GONE : View.VISIBLE);
                status.setBackground(current.isEmpty() ? null : BrandTheme.shape(activity,
                        BrandTheme.PANEL, 12));
                // New non-empty text is also shown as a toast, unless the view is tagged "quiet"
                // or the window has no focus.
                if (!"quiet".equals(status.getTag()) && !current.isEmpty()
                        && !current.equals(last) && activity.hasWindowFocus()) {
                    Toast.makeText(activity, current, Toast.LENGTH_LONG).show();
                }
                // last is updated even when no toast is shown, so the same text set twice in a row
                // never toasts the second time.
                last = current;
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }

    private static final class Spinner extends Drawable {
        final Button button;
        final CharSequence label;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Sweeps the start angle from 0 to 360 every 900 ms, repeating forever. Each update
         * invalidates the button so the span is redrawn.
         */
        final ValueAnimator animation = ValueAnimator.ofFloat(0, 360);
        float angle;

        Spinner(Button button) {
            this.button = button;
            label = button.getText();
            // The drawable is a 20 dp square, which the image span uses as its size.
            int size = BrandTheme.dp(button.getContext(), 20);
            setBounds(0, 0, size, size);
            paint.setColor(button.getCurrentTextColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            animation.setDuration(900);
            animation.setRepeatCount(ValueAnimator.INFINITE);
            animation.addUpdateListener(animator -> {
                angle = (float) animator.getAnimatedValue();
                button.invalidate();
            });
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws a 250-degree arc inset by 3 pixels, which keeps the 3-pixel stroke inside the
            // bounds.
            canvas.drawArc(3, 3, getBounds().right - 3, getBounds().bottom - 3,
                    angle, 250, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
