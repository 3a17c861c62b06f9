/*
 * Persists a list of sound indexes in the shared "ARpreferences" file under the "favorites" key.
 * save joins them with commas and load splits them back into Integers, so [3, -1, 7] is stored as
 * "3,-1,7" and read back unchanged.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The liked sound indexes, kept in "ARpreferences" as a comma-joined string.
 */
public class FavoritesStore {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
    }

    public static void save(Context context, ArrayList ids) {
        StringBuilder joined = new StringBuilder();
        for (Object id : ids) {
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        prefs(context).edit().putString("favorites", joined.toString()).apply();
    }

    public static ArrayList<Integer> load(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        // With nothing stored the split yields one empty part, which the isEmpty check skips, so
        // the result is an empty list.
        for (String id : prefs(context).getString("favorites", "").split(",")) {
            if (!id.isEmpty()) ids.add(Integer.valueOf(id));
        }
        return ids;
    }
}
