// Stand-in for the maker's bitmap library (not served): decodes a file scaled down to a size.
package com.medio.myutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoaderFromFile {

    /** Returns null when the file cannot be decoded. */
    public static Bitmap decodeSampledBitmapFromPath(Context context, String path, int reqWidth, int reqHeight,
                                                     Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The largest power of two that keeps both sides at least the requested size. */
    static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int size = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return size;
        while (options.outWidth / (size * 2) >= reqWidth && options.outHeight / (size * 2) >= reqHeight)
            size *= 2;
        return size;
    }
}
