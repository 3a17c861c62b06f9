// Stand-in for the maker's utility library (not served): what an image view's tag holds.
package com.medio.myutilities;

import android.view.View;

public class ImageHolder {
    public View progress;
    public int position;
}
