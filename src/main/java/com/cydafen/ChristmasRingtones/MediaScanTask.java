/*
 * Finds Christmas ringtone files in the device's external audio media and reports to a listener
 * which known names are present, with their variant number. The background step queries MediaStore
 * for ogg entries and filters the paths with filePattern. It turns each matching file name into a
 * ProgressValue holding its index in names and a position. onPostExecute then hands the list to
 * OnResultListener unless the task was cancelled.
 */
package com.cydafen.ChristmasRingtones;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import model.ProgressValue;

public class MediaScanTask extends AsyncTask {

    /**
     * Matches a Ringtones, Notifications or Alarms path segment followed by xmas_, letters or
     * underscores, an optional -digits part, an optional _digit suffix and .ogg; it is used with
     * find, so the match may sit anywhere in the path.
     */
    public static final String filePattern =
            "/(" + Environment.DIRECTORY_RINGTONES + "|"
                    + Environment.DIRECTORY_NOTIFICATIONS + "|"
                    + Environment.DIRECTORY_ALARMS + ")/xmas_([a-zA-Z_]+)([a-zA-Z])(-\\d+)?(_\\d)?[.]ogg";

    public interface OnResultListener {
        void onResults(List results);
    }
                private OnResultListener listener;
                private String category, variant;

    private ArrayList names = new ArrayList();
    private ContentResolver resolver;
    public MediaScanTask(ContentResolver cr,
                    String category, String variant,
                  ArrayList names, OnResultListener listener) {
        this.resolver = cr;
        this.category = category;
        this.variant = variant;
        // The names are copied into the task's own list, so later changes to the caller's list do
        // not affect the lookup.
        this.names.addAll(names);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyListener((List) result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return queryRingtones((Void[]) objects);
    }

    protected List queryRingtones(Void... voids) {
        List<ProgressValue> results = new ArrayList<>();
        final String COLUMN_DATA = MediaStore.Audio.AudioColumns.DATA;
        String selSQL = MediaStore.Audio.AudioColumns.MIME_TYPE + "='audio/ogg'" +
                " AND " + COLUMN_DATA + " like ? ";
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] filter = new String[1];
        // In SQL LIKE an underscore matches any single character, so this is only a coarse filter;
        // the regex check below decides which rows count.
        filter[0] = "%/xmas_%.ogg";
        String[] colSelect = new String[] {COLUMN_DATA};

        Cursor cursor = null;
        try {
            Pattern pattern = Pattern.compile(filePattern);
            cursor = resolver.query(uri, colSelect, selSQL, filter,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Cancellation ends the loop after the current row, and the rows gathered so far
                // are still returned.
                do {

                    String path = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                    // In a do-while, continue still runs the loop condition, so skipped rows still
                    // advance the cursor.
                    if (path == null || !pattern.matcher(path).find())
                        continue;

                    String fileName = path.substring(path.lastIndexOf('/')).replaceAll("/", "");
                    fileName = fileName.replace(".ogg", "");
                    try {
                        // For "xmas_bells-2_3", name becomes "xmas_bells-2" and var becomes "3".
                        // Without a "_digit" suffix var is empty and position stays 0.
                        String name = fileName.replaceAll("(_\\d)", "");
                        String var = fileName.replaceAll("([a-zA-Z_]+)([a-zA-Z])(-\\d+)?(_)?", "");
                        // indexOf gives -1 when the file name, without its _digit suffix, is not
                        // in names.
                        ProgressValue progressValue = new ProgressValue(names.indexOf(name), 0);
                        if (!var.isEmpty())
                            progressValue.position = Integer.parseInt(var);

                        if (progressValue.ringtoneId == -1)
                            continue;

                        // Duplicates, as judged by ProgressValue equality, are added once.
                        if (!results.contains(progressValue))
                            results.add(progressValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext() && !isCancelled());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return results;
    }

    protected void notifyListener(List results) {
        super.onPostExecute(results);
        if (isCancelled())
            return;

        if (listener != null)
            listener.onResults(results);
        // The listener gets the same list object that is emptied here, so it has to copy what it
        // keeps before returning.
        results.clear();
    }
}
