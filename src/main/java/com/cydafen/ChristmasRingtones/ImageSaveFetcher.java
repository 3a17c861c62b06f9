/*
 * Downloads a sound file in the background and, once it is on disk, has the activity apply it
 * through onSetAsRequested with the saved request and target. startFetch builds the ogg file name
 * from the request and lets the base class cancel any other download first. It starts only if that
 * call returns true, and runs the task on the thread pool executor. On failure the activity shows
 * the task's last error instead.
 */
package com.cydafen.ChristmasRingtones;

import android.os.AsyncTask;

import awstypes.AwsRegion;
import model.ProgressValue;
import com.medio.catchexception.CatchException;

public class ImageSaveFetcher extends RingtoneDownloader {
    private static class ImageSaveTask extends DownloadTask {
        private ProgressValue request;
        private int target;

        public ImageSaveTask(ImagesActivity activity, GalleryController listener, int position, ProgressValue request, int target, String fileName, String packageName, AwsRegion awsRegion) {
            super(activity, listener, position, fileName, packageName, awsRegion);
            // Keeps its own copy of the request, so changes the caller makes after startFetch do
            // not alter what is applied when the download finishes.
            this.request = new ProgressValue();
            this.request.copyFrom(request);
            this.target = target;
        }

        @Override
        protected void handlePostExecute(String result) {
            super.handlePostExecute(result);
            ImagesActivity activity = (ImagesActivity) this.activityRef.get();
            // Unlike playback in ImageFetcher, this path still runs while the activity is paused;
            // only a cleared activity or cancellation stops it.
            if (activity != null && !isCancelled())
                if (result != null)
                    try {
                        activity.onSetAsRequested(this.request, this.target);
                    } catch (Exception e) {
                        // An exception from applying the sound is logged only when the activity is
                        // not paused; otherwise it is dropped.
                        if (!activity.paused)
                            CatchException.logException(e);
                    }
                else
                    activity.showErrorMessage(this.lastError);
        }

        @Override
        protected void onPostExecute(String result) {
            handlePostExecute(result);
        }
    }

    /**
     * target reaches onSetAsRequested, while row becomes the base task's position.
     */
    public void startFetch(ProgressValue request, int target, int row, GalleryController resultListener, AwsRegion awsRegion) {
        String fileName = toOggFileName(this.activity.getSoundFileName(request));
        // Nothing starts when the base class declines to cancel the other download.
        if (cancelOtherDownload(fileName)) {
            this.downloadTask = new ImageSaveTask(this.activity, resultListener, row, request, target, fileName, this.activity.getPackageName(), awsRegion);
            this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    public ImageSaveFetcher(ImagesActivity activity) {
        super(activity);
    }
}
