/*
 * A static helper that changes only a RecyclerView's overscroll mode; calling it again has the
 * same effect.
 */
package ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHelper {
    /** Turns off the list's overscroll glow. */
    public static void apply(RecyclerView list) {
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
