/*
 * Shows remote pictures in ImageViews, downloading each one once into the app's files directory
 * and decoding it at the requested size on a pool thread. loadPicture attaches a
 * PictureDownloadTask to the view through an AsyncDrawable and starts it. The task downloads from
 * an S3 or CloudFront URL when no non-empty cached file exists, decodes it through the memory
 * cache, and falls back to a shared error picture when the download failed. Back on the main
 * thread it writes an error message into a separate text view, but only while it is still the
 * view's current task.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoader;
import com.medio.myutilities.BitmapLoaderFromFile;
import com.medio.myutilities.BitmapLoaderFromResource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import awstypes.AwsRegion;

abstract class PictureLoader {

    public static String buildPictureUrl(Context context, String packageName,
                                         String fileName,
                                         AwsRegion awsRegion) {

        String url;
        // Before Android N a presigned S3 URL is used; from N on, a CloudFront URL, both built by
        // RingtoneDownloader.RemoteUrls for the given region.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            url = RingtoneDownloader.RemoteUrls.createS3PresignedUrl(context, fileName, awsRegion);
        else
            url = RingtoneDownloader.RemoteUrls.createCloudFrontUrl(context, fileName, awsRegion);

        return url;
    }

    public static String getWebpFileName(String url) {

        // Appends the extension: for url "a/pic" the result is "a/pic.webp".
        return String.format(Locale.ENGLISH, "%s.%s", url, "webp");
    }

    public static String getCachedFilePath(Context context, String fileName) {

        // For fileName "pic.webp" this gives the files directory followed by "/pic.webp";
        // doInBackground uses it both to check for and to write the download.
        return String.format(Locale.ENGLISH, "%s/%s", context.getFilesDir(), fileName);
    }

    public static void loadPicture(Context context,
                                   String fileName, ImageView imageView,
                                   FontTextView errorMsgView,
                                   int reqWidth, int reqHeight,
                                   Bitmap.Config config, androidx.collection.LruCache memoryCache,
                                   AwsRegion awsRegion) {

        // A new task starts only when BitmapLoader.cancelPotentialWork returns true for this file
        // name and view.
        if (BitmapLoader.cancelPotentialWork(fileName, imageView)) {
            final PictureDownloadTask task = new PictureDownloadTask(context, imageView,
                    fileName, errorMsgView,
                    reqWidth, reqHeight,
                    config, memoryCache,
                    awsRegion);

            // The drawable carries the task, so BitmapLoader.getBitmapWorkerTask on the view can
            // later tell which task currently owns it.
            final BitmapLoader.AsyncDrawable asyncDrawable =
                    new BitmapLoader.AsyncDrawable(context.getResources(), null, task);

            imageView.setImageDrawable(asyncDrawable);

            // The thread pool executor lets several pictures load at once instead of queueing on
            // AsyncTask's serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static class PictureDownloadTask extends BitmapLoader.BitmapWorkerTask {

        /**
         * Weak, so the pending task does not keep the error text view alive.
         */
        private final WeakReference viewRef;

        private final String fileName;
        private final String packageName;
        /**
         * Set in doInBackground when downloading or closing the file fails, then read in
         * onPostExecute to pick the error message.
         */
        private String error = null;
        private final AwsRegion awsRegion;

        public PictureDownloadTask(Context context, ImageView imageView, String fileName,
                                   FontTextView viewToMonitor,
                                   int reqWidth, int reqHeight,
                                   Bitmap.Config config, androidx.collection.LruCache memoryCache,
                                   AwsRegion awsRegion) {

            super(context, imageView, fileName, reqWidth, reqHeight, config, memoryCache);
            this.fileName = fileName;
            packageName = context.getPackageName();
            this.awsRegion = awsRegion;
            viewRef = new WeakReference(viewToMonitor);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            BitmapLoader.BitmapWorkerTask bitmapWorkerTask = BitmapLoader.getBitmapWorkerTask(imageViewRef.get());
            if (isCancelled())
                return;

            // If the view has since been given to another task, this result no longer belongs to
            // it and the error view is left alone.
            if (this == bitmapWorkerTask) {
                if (error != null) {

                    FontTextView textView = (FontTextView) viewRef.get();
                    if (textView != null) {

                        textView.setVisibility(View.VISIBLE);

                        int id = R.string.unknownError;
                        boolean textShown = false;

                        if (error.contains(FileNotFoundException.class.getName())) {
                            id = R.string.fileNotFoundMessage;
                        } else {
                            if (error.contains("java.net.")) {
                                id = R.string.internet_connection_error;
                            } else {

                                // show the simple class name of the exception
                                try {
                                    // For "java.io.IOException: Broken pipe" this gives
                                    // "IOException", and the length check's exception shows as
                                    // "Exception"; with no colon, substring throws and the unknown
                                    // error text is used instead.
                                    String message = error.substring(0, error.indexOf(":"));
                                    textView.setText(message.substring(message.lastIndexOf(".") + 1));
                                    textShown = true;
                                } catch (Exception ignore) {
                                }
                            }
                        }

                        if (!textShown)
                            textView.setText(id);

                    }
                }
            }
            super.onPostExecute(bitmap);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // The activity may be gone by now (destroyed on rotation): nothing is loaded then.
            Context context = contextRef.get();
            if (context == null)
                return null;
            File file = new File(getCachedFilePath(context, fileName));
            // An empty file counts as missing, so a zero-byte leftover is downloaded again.
            if (!file.exists() || file.length() == 0) {

                String fileUrl;

                OutputStream out = null;
                InputStream in = null;
                try {
                    fileUrl = buildPictureUrl(context, packageName, fileName, awsRegion);
                    URL url = new URL(fileUrl);
                    URLConnection connection = url.openConnection();
                    // The content length comes from this connection, while the body is read below
                    // through a separate url.openStream.
                    connection.connect();
                    long total = 0;
                    int fileLength = connection.getContentLength();

                    in = new BufferedInputStream(url.openStream(), 8192);
                    out = new FileOutputStream(file);

                    byte[] data = new byte[4096];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        total += count;
                        out.write(data, 0, count);
                    }

                    out.flush();
                    // A body shorter or longer than the reported content length counts as a
                    // failure, so the file gets deleted below. -1 means no length was reported.
                    if (fileLength != -1 && total != fileLength)
                        throw new Exception("An unknown error has occurred");

                } catch (Exception e) {
                    // Every failure sets error; only a FileNotFoundException is also logged with
                    // the picture name and region.
                    if ((error = e.toString()).contains(FileNotFoundException.class.getName())) {
                        CatchException.log(String.format(Locale.ENGLISH,
                                "Picture:%s, region:%s",
                                fileName, awsRegion.getName()));
                        CatchException.logException(e);
                    }
                } finally {
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        // A failed close of the output counts as a failed download, while a failed
                        // close of the input is only printed.
                        error = e.toString();
                        e.printStackTrace();
                    }

                    // Deleting the partial file keeps the existence check above from taking it as
                    // a valid cached copy next time.
                    if (error != null)
                        file.delete();
                }
            }

            // A cancelled task skips decoding; a finished download stays on disk.
            if (isCancelled())
                return null;

            Bitmap bitmap;
            if (error == null) {
                bitmap = getBitmapFromMemCache(fileName);
                if (bitmap == null && context != null) {
                    bitmap = BitmapLoaderFromFile.decodeSampledBitmapFromPath(context,
                            getCachedFilePath(context, fileName),
                            width, height, config);
                    // Deleting an undecodable file makes the next load download it again; this
                    // load returns null.
                    if (bitmap == null) //the cached file cannot be decoded
                        new File(getCachedFilePath(context, fileName)).delete();
                    else
                        addBitmapToMemoryCache(fileName, bitmap);
                }
            } else {
                // The error picture is looked up by resource name and kept in the memory cache
                // under one fixed key, so later failures can reuse it from the cache.
                bitmap = getBitmapFromMemCache("error_loading_picture");
                if (bitmap == null && context != null) {

                    int resId = context.getResources().getIdentifier("error_loading_picture", "drawable", context.getPackageName());
                    bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(context, context.getResources(),
                            resId, width, height, config);

                    if (bitmap != null)
                        addBitmapToMemoryCache("error_loading_picture", bitmap);
                }
            }

            return bitmap;
        }
    }
}
