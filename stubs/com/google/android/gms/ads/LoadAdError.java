// Stand-in for the Google Mobile Ads SDK (not served as a jar): a failed load (loads never fail here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
