// Stand-in for the Google Mobile Ads SDK (not served as a jar): banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Width FULL_WIDTH spans the screen; height AUTO_HEIGHT follows the screen height. */
    public static final int FULL_WIDTH = -1, AUTO_HEIGHT = -2;
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    /** A full-width banner about a sixth of its width tall, from 50 to 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp / 6)));
    }

    /** The height in pixels on this screen. */
    int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int dp = height;
        if (height == AUTO_HEIGHT)
            dp = context.getResources().getConfiguration().screenHeightDp > 720 ? 90 : 50;
        return Math.round(dp * density);
    }
}
