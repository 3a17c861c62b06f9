/*
 * Always applies the fixed standard banner size, whatever the activity.
 */
package banner;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Sizes the inline banner, the last fallback of the banner chain.
 */
public class InlineBannerHelper {

    public static void applyAdSize(Activity activity, AdView adView) {
        adView.setAdSize(AdSize.BANNER);
    }
}
