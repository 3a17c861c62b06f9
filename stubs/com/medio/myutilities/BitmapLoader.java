// Stand-in for the maker's bitmap library (not served): background bitmap tasks bound to image
// views through an AsyncDrawable, with a shared memory cache.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

public class BitmapLoader {

    /** Returns true when a new task must be started for this key (another key's task is cancelled). */
    public static boolean cancelPotentialWork(String key, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            if (key.equals(task.key)) return false;
            task.cancel(true);
        }
        return true;
    }

    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) return ((AsyncDrawable) drawable).getBitmapWorkerTask();
        }
        return null;
    }

    public abstract static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        protected final WeakReference<Context> contextRef;
        protected final WeakReference<ImageView> imageViewRef;
        protected int width, height;
        protected Bitmap.Config config;
        private final String key;
        private final LruCache<String, Bitmap> memoryCache;

        public BitmapWorkerTask(Context context, ImageView imageView, String key, int width, int height,
                                Bitmap.Config config, LruCache memoryCache) {
            contextRef = new WeakReference<>(context);
            imageViewRef = new WeakReference<>(imageView);
            this.key = key;
            this.width = width;
            this.height = height;
            this.config = config;
            this.memoryCache = memoryCache;
        }

        protected Bitmap getBitmapFromMemCache(String key) {
            return memoryCache == null ? null : memoryCache.get(key);
        }

        protected void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (memoryCache != null && memoryCache.get(key) == null) memoryCache.put(key, bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewRef.get();
            if (isCancelled() || imageView == null || getBitmapWorkerTask(imageView) != this) return;
            if (bitmap != null) imageView.setImageBitmap(bitmap);
            Object tag = imageView.getTag();
            if (tag instanceof ImageHolder && ((ImageHolder) tag).progress != null)
                ((ImageHolder) tag).progress.setVisibility(View.GONE);
        }
    }

    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskRef.get();
        }
    }
}
