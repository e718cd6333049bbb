/*
 * Draws a circular status badge: a disc in the panel color, an outline ring, and an open arc with
 * a vertical stroke through its gap, all in one color that follows a phase string. show() picks a
 * target color for the phase and starts a ValueAnimator whose listener writes progress and color
 * and calls invalidateSelf, so draw() repaints from those shared fields. For "connecting" the
 * animator loops forever, pulsing the ring and rotating an extra arc; for other phases it fades
 * once to the target color. stop() cancels any animator and clears the phase.
 */
package ru.cydalor.mobile;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class PowerIndicator extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;
    private String phase = "";
    private int color = BrandTheme.MUTED;

    void show(String nextPhase) {
        // Repeating the current phase keeps the running animation; because stop() resets phase to
        // "", a show() after stop() always restarts.
        if (nextPhase.equals(phase)) return;
        stop();
        phase = nextPhase;
        int target = BrandTheme.MUTED;
        // Any phase other than "error", "connected" or "connecting" falls back to the muted color.
        if (nextPhase.equals("error")) target = 0xFFFF7F7F;
        else if (nextPhase.equals("connected") || nextPhase.equals("connecting")) target = BrandTheme.GREEN;
        // The fade starts from whatever color is showing now, which may be a half-finished earlier
        // fade, since stop() leaves color untouched.
        int from = color;
        // With system animations off, the color jumps straight to the target and progress keeps
        // its last value, so a "connecting" arc is drawn without moving.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            color = target;
            invalidateSelf();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(nextPhase.equals("connecting") ? 1600 : 350);
        if (nextPhase.equals("connecting")) animator.setRepeatCount(ValueAnimator.INFINITE);
        int to = target;
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            // In "connecting" the color switches to the target at once and only the alpha and arc
            // move; other phases blend, e.g. progress 0.5 gives the color halfway between from and
            // to.
            color = nextPhase.equals("connecting")
                ? to
                : (int) new ArgbEvaluator().evaluate(progress, from, to);
            invalidateSelf();
        });
        animator.start();
    }

    void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = "";
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
        // The 5 px inset keeps the stroke inside the bounds; 200×160 bounds give a radius of 75.
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f - 5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BrandTheme.PANEL);
        // Forces full opacity whatever alpha byte the panel color carries.
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.035f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        // Alpha runs from 100 to 200 once per cycle: progress 0 gives 150, 0.25 gives 200, 0.75
        // gives 100.
        if (phase.equals("connecting")) paint.setAlpha((int) (100 + (Math.sin(progress * Math.PI * 2) + 1) * 50));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setAlpha(255);
        // The 80° arc starts at the top (-90°) and turns one full circle per 1600 ms cycle.
        if (phase.equals("connecting"))
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                progress * 360 - 90, 80, false, paint);
        float icon = radius * 0.31f;
        paint.setStrokeWidth(radius * 0.065f);
        // Sweeping 276° clockwise from -48° ends at 228°, leaving an 84° gap centred on the top.
        canvas.drawArc(new RectF(cx - icon, cy - icon, cx + icon, cy + icon), -48, 276, false, paint);
        // The stroke runs from 1.2 icon radii above the centre down to 0.15 above it, crossing the
        // arc's gap.
        canvas.drawLine(cx, cy - icon * 1.2f, cx, cy - icon * .15f, paint);
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
