/*
 * Base activity that shows one of the pages listed in the wiki_links string array inside an
 * overlay WebView. openPage inflates the overlay layout once, starts a Lottie wait animation and
 * loads the decoded link. When a page finishes and pendingShow is true, the WebViewClient injects
 * scripts that strip page chrome and animates the overlay in. hideWebView animates it out, shows
 * an interstitial and drops the WebView reference through clearWebView. destroyWebView, called on
 * configuration change and on destroy, tears the view down and makes the next openPage inflate
 * afresh, so the webView field and the webViewInflated flag are the state these methods share.
 */
package com.cydafen.ChristmasRingtones;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public abstract class WikiWebActivity extends BaseAdActivity {
    private WebView webView;
    protected ArrayList wikiLinks = null;
    /**
     * Gates the reveal in onPageFinished; nothing in this class sets it to true, and hideWebView
     * clears it.
     */
    protected boolean pendingShow = false;
    /**
     * Decoded URL of the page opened last, compared against navigations in
     * shouldOverrideUrlLoading.
     */
    private String currentUrl = "";
    private boolean languageMatches = false;
    /**
     * True while the inflated overlay layout is still in place; openPage then skips inflation, and
     * destroyWebView resets it.
     */
    private boolean webViewInflated = false;

    protected void hideWebView() {
        // Cleared first so a page that finishes loading during the hide animation does not reveal
        // the overlay again.
        pendingShow = false;
        findViewById(R.id.waitWebView).setVisibility(View.GONE);
        LottieAnimationView animation = findViewById(R.id.waitWebViewLottie);
        animation.pauseAnimation();
        final RelativeLayout layout = findViewById(R.id.webview_layout);
        Animation out = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.web_hide);
        out.setAnimationListener(new Animation.AnimationListener() {
            // The layout is hidden only after the out animation has played, and the interstitial
            // follows the close.
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.GONE);
                showInterstitialIfReady(showAfterWikiInterstitial);
                // Only the reference is dropped here; the view itself stays in the layout until
                // destroyWebView finds and destroys it.
                clearWebView();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        layout.startAnimation(out);
    }

    /**
     * Destroys the WebView, also one that clearWebView let go of, and resets the inflated flag, so
     * the next openPage inflates its layout again.
     */
    public void destroyWebView() {
        if (webView == null && webViewInflated)
            webView = findViewById(R.id.webview);
        webViewInflated = false;
        if (webView != null) {
            // Loading is stopped and history and cache cleared before destroy, and the field is
            // nulled so the pause and resume callbacks skip the destroyed view.
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Stops the wait indicator without touching the overlay or pendingShow.
     */
    protected void hideWaitIndicator() {
        findViewById(R.id.waitWebView).setVisibility(View.GONE);
        LottieAnimationView animation = findViewById(R.id.waitWebViewLottie);
        animation.pauseAnimation();
    }

    /**
     * index points into wikiLinks. It must be in range and is only valid
     * after onCreate has filled the list.
     */
    protected void openPage(int index) {
        // The layout is inflated once and reused until destroyWebView resets the flag; the
        // destroyed copy is then replaced.
        if (!webViewInflated)
            try {
                ((RelativeLayout) findViewById(R.id.webview_layout)).removeAllViews();
                ((RelativeLayout) findViewById(R.id.webview_layout)).addView(getLayoutInflater().inflate(R.layout.wiki_web_view, null));
                webViewInflated = true;
            } catch (Exception e) {
                // On inflation failure the flag stays false, so the next call tries to inflate
                // again, and nothing is loaded.
                showToast(getString(R.string.otherIntentException), (byte) 1);
                return;
            }
        // Attached on every call, replacing any earlier listener on the close button.
        findViewById(R.id.close_webview).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideWebView();
            }
        });
        // Restarts the wait indicator for this load and makes it visible until the page finishes.
        LottieAnimationView animation = findViewById(R.id.waitWebViewLottie);
        animation.clearAnimation();
        animation.playAnimation();
        findViewById(R.id.waitWebView).setVisibility(View.VISIBLE);
        // The link is URI-decoded before use; this decoded string is both loaded below and
        // compared in shouldOverrideUrlLoading.
        currentUrl = Uri.decode((String) wikiLinks.get(index));
        // Looked up again each time because clearWebView may have nulled the field while the view
        // stayed in the layout.
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            // Hides page headers, banners, search and edit links and turns links into plain text.
            public void injectHideScripts(final WebView view) {
                if (view == null)
                    return;
                // Posted to the view's queue so evaluateJavascript runs on the UI thread; every
                // script result is ignored.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each of these single-class scripts hides only the first element with
                        // that class, if there is one.
                        view.evaluateJavascript("javascript:var aa = window.document.getElementsByClassName('header')[0]; if(aa != null) aa.style.display='none'; ",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ab = window.document.getElementsByClassName('pre-content')[0]; if(ab != null) ab.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ac = window.document.getElementsByClassName('last-modified-bar')[0]; if(ac != null) ac.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ad = window.document.getElementsByClassName('read-more-container')[0]; if(ad != null) ad.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ae = window.document.getElementsByClassName('banner-container')[0]; if(ae != null) ae.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var af = window.document.getElementsByClassName('minerva-search-form')[0]; if(af != null) af.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ag = window.document.getElementsByClassName('minerva-header')[0]; if(ag != null) ag.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ah = window.document.getElementsByClassName('post-content last-modified-bar__content')[0]; if(ah != null) ah.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        view.evaluateJavascript("javascript:var ai = window.document.getElementsByClassName('disambig')[0]; if(ai != null) ai.style.display='none';",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        // Hides every edit-section element, not only the first.
                        view.evaluateJavascript("javascript: var anchors = document.getElementsByClassName('mw-editsection');\n" +
                                        "    var len = anchors.length;\n" +
                                        "    var x = 0;\n" +
                                        "    for (var i = 0; i < len; i++) {" +
                                        "anchors[i].style.display='none';}",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        // Replaces each link with its own content but keeps image links with their
                        // href removed. getElementsByTagName returns a live list, so replacing a
                        // link's outerHTML removes it from the list and x stays put; x moves on
                        // only past kept image links. Links with class edit-page or noprint are
                        // emptied first, so they vanish entirely.
                        view.evaluateJavascript("javascript: var anchors = document.getElementsByTagName(\"a\");\n" +
                                        "    var len = anchors.length;\n" +
                                        "    var x = 0;\n" +
                                        "    for (var i = 0; i < len; i++) {\n" +
                                        "       if(hasClass(anchors[x], 'edit-page') || hasClass(anchors[x], 'noprint')) {\n" +
                                        "           anchors[x].innerHTML = '';\n" +
                                        "       }\n" +
                                        "       if(hasClass(anchors[x], 'image')) {anchors[x].removeAttribute(\"href\"); x++;} else anchors[x].outerHTML = anchors[x].innerHTML;\n" +
                                        "    }\n" +
                                        "function hasClass(element, cls) {\n" +
                                        "    return (' ' + element.className + ' ').indexOf(' ' + cls + ' ') > -1;\n" +
                                        "}",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                        // Defines hidewiki and runs it every 500 ms for the life of the page, so
                        // the elements with those ids are hidden even if they appear after load.
                        view.evaluateJavascript("javascript:function hidewiki() {" +
                                        "var a = window.document.getElementById('frb');" +
                                        "if(a != null) a.style.display='none';" +
                                        "var b = window.document.getElementById('frb-inline');" +
                                        "if(b != null) b.style.display='none';" +
                                        "var c = window.document.getElementById('frb-nag');" +
                                        "if(c != null) c.style.display='none';" +
                                        "}var intervalID = setInterval('hidewiki();', 500);",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                if (currentUrl.equals(newUrl))
                    view.loadUrl(newUrl);
                // Returning false leaves every navigation to the WebView itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Scripts run and the overlay is revealed only while pendingShow is set, and this
                // repeats for each later page that finishes while it stays set.
                if (pendingShow) {
                    injectHideScripts(view);
                    findViewById(R.id.waitWebView).setVisibility(View.GONE);
                    LottieAnimationView animation = findViewById(R.id.waitWebViewLottie);
                    animation.pauseAnimation();
                    Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.web_show);
                    findViewById(R.id.webview_layout).startAnimation(in);
                    findViewById(R.id.webview_layout).setVisibility(View.VISIBLE);
                }
            }
        });
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be on for the injected hide scripts to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The client and settings are applied before loading so the first page finish is handled.
        webView.loadUrl(currentUrl);
    }

    public void clearWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView = null;
        }
    }

    public boolean isLanguageMatched() {
        return languageMatches;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The WebView is torn down on every configuration change and the flag reset, so the next
        // openPage inflates a fresh layout.
        destroyWebView();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied into a resizable ArrayList; openPage indexes into it.
        wikiLinks = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.wiki_links)));
        String language = Locale.getDefault().getLanguage();
        String pattern = "";
        languageMatches = pattern.contains(language);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView when the activity goes away, including one already released by
        // clearWebView.
        destroyWebView();
    }

    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers affects all WebViews in the process, not only this one; onResume resumes
            // both.
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }
}
