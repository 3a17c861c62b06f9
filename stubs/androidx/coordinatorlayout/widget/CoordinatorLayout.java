// Stand-in for AndroidX CoordinatorLayout (not served as a jar): a frame whose children get behaviors from
// app:layout_behavior; the scrolling list sits below the header and its nested scrolls reach the behaviors.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    private static Behavior behaviorOf(View child) {
        Object params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).behavior : null;
    }

    /** Children with a behavior are headers; nested-scrolling children go just below them. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Behaviors take no part in placement here, unlike AndroidX's onLayoutChild.
        super.onLayout(changed, left, top, right, bottom);
        int below = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (behaviorOf(child) != null) {
                below = child.getBottom();
            } else if (child.isNestedScrollingEnabled()) {
                child.layout(child.getLeft(), below, child.getRight(), below + child.getMeasuredHeight());
            }
        }
    }

    /** The scroll target then follows the header's slide. */
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Behavior behavior = behaviorOf(child);
            if (behavior != null) {
                // Every behavior gets every pre-scroll here, unlike AndroidX, which passes it only
                // to behaviors whose onStartNestedScroll accepted it.
                behavior.onNestedPreScroll(this, child, target, dx, dy, consumed, type);
                target.setTranslationY(child.getTranslationY());
            }
        }
    }

    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                               int type, int[] consumed) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Behavior behavior = behaviorOf(child);
            if (behavior != null) {
                behavior.onNestedScroll(this, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
                target.setTranslationY(child.getTranslationY());
            }
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        Behavior behavior;

        /** Reads app:layout_behavior, a class name (".X" is relative to the app package). */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("layout_behavior".equals(attrs.getAttributeName(i))) {
                    String name = attrs.getAttributeValue(i);
                    // Only a leading dot is resolved here; AndroidX also prefixes a name with no
                    // dot with its own widget package.
                    if (name.startsWith(".")) {
                        name = context.getPackageName() + name;
                    }
                    try {
                        behavior = (Behavior) Class.forName(name, true, context.getClassLoader())
                                .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
                    }
                }
            }
        }
    }

    public static class Behavior<V extends View> {
        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
        }

        public void onNestedPreScroll(CoordinatorLayout parent, V child, View target, int dx, int dy, int[] consumed, int type) {
        }

        public void onNestedScroll(CoordinatorLayout parent, V child, View target, int dxConsumed,
                                   int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        }
    }
}
