/*
 * Holds a shared colour palette and helpers that style views in code. dp converts
 * density-independent units to pixels, shape builds rounded bordered backgrounds from it, and
 * button and input apply both to a Button or an EditText.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.EditText;

final class BrandTheme {

    static final int BACKGROUND = Color.rgb(6, 17, 25);
    static final int PANEL = Color.rgb(18, 32, 43);
    static final int TEXT = Color.rgb(243, 248, 245);
    static final int MUTED = Color.rgb(169, 187, 195);
    static final int GREEN = Color.rgb(98, 224, 109);
    static final int LINE = Color.rgb(53, 83, 88);

    static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds the product, so 54 at density 2.75 gives 148.5, which becomes 149.
        return Math.round(value * density);
    }

    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        // Every shape gets a 1dp border in LINE, whatever its fill.
        drawable.setStroke(dp(context, 1), LINE);
        return drawable;
    }

    static GradientDrawable backdrop() {
        // A diagonal gradient from top-left to bottom-right, with BACKGROUND as the middle stop.
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(10, 36, 39), BACKGROUND, Color.rgb(9, 28, 40)});
    }

    static void button(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(dp(button.getContext(), 54));
        // The first entry matches the disabled state (negated attribute), and the empty array
        // matches everything else. Order matters because the first match wins. A disabled primary
        // button gets dimmed green text.
        ColorStateList text = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{primary ? Color.rgb(55, 91, 60) : MUTED,
                        primary ? BACKGROUND : TEXT});
        button.setTextColor(text);
        // Clearing the tint stops the theme from recolouring the custom background.
        button.setBackgroundTintList(null);
        // GREEN (0x62E06D) at alpha 0x33, about 20% opacity.
        ColorStateList ripple = ColorStateList.valueOf(0x3362E06D);
        GradientDrawable surface = shape(button.getContext(), primary ? GREEN : PANEL, 16);
        // With a null mask, the ripple is clipped to the rounded surface layer.
        button.setBackground(new RippleDrawable(ripple, surface, null));
        // Padding is set after setBackground so the drawable's padding does not replace it.
        button.setPadding(dp(button.getContext(), 16), dp(button.getContext(), 12),
                dp(button.getContext(), 16), dp(button.getContext(), 12));
    }

    static void input(EditText input) {
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setMinHeight(dp(input.getContext(), 54));
        input.setBackgroundTintList(null);
        input.setBackground(shape(input.getContext(), PANEL, 14));
        input.setPadding(dp(input.getContext(), 14), dp(input.getContext(), 12),
                dp(input.getContext(), 14), dp(input.getContext(), 12));
    }
}
