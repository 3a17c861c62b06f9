/*
 * Robolectric tests of ad behaviour in ImagesActivity, controlled by boolean intent extras. Each
 * test opens the screen through intent and start, then reads the banner box, or the latest showing
 * dialog as the interstitial. Interstitials are triggered by setting the built-in sound as an
 * alarm. The MediaStore provider is registered before each test, and the tall screen qualifiers
 * leave room for the rows the helpers reach by child position. Stored settings are set through the
 * context before the screen opens.
 */
package com.cydafen.ChristmasRingtones;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import billing.PurchasePreferences;
import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Every flag becomes a true boolean extra, and interstitialFilteringTime is always 2.
     * interstitialAfterSetThenFilteringTime expects this to hold off a second interstitial for
     * more than 1900 ms but no more than 2100 ms of looper time.
     */
    private static Intent intent(String... flags) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesActivity.class);
        for (String flag : flags)
            intent.putExtra(flag, true);
        return intent.putExtra("interstitialFilteringTime", 2L);
    }

    private static ActivityController<ImagesActivity> start(Intent intent) {
        // setup runs the activity through create, start and resume; idling the main looper then
        // runs work posted during startup before the test checks views or ads.
        ActivityController<ImagesActivity> c = Robolectric.buildActivity(ImagesActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private static ImagesActivity open(String... flags) {
        return start(intent(flags)).get();
    }

    private static AdView banner(ImagesActivity a) {
        ViewGroup box = a.findViewById(R.id.adViewLowerBox);
        // Null when the box is hidden or empty, so tests can assert that no banner was placed;
        // otherwise the box's first child is taken as the AdView.
        return box.getVisibility() == View.VISIBLE && box.getChildCount() > 0 ? (AdView) box.getChildAt(0) : null;
    }

    private static Dialog shownAd() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A closed dialog stays the latest one, so isShowing is what tells a shown interstitial
        // from a dismissed one.
        return d != null && d.isShowing() ? d : null;
    }

    private static void dismiss(Dialog ad) {
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void setChimesAsAlarm(ImagesActivity a) {
        RecyclerView gallery = a.findViewById(R.id.gallery_list);
        // Row 3 is the built-in sound's row and page 0 is its first page; the ringtone button
        // opens the choice that holds the alarm option.
        RecyclerView pages = gallery.getChildAt(3).findViewById(R.id.horizontal_list);
        pages.getChildAt(0).findViewById(R.id.button_ringtone).performClick();
        shadowOf(getMainLooper()).idle();
        View alarm = pages.getChildAt(0).findViewById(R.id.ringtone_alarm);
        assertTrue(alarm.isShown());
        alarm.performClick();
        shadowOf(getMainLooper()).idle();
        // The toast naming the alarm type proves the sound was set, so a missing interstitial
        // afterwards is not just a failed set.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertTrue(toast.getText().toString().contains(a.getString(R.string.typeAlarm)));
    }

    private static int menuIndex(ImagesActivity a, int icon) {
        // Opens the side menu, then scans its adapter for an item with the given icon; -1 means no
        // item has it.
        a.findViewById(R.id.button_menu).performClick();
        ListView menu = a.findViewById(R.id.side_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItems.MenuItem) menu.getAdapter().getItem(i)).iconResId == icon)
                return i;
        return -1;
    }

    // Job: started as the splash starts it, no banner shows and no interstitial loads.
    @Test
    public void noExtrasShowNoAds() {
        ImagesActivity a = start(new Intent(context, ImagesActivity.class)).get();
        assertEquals(View.GONE, a.findViewById(R.id.adViewLowerBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_ad).getVisibility());
        assertNull(a.interstitialAd);
        // Setting an alarm is what shows an interstitial in the other tests, so no dialog here
        // shows that nothing is wired without extras.
        setChimesAsAlarm(a);
        assertNull(shownAd());
    }

    // Job: showBannerAds shows a smart banner, or an adaptive one with showAdaptiveBanner; hidden while paused.
    @Test
    public void bannerShowsInItsBox() {
        ActivityController<ImagesActivity> c = start(intent("showBannerAds"));
        AdView smart = banner(c.get());
        assertSame(AdSize.SMART_BANNER, smart.getAdSize());
        // With no AdMob extras bundle, the request carries no npa value when neither the setting
        // nor an extra asks for one.
        assertNull(smart.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        c.pause();
        assertEquals(View.INVISIBLE, smart.getVisibility());
        c.resume();
        assertEquals(View.VISIBLE, smart.getVisibility());
        AdSize adaptive = banner(open("showBannerAds", "showAdaptiveBanner")).getAdSize();
        // The adaptive size takes the screen width, which the qualifiers set to 400 dp.
        assertEquals(400, adaptive.getWidth());
    }

    // Job: showAfterSetInterstitial shows an interstitial after a set; the next waits interstitialFilteringTime.
    @Test
    public void interstitialAfterSetThenFilteringTime() {
        // An ad loaded for the like trigger must not be shown after a set.
        ImagesActivity other = open("showAfterLikeInterstitial");
        assertNotNull(other.interstitialAd);
        setChimesAsAlarm(other);
        assertNull(shownAd());

        ImagesActivity a = open("showAfterSetInterstitial");
        setChimesAsAlarm(a);
        dismiss(shownAd());
        // Right after the first ad closes, a second set shows nothing.
        setChimesAsAlarm(a);
        assertNull(shownAd());
        // 1900 ms later the filtering time still holds; after 200 ms more, 2100 ms in all, it has
        // passed and the set shows an ad.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        setChimesAsAlarm(a);
        assertNull(shownAd());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        setChimesAsAlarm(a);
        assertNotNull(shownAd());
    }

    // Job: showADButton shows the ad button, whose interstitial shows once, also after recreation.
    @Test
    public void adButtonShowsItsInterstitialOnce() {
        ActivityController<ImagesActivity> c = start(intent("showADButton"));
        View button = c.get().findViewById(R.id.button_ad);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        dismiss(shownAd());
        assertEquals(View.GONE, button.getVisibility());
        // A second click after the ad closed shows nothing.
        button.performClick();
        assertNull(shownAd());
        // Recreation builds a new activity from the same intent, yet the button stays hidden, so
        // the shown state outlives the instance.
        c.recreate();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, c.get().findViewById(R.id.button_ad).getVisibility());
    }

    // Job: the stored setting or the extra makes requests non-personalized (npa=1).
    @Test
    public void nonPersonalizedAds() {
        // The stored setting alone gives npa=1; resetting it to false below leaves the extra as
        // the only source for the second check.
        BaseAdActivity.setNonPersonalizedAds(context, true);
        assertEquals("1", npa(open("showBannerAds")));
        BaseAdActivity.setNonPersonalizedAds(context, false);
        assertEquals("1", npa(open("showBannerAds", "showNonPersonalizedAds")));
    }

    private static String npa(ImagesActivity a) {
        // Reads the npa value from the AdMob network extras of the banner's last request.
        return banner(a).getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    // Job: ads marked removed hide the banner box and the menu entry; a running screen stops its interstitials.
    @Test
    public void adsRemoved() {
        ImagesActivity running = open("showAfterSetInterstitial");
        assertNotNull(running.interstitialAd);
        // Set while this screen is running with an interstitial loaded; the next set must not show
        // that interstitial.
        PurchasePreferences.setAdsRemoved(context, true);
        setChimesAsAlarm(running);
        assertNull(shownAd());

        // All the ad extras are given at once, yet neither the banner box nor the ad button shows,
        // and the remove-ads menu entry is gone.
        ImagesActivity a = open("showBannerAds", "showADButton", "showAfterSetInterstitial");
        assertEquals(View.GONE, a.findViewById(R.id.adViewLowerBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_ad).getVisibility());
        assertEquals(-1, menuIndex(a, R.drawable.menu_buttons_removeads));
    }

    // Rule: ads that could not load without a network load when it comes back.
    @Test
    public void adsLoadWhenNetworkReturns() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later; a null active network makes the
        // device offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ImagesActivity a = open("showBannerAds", "showAfterSetInterstitial");
        assertNull(banner(a));
        assertNull(a.interstitialAd);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast is what the activity reacts to; the idle lets its reload run
        // before the banner and interstitial are checked.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertNotNull(banner(a));
        setChimesAsAlarm(a);
        assertNotNull(shownAd());
    }
}
