package com.renlavel.ltcsmobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;
import app.landing.WebFileChooser;

/**
 * The app's web container: the main page (MainFragment), the in-app page screen
 * (WebviewActivity) and both live screens are one of it. initialize sets it up and installs its
 * clients: PageStateClient for ordinary loads, PageFinishClient while a login script is being
 * confirmed, and a WebChromeClient for progress, file choosers, window.open sub-windows and
 * full-screen video. Links go through handleLink: byapps:// commands, the app login screen, the
 * live player and outside schemes are handled natively, everything else loads here.
 */
public class ByappsWebView extends WebView {

    /**
     * These codes go with startActivityForResult and requestPermissions. handleActivityResult and
     * handleRequestPermissionsResult tell the results apart by them, so the codes must stay
     * distinct.
     */
    static final int REQUEST_FILE_CHOOSER = 3101;
    static final int REQUEST_UPLOAD = 3102;
    static final int REQUEST_UPLOAD_PERMISSION = 3103;
    static final int REQUEST_LOGIN = 3104;

    private String logTag = "*>ByappsWebView";
    private String pageType = "";
    private MainFragment fragmentMain;
    private ProgressBar progressBar;
    private boolean bottomMenuShow = false;
    private PageStateClient stateClient;
    private PageFinishClient finishClient;
    private Runnable pendingRunnable;
    private ValueCallback<Uri[]> uploadCallback;
    private String uploadUrl = "";
    private String redirectUrl = "";
    private String jsCode;
    private float baseScale = 0;
    private MessageDialog pushAgreeDialog;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public String homeUrl;
    public TabMenu tabMenu;
    /** Set when MainActivity stores a new inject script; getJsCode then reads it again. */
    public boolean scriptUpdated = false;
    /** True while the push-agree prompt of this view is showing. */
    public boolean hasPopup = false;
    /** A page opened with window.open is shown over this one in subWebView. */
    public boolean isSubWindow = false;
    public WebView subWebView;
    /** Reload once the login screen opened from this page returns. */
    public boolean reloadPending = false;
    /** Opened while a login may still be going on: the first loads wait until the session is ready. */
    public boolean loginPending = false;
    /** The screen's open animation ("up" or "side"), used when the view closes its screen. */
    public String openAnimation = "side";
    /** The URL the screen was opened with. */
    public String openUrl = "";
    public boolean isLandscape = false;
    /** Set by the keyboard watcher while the soft keyboard is up. */
    public boolean keyboardShown = false;
    public boolean needsRelayout = false;
    public boolean isFullScreen = false;
    /** Loaded (or "reload") once the login being confirmed is ready. */
    public String pendingUrl = "";
    public int retryCount = 0;
    /** True while a login script is being confirmed (PageFinishClient installed). */
    public boolean confirmingLogin = false;
    /** The next page start resets the page state (sub-window, popup flag). */
    public boolean needsReset = false;

    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Base client of PageStateClient and PageFinishClient: shows the loading state, hands links to
     * handleLink and keeps the tab bar's prev/next in step with the history.
     */
    public class BaseWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload serves WebViews without WebResourceRequest, before API 24; every
            // link there counts as followed.
            return handleLink(url, true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // a server redirect is no link the user followed
            return handleLink(request.getUrl().toString(), !request.isRedirect());
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading state is hidden again by onProgressChanged at 100 or by
            // handlePageFinished.
            showLoading(true);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Both buttons are always enabled; handleTab checks canGoBack and canGoForward only
            // when one is tapped.
            updateNavState();
        }
    }

    public void setFragmentMain(MainFragment fragment) {
        this.fragmentMain = fragment;
    }

    /**
     * Sets the view up for one screen: pageType is "fragmentmain", "webview" or "ShoppingLive";
     * topMargin (px) leaves room for the screen's top bar; checkHost limits script injection to
     * the shop's hosts; tabMenu (may be null) gets the stored tab style and this view's actions;
     * backButton and nextButton (may be null) are a popup page's bottom buttons.
     */
    public void initialize(String pageType, String textEncoding, ProgressBar progressBar, int topMargin, boolean checkHost,
                           TabMenu tabMenu, boolean bottomMenuShow, Button backButton, Button nextButton) {
        this.pageType = pageType;
        this.logTag = "*>ByappsWebView-" + pageType;
        this.progressBar = progressBar;
        this.tabMenu = tabMenu;
        this.bottomMenuShow = bottomMenuShow;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows on, window.open comes to onCreateWindow and opens a sub-window;
        // with it off, the page would load in this view.
        settings.setSupportMultipleWindows(true);
        settings.setDefaultTextEncodingName(textEncoding);
        settings.setUseWideViewPort(true);
        // Pages laid out for a wide viewport open zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // This lets video, such as the live player, start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are set per view and are off by default from Android 5 on.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // The margin is only applied to margin layout params; a topMargin of 0 leaves the layout
        // as it is.
        if (topMargin > 0 && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.topMargin = topMargin;
            setLayoutParams(params);
        }

        if (progressBar != null) {
            // loading_bar / loading_bar_bg colours from the server, when they parse
            try {
                String bar = PrefUtils.getStringPreference(getContext(), "app_loading_bar", "");
                String barBg = PrefUtils.getStringPreference(getContext(), "app_loading_bar_bg", "");
                // Both colours share one try, so an unparsable bar colour also skips the
                // background colour.
                if (!bar.equals("")) progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(bar)));
                if (!barBg.equals("")) progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor(barBg)));
            } catch (IllegalArgumentException e) {
                Log.d(logTag, "loading bar colour:" + e.getMessage());
            }
            // The bar stays hidden until the first page starts.
            progressBar.setVisibility(View.GONE);
        }

        if (tabMenu != null) {
            String tabStyle = PrefUtils.getStringPreference(getContext(), "tabstyle", "");
            // A stored style needs the form "colour|name". Anything else, or a style that setStyle
            // rejects, gives the white default.
            if (!tabStyle.contains("|")) tabStyle = "#ffffff|default_2";
            try {
                tabMenu.setStyle(tabStyle);
            } catch (IllegalArgumentException e) {
                tabMenu.setStyle("#ffffff|default_2");
            }
            tabMenu.setOnItemClickListener(new TabMenu.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position, String tag, String urlpath) {
                    handleTab(tag, urlpath);
                }
            });
            tabMenu.setVisibility(bottomMenuShow ? View.VISIBLE : View.GONE);
        }

        if (backButton != null) {
            // "not today": the popup stays away for the rest of the day
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The finish popup keeps its own "not today" date, so dismissing one popup
                    // does not silence the other.
                    String key = openUrl.contains("/API6.0/app_finish_popup.php") ? "notToday_rp" : "notToday";
                    PrefUtils.putStringPreference(getContext(), key, AppUtil.todayDateString());
                    closeScreen();
                }
            });
        }
        if (nextButton != null) {
            // closes the page; on the finish popup it closes the app
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the finish popup the main activity is finished too, ending the app,
                    // before the popup itself closes.
                    if (openUrl.contains("/API6.0/app_finish_popup.php") && MainActivity.appContext instanceof Activity) {
                        ((Activity) MainActivity.appContext).finish();
                    }
                    closeScreen();
                }
            });
        }

        // Both clients are made once here. stateClient starts installed, and startLoginWait swaps
        // finishClient in.
        stateClient = new PageStateClient(this, checkHost);
        finishClient = new PageFinishClient(this);
        setWebViewClient(stateClient);
        setWebChromeClient(new ChromeClient());
    }

    public String getPageType() {
        return pageType;
    }

    public String getLogTag() {
        return logTag;
    }

    public WebView getWebView() {
        return this;
    }

    public Activity getActivity() {
        Context context = getContext();
        // Context wrappers are unwrapped until an activity is found; the result is null when there
        // is none.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    public void loadUrl(String url) {
        // Handled links never load here. A pending login switches to PageFinishClient before the
        // load, so that load is watched.
        if (handleLink(url, false)) return;
        startPendingLogin();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (handleLink(url, false)) return;
        startPendingLogin();
        super.loadUrl(url, additionalHttpHeaders);
    }

    /** A screen opened while a login may be going on waits for the session on its first load. */
    private void startPendingLogin() {
        if (loginPending) {
            // The flag is cleared first, so only the first load of the screen waits.
            loginPending = false;
            startLoginWait();
        }
    }

    private void startLoginWait() {
        confirmingLogin = true;
        if (finishClient != null) setWebViewClient(finishClient);
    }

    /**
     * Runs a page script (the shop login posts of MainActivity.runPageScript) and confirms the
     * login with PageFinishClient on the page it leads to. Before any page exists the script waits
     * for the first page start.
     */
    public void runScript(final String script) {
        // Before a page exists, the script is kept for later. A second call before then replaces
        // the first.
        if (getUrl() == null) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    runScript(script);
                }
            };
            return;
        }
        // The client is swapped before the script runs, so the page the script leads to finishes
        // in PageFinishClient.
        startLoginWait();
        evaluateJavascript(script, null);
    }

    public Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    public void runPendingRunnable() {
        Runnable runnable = pendingRunnable;
        // The field is cleared before running, so a run that has to wait again stores itself anew
        // instead of being lost.
        pendingRunnable = null;
        if (runnable != null) runnable.run();
    }

    /**
     * The session is ready when the shop's login cookie (login_cookie of login_cert.php) is set
     * for the home URL; without a known cookie name there is nothing to wait for.
     */
    public boolean isReady() {
        String cookieName = PrefUtils.getStringPreference(getContext(), "shop_login_cookie", "");
        if (cookieName.equals("")) return true;
        String cookies = CookieManager.getInstance().getCookie(getHomeUrl());
        return cookies != null && cookies.contains(cookieName + "=");
    }

    /** PageFinishClient's page end: once ready (or given up), ordinary loads take over again. */
    public void afterPageLoad() {
        handlePageFinished();
        // After ten retries the wait is given up, and ordinary loads resume even without the
        // cookie.
        if (isReady() || retryCount >= 10) {
            confirmingLogin = false;
            if (stateClient != null) setWebViewClient(stateClient);
        }
    }

    public void handlePageFinished() {
        showLoading(false);
        // flush writes the cookies to storage, so the session survives the process ending.
        CookieManager.getInstance().flush();
        updateNavState();
        if (fragmentMain != null && getUrl() != null) {
            fragmentMain.setCurrentUrl(getUrl());
            // a shop page is reported for its action points (retarget click or visit)
            if (getUrl().startsWith("http")) fragmentMain.handleBannerLink(getUrl(), false);
        }
        if (!redirectUrl.equals("")) {
            // redirectUrl is cleared before loading, so the redirect opens once and not again on
            // the next page end.
            String url = redirectUrl;
            redirectUrl = "";
            loadPendingUrl(url);
        }
    }

    public void loadPendingUrl(String url) {
        // The next page start resets the sub-window and popup state. loadUrl still goes through
        // handleLink and a pending login.
        needsReset = true;
        loadUrl(url);
    }

    /** Loads url as a followed link would be; redirectUrl (may be empty) is opened after it. */
    public void loadRedirectUrl(String url, String redirectUrl) {
        if (handleLink(url, false)) return;
        this.redirectUrl = redirectUrl == null ? "" : redirectUrl;
        needsReset = true;
        // super.loadUrl skips startPendingLogin, so no pending login wait starts here.
        super.loadUrl(url);
    }

    public void resetPage() {
        closeSubWindow();
        hasPopup = false;
    }

    /** The inject script MainActivity.injectScript stored, read again after scriptUpdated. */
    public String getJsCode() {
        // The script is read from preferences once and cached; scriptUpdated forces one fresh
        // read.
        if (jsCode == null || scriptUpdated) {
            jsCode = PrefUtils.getStringPreference(getContext(), "inject_js_set", "");
            scriptUpdated = false;
        }
        return jsCode;
    }

    /** While the main page is zoomed in, the pager does not take horizontal swipes. */
    public void onScaleChange(float newScale) {
        // The smallest scale seen is taken as unzoomed.
        if (baseScale == 0 || newScale < baseScale) baseScale = newScale;
        if (fragmentMain != null && fragmentMain.isAdded()) {
            // Swipes stay on up to 5% above that scale, e.g. up to 1.05 with a base of 1.0.
            fragmentMain.setSwipeEnabled(newScale <= baseScale * 1.05f);
        }
    }

    /** Shows or hides the loading state (progress bar). */
    public void showLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears form data and session cookies; callback (may be null) gets the cookie result.
     */
    public void clearWebData(ValueCallback<Boolean> callback) {
        clearFormData();
        // Only session cookies go; persistent cookies stay.
        CookieManager.getInstance().removeSessionCookies(callback);
    }

    public void showSettings() {
        Activity activity = getActivity();
        MainFragment main = MainActivity.appContext instanceof MainActivity ? ((MainActivity) MainActivity.appContext).pageFragment : null;
        // SettingsActivity gets the login state through this static, which is copied from the main
        // page before the screen starts.
        if (main != null) SettingsActivity.isLoggedIn = main.loginState.isLoggedIn();
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("ani", "up");
        activity.startActivity(intent);
        activity.overridePendingTransition(AttrIds.slide_in_up, AttrIds.stay);
    }

    /**
     * The push-agree prompt with the push_agree_* texts, colours and image the server sent. The
     * answer is stored (pushEnable, pushAgreeCheckDate) and sent with MainActivity.sendPushState.
     */
    public void showPushAgree() {
        // Only one prompt shows at a time.
        if (pushAgreeDialog != null && pushAgreeDialog.isShowing()) return;
        Activity activity = getActivity();
        String yesText = PrefUtils.getStringPreference(activity, "push_agree_yes_text", "");
        String noText = PrefUtils.getStringPreference(activity, "push_agree_no_text", "");
        // Empty server texts fall back to the system's yes and no.
        if (yesText.equals("")) yesText = activity.getString(android.R.string.yes);
        if (noText.equals("")) noText = activity.getString(android.R.string.no);
        pushAgreeDialog = new MessageDialog(activity, activity.getString(StringIds.app_name), activity.getString(StringIds.push_agree_msg),
                PrefUtils.getStringPreference(activity, "push_agree_img", ""), Gravity.CENTER, yesText, noText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerPushAgree(true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerPushAgree(false);
                    }
                });
        pushAgreeDialog.show();
        hasPopup = true;
        colorButton(pushAgreeDialog.findViewById(ViewIds.positiveButton), "push_agree_yes_color", "push_agree_yes_background");
        colorButton(pushAgreeDialog.findViewById(ViewIds.negativeButton), "push_agree_no_color", "push_agree_no_background");
    }

    private void colorButton(View button, String textKey, String backgroundKey) {
        if (!(button instanceof Button)) return;
        try {
            String text = PrefUtils.getStringPreference(getContext(), textKey, "");
            String background = PrefUtils.getStringPreference(getContext(), backgroundKey, "");
            // Empty keys keep the dialog's own colours. One bad value skips the rest, as both
            // share one try.
            if (!text.equals("")) ((Button) button).setTextColor(Color.parseColor(text));
            if (!background.equals("")) button.setBackgroundColor(Color.parseColor(background));
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "push agree colour:" + e.getMessage());
        }
    }

    private void answerPushAgree(boolean agree) {
        PrefUtils.putBooleanPreference(getContext(), "pushEnable", agree);
        // The date is stored with either answer.
        PrefUtils.putStringPreference(getContext(), "pushAgreeCheckDate", AppUtil.todayDateString());
        if (MainActivity.appContext instanceof MainActivity) {
            ((MainActivity) MainActivity.appContext).sendPushState("", agree ? "1" : "0");
        }
        hasPopup = false;
        if (pushAgreeDialog != null) pushAgreeDialog.dismiss();
    }

    /**
     * Handles a link natively when it is one: byapps:// commands, the shop's login page while the
     * app login is used, live pages (byapps/channels) and outside schemes (tel:, mailto:, market:,
     * intent: ...). On a popup page a tapped link (fromPage) is handed to the main screen as
     * MainActivity.pendingAction and the popup closes. Returns true when handled.
     */
    boolean handleLink(String url, boolean fromPage) {
        if (url == null) return false;
        Log.d(logTag, "link:" + url);
        if (fromPage && isPopupPage() && !url.equals(openUrl)) {
            MainActivity.pendingAction = url;
            closeScreen();
            return true;
        }
        if (url.startsWith("byapps://")) {
            runCommand(url);
            return true;
        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // The live screen loads channel pages itself instead of opening another live screen.
            if (!pageType.equals("ShoppingLive") && url.contains("byapps/channels")) {
                showLive(url);
                return true;
            }
            if (isLoginPage(url) && AppUtil.usesAppLogin(getContext())) {
                // The page the user was on becomes the page to return to.
                showLogin(getUrl() == null ? "" : getUrl());
                return true;
            }
            return false;
        }
        // These schemes are left to the web view.
        if (url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:") || url.startsWith("file:") || url.startsWith("blob:")) {
            return false;
        }
        try {
            // intent: URIs are parsed into their own intent; any other scheme goes out as
            // ACTION_VIEW.
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.d(logTag, "no app for:" + url);
        }
        // This is true even when no app took the link, so the web view never tries to load the
        // scheme itself.
        return true;
    }

    private boolean isPopupPage() {
        return pageType.equals("webview") && openUrl != null
                && (openUrl.contains("/API6.0/app_popup.php") || openUrl.contains("/API6.0/app_finish_popup.php"));
    }

    /** The shop's sign-in page, the one SettingsActivity's login row opens. */
    private boolean isLoginPage(String url) {
        // Only the path counts; query and host are ignored.
        String path = Uri.parse(url).getPath();
        return path != null && path.endsWith("/sign-in");
    }

    /**
     * byapps://name?argument commands of the pages. The app's own screens are started here;
     * js_ runs in this view; the rest (clearCache, deBug, showSettings, window, safari, links) go
     * to the screen's handler: WebviewActivity.handleUrl or MainActivity.handleUrl.
     */
    private void runCommand(String url) {
        String command = url.substring("byapps://".length());
        String name = command.contains("?") ? command.substring(0, command.indexOf('?')) : command;
        String rawArgument = command.contains("?") ? command.substring(command.indexOf('?') + 1) : "";
        // an argument that is no plain URL (list) comes URL-encoded
        String argument = rawArgument.contains("://") ? rawArgument : Uri.decode(rawArgument);

        if (name.startsWith("js_")) {
            evaluateJavascript(command.substring(3), null);
        } else if (name.equals("showLogin")) {
            showLogin(argument);
        } else if (name.equals("showImage")) {
            Intent intent = new Intent(getContext(), TouchImageViewActivity.class);
            intent.putExtra("imgurl", argument);
            getActivity().startActivity(intent);
        } else if (name.equals("showLive")) {
            showLive(argument);
        } else if (name.equals("addRetarget")) {
            // The argument is always decoded, even when it is a URL.
            if (AppUtil.retargetPush != null) AppUtil.retargetPush.addTarget(Uri.decode(rawArgument));
        } else if (name.equals("fileChooser")) {
            openUploadChooser(argument);
        } else if (name.equals("cafe24ECNUM")) {
            // the shop number of a cafe24 shop, sent as shop_no by the cafe24 login
            if (!argument.equals("")) PrefUtils.putStringPreference(getContext(), "mem_type", argument);
        } else if (name.equals("soundState")) {
            if (getActivity() instanceof ShoppingLive2) ((ShoppingLive2) getActivity()).updateSoundIcon(argument.equals("Y"));
        } else if (name.equals("bannerLink") && fragmentMain != null) {
            fragmentMain.handleBannerLink(url, false);
        } else if (getActivity() instanceof WebviewActivity) {
            ((WebviewActivity) getActivity()).handleUrl(url);
        } else if (MainActivity.appContext instanceof MainActivity) {
            ((MainActivity) MainActivity.appContext).handleUrl(url, "");
        }
    }

    /**
     * Opens the app login screen. returnUrl is the page to come back to, with its optional
     * byappsBtn / byappsLink buttons; the main page loads it once the login is confirmed, a live
     * page reloads when the login screen returns, an in-app page gets it from LoginActivity.
     */
    private void showLogin(String returnUrl) {
        LoginActivity.pendingUrl = returnUrl;
        // Both "?byappsBtn" and "&byappsBtn" start the button part: "/a?byappsBtn=1" leaves "/a",
        // and "/a?x=1&byappsBtn=1" leaves "/a?x=1". LoginActivity.pendingUrl keeps the whole URL.
        int buttons = returnUrl.indexOf(returnUrl.contains("?byappsBtn") ? "?byappsBtn" : "&byappsBtn");
        pendingUrl = buttons >= 0 ? returnUrl.substring(0, buttons) : returnUrl;
        // Only a live page reloads when the login screen returns.
        reloadPending = pageType.equals("ShoppingLive");
        Activity activity = getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("fromSettings", false);
        intent.putExtra("fromPopview", pageType.equals("webview"));
        // The result comes back through the activity to handleActivityResult with REQUEST_LOGIN.
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        activity.overridePendingTransition(AttrIds.openEnter, AttrIds.openExit);
    }

    private void showLive(String url) {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, ShoppingLive.class);
        // isApi tells the live screen whether the URL is on the app's server.
        intent.putExtra("isApi", url.startsWith(AppConfig.serverUrl));
        intent.putExtra("isTopbar", false);
        intent.putExtra("url", url);
        intent.putExtra("fromSettings", false);
        intent.putExtra("ani", "side");
        activity.startActivity(intent);
        activity.overridePendingTransition(AttrIds.enterAnim, AttrIds.exitAnim);
    }

    /** byapps://fileChooser?uploadUrl: an image is picked and WebFileChooser uploads it there. */
    private void openUploadChooser(String url) {
        uploadUrl = url;
        // Android 13 reads images with READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            // After a grant, handleRequestPermissionsResult opens the picker.
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_UPLOAD_PERMISSION);
        } else {
            pickUploadFile();
        }
    }

    private void pickUploadFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            getActivity().startActivityForResult(intent, REQUEST_UPLOAD);
        } catch (ActivityNotFoundException e) {
            Log.d(logTag, "no file picker");
        }
    }

    public void setUploadCallback(ValueCallback<Uri[]> callback) {
        // The WebView needs every file-chooser callback answered. An older one still open is
        // answered with null, which cancels it.
        if (uploadCallback != null && uploadCallback != callback) {
            uploadCallback.onReceiveValue(null);
        }
        uploadCallback = callback;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            ValueCallback<Uri[]> callback = uploadCallback;
            // The callback is cleared before answering, so a chooser opened from the answer starts
            // fresh.
            uploadCallback = null;
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Several picked files come as ClipData, a single file as getData. A cancel gives
                // null, which the page takes as no file.
                if (data.getClipData() != null) {
                    result = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < result.length; i++) result[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
            }
            if (callback != null) callback.onReceiveValue(result);
        } else if (requestCode == REQUEST_UPLOAD) {
            // The upload happens only when a picture was picked; a cancel does nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                WebFileChooser chooser = WebFileChooser.getInstance(getActivity(), this);
                chooser.url = uploadUrl;
                chooser.showFileChooser(data.getData());
            }
        } else if (requestCode == REQUEST_LOGIN) {
            if (reloadPending) {
                reloadPending = false;
                reload();
            }
        }
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied permission leaves the picker unopened.
        if (requestCode == REQUEST_UPLOAD_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickUploadFile();
        }
    }

    /** Closes the screen this view is on (the main screen only closes its sub-window). */
    private void closeScreen() {
        Activity activity = getActivity();
        // The main screen is never finished here; only its sub-window closes.
        if (activity instanceof MainActivity) {
            closeSubWindow();
            return;
        }
        activity.finish();
        // The closing animation matches the one the screen opened with.
        activity.overridePendingTransition(AttrIds.finishEnter, "up".equals(openAnimation) ? AttrIds.finishExitUp : AttrIds.finishExitSide);
    }

    private void handleTab(String name, String url) {
        // Tab actions act on the sub-window while one is open; home still loads in this view.
        WebView front = isSubWindow && subWebView != null ? subWebView : this;
        if (name.equals("prev")) {
            if (front.canGoBack()) front.goBack();
        } else if (name.equals("next")) {
            if (front.canGoForward()) front.goForward();
        } else if (name.equals("reload")) {
            front.reload();
        } else if (name.equals("home")) {
            loadPendingUrl(getHomeUrl());
        } else if (name.equals("close")) {
            if (isSubWindow) {
                closeSubWindow();
            } else if (getActivity() instanceof MainActivity) {
                // On the main screen, close acts as back.
                getActivity().onBackPressed();
            } else {
                closeScreen();
            }
        } else if (name.equals("settings")) {
            showSettings();
        } else if ((name.equals("news") || name.equals("push") || name.equals("coupon")) && url.equals("")
                && MainActivity.appContext instanceof MainActivity) {
            String page = name.equals("news") ? "/API6.0/news_feed.php" : name.equals("push") ? "/API6.0/push_feed.php" : "/API6.0/app_coupon.php";
            ((MainActivity) MainActivity.appContext).openWebPage(AppConfig.serverUrl + page);
        } else if (name.equals("share")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getUrl() == null ? getHomeUrl() : getUrl());
            getActivity().startActivity(Intent.createChooser(intent, null));
        } else if (!url.equals("")) {
            // cart, naverlive and the other tabs open their own URL; a path is on the shop's host
            if (url.startsWith("/")) {
                // A path goes on the scheme and host of the current page, or of the home URL when
                // the current page is not http, e.g. "/cart" lands on the shop's host.
                Uri base = Uri.parse(getUrl() != null && getUrl().startsWith("http") ? getUrl() : getHomeUrl());
                url = base.getScheme() + "://" + base.getAuthority() + url;
            }
            if (name.equals("naverlive") && url.startsWith("http")) {
                showLive(url);
            } else {
                loadRedirectUrl(url, "");
            }
        }
    }

    private void updateNavState() {
        if (tabMenu != null) {
            tabMenu.updateNavState("prev", true);
            tabMenu.updateNavState("next", true);
        }
    }

    /** Lays the view and its tab bar out again after a rotation. */
    public void refreshLayout() {
        // This is skipped while the keyboard is up, so the keyboard's resize is not undone.
        if (keyboardShown) return;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        if (tabMenu != null && bottomMenuShow) {
            tabMenu.setVisibility(View.VISIBLE);
            tabMenu.rebuildTabs();
            updateNavState();
        }
        requestLayout();
    }

    private String getHomeUrl() {
        return homeUrl != null && !homeUrl.equals("") ? homeUrl : AppUtil.getHomeUrl(getContext());
    }

    /** A window.open page, shown over this view until it closes or back leaves it. */
    private WebView openSubWindow() {
        // Only one sub-window exists at a time; an open one is destroyed first.
        closeSubWindow();
        WebView sub = new WebView(getContext());
        WebSettings settings = sub.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName(getSettings().getDefaultTextEncodingName());
        CookieManager.getInstance().setAcceptThirdPartyCookies(sub, true);
        sub.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Sub-window links go through handleLink as taps.
                return handleLink(url, true);
            }
        });
        sub.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closeSubWindow();
            }
        });
        // The sub-window is placed at the current scroll offset, so it covers what is on screen;
        // WebView lays its children out as an AbsoluteLayout.
        addView(sub, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, getScrollX(), getScrollY()));
        subWebView = sub;
        isSubWindow = true;
        return sub;
    }

    public void closeSubWindow() {
        if (subWebView != null) {
            removeView(subWebView);
            // The view is removed from the view tree before destroy, which the WebView requires.
            subWebView.destroy();
            subWebView = null;
        }
        isSubWindow = false;
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) progressBar.setProgress(newProgress);
            showLoading(newProgress < 100);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            setUploadCallback(filePathCallback);
            try {
                getActivity().startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                // Returning false means the WebView does not wait for the callback, so it must not
                // be kept.
                uploadCallback = null;
                return false;
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // The new window loads in the sub-window once the transport is sent back.
            transport.setWebView(openSubWindow());
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // self.close() of the page itself closes an in-app screen
            if (!(getActivity() instanceof MainActivity)) closeScreen();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                // A second full-screen request while one is showing is refused at once.
                callback.onCustomViewHidden();
                return;
            }
            // The custom view is added over the whole window through the decor view.
            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            isFullScreen = true;
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) return;
            ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(customView);
            customView = null;
            isFullScreen = false;
            // The page is told only after the view is gone.
            if (customViewCallback != null) customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }
}
