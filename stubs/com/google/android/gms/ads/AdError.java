// Stand-in for the Google Mobile Ads SDK (not served as a jar): an ad failure.
package com.google.android.gms.ads;

public class AdError {
    /**
     * The message is dropped here, while the SDK's AdError keeps it for getMessage.
     */
    public AdError(String message) {
    }
}
