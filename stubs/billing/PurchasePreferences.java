// Stand-in for the app's billing library (not served): the stored "ads removed" state. Nothing
// is ever bought here; only a test's own call to setAdsRemoved marks ads removed.
package billing;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchasePreferences {
    private static final String PREFS = "ARpreferences";
    private static final String KEY = "adsRemoved";

    private final SharedPreferences prefs;

    public PurchasePreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAdsRemoved() {
        return prefs.getBoolean(KEY, false);
    }

    /** What the billing helper records purchases in. */
    public PurchasePreferences getBillingConfig() {
        return this;
    }

    /** For tests only. */
    public static void setAdsRemoved(Context context, boolean removed) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY, removed).commit();
    }
}
