/*
 * Helpers for polling until background work shows in the views, and for reading which bitmap an
 * ImageView holds; pagesLoaded and picture serve as waitFor's condition and for printed reports.
 */
package com.cydafen.ChristmasRingtones;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start example: waits for background work while running the main
 * looper (its clock is not moved, so the package check posted on resume never fires).
 */
public class TestSupport {
    public static void waitFor(BooleanSupplier done) {
        // A ten-second wall-clock limit applies; a condition still false after it fails the caller
        // with AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Delivers main-looper tasks already due, such as results posted from background
            // threads, between checks.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Whether every shown page 0 of the gallery has its picture. */
    public static boolean pagesLoaded(RecyclerView gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            RecyclerView pages = gallery.getChildAt(i).findViewById(R.id.horizontal_list);
            // A row with no page laid out yet, or with no bitmap on page 0, means not loaded.
            if (pages.getChildCount() == 0 || picture(pages.getChildAt(0).findViewById(R.id.gallery_image)) == null)
                return false;
        }
        // An empty gallery also counts as not loaded, so waiting goes on until a row shows.
        return gallery.getChildCount() > 0;
    }

    public static BitmapDrawable picture(ImageView image) {
        Drawable d = image.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? (BitmapDrawable) d : null;
    }

    public static String describePicture(ImageView image) {
        BitmapDrawable d = picture(image);
        return d == null ? "nothing" : "a " + d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight() + " picture";
    }
}
