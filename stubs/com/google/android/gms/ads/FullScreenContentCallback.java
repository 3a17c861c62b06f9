// Stand-in for the Google Mobile Ads SDK (not served as a jar): full-screen ad events.
package com.google.android.gms.ads;

/**
 * The SDK's callback also has impression and click events, which this stub never calls.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdDismissedFullScreenContent() {}
}
