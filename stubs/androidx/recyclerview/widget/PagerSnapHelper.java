// Stand-in for AndroidX PagerSnapHelper (not served as a jar): when a drag or fling ends, settles on one page.
package androidx.recyclerview.widget;

import android.view.ViewConfiguration;

public class PagerSnapHelper extends RecyclerView.OnFlingListener {
    private RecyclerView list;

    public void attachToRecyclerView(RecyclerView recyclerView) {
        list = recyclerView;
        recyclerView.setOnFlingListener(this);
    }

    /** A fling goes to the next page in its direction; a slow release to the page showing most. */
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        int page = list.first;
        if (page < 0) {
            return false;
        }
        int velocity = list.vertical() ? velocityY : velocityX;
        if (Math.abs(velocity) >= ViewConfiguration.get(list.getContext()).getScaledMinimumFlingVelocity()) {
            page += velocity > 0 ? 1 : 0;
        } else if ((list.offset - list.startOf(page)) * 2 > list.sizeOf(page)) {
            page++;
        }
        list.settleTo(page);
        return true;
    }
}
