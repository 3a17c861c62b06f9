// Stand-in for the Google Mobile Ads SDK (not served as a jar): a request with network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;

public class AdRequest {
    private final HashMap extras;

    private AdRequest(HashMap extras) {
        this.extras = extras;
    }

    public Bundle getNetworkExtrasBundle(Class adapterClass) {
        return (Bundle) extras.get(adapterClass);
    }

    public static class Builder {
        private final HashMap extras = new HashMap();

        public Builder addNetworkExtrasBundle(Class adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap(extras));
        }
    }
}
