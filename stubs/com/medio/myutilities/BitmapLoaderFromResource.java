// Stand-in for the maker's bitmap library (not served): loads drawable resources into image views
// in the background, cached under the resource id in decimal.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoaderFromResource {

    public static void loadBitmap(Context context, int resId, ImageView imageView, int reqWidth, int reqHeight,
                                  Bitmap.Config config, LruCache memoryCache) {
        String key = String.valueOf(resId);
        if (BitmapLoader.cancelPotentialWork(key, imageView)) {
            ResourceTask task = new ResourceTask(context, imageView, key, resId, reqWidth, reqHeight, config, memoryCache);
            imageView.setImageDrawable(new BitmapLoader.AsyncDrawable(context.getResources(), null, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Decodes the raw resource stream, so no density scaling enlarges the bitmap. */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res, int resId,
                                                               int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(res, resId, options);
        options.inSampleSize = BitmapLoaderFromFile.sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return decode(res, resId, options);
    }

    private static Bitmap decode(Resources res, int resId, BitmapFactory.Options options) {
        try (InputStream in = res.openRawResource(resId)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    static class ResourceTask extends BitmapLoader.BitmapWorkerTask {
        private final String key;
        private final int resId;

        ResourceTask(Context context, ImageView imageView, String key, int resId, int width, int height,
                     Bitmap.Config config, LruCache memoryCache) {
            super(context, imageView, key, width, height, config, memoryCache);
            this.key = key;
            this.resId = resId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = getBitmapFromMemCache(key);
            Context context = contextRef.get();
            if (bitmap == null && context != null && !isCancelled()) {
                bitmap = decodeSampledBitmapFromResourceMemOpt(context, context.getResources(), resId, width, height, config);
                if (bitmap != null) addBitmapToMemoryCache(key, bitmap);
            }
            return bitmap;
        }
    }
}
