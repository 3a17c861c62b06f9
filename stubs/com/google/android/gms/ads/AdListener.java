// Stand-in for the Google Mobile Ads SDK (not served as a jar): banner load events.
package com.google.android.gms.ads;

/**
 * Only two events here; the SDK's AdListener also has open, close, click and impression callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError adError) {}
}
