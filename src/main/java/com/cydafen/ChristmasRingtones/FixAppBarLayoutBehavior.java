package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixAppBarLayoutBehavior() {
    }

    /**
     * Runs after the base scroll step so getTopAndBottomOffset() sees the offset that step
     * produced. With a scroll range of 200, downward dy > 0 hits the edge only at offset -200.
     */
    private void correctScrollEdge(int dy, AppBarLayout child, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int offset = getTopAndBottomOffset();

            // A non-touch (fling) scroll that has reached the top or the bottom edge is stopped
            if ((dy < 0 && offset == 0) || (dy > 0 && offset == -child.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // The super call goes first so the edge test sees the offset after this scroll was
        // applied.
        correctScrollEdge(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        // Only leftover scroll is tested, since scroll the target consumed never pushes against
        // the edge.
        correctScrollEdge(dyUnconsumed, child, target, type);
    }

}
