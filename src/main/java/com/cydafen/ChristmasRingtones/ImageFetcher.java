/*
 * Downloads a sound file for a gallery row in the background and, when it is done, plays it in the
 * activity or shows the task's last error. startFetch builds the ogg file name from the request
 * and lets the base class cancel any other download. It starts the task only if that call returns
 * true, and runs it on the thread pool executor. The result is dropped if the task was cancelled,
 * the activity can no longer be reached, or the activity is paused.
 */
package com.cydafen.ChristmasRingtones;

import android.os.AsyncTask;

import awstypes.AwsRegion;
import model.ProgressValue;

import java.lang.ref.WeakReference;

public class ImageFetcher extends RingtoneDownloader {
    private static class ImageFetchTask extends DownloadTask {
        private int row;
        private final WeakReference resultListenerRef;

        @Override
        protected void handlePostExecute(String result) {
            super.handlePostExecute(result);
            if (!isCancelled()) {
                ImagesActivity activity = (ImagesActivity) this.activityRef.get();
                if (activity != null && !activity.paused)
                    if (result != null)
                        activity.playSoundFromPath(row, result);
                    else
                        activity.showErrorMessage(this.lastError);
            }
        }

        public ImageFetchTask(ImagesActivity activity, GalleryController listener, int position, String fileName, String packageName, AwsRegion awsRegion) {
            super(activity, listener, position, fileName, packageName, awsRegion);
            this.resultListenerRef = new WeakReference(listener);
            // Kept so the finished file is played for the row the download was started from.
            this.row = position;
        }

        @Override
        protected void onPostExecute(String result) {
            handlePostExecute(result);
        }
    }

    public void startFetch(ProgressValue request, int row, GalleryController resultListener, AwsRegion awsRegion) {
        String fileName = toOggFileName(activity.getSoundFileName(request));
        if (cancelOtherDownload(fileName)) {
            downloadTask = new ImageFetchTask(activity, resultListener, row, fileName, activity.getPackageName(), awsRegion);
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queuing on the default serial executor; the task takes no arguments.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    public ImageFetcher(ImagesActivity activity) {
        super(activity);
    }
}
