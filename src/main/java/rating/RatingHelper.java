/*
 * Keeps the rating prompt's state in the same "ARpreferences" file that FavoritesStore uses.
 * getState reads the rated flag and the run count into a fresh RatingState snapshot, setRated and
 * onFeedbackSent set the flag, and countAppRun adds one run.
 */
package rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the app was rated, and how many times it was run, kept in "ARpreferences".
 */
public class RatingHelper {

    public static class RatingState {
        public boolean rated;
        public int appRunCount;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
    }

    public static RatingState getState(Context context) {
        SharedPreferences prefs = prefs(context);
        RatingState state = new RatingState();
        // Before anything is stored the defaults give false and 0.
        state.rated = prefs.getBoolean("appRated", false);
        state.appRunCount = prefs.getInt("appRunCount", 0);
        return state;
    }

    public static void setRated(Context context) {
        prefs(context).edit().putBoolean("appRated", true).apply();
    }

    /** Feedback counts as an answer, so the prompt stops too. */
    public static void onFeedbackSent(Context context) {
        setRated(context);
    }

    public static void countAppRun(Context context) {
        SharedPreferences prefs = prefs(context);
        // Reads, then writes one more, so a count of 4 becomes 5; apply saves in the background,
        // but the next read already sees the new value.
        prefs.edit().putInt("appRunCount", prefs.getInt("appRunCount", 0) + 1).apply();
    }
}
