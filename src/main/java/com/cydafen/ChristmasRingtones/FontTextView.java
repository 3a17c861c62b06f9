/*
 * Text view that draws every instance in one semibold font loaded from the app assets, with an
 * optional method that applies the gallery item color and text size.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontTextView extends AppCompatTextView {
    /**
     * Shared by all instances, so the font asset is read only once per process.
     */
    private static Typeface cachedTypeface;

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (cachedTypeface == null) {
            cachedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
        }
        setTypeface(cachedTypeface);
    }

    public void applyItemStyle(Context context) {
        setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.gallery_item_text_color));
        // getDimension already returns pixels, so the size is set as PX to avoid scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.gallery_item_text_size));
    }
}
