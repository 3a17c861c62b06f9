/*
 * Exercises the main screen's side menu, rating prompt, likes and wiki web layer in Robolectric
 * against the registered media store provider. start rebuilds the screen, ending the previous
 * controller's lifecycle first, so each call is a separate start. menu opens the side menu, clicks
 * the entry with the matching icon and checks that the menu closes again. Assertions read what the
 * app leaves behind: intents queued on the application shadow, the latest toast or dialog, the
 * gallery's rows, and the RatingHelper and FavoritesStore state. That state carries across starts
 * within one test, so the order of steps in each test matters.
 */
package com.cydafen.ChristmasRingtones;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.medio.locale.LocaleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import mediastore.MediaStoreProvider;
import model.FavoritesStore;
import rating.RatingHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MenuAndRatingTest {
    /**
     * The application is used for reading started intents, building package-name links and
     * querying RatingHelper and FavoritesStore state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the next start can tear the screen down, and so tests can drive a
     * configuration change or read the recreated instance.
     */
    private ActivityController<ImagesActivity> controller;
    private ImagesActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private ImagesActivity start() {
        // Pauses, stops and destroys the previous screen before a new one is set up, so only one
        // instance is alive at a time.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ImagesActivity.class).setup();
        activity = controller.get();
        // Idling runs work the screen posted during setup, such as a due rating prompt, before the
        // caller checks anything.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds the entry by its icon resource rather than its position. It clicks through
     * getChildAt(i), so the entry must be laid out as a child. If no entry has the icon, nothing
     * is clicked and the closing check fails.
     */
    private void menu(int icon) {
        ListView side = activity.findViewById(R.id.side_menu);
        activity.findViewById(R.id.button_menu).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, side.getVisibility());
        for (int i = 0; i < side.getAdapter().getCount(); i++)
            if (((MenuItems.MenuItem) side.getAdapter().getItem(i)).iconResId == icon)
                side.performItemClick(side.getChildAt(i), i, i);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, side.getVisibility());
    }

    private Intent started() {
        // Each call takes the next queued started intent off the application shadow, so successive
        // calls see successive starts.
        return shadowOf(app).getNextStartedActivity();
    }

    private String toast() {
        // Expects the latest toast's view to be a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Indexes laid-out children, which the tall screen qualifier keeps at all four rows.
     */
    private View row(int i, int id) {
        return ((RecyclerView) activity.findViewById(R.id.gallery_list)).getChildAt(i).findViewById(id);
    }

    /**
     * Returns the titles in child order, which is the displayed order the sorting test checks.
     */
    private String[] titles() {
        RecyclerView gallery = activity.findViewById(R.id.gallery_list);
        String[] t = new String[gallery.getChildCount()];
        for (int i = 0; i < t.length; i++)
            t[i] = ((TextView) row(i, R.id.gallery_text)).getText().toString();
        return t;
    }

    // Menu: share, other apps and remove ads start their intents or toasts.
    @Test
    public void menuIntentsAndToasts() {
        start();
        menu(R.drawable.menu_buttons_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must carry the store listing link built from the app's own package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + app.getPackageName()));
        menu(R.drawable.menu_buttons_more);
        Intent more = started();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(activity.getString(R.string.other_apps_url), more.getDataString());
        menu(R.drawable.menu_buttons_removeads);
        // In the test environment the purchase flow fails, and the app reports it with a toast
        // beginning "Purchase exception".
        assertTrue(toast().startsWith("Purchase exception"));
    }

    // Menu: rate, licence, terms of use and error report open their dialogs.
    @Test
    public void menuDialogs() {
        start();
        menu(R.drawable.menu_buttons_hand);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        // The rating dialog is dismissed so it does not stay open under the dialogs opened next.
        ShadowDialog.getLatestDialog().dismiss();
        menu(R.drawable.menu_buttons_licenses);
        assertEquals(activity.getString(R.string.licence_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        menu(R.drawable.menu_buttons_termofuse);
        assertEquals(activity.getString(R.string.terms_of_use_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menu(R.drawable.menu_buttons_message);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
    }

    // Menu: sorting alternates A-Z and Z-A.
    @Test
    public void sortingAlternates() {
        start();
        menu(R.drawable.menu_buttons_sorting);
        // The first sort gives ascending titles, the second descending, and the third ascending
        // again.
        String[] az = {"Christmas Chimes", "Jingle Bells", "Silent Night", "Sleigh Ride"};
        assertArrayEquals(az, titles());
        menu(R.drawable.menu_buttons_sorting);
        assertArrayEquals(new String[]{"Sleigh Ride", "Silent Night", "Jingle Bells", "Christmas Chimes"}, titles());
        menu(R.drawable.menu_buttons_sorting);
        assertArrayEquals(az, titles());
    }

    // Menu: the chosen language is kept after the screen is recreated, which is no new app run.
    @Test
    public void languageKeptAfterRecreate() {
        start();
        // The run count is taken before the language change, so the final check shows that
        // recreating the screen counted no extra run.
        int runs = RatingHelper.getState(app).appRunCount;
        menu(R.drawable.menu_buttons_flag);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the language list is the entry that results in "ar", as the checks below
        // require.
        shadowOf(list).clickOnItem(3);
        shadowOf(getMainLooper()).idle();
        // After the language change the controller holds a new instance, which is what
        // assertNotSame confirms.
        ImagesActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals("ar", LocaleManager.getLanguage(app));
        assertEquals("ar", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Arabic gives the recreated list a right-to-left layout direction.
        assertEquals(View.LAYOUT_DIRECTION_RTL, recreated.findViewById(R.id.gallery_list).getLayoutDirection());
        assertEquals(runs, RatingHelper.getState(app).appRunCount);
    }

    // Rating: the prompt appears on the third start (two runs counted before it), not before.
    @Test
    public void promptOnThresholdRun() {
        for (int run = 1; run <= 3; run++) {
            start();
            // Each pass is a new start. The prompt is the latest dialog only on the third start,
            // and no dialog exists before it.
            assertEquals(run == 3, ShadowDialog.getLatestDialog() instanceof RatingDialog);
        }
    }

    // Rating: five stars open the store listing and the prompt never comes again.
    @Test
    public void fiveStarsOpenStore() {
        start();
        Dialog d = rate(5);
        d.findViewById(R.id.rateDlgButton).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        assertTrue(RatingHelper.getState(app).rated);
        // Even 40 more counted runs do not bring the prompt back once rated is set.
        for (int i = 0; i < 40; i++)
            RatingHelper.countAppRun(app);
        assertFalse(RatingDialog.showIfDue(activity, false, false));
    }

    /**
     * Constructing the dialog shows it, so it becomes the latest dialog. The 800 ms idle lets the
     * work it posts on opening run before a star is tapped. The array maps star counts 1 to 5 to
     * image ids, so any other count throws an index error.
     */
    private Dialog rate(int stars) {
        new RatingDialog(activity, true);
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        d.findViewById(new int[]{R.id.rate_dlg_image1, R.id.rate_dlg_image2, R.id.rate_dlg_image3, R.id.rate_dlg_image4, R.id.rate_dlg_image5}[stars - 1]).performClick();
        return d;
    }

    // Rating: fewer stars open the feedback dialog, whose text reaches the mail intent.
    @Test
    public void fewerStarsSendFeedback() {
        start();
        // Three stars followed by the button open the feedback dialog instead of the store.
        rate(3).findViewById(R.id.rateDlgButton).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback instanceof FeedbackDialog);
        ((EditText) feedback.findViewById(R.id.feedback_dlg_review)).setText("Bells too loud");
        feedback.findViewById(R.id.feedbackDlgButton).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Bells too loud", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(RatingHelper.getState(app).rated);
        // Sending the feedback also marks the app rated and closes the dialog.
        assertFalse(feedback.isShowing());
    }

    // Rating rules: showings need 2, 5, 10, 15 runs since the previous one, then never; forced only skips the first wait.
    @Test
    public void thresholdRules() {
        // The first unforced check is not due. The forced call shows the prompt once, and a second
        // forced call right after is refused. After that, with the run count at 1 after the single
        // start, each later showing waits 5, 10 and 15 more runs: 1+5=6, 6+10=16, 16+15=31. No
        // showing follows up to run 61.
        start();
        assertFalse(RatingDialog.showIfDue(activity, false, false));
        assertTrue(RatingDialog.showIfDue(activity, true, true));
        assertFalse(RatingDialog.showIfDue(activity, true, true));
        ArrayList shownAt = new ArrayList();
        for (int i = 0; i < 60; i++) {
            RatingHelper.countAppRun(app);
            if (RatingDialog.showIfDue(activity, false, false))
                shownAt.add(RatingHelper.getState(app).appRunCount);
        }
        assertEquals(Arrays.asList(6, 16, 31), shownAt);
    }

    // Likes: a liked page is liked again after a restart and unliked when tapped again.
    @Test
    public void likeSurvivesRestart() {
        start();
        View like = row(0, R.id.button_like);
        assertFalse(like.isSelected());
        like.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(row(0, R.id.button_like).isSelected());
        // Restarting shows that the like on row 0 was stored and reloaded, and that row 1 was not
        // liked along with it.
        start();
        assertTrue(row(0, R.id.button_like).isSelected());
        assertFalse(row(1, R.id.button_like).isSelected());
        row(0, R.id.button_like).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(row(0, R.id.button_like).isSelected());
        // Unliking the only liked page leaves the stored favourites empty.
        assertTrue(FavoritesStore.load(app).isEmpty());
    }

    // Wiki: a row's wiki button shows its link in the web view layer, which closes again; after a
    // handled configuration change it opens in one fresh view, and leaving the screen destroys it.
    @Test
    public void wikiPageShowsAndCloses() {
        start();
        // Row 3 has no wiki link, so its button is hidden.
        assertEquals(View.GONE, row(3, R.id.button_wiki).getVisibility());
        row(1, R.id.button_wiki).performClick();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://en.m.wikipedia.org/wiki/Silent_Night", shadowOf(web).getLastLoadedUrl());
        View layer = activity.findViewById(R.id.webview_layout);
        assertEquals(View.GONE, layer.getVisibility());
        // The layer stays hidden until the page finishes loading. The test calls the web view
        // client's onPageFinished itself, since no real page load happens.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, layer.getVisibility());
        activity.findViewById(R.id.close_webview).performClick();
        // Closing the layer takes time to complete, so 400 ms pass before its visibility is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, layer.getVisibility());
        // A copy of the activity's current configuration, read by reflection, drives the
        // configuration-change path without changing any value, so the screen stays the same
        // instance.
        controller.configurationChange(new Configuration(ReflectionHelpers.<Configuration>getField(activity, "mCurrentConfig")));
        row(1, R.id.button_wiki).performClick();
        // After the change the layer holds exactly one child. Reopening the link reuses a single
        // web view rather than adding a second one.
        assertEquals(1, ((ViewGroup) layer).getChildCount());
        web = activity.findViewById(R.id.webview);
        assertFalse(shadowOf(web).wasDestroyCalled());
        assertEquals("https://en.m.wikipedia.org/wiki/Silent_Night", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.close_webview).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        controller.pause().stop().destroy();
        // The web view last shown is destroyed only when the screen itself is destroyed.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
