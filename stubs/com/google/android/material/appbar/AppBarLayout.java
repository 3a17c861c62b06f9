// Stand-in for Material AppBarLayout (not served as a jar): a vertical bar its Behavior slides out of
// view as the list scrolls down and back in when the list is back at its top.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Every child's height counts here, so the whole bar can hide, while Material's AppBarLayout
     * counts only the children with scroll flags, up to the first child without them.
     */
    public int getTotalScrollRange() {
        int range = 0;
        for (int i = 0; i < getChildCount(); i++) {
            range += getChildAt(i).getHeight();
        }
        return range;
    }

    public static class Behavior extends CoordinatorLayout.Behavior<AppBarLayout> {
        private int offset;

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** The bar's offset, 0 (shown) .. -getTotalScrollRange() (hidden). */
        public int getTopAndBottomOffset() {
            return offset;
        }

        /** Scrolling the list down first hides the bar. */
        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
            if (dy > 0) {
                consumed[1] += slide(child, dy);
            }
        }

        /** Scrolling up that the list could not take (it is at its top) shows the bar again. */
        @Override
        public void onNestedScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dxConsumed,
                                   int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            if (dyUnconsumed < 0) {
                consumed[1] += slide(child, dyUnconsumed);
            }
        }

        private int slide(AppBarLayout child, int dy) {
            int old = offset;
            offset = Math.max(-child.getTotalScrollRange(), Math.min(0, offset - dy));
            child.setTranslationY(offset);
            return old - offset;
        }
    }
}
