// Stand-in for AndroidX ViewCompat (not served as a jar): nested scrolling switches.
package androidx.core.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class t0_2 {
    /** setNestedScrollingEnabled */
    public static void C0(View view, boolean enabled) {
        view.setNestedScrollingEnabled(enabled);
    }

    /** stopNestedScroll of a type: type 1 (fling) on the list ends that fling's nested scrolling. */
    public static void M0(View view, int type) {
        if (type == 1 && view instanceof RecyclerView) {
            ((RecyclerView) view).stopNestedFling();
        } else {
            view.stopNestedScroll();
        }
    }
}
