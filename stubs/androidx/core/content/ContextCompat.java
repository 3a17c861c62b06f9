// Stand-in for AndroidX ContextCompat (not served as a jar): colour lookup.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // No pre-API-23 fallback here, unlike AndroidX.
        return context.getColor(id);
    }
}
