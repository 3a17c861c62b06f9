/*
 * Gives ringtone screens a shared base that applies the saved locale, reads ad settings from the
 * launching intent and manages a bottom banner, a main interstitial and an ad-button interstitial,
 * plus in-app billing for ad removal and styled toasts. onCreate only reads settings; loading
 * starts when refreshAds runs, through resumeAds or once requestAdRefresh has latched both of its
 * flags. Banners fall back from adaptive to smart to inline size on failure, and failed
 * interstitial loads retry each minute through a handler. A connectivity receiver, live only
 * between onResume and onPause, reloads failed or pending ads when the network returns. The paused
 * flag and the load-failure and pending flags are shared by the lifecycle callbacks, the ad
 * listeners and the receiver.
 */
package com.cydafen.ChristmasRingtones;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConnectionListener with an empty onConnectionChanged, so subclasses may override it;
 * the layout is expected to contain adViewLowerBox and button_ad, and each lookup tolerates their
 * absence.
 */
public abstract class BaseAdActivity extends Activity implements ConnectionListener {

	/**
	 * Painted behind the banner container only when a loaded banner is put into it.
	 */
	private static final int backgroundColor = Color.parseColor("#000000") ;
	/**
	 * Same key in the "ARpreferences" SharedPreferences file and in the saved-instance Bundle.
	 */
	private static String nonPersonalizedAdsKey = "nonPersonalizedAds";
	
	/**
	 * Read from intent extras in onCreate, each defaulting to false; any of the seven interstitial
	 * flags makes refreshAds load the main interstitial.
	 */
	protected boolean showAfterSetInterstitial, showBannerAds, showAfterPauseInterstitial, 
					  showAfterLikeInterstitial, showAfterTrashInterstitial, showAfterWikiInterstitial, 
					  showAfterRingtoneCloseInterstitial, adFree, showFilledStars, showAdaptiveBanner, showNonPersonalizedAds, 
					  showAdButton, showTransInterstitial;
	/**
	 * Banner choices 1 to 3 and interstitial choices 1 and 2 select numbered ad units; any other
	 * value, including the default 0, selects the base unit.
	 */
	protected long bannerIdChoice, interstitialIdChoice;
	protected long playClicksToInterstitial, pauseClicksToInterstitial;
	protected String language = "", country = "";
	protected DisplayMetrics displayMetrics = null;
	protected Context appContext = null;
	protected BaseAdActivity activity = null;	
	/**
	 * Holds a loaded, not yet shown ad; loadInterstitial does nothing while this is non-null, so
	 * it must be cleared before a reload.
	 */
	protected InterstitialAd interstitialAd = null;
	/**
	 * Set only by a successful ad-button load; cleared when that ad shows, fails to show or fails
	 * to load, or when the personalization setting changes.
	 */
	protected InterstitialAd adButtonInterstitialAd = null;
	/**
	 * interstitialLoadFailed makes the connectivity receiver load at once; interstitialPending,
	 * set in onStop when a retry was cancelled, makes it reload after half the filtering time.
	 */
	protected boolean interstitialLoadFailed = false, interstitialPending = false;
	/**
	 * Becomes true once the ad-button interstitial has shown or failed to show, and survives
	 * recreation, so the button is offered at most once per activity.
	 */
	private boolean adButtonClicked = false;
	// helper to retry the interstitial after an automatic delay
	private final android.os.Handler handler = new android.os.Handler();
	/**
	 * Always loads with delay 0; posted by loadInterstitial after a failure or for a delayed load,
	 * and removed by onStop and refreshAds.
	 */
	private final Runnable interstitialRetryTask = new Runnable() {
		@Override public void run() { loadInterstitial(0); }
	};
    /**
     * When the layout lacks this view, findViewById returns null and every banner method skips its
     * work.
     */
    private final int adViewLowerBoxId = R.id.adViewLowerBox;
    private AdView bannerAdView = null;
    /**
     * bannerLoadFailed lets the receiver reload the current AdView; bannerShown stops
     * showBannerInLayout from re-adding a view until destroyBannerAd resets it.
     */
    private boolean bannerLoadFailed = false, bannerShown = false;
    /**
     * True from onPause until the next onResume; it blocks showing banners and interstitials and
     * the one-minute retry after a failed load.
     */
    public boolean paused = false;
    protected android.widget.Toast toast = null;
	com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = null;
    protected android.app.Dialog dialog = null;

    // in-app billing helper, created only while ads are not removed
    private billing.BillingClientHelper IabServiceBinder = null;

	// holds the ads removal state
    private billing.PurchasePreferences IabPurchaseHelper = null;
    
    

	/**
	 * Seconds. With 30, the next interstitial loads 30 s after one is dismissed, or 15 s after the
	 * network returns following onStop.
	 */
	public int interstitialFilteringTime = 0;
	
	/**
	 * Both latches are only OR-ed in requestAdRefresh, so once both are true every later call
	 * refreshes the ads.
	 */
	private boolean pendingAdRefresh = false;
	private boolean pendingInterstitialReload = false;
	

	 @Override
	 protected void attachBaseContext (android.content.Context newBase) {
		 // Captured before super so the base context is already localized when resources load;
		 // later callbacks reuse language.
		 language = LocaleManager.getLanguage(newBase);
		 country = LocaleManager.getCountry(newBase);
		 super.attachBaseContext (LocaleManager.updateConfig(newBase, language));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// re-apply the locale and check the package name
		LocaleManager.updateConfig(appContext, language);
		verifyPackageName();
	}

	@Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) 
	{
    	super.onConfigurationChanged(newConfig);
 	    // Refills the same DisplayMetrics object, so toast offsets and the landscape check for
 	    // inline banners use the rotated size.
 	    Display d = getWindowManager().getDefaultDisplay();
		d.getMetrics(displayMetrics);
		LocaleManager.updateConfig(appContext, newConfig);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // appContext is the activity itself, which lets showToastSafely cast it back to Activity.
        this.appContext = this;
        this.activity = this;
		LocaleManager.setLayoutDirection(this, language);
		displayMetrics = new DisplayMetrics();
		Display d = getWindowManager().getDefaultDisplay();
		d.getMetrics(displayMetrics);
        // Must be created before isAdsDisabled, which reads the stored ad-removal state through
        // it.
        IabPurchaseHelper = new billing.PurchasePreferences(this);
 	    adFree = isAdsDisabled();
		// The billing helper exists only when ads are not removed; every later use checks it for
		// null.
		if(!isAdsDisabled()){
	 	    IabServiceBinder = new billing.BillingClientHelper(this, IabPurchaseHelper.getBillingConfig());
	    }
		showTransInterstitial = getIntent().getBooleanExtra("showTransInterstitial", false);
		showAfterSetInterstitial = getIntent().getBooleanExtra("showAfterSetInterstitial", false);
		showAfterPauseInterstitial = getIntent().getBooleanExtra("showAfterPauseInterstitial", false);
		showAfterLikeInterstitial = getIntent().getBooleanExtra("showAfterLikeInterstitial", false);
		showAfterTrashInterstitial = getIntent().getBooleanExtra("showAfterTrashInterstitial", false);
		showAfterWikiInterstitial = getIntent().getBooleanExtra("showAfterWikiInterstitial", false);
		showAfterRingtoneCloseInterstitial = getIntent().getBooleanExtra("showAfterRingtoneCloseInterstitial", false);
		showBannerAds = getIntent().getBooleanExtra("showBannerAds", false);
		showFilledStars = getIntent().getBooleanExtra("showFilledStars", false);
		showAdButton = getIntent().getBooleanExtra("showADButton", false);
		showAdaptiveBanner = getIntent().getBooleanExtra("showAdaptiveBanner", false);
		bannerIdChoice = getIntent().getLongExtra("bannerIdChoice", 0);
		interstitialIdChoice = getIntent().getLongExtra("interstitialIdChoice", 0);
		showNonPersonalizedAds = getIntent().getBooleanExtra("showNonPersonalizedAds", false);
		playClicksToInterstitial = getIntent().getLongExtra("playClicksToInterstitial", 0);
		pauseClicksToInterstitial = getIntent().getLongExtra("pauseClicksToInterstitial", 0);
		// The long extra is narrowed to int.
		interstitialFilteringTime = (int) getIntent().getLongExtra("interstitialFilteringTime", 0);

		boolean nonPersonalizedAds;
		// On recreation the saved values win; the filtering time falls back to the intent value
		// and the personalization flag to false.
		if(savedInstanceState != null){
			adButtonClicked = savedInstanceState.getBoolean("adButtonClicked", false);
			interstitialFilteringTime = savedInstanceState.getInt("interstitialFilteringTime", interstitialFilteringTime);
			nonPersonalizedAds = savedInstanceState.getBoolean(nonPersonalizedAdsKey, false);
		} else {
			android.content.SharedPreferences settings = getApplicationContext().getSharedPreferences("ARpreferences", MODE_PRIVATE);
			nonPersonalizedAds = settings.getBoolean(nonPersonalizedAdsKey, false);
		}
		// No ad is requested here; loading waits for resumeAds or requestAdRefresh.
		nonPersonalizedAdsEnabled = nonPersonalizedAds;
	}
    
    protected boolean isAdsDisabled(){
    	return IabPurchaseHelper.isAdsRemoved();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
     }
    
    @Override
    protected void onResume() {
 	    super.onResume();
 	   if((IabServiceBinder != null) && (IabServiceBinder.getConnectionState() == 0))
 		   IabServiceBinder.reconnect();
 	   paused = false;
	    // Connecting broadcast listener receiver
	   android.content.IntentFilter filter = new android.content.IntentFilter();
	   filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
	   filter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
	   // Registered on each resume and unregistered in onPause, so it is never registered twice
	   // and never runs while paused.
	   registerReceiver(connectivityReceiver, filter);
       verifyPackageName();
	   // Undoes hideBannerAd from onPause.
	   resumeBanner();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the retired ad button, filtering time and personalization choice across
		// recreation.
		outState.putBoolean("adButtonClicked", adButtonClicked);
		outState.putInt("interstitialFilteringTime", interstitialFilteringTime);
		outState.putBoolean(nonPersonalizedAdsKey, nonPersonalizedAdsEnabled);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Handler.hasCallbacks exists only from API 29, so on older versions a cancelled retry is
		// not marked pending.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && handler.hasCallbacks(interstitialRetryTask))
			interstitialPending = true;
		// Removing the retry stops loads while the activity is stopped; the pending flag lets the
		// receiver resume them.
		handler.removeCallbacks(interstitialRetryTask);
		final android.widget.Toast t = toast;
		if (t != null) t.cancel();
	}

    @Override
    protected void onPause() {
 	    super.onPause();
		paused = true;
		// Unregister any connectivity broadcast receiver
		try {
			// unregisterReceiver throws when the receiver is not registered, so the failure is
			// logged instead of crashing onPause.
			if(connectivityReceiver != null) unregisterReceiver(connectivityReceiver);	    
		} catch (Exception e) {
			com.medio.catchexception.CatchException.logException(e);
		}
		hideBannerAd();
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (IabServiceBinder != null)
            IabServiceBinder.destroy();
		// The container may be null; destroyBannerAd then still releases the AdView.
		RelativeLayout adViewLowerBox = findViewById(adViewLowerBoxId);
		destroyBannerAd(adViewLowerBox);
    }

	/**
	 * Loads a smart banner into the given box, falling back to the inline banner on failure.
	 *
	 * @param adViewLowerBox — the layout container where the ad is shown
	 */
	private void loadSmartBanner(final RelativeLayout adViewLowerBox) {
		if (adViewLowerBox != null) {
			destroyBannerAd(adViewLowerBox);
			bannerAdView = new AdView(this);
			bannerAdView.setAdSize(AdSize.SMART_BANNER);
			bannerAdView.setAdUnitId(getBannerAdUnitId());
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					super.onAdFailedToLoad(adError);
					// When showAdaptiveBanner is true, this smart attempt is already the adaptive
					// fallback, so it always falls through to inline; otherwise it falls through
					// only if no earlier failure was recorded.
					if (!showAdaptiveBanner) {
						if (!bannerLoadFailed) {
							loadInlineBanner(adViewLowerBox);
						}
					} else {
						loadInlineBanner(adViewLowerBox);
					}
					bannerLoadFailed = true;
				}
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					bannerLoadFailed = false;
					showBannerInLayout(adViewLowerBox, bannerAdView);
				}
			});
			try {
				// Without a network no request is made; the failure flag lets the receiver call
				// loadAd on this same AdView later.
				if (Utilities.checkNetworkConnection(appContext)) {
					AdRequest request = buildAdRequest();
					bannerAdView.loadAd(request);
				} else {
					bannerLoadFailed = true;
				}
			} catch (Exception e) {
				bannerLoadFailed = true;
			}
		}
	}

	private void loadAdButtonInterstitial() {
		// Skipped when the button is disabled, already used, already loaded or offline, so at most
		// one button ad is held.
		if (!showAdButton || adButtonClicked || adButtonInterstitialAd != null || !Utilities.checkNetworkConnection(appContext))
			return;
		// Uses its own fixed ad unit, independent of interstitialIdChoice.
		InterstitialAd.load(this,
				getString(R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER_FOR_AD_BUTTON),
				buildAdRequest(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						super.onAdLoaded(ad);
						adButtonInterstitialAd = ad;
						// Either outcome hides the button and marks it used.
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								super.onAdFailedToShowFullScreenContent(adError);
								adButtonInterstitialAd = null;
								setAdButtonVisible(false);
								adButtonClicked = true;
							}
							@Override
							public void onAdShowedFullScreenContent() {
								super.onAdShowedFullScreenContent();
								adButtonInterstitialAd = null;
								setAdButtonVisible(false);
								adButtonClicked = true;
							}
						});
						// The button appears only after its ad is ready to show.
						setAdButtonVisible(true);
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						adButtonInterstitialAd = null;
					}
				});
	}

	/**
	 * Builds an ad request honouring the non-personalized ads settings.
	 *
	 * @return the ad request to be used
	 */
	private AdRequest buildAdRequest() {
		// Non-personalized when either the intent extra or the stored preference asks for it.
		return createAdRequest(showNonPersonalizedAds || nonPersonalizedAdsEnabled);
	}

	public static AdRequest createAdRequest(boolean isNonPersonalizedAds) {
		AdRequest.Builder builder = new AdRequest.Builder();
		if (isNonPersonalizedAds) {
			android.os.Bundle extras = new android.os.Bundle();
			// The AdMob "npa" extra set to "1" requests non-personalized ads.
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return builder.build();
	}

	/**
	 * Puts the loaded banner into its box, unless paused or a banner is already shown.
	 *
	 * @param bannerAdView — AdView to be shown
	 * @param adViewLowerBox - view group of the box where to center the AdView
	 */
	private void showBannerInLayout(final RelativeLayout adViewLowerBox, View bannerAdView) {
		// A banner that finishes loading while paused is not shown; it stays in bannerAdView.
		if (paused || bannerShown || adViewLowerBox == null || bannerAdView == null)
			return;
		bannerShown = true;
		adViewLowerBox.setBackgroundColor(backgroundColor);
		// Clears the container so it holds exactly one banner.
		adViewLowerBox.removeAllViews();
		adViewLowerBox.addView(bannerAdView);
		adViewLowerBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Change the visibility of a floating button ad when there is a possibility to show a full screen banner.
	 * @param show to show the button or not
	 */
	private void setAdButtonVisible(final boolean show) {
		RelativeLayout adButtonRoot = findViewById(R.id.button_ad);
		if (adButtonRoot != null) {
			adButtonRoot.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showToastSafely(android.widget.Toast toast) {// only while the activity is not finishing
		final android.app.Activity activity = (android.app.Activity) appContext;
		if (activity.isFinishing()) return;
		try {
			toast.show();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the non-personalized ads setting in the shared preferences.
	 * @param context - extending the BaseContext class
	 * @param nonPersonalizedAds - boolean flag to disable personalized ads
	 */
	public static void setNonPersonalizedAds(android.content.Context context, boolean nonPersonalizedAds) {
		final SharedPreferences settings = context.getApplicationContext().getSharedPreferences("ARpreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(nonPersonalizedAdsKey, nonPersonalizedAds);
		// commit writes synchronously, so isNonPersonalizedAds reads the new value at once.
		editor.commit();
	}

	/**
	 * Resets interstitial state and the retry, then either removes every ad view or reloads the
	 * banner and interstitials.
	 */
	private void refreshAds() {
		final RelativeLayout adViewLowerBox = findViewById(adViewLowerBoxId);
		// Dropping the held ad is required, or loadInterstitial would return early.
		interstitialAd = null;
		interstitialLoadFailed = false;
		handler.removeCallbacks(interstitialRetryTask);
		// With ads removed no banner or interstitial is loaded and the container is hidden.
		if (isAdsDisabled()) {
			if (adViewLowerBox != null) {
				destroyBannerAd(adViewLowerBox);
				adViewLowerBox.setVisibility(View.GONE);
			}
		} else {
			if (showBannerAds && adViewLowerBox != null) {
				if (showAdaptiveBanner) {
					loadAdaptiveBanner(adViewLowerBox);
				} else {
					loadSmartBanner(adViewLowerBox);
				}
			} else if (adViewLowerBox != null) {
				adViewLowerBox.setVisibility(View.GONE);
			}
			// Load the interstitial when any interstitial is enabled, else only the ad button one
			if (showTransInterstitial || showAfterSetInterstitial || showAfterPauseInterstitial
					|| showAfterLikeInterstitial || showAfterTrashInterstitial || showAfterWikiInterstitial
					|| showAfterRingtoneCloseInterstitial) {
				// loadInterstitial's callbacks call loadAdButtonInterstitial after success or
				// failure, so the button ad follows in both branches.
				loadInterstitial(0);
			} else {
				loadAdButtonInterstitial();
			}
		}
	}

	/**
	 * Destroy a shown ad banner on re-loading or destruction.
	 *
	 * @param adViewLowerBox - view group of the box where to center the AdView
	 */
    private void destroyBannerAd(final RelativeLayout adViewLowerBox) {
		try {
			if (bannerAdView != null) {
				// Pauses before destroy; if either throws, the reference is still cleared so a new
				// AdView can replace it.
				bannerAdView.removeAllViews();
				bannerAdView.pause();
				bannerAdView.destroy();
				bannerAdView = null;
			}
		} catch (Exception e) {
			bannerAdView = null;
		}
		// bannerShown is reset only when a container is given.
		if (adViewLowerBox != null) {
			adViewLowerBox.removeAllViews();
			bannerShown = false;
		}
    }

	/**
	 * Retrieve the appropriate id according to the activity or fragment preferences
	 *
	 * @return the banner ads unit id to be used
	 */
	private String getBannerAdUnitId() {
		// The long is cast to int before the switch; 2 selects LOWER_BANNER2, while 0 or 7 select
		// LOWER_BANNER.
		int adIndex = (int)bannerIdChoice;
		int adUnitId;
		switch (adIndex) {
			case 1: adUnitId =  R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER1; break;
			case 2: adUnitId =  R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER2; break;
			case 3: adUnitId =  R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER3; break;
			default: adUnitId = R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER;
		}
		return getString(adUnitId);
	}

	/**
	 * Same mapping as the banner ids, with 1 and 2 as the numbered interstitial units.
	 */
	private String getInterstitialAdUnitId() {
		int adIndex = (int)interstitialIdChoice;
		int adUnitId;
		switch (adIndex) {
			case 1: adUnitId =  R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER1; break;
			case 2: adUnitId =  R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER2; break;
			default: adUnitId = R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER;
		}
		return getString(adUnitId);
	}

	/**
	 * Returns the current nonPersonalizedAds flag, stored in the shared preferences.
	 *
	 * @param context - the basecontext class
	 * @return the nonPersonalizedAds flag as stored in the shared preferences or 'false' if not available
	 */
	public static boolean isNonPersonalizedAds(android.content.Context context) {
		final SharedPreferences settings = context.getApplicationContext().getSharedPreferences("ARpreferences", MODE_PRIVATE);
		return settings.getBoolean(nonPersonalizedAdsKey, false);
	}

	/**
	 * Set in onCreate from saved state or preferences, and changed only by
	 * refreshNonPersonalizedSetting.
	 */
	private boolean nonPersonalizedAdsEnabled;

	/**
	 * Banner with the anchored adaptive ad size.
	 */
	private void loadAdaptiveBanner(final RelativeLayout adViewLowerBox) {
		// First step of the fallback chain; its first failure loads a smart banner, which then
		// goes on to inline because showAdaptiveBanner is set.
		if (adViewLowerBox != null) {
			destroyBannerAd(adViewLowerBox);
			bannerAdView = new AdView(this);
			bannerAdView.setAdSize(getAdaptiveBannerSize());
			bannerAdView.setAdUnitId(getBannerAdUnitId());
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					super.onAdFailedToLoad(adError);
					// If a failure was already recorded, such as an offline start followed by a
					// receiver reload, no fallback is started again.
					if (!bannerLoadFailed) {
						loadSmartBanner(adViewLowerBox);
					}
					bannerLoadFailed = true;
				}
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					bannerLoadFailed = false;
					showBannerInLayout(adViewLowerBox, bannerAdView);
				}
			});
			try {
				if (Utilities.checkNetworkConnection(appContext)) {
					AdRequest request = buildAdRequest();
					bannerAdView.loadAd(request);
				} else {
					bannerLoadFailed = true;
				}
			} catch (Exception e) {
				bannerLoadFailed = true;
			}
		}
	}

	/**
	 * Last step of the chain; its failure only sets the flag for the receiver.
	 */
	private void loadInlineBanner(final RelativeLayout adViewLowerBox) {
		if (adViewLowerBox != null) {
			destroyBannerAd(adViewLowerBox);
			// no inline banner on short landscape screens
			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
					&& displayMetrics.heightPixels <= 500) {
				// heightPixels is in pixels, so a 480-pixel-high landscape screen returns here
				// with the container left empty by destroyBannerAd.
				return;
			}
			bannerAdView = new AdView(this);
			banner.InlineBannerHelper.applyAdSize(this, bannerAdView);
			bannerAdView.setAdUnitId(getBannerAdUnitId());
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					super.onAdFailedToLoad(adError);
					bannerLoadFailed = true;
				}
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					bannerLoadFailed = false;
					showBannerInLayout(adViewLowerBox, bannerAdView);
				}
			});
			try {
				if (Utilities.checkNetworkConnection(appContext)) {
					AdRequest request = buildAdRequest();
					bannerAdView.loadAd(request);
				} else {bannerLoadFailed = true;}
			} catch (Exception e) {
				bannerLoadFailed = true;
			}
		}
	}

	/**
	 * Load the Interstitial ad unit, immediately or after the given delay in seconds.
	 */
	protected void loadInterstitial(final int delay) {
		// Clears pending because this call either loads or reschedules.
		interstitialPending = false;
		// Nothing is done while a loaded ad is waiting to be shown.
		if (interstitialAd != null) return;
		try {
			// A delay of 30 posts the retry task for 30000 ms, and that task calls back here with
			// 0.
			if (delay == 0) {
				if (Utilities.checkNetworkConnection(appContext)) {
					handler.removeCallbacks(interstitialRetryTask);
					InterstitialAd.load(this,
							getInterstitialAdUnitId(),
							buildAdRequest(),
							new InterstitialAdLoadCallback() {
								@Override
								public void onAdLoaded(InterstitialAd ad) {
									super.onAdLoaded(ad);
									interstitialAd = ad;
									interstitialLoadFailed = false;
									handler.removeCallbacks(interstitialRetryTask);
									// The ad-button interstitial is loaded only after the main
									// load finishes, in both outcomes.
									loadAdButtonInterstitial();
								}
								@Override
								public void onAdFailedToLoad(LoadAdError loadAdError) {
									super.onAdFailedToLoad(loadAdError);
									interstitialAd = null;
									interstitialLoadFailed = true;
									// 60 * 1000 = 60000 ms. This repeats every minute for as long
									// as loads keep failing, while the screen is in front; once it
									// is paused, the connectivity receiver retries after resume.
									if (!paused)
										handler.postDelayed(interstitialRetryTask, 60 * 1000);// retry in a minute
									loadAdButtonInterstitial();
								}
							});
				} else {
					// Offline, no timer is set; the failure flag makes the receiver load once the
					// network returns.
					interstitialLoadFailed = true;
				}
			} else {
				// Clearing the failure flag stops the receiver from loading early while the
				// delayed load waits.
				interstitialLoadFailed = false;
				handler.removeCallbacks(interstitialRetryTask);
				handler.postDelayed(interstitialRetryTask, delay * 1000);
			}
		} catch (Exception e) {
			interstitialLoadFailed = true;
		}
	}

	/**
	 * Hook for subclasses.
	 */
	public void onAdsReady() {
		// empty
	}

	/**
	 * Marks the activity as ad free and refreshes the ad boxes.
	 */
	public void resumeAds() {
		// Clears pending because refreshAds restarts interstitial loading itself.
		adFree = true;
		interstitialPending = false;
		refreshAds();
	}

	/**
	 * Re-activate the display of a banner ad that was paused on display of another view
	 */
	public void resumeBanner() {
		try {
				// A banner is not resumed while an activity dialog is held in the dialog field.
				if (bannerAdView != null && dialog == null) {
					bannerAdView.resume();
					bannerAdView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			CatchException.logException(e);
		}
	}

	/**
	 * Compares the current package name to the encoded expected one and, on mismatch,
	 * crashes the app after a random delay.
	 */
	public void verifyPackageName() {
		try {
			// The expected package name is kept Base64-encoded and decoded as UTF-8 before
			// comparing.
			String memorisedPackage = "Y29tLmRyZWFtX3N0dWRpby5DaHJpc3RtYXNSaW5ndG9uZXM=";
			String packageName = new String (android.util.Base64.decode(memorisedPackage, android.util.Base64.DEFAULT), "UTF-8");
			String s = getPackageName();
			if (!s.contentEquals(packageName)) {
				// On mismatch the posted runnable throws on the main thread after 5000 plus 0 to
				// 4999 ms, so between 5 and just under 10 s.
				int delay = new java.util.Random().nextInt(5000); // up to 5s.
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						throw new NullPointerException();
					}
				}, 5000+delay);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	// listeners notified when the network connection comes back
	private List connectionListeners = new ArrayList();

	/**
	 * Empty here; the activity itself is not added to its own listener list.
	 */
	@Override
	public void onConnectionChanged() {} 

	/**
	 * Listeners are only ever added, never removed, and all are notified from the receiver.
	 */
	public void addConnectionListener(ConnectionListener l) {
		connectionListeners.add(l);
	}

	/**
	 * Registered in onResume() and unregistered in onPause(). When the network is back,
	 * reloads failed or pending ads and notifies the connection listeners.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // Only connectivity changes reload ads, and only when Utilities reports a working
            // network.
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
    		    if (Utilities.checkNetworkConnection(context)) {
					// Attempt to reload the ads as soon as possible when network is back on
					if (bannerAdView != null && bannerLoadFailed) {
					    try {
							// Reloads the existing AdView, keeping the size chosen by the fallback
							// chain.
							bannerAdView.loadAd(buildAdRequest());
					    } catch (Exception e) {
							bannerLoadFailed = true;
						}
					}
					// A failed load retries at once; a pending one waits half the filtering time,
					// so 30 gives 15 s and 1 gives 0, an immediate load.
					if(interstitialLoadFailed){
						loadInterstitial(0);
					} else if(interstitialPending){
						loadInterstitial(interstitialFilteringTime / 2);
					}
					// notify the registered listeners
					for (ConnectionListener l : (List<ConnectionListener>) connectionListeners) {
						// Listeners hear only about a network that is available again.
						l.onConnectionChanged(); 
					}
				}
		    }
            if(intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG))
            	;
        }
	};

	void hideBannerAd(){
		try{
			if (bannerAdView != null) {
				// Paused and made invisible, not destroyed, so resumeBanner can restore it.
				bannerAdView.pause();
				bannerAdView.setVisibility(View.INVISIBLE);
			}// hide banner
		} catch (Exception e){
			com.medio.catchexception.CatchException.logException(e);
		}
	}

	/**
	 * Shows the loaded interstitial if ads are enabled, the activity is not paused
	 * and the caller allows it.
	 *
	 * @return true if the interstitial was shown
	 */
	protected boolean showInterstitialIfReady(boolean checkPaused) {
		// Returns false without showing when ads are removed, the activity is paused, the caller
		// passes false or no ad is loaded.
		if (isAdsDisabled() || paused || !checkPaused || interstitialAd == null) return false;
		interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				super.onAdDismissedFullScreenContent();
				// With a filtering time of 0 the next ad loads at once; the locale is reapplied
				// after the full-screen ad closes.
				loadInterstitial(interstitialFilteringTime); // load the next interstitial after the filtering time
				LocaleManager.updateConfig(appContext, language);
			}
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				super.onAdFailedToShowFullScreenContent(adError);
				interstitialAd = null;
				loadInterstitial(0);
				LocaleManager.updateConfig(appContext, language);
			}
			@Override
			public void onAdShowedFullScreenContent() {
				super.onAdShowedFullScreenContent();
				// Cleared when shown so the same ad is never shown twice; the next load starts on
				// dismissal.
				interstitialAd = null;
			}
		});
		// Cancels any toast so it does not appear over the ad.
		cancelToast();
		interstitialAd.show(this);
		return true;
	}

	/**
	 * Launches the in-app purchase, showing a toast if it fails.
	 */
	protected void launchInAppPurchase() {
		if (IabServiceBinder != null){
			try {
				// Starts the purchase flow for the helper's product id with the "inapp" type; type
				// 1 below shows an error toast.
				IabServiceBinder.launchPurchaseFlow(billing.BillingClientHelper.getProductId(), "inapp");
			} catch (Exception e) {
				showToast("Purchase exception: " + e.toString(), (byte)1);
			}
		}
	}

	public void refreshNonPersonalizedSetting() {
		boolean nonPersonalizedAds = isNonPersonalizedAds(appContext);
		// Acts only on a change: the button ad was requested with the old setting, so it is
		// dropped and hidden before the refresh request.
		if (nonPersonalizedAds != nonPersonalizedAdsEnabled) {
			nonPersonalizedAdsEnabled = nonPersonalizedAds;
			adButtonInterstitialAd = null;
			setAdButtonVisible(false);
			requestAdRefresh(false, false);
		}
	}


	/**
	 * Accumulates the given flags and refreshes the ads once both have been set.
	 */
	public void requestAdRefresh(boolean adTypeChanged, boolean removeAds) {
		// The OR latches each flag, so calls with (true, false) then (false, true) refresh on the
		// second call.
		pendingAdRefresh = adTypeChanged | pendingAdRefresh;
		pendingInterstitialReload = removeAds | pendingInterstitialReload;
		if (pendingAdRefresh && pendingInterstitialReload) {
			refreshAds();
			// refreshAds may have created a new AdView; it is paused here when the activity is
			// already paused.
			if (paused && bannerAdView != null) {
				// keep the banner paused while the activity is paused
				bannerAdView.pause();
			}
		}
	}


	/**
	 * Returns an adaptive banner size for adaptive banner ads.
	 *
	 * @return bannerSize - AdSize class for adaptive banner ads
	 */
	public AdSize getAdaptiveBannerSize() {
		// Uses the resource metrics, not the field; from API 30 the width is taken from the
		// current window bounds instead.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		int adWidthPx = displayMetrics.widthPixels;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			adWidthPx = getWindowManager()
					.getCurrentWindowMetrics()
					.getBounds()
					.width();
		}

		float density = displayMetrics.density;
		// With 1080 px and density 2.75, the width is 392 dp after truncation.
		int adWidthDp = (int) (adWidthPx / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				this, adWidthDp);
	}


	protected void cancelToast() {
		android.widget.Toast t = toast;
		if (t != null) t.cancel();
	}


	/**
	 * Type 1 gives an error toast, 2 a warning, 3 a success toast, and any other value a normal
	 * one.
	 */
	protected void showToastResource(int toastRid, byte toastType){
		cancelToast();
		switch(toastType){
			case 1:
				toast = toasts.StyledToast.error(getApplicationContext(), getString(toastRid), android.widget.Toast.LENGTH_LONG);			
				break;
			case 2:
				toast = toasts.StyledToast.warning(getApplicationContext(), getString(toastRid));
				break;
			case 3:
				toast = toasts.StyledToast.success(getApplicationContext(), getString(toastRid), android.widget.Toast.LENGTH_LONG);
				break;
			default:	
				toast = toasts.StyledToast.normal(getApplicationContext(), getString(toastRid));
		}
		// Raised from the bottom by one eighth of the screen height, so 2400 px gives a 300 px
		// offset.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, displayMetrics.heightPixels / 8 );
		showToastSafely(toast);
	}

	protected void showToast(String message, byte toastType){
		cancelToast();
		// A null or empty message shows nothing, though any earlier toast is already cancelled.
		if(message == null || message.equals("")) return;
		switch(toastType){
			case 1:
				toast = toasts.StyledToast.error(getApplicationContext(), message, android.widget.Toast.LENGTH_LONG);			
				break;
			case 2:
				toast = toasts.StyledToast.warning(getApplicationContext(), message);
				break;
			case 3:
				toast = toasts.StyledToast.success(getApplicationContext(), message, android.widget.Toast.LENGTH_LONG);
				break;
			default:	
				toast = toasts.StyledToast.normal(getApplicationContext(), message);
		}
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, displayMetrics.heightPixels / 8 );
		showToastSafely(toast);
	}
	
}//BaseActivity
