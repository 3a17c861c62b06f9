/*
 * Builds toasts that show a centered TextView on a rounded, coloured background. The four public
 * methods only pick the colours and, for warning and normal, fix the length to LENGTH_SHORT, then
 * hand over to make. The returned Toast is not shown yet, so the caller must call show().
 */
package toasts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts whose background colour tells the kind apart: red error, amber warning, green success,
 * grey normal.
 */
public class StyledToast {

    public static Toast error(Context context, CharSequence text, int duration) {
        return make(context, text, duration, Color.rgb(0xC6, 0x28, 0x28), Color.WHITE);
    }

    public static Toast warning(Context context, CharSequence text) {
        return make(context, text, Toast.LENGTH_SHORT, Color.rgb(0xFF, 0xB3, 0x00), Color.BLACK);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return make(context, text, duration, Color.rgb(0x2E, 0x7D, 0x32), Color.WHITE);
    }

    public static Toast normal(Context context, CharSequence text) {
        return make(context, text, Toast.LENGTH_SHORT, Color.rgb(0x61, 0x61, 0x61), Color.WHITE);
    }

    private static Toast make(Context context, CharSequence text, int duration, int background, int textColor) {
        // Sizes are given in dp and scaled by the density: at a density of 2 the corner radius is
        // 16 px and the padding is 24 px top and bottom, 48 px left and right.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadius(8 * density);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        // The single-argument setTextSize takes scaled pixels.
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setBackground(shape);
        int pad = Math.round(12 * density);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
