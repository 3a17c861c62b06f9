// Stand-in for AndroidX RecyclerView (not served as a jar): lays out, binds, recycles and scrolls rows.
package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LinearLayoutManager layout;
    private OnFlingListener flingListener;
    private final ArrayList listeners = new ArrayList();
    private ArrayList active = new ArrayList();
    private final ArrayList pool = new ArrayList();
    // Measured size along the scroll axis of each position seen so far
    private final HashMap sizes = new HashMap();
    private int state, estimate, total, pending = -1, crossSpec, mainSize;
    private boolean measured, filling, flingNested;
    private ValueAnimator animator;
    private float lastPos, velocity;
    private long lastTime;
    int offset;
    int first = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public void setAdapter(Adapter newAdapter) {
        recycleAll();
        pool.clear();
        sizes.clear();
        if (adapter != null) {
            adapter.owner = null;
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.owner = this;
        }
        reset();
    }

    private void reset() {
        offset = 0;
        fill();
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LinearLayoutManager manager) {
        stopScroll();
        recycleAll();
        if (layout != null) {
            layout.list = null;
        }
        layout = manager;
        if (layout != null) {
            layout.list = this;
        }
        reset();
    }

    public LinearLayoutManager getLayoutManager() {
        return layout;
    }

    /**
     * Ignored here; AndroidX uses a fixed size to avoid relayout of the list itself when the
     * adapter changes.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    /**
     * Ignored here, so changes show at once; AndroidX animates them with a default animator unless
     * null is set.
     */
    public void setItemAnimator(ItemAnimator itemAnimator) {
    }

    public void setOnFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        listeners.add(listener);
    }

    public void stopScroll() {
        stopAnimation();
        setState(SCROLL_STATE_IDLE);
    }

    public void scrollToPosition(int position) {
        stopScroll();
        pending = position;
        fill();
        requestLayout();
    }

    /**
     * Here this is a fixed 250 ms decelerating slide to the row's start, clamped to the ends;
     * AndroidX runs a speed-based smooth scroller.
     */
    public void smoothScrollToPosition(int position) {
        settleTo(position);
    }

    /** stopNestedScroll of the fling type: the rest of the running fling no longer reaches the parent. */
    public void stopNestedFling() {
        flingNested = false;
    }

    boolean vertical() {
        return layout == null || layout.orientation == LinearLayoutManager.VERTICAL;
    }

    int sizeOf(int position) {
        Integer size = (Integer) sizes.get(position);
        return size != null ? size : estimate;
    }

    int startOf(int position) {
        int start = 0;
        for (int p = 0; p < position; p++) {
            start += sizeOf(p);
        }
        return start;
    }

    private int clamp(int pixels) {
        return Math.max(0, Math.min(pixels, total - mainSize));
    }

    void settleTo(int position) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        position = Math.max(0, Math.min(position, count - 1));
        animateBy(clamp(startOf(position)) - offset, 250);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (Object listener : listeners.toArray()) {
                ((OnScrollListener) listener).onScrollStateChanged(this, newState);
            }
        }
    }

    private void stopAnimation() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    private void animateBy(final int distance, int duration) {
        stopAnimation();
        if (distance == 0) {
            setState(SCROLL_STATE_IDLE);
            return;
        }
        setState(SCROLL_STATE_SETTLING);
        flingNested = true;
        final ValueAnimator anim = ValueAnimator.ofInt(0, distance);
        final int[] done = {0};
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            int now = (Integer) a.getAnimatedValue();
            int step = now - done[0];
            done[0] = now;
            scrollStep(step, 1);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == anim) {
                    animator = null;
                    setState(SCROLL_STATE_IDLE);
                }
            }
        });
        animator = anim;
        anim.start();
    }

    /** Scrolls by d pixels along the list's axis; vertical scrolls go to a CoordinatorLayout parent first. */
    private void scrollStep(int d, int type) {
        boolean vert = vertical();
        int[] consumed = new int[2];
        // Only vertical scrolls to a direct CoordinatorLayout parent take part here; AndroidX
        // offers nested scrolls on the layout manager's axes to any nested-scrolling ancestor.
        CoordinatorLayout parent = vert && isNestedScrollingEnabled() && getParent() instanceof CoordinatorLayout
                && (type == 0 || flingNested)
                ? (CoordinatorLayout) getParent() : null;
        if (parent != null) {
            parent.onNestedPreScroll(this, 0, d, consumed, type);
            d -= consumed[1];
        }
        int old = offset;
        offset = clamp(offset + d);
        int used = offset - old;
        if (parent != null) {
            parent.onNestedScroll(this, 0, used, 0, d - used, type, consumed);
        }
        fill();
        if (used != 0) {
            dispatchScrolled(vert ? 0 : used, vert ? used : 0);
        }
    }

    private void dispatchScrolled(int dx, int dy) {
        for (Object listener : listeners.toArray()) {
            ((OnScrollListener) listener).onScrolled(this, dx, dy);
        }
    }

    void changed(int position) {
        for (Object o : active) {
            ViewHolder holder = (ViewHolder) o;
            if (position < 0 || holder.position == position) {
                holder.dirty = true;
            }
        }
        if (position < 0) {
            sizes.clear();
        }
        fill();
        requestLayout();
    }

    private void recycle(ViewHolder holder) {
        removeViewInLayout(holder.itemView);
        if (adapter != null) {
            adapter.onViewRecycled(holder);
        }
        holder.position = -1;
        pool.add(holder);
    }

    private void recycleAll() {
        for (Object holder : active) {
            recycle((ViewHolder) holder);
        }
        active.clear();
        first = -1;
    }

    private ViewHolder obtain(int position) {
        ViewHolder holder = null;
        for (Object o : active) {
            if (((ViewHolder) o).position == position) {
                holder = (ViewHolder) o;
            }
        }
        if (holder == null) {
            // View types play no part here: every holder is made with type 0 and any pooled holder
            // is reused; AndroidX asks getItemViewType and pools by type.
            holder = pool.isEmpty() ? adapter.onCreateViewHolder(this, 0) : (ViewHolder) pool.remove(pool.size() - 1);
            LayoutParams lp = holder.itemView.getLayoutParams();
            addViewInLayout(holder.itemView, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            holder.position = position;
            holder.dirty = true;
            active.add(holder);
        }
        if (holder.dirty) {
            holder.dirty = false;
            adapter.onBindViewHolder(holder, position);
        }
        return holder;
    }

    /** Binds, measures and places the holders of the visible positions and recycles the others. */
    private void fill() {
        if (!measured || filling) {
            return;
        }
        filling = true;
        boolean vert = vertical();
        int count = adapter == null || layout == null ? 0 : adapter.getItemCount();
        int oldFirst = first;
        if (estimate == 0) {
            estimate = mainSize;
        }
        if (pending >= 0) {
            offset = startOf(Math.min(pending, count - 1));
            pending = -1;
        }
        ArrayList keep = new ArrayList();
        for (int pass = 0; pass < 2; pass++) {
            keep.clear();
            first = -1;
            int start = 0;
            for (int p = 0; p < count; p++) {
                int size = sizeOf(p);
                if (start < offset + mainSize && start + size > offset) {
                    ViewHolder holder = obtain(p);
                    View view = holder.itemView;
                    LayoutParams lp = view.getLayoutParams();
                    int along = vert ? lp.height : lp.width;
                    int mainSpec = along >= 0 ? MeasureSpec.makeMeasureSpec(along, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    int cross = getChildMeasureSpec(crossSpec, 0, vert ? lp.width : lp.height);
                    view.measure(vert ? cross : mainSpec, vert ? mainSpec : cross);
                    size = vert ? view.getMeasuredHeight() : view.getMeasuredWidth();
                    sizes.put(p, size);
                    estimate = size;
                    int at = start - offset;
                    view.layout(vert ? 0 : at, vert ? at : 0, vert ? view.getMeasuredWidth() : at + size,
                            vert ? at + size : view.getMeasuredHeight());
                    keep.add(holder);
                    if (first < 0 && start + size > offset) {
                        first = p;
                    }
                }
                start += size;
            }
            total = start;
            if (offset == clamp(offset)) {
                break;
            }
            offset = clamp(offset);
        }
        for (Object holder : active) {
            if (!keep.contains(holder)) {
                recycle((ViewHolder) holder);
            }
        }
        active = keep;
        filling = false;
        invalidate();
        // Sent only when the first visible position changes while idle; AndroidX sends
        // onScrolled(0, 0) after any layout that changes the range of shown positions.
        if (first != oldFirst && state == SCROLL_STATE_IDLE) {
            dispatchScrolled(0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vert = vertical();
        crossSpec = vert ? widthSpec : heightSpec;
        mainSize = MeasureSpec.getSize(vert ? heightSpec : widthSpec);
        measured = true;
        fill();
        int cross = MeasureSpec.getSize(crossSpec);
        if (MeasureSpec.getMode(crossSpec) != MeasureSpec.EXACTLY) {
            int largest = 0;
            for (Object o : active) {
                View view = ((ViewHolder) o).itemView;
                largest = Math.max(largest, vert ? view.getMeasuredWidth() : view.getMeasuredHeight());
            }
            cross = MeasureSpec.getMode(crossSpec) == MeasureSpec.AT_MOST ? Math.min(largest, cross) : largest;
        }
        // The scroll axis always takes the offered size, even under AT_MOST or UNSPECIFIED;
        // AndroidX with LinearLayoutManager can wrap its rows there.
        setMeasuredDimension(vert ? cross : mainSize, vert ? mainSize : cross);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        fill();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        track(e, false);
        return state == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        track(e, true);
        // Always true here, even with no layout manager; AndroidX returns false when none is set.
        return true;
    }

    /** Drags scroll by the finger's travel; on release the fling listener, a fling or rest follows. */
    private void track(MotionEvent e, boolean scroll) {
        float pos = vertical() ? e.getRawY() : e.getRawX();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastPos = pos;
            lastTime = e.getEventTime();
            velocity = 0;
            if (animator != null) {
                stopAnimation();
                setState(SCROLL_STATE_DRAGGING);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (state != SCROLL_STATE_DRAGGING
                    && Math.abs(pos - lastPos) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                stopAnimation();
                setState(SCROLL_STATE_DRAGGING);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (state == SCROLL_STATE_DRAGGING && scroll) {
                // Velocity here comes from the last move only; AndroidX tracks it with a
                // VelocityTracker.
                velocity = (lastPos - pos) * 1000f / Math.max(1, e.getEventTime() - lastTime);
                scrollStep(Math.round(lastPos - pos), 0);
                lastPos = pos;
                lastTime = e.getEventTime();
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && state == SCROLL_STATE_DRAGGING) {
            int v = action == MotionEvent.ACTION_UP && e.getEventTime() - lastTime < 100 ? (int) velocity : 0;
            if (flingListener != null && flingListener.onFling(vertical() ? 0 : v, vertical() ? v : 0)) {
                return;
            }
            if (Math.abs(v) >= ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                // A fling here runs a quarter of its velocity in pixels over 500 ms, so 2000 px/s
                // moves 500 px, with no cap; AndroidX caps it at the maximum fling velocity and
                // uses an OverScroller.
                animateBy(v / 4, 500);
            } else {
                setState(SCROLL_STATE_IDLE);
            }
        }
    }

    public static abstract class Adapter {
        RecyclerView owner;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (owner != null) {
                owner.changed(-1);
            }
        }

        public final void notifyItemChanged(int position) {
            if (owner != null) {
                owner.changed(position);
            }
        }

        public void onViewRecycled(ViewHolder holder) {
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int position = -1;
        boolean dirty;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** -1 once recycled */
        public int getAdapterPosition() {
            return position;
        }
    }

    public static abstract class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public static abstract class OnFlingListener {
        public abstract boolean onFling(int velocityX, int velocityY);
    }

    public static abstract class ItemAnimator {
    }
}
