// Stand-in for AndroidX AppCompatActivity (not served as a jar): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** Requests a window feature (for example Window.FEATURE_NO_TITLE). */
    public boolean supportRequestWindowFeature(int featureId) {
        // Skips the AppCompat delegate AndroidX uses.
        return requestWindowFeature(featureId);
    }
}
