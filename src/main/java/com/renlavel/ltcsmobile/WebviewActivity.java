/*
 * Hosts a custom web view screen configured from intent extras and shared preferences. onCreate
 * applies the saved language, status bar colour, orientation lock and cookie acceptance, then
 * initFromIntent loads the URL. initFromIntent picks the title, top bar, bottom buttons or tab
 * menu, injects cookies and an auth header for API pages, and starts the load. onBackPressed walks
 * the history of a sub window or the main view before finishing, and handleUrl routes custom
 * scheme URLs. Static appContext and pendingUrl are shared with other code, and onResume consumes
 * pendingUrl. Keyboard visibility is recorded on the web view; it hides the tab menu and
 * suppresses relayout on rotation.
 */
package com.renlavel.ltcsmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.ColorIds;
import app.landing.DrawableIds;
import app.landing.LayoutIds;
import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;

@SuppressLint("NewApi")
public class WebviewActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; the preference reads in initFromIntent and
     * getSettingMenuValue depend on it being set first.
     */
    public static Context appContext;
    /**
     * Read and cleared in onResume; "reload" reloads the current page and any other non-empty
     * value is loaded as a URL.
     */
    public static String pendingUrl = "";
    private ByappsWebView webView;
    private String logTag = "*>WebviewActivity";

    private String animationType;
    /**
     * Set when the finish popup page is shown; back at the root of history then does not close the
     * activity.
     */
    private boolean finishPopupShown = false;
    public TextView titleView;

    int themeMode = 0;
    public TabMenu tabMenu;
    /**
     * Comes from the "isBottom" extra but is forced to false for the news, push and coupon pages.
     */
    public Boolean showBottomMenu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        themeMode = AppUtil.helper.getThemeMode(this);

        // Stored as language_country, e.g. "ko_KR" becomes Locale("ko", "KR") and is applied to
        // this activity's resources.
        String langtag = PrefUtils.getStringPreference(this, "set_lang", "");
        if(!langtag.equals("")){
            String[] locArray = langtag.split("_");
            Locale locale = new Locale(locArray[0], locArray[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        String statusColor = PrefUtils.getStringPreference(this, "status_set", "");
        if(statusColor.equals("")){
            statusColor = "#000000";
        }
        // "status_set" may hold several bar-separated values; only the first, the colour, is used,
        // and it defaults to black.
        String[] parts = statusColor.split(Pattern.quote("|"));

        if(!AppConfig.allowRotation){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(parts[0]));
        // A light status bar colour gets dark status icons so they stay visible.
        if(AppUtil.isLightColor(parts[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(LayoutIds.webviewActivity);

        appContext = this;
        // The sync manager is created before the cookie manager is used for reading and setting
        // cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        initFromIntent();
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        Boolean isApi = intent.getBooleanExtra("isApi", false);
        // 상단 타이틀바 사용 여부
        Boolean isTopbar = intent.getBooleanExtra("isTopbar", true);
        showBottomMenu = intent.getBooleanExtra("isBottom", false);
        Boolean fromSettings = intent.getBooleanExtra("fromSettings", false);
        String title = "";

        int newsBadge = 0;
        int couponBadge = 0;
        int pushBadge = 0;

        String openURL;

        String apiCookie;

        if (isTopbar) {
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
        }

        openURL = intent.getStringExtra("url");

        if (intent.hasExtra("ani")) {
            animationType = intent.getStringExtra("ani");
        } else {
            animationType = "side";
        }

        // The cookie is stored under the domain derived from the URL being opened.
        String domain = AppUtil.getCookieDomain(openURL);

        // Only API pages get the saved cookie injected; flush persists the cookie state before the
        // load starts.
        if (isApi) {
            apiCookie = AppUtil.getPrefWithoutExpiry(getApplicationContext(), "cookie");
        } else {
            apiCookie = "";
        }

        Log.d(logTag, "openURL>>" + openURL);
        Log.d(logTag, "domain>>" + domain);
        Log.d(logTag, "isApi>>" + isApi);
        // Logs only whether a cookie exists, masking its value.
        Log.d(logTag, "rcoki>>" + (apiCookie.equals("") ? "" : "***"));

        if (!apiCookie.equals("")) {
            CookieManager.getInstance().setCookie(domain, apiCookie);
        }
        CookieManager.getInstance().flush();

        // API pages always load as UTF-8; other pages use the saved "txtencode" setting.
        String textEncoding = "utf-8";
        if (!isApi) {
            textEncoding = PrefUtils.getStringPreference(appContext, "txtencode", "utf-8");
        }

        String naviColor = PrefUtils.getStringPreference(appContext, "navi_set", "");
        String tabStyle = PrefUtils.getStringPreference(appContext, "tabstyle", "");
        // With no explicit bar colour, the first part of "tabstyle" is used; the fallback
        // "#ffffff|default_2" yields "#ffffff".
        if (naviColor.equals("")) {
            if (tabStyle.equals("")) {
                tabStyle = "#ffffff|default_2";
            }
            String[] parts = tabStyle.split(Pattern.quote("|"));
            naviColor = parts[0];
        }

        // 푸시 카운트 설정 갱신
        newsBadge = PrefUtils.getIntPreference(appContext, "badge_news", 0);
        couponBadge = PrefUtils.getIntPreference(appContext, "badge_coupon", 0);
        pushBadge = PrefUtils.getIntPreference(appContext, "badge_push", 0);

        // Each feed page hides the tab menu, takes its title from the settings menu with a
        // built-in fallback, and resets its badge count to 0.
        if (openURL.contains("/API6.0/news_feed.php")) {
            showBottomMenu = false;
            // "settings_links" entries are separated by "{|}" and fields by "{}"; the first entry
            // holds the title and URL. E.g. "Notice{}/feed.php{|}…" sets the title to "Notice" and
            // replaces openURL, while "default" or an empty field keeps the built-in value.
            String settingsLinks = PrefUtils.getStringPreference(appContext, "settings_links", "");
            String defaultTitle = getString(StringIds.newsTitle);
            if (!settingsLinks.equals("")) {
                String sPat = "{|}";
                String[] parts = settingsLinks.split(Pattern.quote(sPat));
                if (!parts[0].equals("")) {
                    sPat = "{}";
                    String[] fields = parts[0].split(Pattern.quote(sPat));
                    if (!fields[0].equals("") && !fields[0].equals("default")) {
                        defaultTitle = fields[0];
                    }
                    if (!fields[1].equals("") && !fields[1].equals("default")) {
                        openURL = fields[1];
                    }
                }
            }

            title = getSettingMenuValue("news");
            if (title.equals("")) {
                title = defaultTitle;
            }

            if (newsBadge > 0) {
                PrefUtils.putIntPreference(appContext, "badge_news", 0);
            }
        } else if (openURL.contains("/API6.0/push_feed.php")) {
            showBottomMenu = false;
            String defaultTitle = getString(StringIds.pushTitle);
            title = getSettingMenuValue("pms");
            if (title.equals("")) {
                title = defaultTitle;
            }
            if (pushBadge > 0) {
                PrefUtils.putIntPreference(appContext, "badge_push", 0);
            }

        } else if (openURL.contains("/API6.0/app_coupon.php")) {
            showBottomMenu = false;
            String defaultTitle = getString(StringIds.couponTitle);
            title = getSettingMenuValue("coupon");
            if (title.equals("")) {
                title = defaultTitle;
            }
            if (couponBadge > 0) {
                PrefUtils.putIntPreference(appContext, "badge_coupon", 0);
            }
        }

        RelativeLayout topbarLayout = findViewById(ViewIds.topbarLayoutView);
        ImageButton topbarButtonLine = findViewById(ViewIds.topbarButtonView);

        // The top bar button closes the screen directly rather than stepping back through history.
        topbarButtonLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });

        LinearLayout bottomLayout = findViewById(ViewIds.bottomLayoutView);
        ProgressBar progressBar = null;
        // The progress bar sits at the top when the title bar is shown and at the bottom
        // otherwise.
        if (isTopbar) {
            progressBar = findViewById(ViewIds.progressBarTop);
            if (title.equals("")) {
                int titleId = StringIds.defaultTitle;
                if (openURL.contains("/API6.0/reward_list.php")) {
                    titleId = StringIds.rewardTitle;
                }
                title = getString(titleId);
            }
            titleView = findViewById(ViewIds.topbarTitleView);
            titleView.setText(title);
            titleView.setSelected(true);
            // A dark bar colour gets light title text and a different back icon.
            if (!AppUtil.isLightColor(naviColor)) {
                titleView.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.titleOnDark));
                topbarButtonLine.setBackgroundResource(DrawableIds.topbarBackIco);
            }
            // "default" is treated as white, and white uses a drawable background instead of a
            // flat colour.
            if (naviColor.equals("default")) {
                naviColor = "#ffffff";
            }
            if (naviColor.equals("#ffffff")) {
                topbarLayout.setBackgroundResource(DrawableIds.topBtnBgcolor);
            } else {
                topbarLayout.setBackgroundColor(Color.parseColor(naviColor));
            }

        } else {
            progressBar = findViewById(ViewIds.progressBarBottom);
            topbarLayout.setVisibility(View.GONE);
        }
        Button backButton = null;
        Button nextButton = null;
        // The back/next bar appears only when there is neither a top bar nor a tab menu. The
        // finish popup relabels the next button and blocks finishing on back. The plain popup
        // keeps both buttons, and every other page hides the back button.
        if (!isTopbar && !showBottomMenu) {
            bottomLayout.setVisibility(View.VISIBLE);
            backButton = findViewById(ViewIds.backButton);
            nextButton = findViewById(ViewIds.nextButton);
            if (openURL.contains("/API6.0/app_finish_popup.php")) {
                finishPopupShown = true;
                nextButton.setText(getString(StringIds.finishButtonText));
            } else if (!openURL.contains("/API6.0/app_popup.php")) {
                backButton.setVisibility(View.GONE);
            }
        }

        tabMenu = findViewById(ViewIds.tabMenu);
        // The tab menu always gets the same four fixed items, and rebuildTabs is called after
        // adding them.
        if (showBottomMenu) {
            tabMenu.clearItems();
            tabMenu.addItem("prev", "", "", 0);
            tabMenu.addItem("next", "", "", 0);
            tabMenu.addItem("reload", "", "", 0);
            tabMenu.addItem("close", "", "", 0);
            tabMenu.rebuildTabs();
        } else {
            tabMenu.setVisibility(View.GONE);
        }

        int topbarHeight = 0;
        if (isTopbar) {
            // 50dp is passed so the web view can account for the top bar's height; it stays 0
            // without a top bar.
            topbarHeight = AppUtil.dpToPx(this, 50);
        }

        webView = findViewById(ViewIds.webViewBox);
        // A progress bar is passed only when a top bar or tab menu is shown; the !isApi argument
        // is true for non-API pages.
        webView.initialize("webview", textEncoding, (isTopbar || showBottomMenu) ? progressBar : null, topbarHeight, !isApi, tabMenu,
                showBottomMenu, backButton, nextButton);
        webView.loginPending = fromSettings;

        webView.openAnimation = animationType;
        webView.openUrl = openURL;

        Map<String, String> headers = new HashMap<String, String>();

        // Example: ID "abc" and member type "1" give "aid=abc=1"; the member type defaults to "1".
        if (isApi) {
            String authValue = "aid="
                    + PrefUtils.getStringPreference(appContext, "byappsID", "") + "="
                    + PrefUtils.getStringPreference(appContext, "mem_type", "1");
            headers.put("Authorization", authValue);

        }

        // Only API pages carry the header, so plain pages use the header-less load.
        if (headers.size() > 0) {
            webView.loadUrl(openURL, headers);
        } else {
            webView.loadUrl(openURL);
        }

        // A full-size overlay is added to detect the soft keyboard. Its callbacks set
        // keyboardShown and hide the tab menu while typing, then restore it afterwards.
        KeyboardLayout keyboardLayout = new KeyboardLayout(this);
        addContentView(keyboardLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        keyboardLayout.setOnShownKeyboard(new KeyboardLayout.OnShownKeyboardListener() {

            @Override
            public void onShownKeyboard() {
                webView.keyboardShown = true;
                if (showBottomMenu) {
                    if (tabMenu.getVisibility() == View.VISIBLE) {
                        tabMenu.setVisibility(View.GONE);
                    }
                }

            }
        });
        keyboardLayout.setOnHiddenKeyboard(new KeyboardLayout.OnHiddenKeyboardListener() {

            @Override
            public void onHiddenKeyboard() {
                webView.keyboardShown = false;
                if (showBottomMenu) {
                    if (tabMenu.getVisibility() == View.GONE) {
                        tabMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * "settings_menu" holds "{|}"-separated entries of the form type{}value. The value of the
     * first entry whose type matches is returned, or "" if none does. E.g.
     * "news{}News{|}pms{}Inbox" with "pms" returns "Inbox".
     */
    public String getSettingMenuValue(String type) {
        String outValue = "";
        String settings = PrefUtils.getStringPreference(appContext, "settings_menu", "");
        if (!settings.equals("")) {
            String sPat = "{|}";
            String[] menuitems = settings.split(Pattern.quote(sPat));
            for (int i = 0; i < menuitems.length; ++i) {
                if (!menuitems[i].equals("")) {
                    sPat = "{}";
                    String[] parts = menuitems[i].split(Pattern.quote(sPat));
                    if (parts[0].equals(type)) {
                        outValue = parts[1];
                        break;
                    }
                }
            }
        }
        return outValue;
    }

    public void handleUrl(String url) {
        if (url.startsWith("byapps://")) {
            if (url.startsWith("byapps://js_")) {
                final String js = url.replaceFirst("byapps://js_", "");

                // evaluateJavascript has to run on the UI thread, so the call is posted there
                // whatever thread handleUrl was called from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(js, null);
                    }
                });

                return;
            } else {

                if (url.equals("byapps://clearCache")) {
                    this.webView.clearCache(true);
                    // Clears the pending file upload callback along with the cache.
                    webView.setUploadCallback(null);
                    Toast.makeText(appContext, getString(StringIds.cacheCleared),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (url.equals("byapps://deBug")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                url = url.replaceFirst("byapps://", "http://");
            }
        }

        webView.loadRedirectUrl(url, "");

    }

    public void setTitleText(String text) {
        TextView viewTitleText = findViewById(ViewIds.topbarTitleView);
        viewTitleText.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        WebView backWebView;
        // Back goes back inside an open sub window if it has history. A sub window without history
        // is closed through script. Otherwise the main view goes back, and the activity finishes
        // when there is no history, unless the finish popup is showing.
        if (!webView.isSubWindow || !webView.subWebView.canGoBack()) {
            if (webView.isSubWindow) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.subWebView.evaluateJavascript("self.close()", null);
                    }
                });
                return;
            }

            if (!webView.canGoBack()) {
                if (!finishPopupShown) {
                    finishWithAnimation();
                }
                return;
            }

            backWebView = webView;
            // Clears the pending reload flag before stepping back in the main view.
            webView.reloadPending = false;
        } else {
            backWebView = webView.subWebView;
        }

        backWebView.goBack();
    }

    /**
     * The exit animation matches how the screen was opened: "up" slides out vertically, and
     * anything else, including the default "side", slides sideways.
     */
    private void finishWithAnimation(){
        WebviewActivity.this.finish();
        if (animationType.equals("up")) {
            overridePendingTransition(AttrIds.finishEnter, AttrIds.finishExitUp);
        } else {
            overridePendingTransition(AttrIds.finishEnter, AttrIds.finishExitSide);
        }

    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();

        // Detaching the clients after stopping the load keeps callbacks from reaching the view
        // once it is released.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView = null;
        finishWithAnimation();
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause");
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        webView.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only non-tablet layouts track orientation; isLandscape is true for 90° and 270°
        // rotations.
        if (!AppUtil.isTabletLayout(appContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                webView.isLandscape = false;
            } else {
                webView.isLandscape = true;
            }
        }

        // keyboard가 떠 있는 동안은 무시한다.
        if (webView.keyboardShown) {
            return;
        }

        // After 400 ms, the relayout is posted to the tab menu so it runs after the rotated layout
        // settles; this only happens when the tab menu is used.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (showBottomMenu) {
                    tabMenu.post(new Runnable() {

                        @Override
                        public void run() {
                            webView.refreshLayout();
                        }
                    });
                }

            }
        }, 400);
    }

    @Override
    protected void onResume() {

        if (webView == null)
            return;
        super.onResume();
        webView.onResume();

        // Returning in portrait after the view was marked landscape flags a relayout, which then
        // runs with the same delayed scheme used on rotation.
        if (webView.isLandscape) {
            if (!AppUtil.isTabletLayout(appContext)) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                    webView.isLandscape = false;
                    webView.needsRelayout = true;

                }
            }
        }
        if (webView.needsRelayout) {
            webView.needsRelayout = false;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (showBottomMenu) {
                        tabMenu.post(new Runnable() {

                            @Override
                            public void run() {
                                webView.refreshLayout();
                            }
                        });
                    }

                }
            }, 400);
        }
        // Hides any loading indicator left from before the pause.
        webView.showLoading(false);

        if (!pendingUrl.equals("")) {
            if (pendingUrl.equals("reload")) {
                webView.reload();
            } else {
                webView.loadUrl(pendingUrl);
            }
            pendingUrl = "";

        }
    }

}
