// Stand-in for AndroidX LinearLayoutManager (not served as a jar): picks the list's axis and reports its first visible row.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int orientation;
    RecyclerView list;

    /**
     * reverseLayout is ignored here; in AndroidX, true lays rows out from the end.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    public int findFirstVisibleItemPosition() {
        return list == null ? -1 : list.first;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (list != null) {
            list.requestLayout();
        }
    }

    /** Nothing is prefetched here. */
    public void setItemPrefetchEnabled(boolean enabled) {
    }
}
