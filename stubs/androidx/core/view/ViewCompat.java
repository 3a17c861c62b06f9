// Stand-in for AndroidX ViewCompat (not served as a jar): nested scrolling switches.
package androidx.core.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewCompat {
    /** A nested scroll from a fling, not from a touch. */
    public static final int TYPE_NON_TOUCH = 1;

    public static void setNestedScrollingEnabled(View view, boolean enabled) {
        view.setNestedScrollingEnabled(enabled);
    }

    /** Of the non-touch type, it ends only that fling's nested scrolling of the list. */
    public static void stopNestedScroll(View view, int type) {
        if (type == TYPE_NON_TOUCH && view instanceof RecyclerView) {
            ((RecyclerView) view).stopNestedFling();
        } else {
            // Non-touch calls stop other views too; AndroidX skips views without typed nested
            // scrolling.
            view.stopNestedScroll();
        }
    }
}
