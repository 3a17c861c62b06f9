/*
 * Runs the app's launch path under Robolectric and prints what it sees rather than asserting
 * anything. It starts the launcher activity and moves the main looper's clock so the splash can
 * start the next screen. It then builds that screen from the captured intent, since Robolectric
 * starts no activity on its own. Once TestSupport reports the gallery's pictures loaded, it prints
 * each shown row's title, page count and first picture, and whether the first row's next-page
 * button is visible.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not a test): launches the app as the launcher does, lets the splash hand
 * over to the main screen and prints the rows that its gallery shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class StartApp {
    @Test
    public void start() {
        // Registers the provider under the MediaStore authority, so the app's media queries go to
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        System.out.println("Launched " + launch.getComponent().getShortClassName());
        // Advances the clock by 600 ms, running posts due by then; if the splash started nothing,
        // next is null and the print below throws.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("Splash handed over to " + next.getComponent().getShortClassName()
                + (splash.get().isFinishing() ? " and finished" : ""));

        ImagesActivity main = Robolectric.buildActivity(ImagesActivity.class, next).setup().get();
        RecyclerView gallery = main.findViewById(R.id.gallery_list);
        TestSupport.waitFor(() -> TestSupport.pagesLoaded(gallery));
        // Only rows laid out within the tall screen set by @Config are children, so rows further
        // down are not printed.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) gallery.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.gallery_text)).getText().toString();
            RecyclerView pages = row.findViewById(R.id.horizontal_list);
            System.out.println("Row " + i + ": " + title + ", " + pages.getAdapter().getItemCount()
                    + " page(s), page 0 shows " + TestSupport.describePicture(pages.getChildAt(0).findViewById(R.id.gallery_image)));
        }
        System.out.println("Next page arrows shown: " + (gallery.getChildAt(0).findViewById(R.id.button_next).getVisibility() == View.VISIBLE));
    }
}
