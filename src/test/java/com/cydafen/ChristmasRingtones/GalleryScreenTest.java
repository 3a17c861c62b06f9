/*
 * Drives the gallery screen in Robolectric against a registered media store provider with real
 * drawing. It checks the splash hand-off, the catalogue rows and their pictures, how vertical
 * scrolling hides and restores the floating button and top bar, and how each row's horizontal
 * pages move with arrows, swipes and right-to-left layouts. Every test builds the screen through
 * start, which waits for background work and page loading, and feeds touches through drag and
 * swipe into the window's decor view. Page positions are read back from pixels by dot, and list
 * position by topRow. The field activity is set by start and read by drag, so start must run
 * before any gesture.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.medio.locale.LocaleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 400 by 1400 dp screen lays out all four catalogue rows as children at once, which the
 * child-index lookups rely on. The scrolling tests shrink it to 600 dp so the list has room to
 * move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScreenTest {
    private ImagesActivity activity;

    @Before
    public void registerMediaStore() {
        // Registers MediaStoreProvider under the authority "media", so the app's media store
        // queries reach it in every test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    // (a) the launcher's splash hands over after 600 ms; the gallery shows the 4 catalogue rows and pictures
    @Test
    public void splashHandsOverToGalleryOfCatalogue() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Uptime is taken before setup so the idle below ends exactly 1 ms short of 600 ms after
        // creation, however much virtual time setup used. For example, if setup used 40 ms, it
        // idles 559 ms, and the 1 ms idle then crosses the mark.
        long created = SystemClock.uptimeMillis();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(created + 599 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        RecyclerView gallery = start(next);
        String[] titles = {"Jingle Bells", "Silent Night", "Sleigh Ride", "Christmas Chimes"};
        int[] pictures = {R.drawable.picture_bells, R.drawable.picture_carol, R.drawable.picture_sleigh, R.drawable.picture_chimes};
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bitmap.sameAs also compares the pixel config, so the expected picture is decoded as
        // RGB_565 to match the one the row shows.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        assertEquals(4, gallery.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = gallery.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.gallery_text)).getText().toString());
            RecyclerView pages = row.findViewById(R.id.horizontal_list);
            // Only the first page of each row's horizontal list is compared with the catalogue
            // picture.
            Bitmap shown = TestSupport.picture(pages.getChildAt(0).findViewById(R.id.gallery_image)).getBitmap();
            assertTrue(shown.sameAs(BitmapFactory.decodeStream(context.getResources().openRawResource(pictures[i]), null, options)));
        }
    }

    // (b) scrolling the gallery down hides the FAB; the FAB brings the list back to the top and shows again
    @Test
    @Config(qualifiers = "w400dp-h600dp")
    public void fabHidesOnScrollAndReturnsToTop() {
        RecyclerView gallery = start(null);
        View fab = activity.findViewById(R.id.fab);
        // topRow joins the row's top offset and title, so "0 Jingle Bells" means the first row
        // sits flush with the list's top edge.
        assertEquals("0 Jingle Bells", topRow(gallery));
        // A negative dy moves the finger up, which scrolls the list content down.
        swipe(gallery, 0, -300);
        assertEquals(View.GONE, fab.getVisibility());
        assertNotEquals("0 Jingle Bells", topRow(gallery));
        fab.performClick();
        // Idling lets the scroll back to the top run before the position and visibility are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("0 Jingle Bells", topRow(gallery));
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    // (b) a quick swipe hides the top bar and the list flings on to its end; a fling back to the top shows the bar
    @Test
    @Config(qualifiers = "w400dp-h600dp")
    public void flingGoesOnOnceBarHides() {
        RecyclerView gallery = start(null);
        View bar = activity.findViewById(R.id.app_bar);
        // There is no idle after the gesture, so the bar must already be fully hidden when the
        // finger lifts. The 600 ms idle then lets the fling carry the list on.
        drag(gallery, 0, -100);
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0);
        // The largest child bottom equal to the list height means the last row ends flush with the
        // list's bottom edge, so the fling reached the end.
        int bottom = 0;
        for (int i = 0; i < gallery.getChildCount(); i++)
            bottom = Math.max(bottom, gallery.getChildAt(i).getBottom());
        assertEquals(gallery.getHeight(), bottom);
        drag(gallery, 0, 300);
        // Right after the downward drag the bar is still hidden. It shows only once the fling has
        // brought the list back to its top.
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, bar.getTranslationY(), 0);
        assertEquals("0 Jingle Bells", topRow(gallery));
    }

    // (c) a row's arrows and swipes move between its pages and the indicator follows
    @Test
    public void arrowsAndSwipesMoveBetweenPages() {
        View row = start(null).getChildAt(0);
        // dot returns "current/count", so "0/3" is the first of three pages.
        assertEquals("0/3", dot(row));
        click(row, R.id.button_next);
        assertEquals("1/3", dot(row));
        click(row, R.id.button_next);
        assertEquals("2/3", dot(row));
        click(row, R.id.button_previous);
        assertEquals("1/3", dot(row));
        // A leftward swipe (dx -200) advances one page, and the rightward one below goes back.
        swipe(row.findViewById(R.id.horizontal_list), -200, 0);
        assertEquals("2/3", dot(row));
        swipe(row.findViewById(R.id.horizontal_list), 200, 0);
        assertEquals("1/3", dot(row));
    }

    // (c) pages wrap at both ends; the built-in single-page row has no arrows nor indicator
    @Test
    public void pagesWrapAndSinglePageRowHasNoArrows() {
        RecyclerView gallery = start(null);
        View row = gallery.getChildAt(2);
        // Row 2 has two pages. previous from page 0 wraps to page 1, and next from page 1 wraps to
        // page 0.
        click(row, R.id.button_previous);
        assertEquals("1/2", dot(row));
        click(row, R.id.button_next);
        assertEquals("0/2", dot(row));
        View single = gallery.getChildAt(3);
        assertEquals(View.GONE, single.findViewById(R.id.button_previous).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.button_next).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.pageViewIndicator).getVisibility());
    }

    // (d) with a right-to-left language the previous arrow moves forward and next moves back
    @Test
    public void rightToLeftLanguageSwapsArrows() {
        // The locale is set before the activity is built, so the screen is created right-to-left.
        LocaleManager.setNewLocale(RuntimeEnvironment.getApplication(), "ar");
        View row = start(null).getChildAt(0);
        click(row, R.id.button_previous);
        assertEquals("1/3", dot(row));
        click(row, R.id.button_next);
        assertEquals("0/3", dot(row));
        // In right-to-left mode next goes back a page, so from page 0 it wraps to the last page,
        // 2.
        click(row, R.id.button_next);
        assertEquals("2/3", dot(row));
    }

    /**
     * Builds the screen; a null intent gives the default launch. The marker task goes on
     * AsyncTask.SERIAL_EXECUTOR, which runs tasks one at a time in order, so once it is set every
     * task queued there during setup has finished. The wait also needs TestSupport.pagesLoaded to
     * hold before rows are inspected.
     */
    private RecyclerView start(Intent intent) {
        activity = Robolectric.buildActivity(ImagesActivity.class, intent).setup().get();
        RecyclerView gallery = activity.findViewById(R.id.gallery_list);
        AtomicBoolean scanned = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> scanned.set(true));
        TestSupport.waitFor(() -> scanned.get() && TestSupport.pagesLoaded(gallery));
        return gallery;
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        // The 400 ms idle lets the page change settle before the indicator is drawn and read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void swipe(View view, int dx, int dy) {
        drag(view, dx, dy);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Sends seven events 5 ms apart through the decor view in window coordinates, starting at the
     * view's centre. DOWN comes at step 0, then MOVEs at 1/5 through 5/5 of the offset, and UP at
     * step 6. Math.min caps the fraction at 1, so UP lands on the same point as the last move. The
     * whole gesture lasts 30 ms, which makes it a quick swipe rather than a slow drag.
     */
    private void drag(View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 5) / 5f;
            MotionEvent e = MotionEvent.obtain(down, down + 5 * i, action, x + dx * f, y + dy * f, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Picks the child with the smallest top from all children instead of trusting child 0. It
     * returns that offset with the title, so a test can check both which row is on top and whether
     * it is flush.
     */
    private static String topRow(RecyclerView gallery) {
        View top = gallery.getChildAt(0);
        for (int i = 1; i < gallery.getChildCount(); i++)
            if (gallery.getChildAt(i).getTop() < top.getTop())
                top = gallery.getChildAt(i);
        return top.getTop() + " " + ((TextView) top.findViewById(R.id.gallery_text)).getText();
    }

    /**
     * Draws the indicator into a bitmap and scans its middle pixel row. Each start of a run of
     * non-transparent pixels counts one dot, and an opaque white pixel marks the current dot as
     * dots-1. For example, runs of grey, white and grey give "1/3". With no white pixel the
     * current index stays -1.
     */
    private static String dot(View row) {
        View indicator = row.findViewById(R.id.pageViewIndicator);
        Bitmap b = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(b));
        int dots = 0, current = -1;
        boolean in = false;
        for (int x = 0; x < b.getWidth(); x++) {
            int c = b.getPixel(x, b.getHeight() / 2);
            if (c != 0 && !in)
                dots++;
            in = c != 0;
            if (c == 0xFFFFFFFF)
                current = dots - 1;
        }
        return current + "/" + dots;
    }
}
