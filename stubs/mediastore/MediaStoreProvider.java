// Stand-in for Android's media store provider (authority "media"), which Robolectric does not
// provide: one SQLite table of audio rows whose files lie under the external storage folder.
// Tests and the start example register it with Robolectric.setupContentProvider.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows live in an in-memory database and every URI lands in this one table, unlike the
        // real store, which keeps its rows and holds audio, images and video apart.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, relative_path TEXT, _data TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER)");
        return true;
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last);
    }

    private static String where(Uri uri, String selection) {
        return hasId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        return hasId(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()}) : args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), whereArgs(uri, args), null, null, sortOrder);
    }

    /**
     * Like the real store, the file's path (_data) follows from relative_path and _display_name.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The path is used as given, unlike the real store, which rejects folders not allowed for
        // the MIME type and renames a duplicate name; here two rows can share one file.
        row.put("_data", new File(Environment.getExternalStorageDirectory(),
                values.getAsString("relative_path") + values.getAsString("_display_name")).getPath());
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Cursor cursor = query(uri, new String[]{"_data"}, selection, args, null);
        while (cursor.moveToNext())
            new File(cursor.getString(0)).delete();
        cursor.close();
        return db.delete("files", where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        String type = hasId(uri) && cursor.moveToFirst() ? cursor.getString(0) : "vnd.android.cursor.dir/audio";
        cursor.close();
        return type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        if (!hasId(uri) || !cursor.moveToFirst()) {
            cursor.close();
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(cursor.getString(0));
        cursor.close();
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
