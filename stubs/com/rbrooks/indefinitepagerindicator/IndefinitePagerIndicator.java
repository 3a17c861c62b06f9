// Stand-in for IndefinitePagerIndicator (not served as a jar): a dot per page of a RecyclerView, the dot of
// the page the list settled on drawn white, the others grey.
package com.rbrooks.indefinitepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndefinitePagerIndicator extends View {
    private final Paint paint = new Paint();
    private RecyclerView list;
    private int current;

    public IndefinitePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        list = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    settle();
                }
            }

            // (0, 0) comes from a jump or a new layout, not from a drag
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx == 0 && dy == 0) {
                    settle();
                }
            }
        });
        settle();
    }

    private void settle() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        current = layoutManager == null ? 0 : Math.max(0, layoutManager.findFirstVisibleItemPosition());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every adapter item gets a dot of fixed size, spacing and colour here; the library shows
        // only a limited window of dots, shrinking those near its edges, and takes colours and
        // sizes from attributes.
        int count = list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        float density = getResources().getDisplayMetrics().density;
        float gap = 12 * density;
        float x = (getWidth() - (count - 1) * gap) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, 3 * density, paint);
        }
    }
}
