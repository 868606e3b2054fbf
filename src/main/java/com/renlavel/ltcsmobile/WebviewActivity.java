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

    public static Context appContext;
    public static String pendingUrl = "";
    private ByappsWebView webView;
    private String logTag = "*>WebviewActivity";

    private String animationType;
    private boolean finishPopupShown = false;
    public TextView titleView;

    int themeMode = 0;
    public TabMenu tabMenu;
    public Boolean showBottomMenu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        themeMode = AppUtil.helper.getThemeMode(this);

        String langtag = PrefUtils.getStringPreference(this, "set_lang", "");
        if(!langtag.equals("")){
            String[] locArray = langtag.split("_");
            Locale locale = new Locale(locArray[0], locArray[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        String statcolor = PrefUtils.getStringPreference(this, "status_set", "");
        if(statcolor.equals("")){
            statcolor = "#000000";
        }
        String[] parts = statcolor.split(Pattern.quote("|"));

        if(!AppConfig.allowRotation){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(parts[0]));
        if(AppUtil.isLightColor(parts[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(LayoutIds.webviewActivity);

        appContext = this;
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
        Boolean refreshTabbar = intent.getBooleanExtra("fromSettings", false);
        String newsTitle = "";

        int newsBadge = 0;
        int couponBadge = 0;
        int pushBadge = 0;

        String openURL;

        String rcoki;

        if (isTopbar) {
            if (intent.hasExtra("title")) {
                newsTitle = intent.getStringExtra("title");
            }
        }

        openURL = intent.getStringExtra("url");

        if (intent.hasExtra("ani")) {
            animationType = intent.getStringExtra("ani");
        } else {
            animationType = "side";
        }

        String domain = AppUtil.getCookieDomain(openURL);

        if (isApi) {
            rcoki = AppUtil.getPrefWithoutExpiry(getApplicationContext(), "cookie");
        } else {
            rcoki = "";
        }

        Log.d(logTag, "openURL>>" + openURL);
        Log.d(logTag, "domain>>" + domain);
        Log.d(logTag, "isApi>>" + isApi);
        Log.d(logTag, "rcoki>>" + (rcoki.equals("") ? "" : "***"));

        if (!rcoki.equals("")) {
            CookieManager.getInstance().setCookie(domain, rcoki);
        }
        CookieManager.getInstance().flush();

        String charenc = "utf-8";
        if (!isApi) {
            charenc = PrefUtils.getStringPreference(appContext, "txtencode", "utf-8");
        }

        String navset = PrefUtils.getStringPreference(appContext, "navi_set", "");
        String topset = PrefUtils.getStringPreference(appContext, "tabstyle", "");
        if (navset.equals("")) {
            if (topset.equals("")) {
                topset = "#ffffff|default_2";
            }
            String[] parts = topset.split(Pattern.quote("|"));
            navset = parts[0];
        }

        // 푸시 카운트 설정 갱신
        newsBadge = PrefUtils.getIntPreference(appContext, "badge_news", 0);
        couponBadge = PrefUtils.getIntPreference(appContext, "badge_coupon", 0);
        pushBadge = PrefUtils.getIntPreference(appContext, "badge_push", 0);

        if (openURL.contains("/API6.0/news_feed.php")) {
            showBottomMenu = false;
            String tmpNewsbar = PrefUtils.getStringPreference(appContext, "settings_links", "");
            String tmptitle = getString(StringIds.newsTitle);
            if (!tmpNewsbar.equals("")) {
                String sPat = "{|}";
                String[] parts = tmpNewsbar.split(Pattern.quote(sPat));
                if (!parts[0].equals("")) {
                    sPat = "{}";
                    String[] parts2 = parts[0].split(Pattern.quote(sPat));
                    if (!parts2[0].equals("") && !parts2[0].equals("default")) {
                        tmptitle = parts2[0];
                    }
                    if (!parts2[1].equals("") && !parts2[1].equals("default")) {
                        openURL = parts2[1];
                    }
                }
            }

            newsTitle = getSettingMenuValue("news");
            if (newsTitle.equals("")) {
                newsTitle = tmptitle;
            }

            if (newsBadge > 0) {
                PrefUtils.putIntPreference(appContext, "badge_news", 0);
            }
        } else if (openURL.contains("/API6.0/push_feed.php")) {
            showBottomMenu = false;
            String tmptitle = getString(StringIds.pushTitle);
            newsTitle = getSettingMenuValue("pms");
            if (newsTitle.equals("")) {
                newsTitle = tmptitle;
            }
            if (pushBadge > 0) {
                PrefUtils.putIntPreference(appContext, "badge_push", 0);
            }

        } else if (openURL.contains("/API6.0/app_coupon.php")) {
            showBottomMenu = false;
            String tmptitle = getString(StringIds.couponTitle);
            newsTitle = getSettingMenuValue("coupon");
            if (newsTitle.equals("")) {
                newsTitle = tmptitle;
            }
            if (couponBadge > 0) {
                PrefUtils.putIntPreference(appContext, "badge_coupon", 0);
            }
        }

        RelativeLayout topbarLayout = (RelativeLayout) findViewById(ViewIds.topbarLayoutView);
        ImageButton topbarButtonLine = (ImageButton) findViewById(ViewIds.topbarButtonView);

        topbarButtonLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });

        LinearLayout bottomLayout = (LinearLayout) findViewById(ViewIds.bottomLayoutView);
        ProgressBar pgbar = null;
        if (isTopbar) {
            pgbar = (ProgressBar) findViewById(ViewIds.progressBarTop);
            if (newsTitle.equals("")) {
                int titleId = StringIds.defaultTitle;
                if (openURL.contains("/API6.0/reward_list.php")) {
                    titleId = StringIds.rewardTitle;
                }
                newsTitle = getString(titleId);
            }
            titleView = (TextView) findViewById(ViewIds.topbarTitleView);
            titleView.setText(newsTitle);
            titleView.setSelected(true);
            if (!Boolean.valueOf(AppUtil.isLightColor(navset))) {
                titleView.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.titleOnDark));
                topbarButtonLine.setBackgroundResource(DrawableIds.topbarBackIco);
            }
            if (navset.equals("default")) {
                navset = "#ffffff";
            }
            if (navset.equals("#ffffff")) {
                topbarLayout.setBackgroundResource(DrawableIds.topBtnBgcolor);
            } else {
                topbarLayout.setBackgroundColor(Color.parseColor(navset));
            }

        } else {
            pgbar = (ProgressBar) findViewById(ViewIds.progressBarBottom);
            topbarLayout.setVisibility(View.GONE);
        }
        Button backButton = null;
        Button nextButton = null;
        if (!isTopbar && !showBottomMenu) {
            bottomLayout.setVisibility(View.VISIBLE);
            backButton = (Button) findViewById(ViewIds.backButton);
            nextButton = (Button) findViewById(ViewIds.nextButton);
            if (openURL.contains("/API6.0/app_finish_popup.php")) {
                finishPopupShown = true;
                nextButton.setText(getString(StringIds.finishButtonText));
            } else if (!openURL.contains("/API6.0/app_popup.php")) {
                backButton.setVisibility(View.GONE);
            }
        }

        tabMenu = (TabMenu) findViewById(ViewIds.tabMenu);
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
            topbarHeight = AppUtil.dpToPx(this, 50);
        }

        webView = (ByappsWebView) findViewById(ViewIds.webViewBox);
        webView.initialize("webview", charenc, (isTopbar || showBottomMenu) ? pgbar : null, topbarHeight, !isApi, tabMenu,
                showBottomMenu, backButton, nextButton);
        webView.loginPending = refreshTabbar;

        webView.tabPosition = animationType;
        webView.lastOrderId = openURL;

        Map<String, String> headers = new HashMap<String, String>();

        if (isApi) {
            String authValue = "aid="
                    + PrefUtils.getStringPreference(appContext, "byappsID", "") + "="
                    + PrefUtils.getStringPreference(appContext, "mem_type", "1");
            headers.put("Authorization", authValue);

        }

        if (headers.size() > 0) {
            webView.loadUrl(openURL, headers);
        } else {
            webView.loadUrl(openURL);
        }

        KeyboardLayout keyView = new KeyboardLayout(this);
        addContentView(keyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        keyView.setOnShownKeyboard(new KeyboardLayout.OnShownKeyboardListener() {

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
        keyView.setOnHiddenKeyboard(new KeyboardLayout.OnHiddenKeyboardListener() {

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

    public void handleUrl(String responseStr) {
        if (responseStr.startsWith("byapps://")) {
            if (responseStr.startsWith("byapps://js_")) {
                final String js = responseStr.replaceFirst("byapps://js_", "");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(js, null);
                    }
                });

                return;
            } else {

                if (responseStr.equals("byapps://clearCache")) {
                    this.webView.clearCache(true);
                    webView.setUploadCallback(null);
                    Toast.makeText(appContext, getString(StringIds.cacheCleared),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (responseStr.equals("byapps://deBug")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                responseStr = responseStr.replaceFirst("byapps://", "http://");
            }
        }

        webView.loadRedirectUrl(responseStr, "");

    }

    public void setTitleText(String text) {
        TextView viewTitleText = (TextView) findViewById(ViewIds.topbarTitleView);
        viewTitleText.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        WebView mWebView;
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

            mWebView = webView;
            webView.reloadPending = false;
        } else {
            mWebView = webView.subWebView;
        }

        mWebView.goBack();
    }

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
        if (!AppUtil.isTabletLayout(appContext)) {
            int orientation = getWindowManager().getDefaultDisplay().getRotation();
            if ((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_180)) {
                webView.isLandscape = false;
            } else {
                webView.isLandscape = true;
            }
        }

        // keyboard가 떠 있는 동안은 무시한다.
        if (webView.keyboardShown) {
            return;
        }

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

        if (webView.isLandscape) {
            if (!AppUtil.isTabletLayout(appContext)) {
                int orientation = getWindowManager().getDefaultDisplay().getRotation();
                if ((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_180)) {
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
        webView.setActive(false);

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
