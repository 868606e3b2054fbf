/*
 * Runs the app's main screen: a pager of fragments whose main page holds a custom WebView showing
 * the shop site, with splash, push registration, popups, shortcuts and back navigation built
 * around it. onCreate opens the splash, stores device identifiers and posts a device log whose
 * reply goes to handleInitResponse. That method writes the server settings into preferences,
 * builds the pager on a first run, then calls onSettingsLoaded to show start popups, update or
 * expiry dialogs and shortcuts. The static appContext, currentActivity and pendingAction fields
 * and the static accessors let other classes and posted callbacks reach this instance. Shared
 * flags such as lastSessionDate, suppressPopups, lastRequestTime and
 * ByappsApplication.firstStartPending decide what onResume, onSettingsLoaded and onBackPressed do,
 * so the point at which the server reply arrives matters.
 */
package com.renlavel.ltcsmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.DrawableIds;
import app.landing.ResIdsMain;
import app.landing.LandingFragment;
import app.landing.LayoutIds;
import app.landing.MainViewPagerAdapter;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.StringIds;
import app.landing.ViewIds;

public class MainActivity extends AppCompatActivity implements InstallReferrerStateListener {

    /**
     * Assigned this activity in onCreate; being public and static, other classes can reach the
     * running main screen through it without holding a reference.
     */
    public static Activity currentActivity;
    /**
     * Command left for the main screen to run; onResume reads it, reloads the page when it is
     * "reload", hands any other non-empty value to AppUtil.executeAction, and then resets it to
     * empty so it runs once.
     */
    public static String pendingAction = "";
    /**
     * Holds this activity itself, set in onCreate, not the application context; onSettingsLoaded
     * casts it back to MainActivity, and dialogs built with it need an activity window.
     */
    public static Context appContext;
    /**
     * Null until setupPager runs, which happens in onCreate only when an earlier init reply was
     * saved, otherwise on the first successful init reply; many methods dereference it inside try
     * blocks that swallow the resulting exception.
     */
    public MainFragment pageFragment; // holds webview + containerLayout
    /**
     * Looked up in onCreate before any adapter exists; setupPager attaches the adapter later and
     * setSwipeEnabled toggles paging on it.
     */
    public CustomViewPager viewPager;
    MainViewPagerAdapter pagerAdapter;
    /**
     * Looked up lazily in onConfigurationChanged and then used as the view to post the delayed
     * relayout onto, both there and in onResume.
     */
    private TabMenu tabMenu;
    /**
     * Connection is opened in onCreate with this activity as listener and closed in
     * onInstallReferrerSetupFinished whatever the response code.
     */
    InstallReferrerClient referrerClient;
    private RelativeLayout rootLayout;
    /**
     * updateDialog is reused for both the update prompt and the exit confirmation, so showing one
     * replaces the reference to the other; popDialog belongs to showMessage alerts.
     */
    private MessageDialog updateDialog, popDialog;
    private String logTag = "*>" + MainActivity.class.getSimpleName();
    /**
     * Time in milliseconds of the last back press that showed the exit hint; a further press
     * within 2000 ms of it leads to exit handling.
     */
    private long lastBackTime;
    /**
     * URL waiting to be opened once device setup finishes; openPendingUrl opens it after a delay
     * and empties it.
     */
    private String pendingUrl = "";
    /**
     * Holds "init" until onSettingsLoaded stores today's date string; onResume skips the badge
     * refresh and the daily log while it is still "init", and resends the log when the stored date
     * differs from today.
     */
    private String lastSessionDate = "init";
    /**
     * Set from the init reply only when the server version differs from the installed one;
     * onSettingsLoaded shows the update dialog when it is true and the app is not expired.
     */
    private boolean needsUpdate = false;
    /**
     * "force1" gives a single update button, "force2" gives update or exit, and any other value
     * gives an optional update with a no button.
     */
    private String forceUpdateType = "";
    /**
     * Set when the server asks for the web-page start popup and no image start popup is pending;
     * cleared when that popup is scheduled.
     */
    private boolean showAppPopup = false;
    /**
     * Once true, onSettingsLoaded skips its start popups; openPendingUrl and the notice opt-in set
     * it so those screens are not covered by a popup.
     */
    private boolean suppressPopups = false;
    /**
     * Set when the server sends a new clear_cache value; onSettingsLoaded then clears the WebView
     * cache and stored web data.
     */
    private boolean clearCacheOnLoad = false;
    /**
     * Makes the finish web popup appear at most once for this activity instance, so the next back
     * press moves on to the other exit options.
     */
    private boolean finishPopupShown = false;
    /**
     * Start popup id, image and target taken from the spop_ fields of the init reply;
     * openPopBanner empties the URL and image after launching the banner.
     */
    private String pendingPopIdx = "", pendingPopImg = "", pendingPopUrl = "";
    /**
     * Event popup data from the epop_ fields; handleExitBack shows it as a banner on the first
     * exit attempt and then empties these fields.
     */
    private String eventPopIdx = "", eventPopImg = "", eventPopUrl = "", eventPopTitle = "", eventPopReminder = "";
    /**
     * Seconds since the epoch of the last page script run by runPageScript, or -1 before any;
     * onResume repeats the auto login when this is more than 1800 s old.
     */
    private long lastRequestTime = -1;
    /**
     * Request code for the notice opt-in screen; its result arrives in onActivityResult, which
     * forwards every result to the WebView.
     */
    private int noticeRequestCode = 1001;
    /**
     * Stays null unless the landing mode is "Y", where setupPager takes the front page fragment
     * from the adapter; refreshBadges skips it while null.
     */
    private LandingFragment homeFragment = null;

    /* Permissions */
    private String[] notificationPermissions = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };

    /* Rotation */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        // Registered in onResume on the system auto-rotate setting; when that setting changes it
        // stores the current display rotation on the application object and lets AppUtil reapply
        // the orientation.
        @Override
        public void onChange(boolean selfChange) {
            ((ByappsApplication) getApplication()).rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Runs after the rotation is stored, since AppUtil is handed the activity and the
            // stored value is where the new rotation is kept.
            AppUtil.updateOrientation(MainActivity.this);
        }
    };

    /**
     * Opens the rolling banner screen with the popup id, link, image and the API URL to report to,
     * then empties the pending start popup fields so onSettingsLoaded cannot open the same banner
     * again.
     */
    private void openPopBanner(String popId, String popUrl, String popImg, String apiUrl) {
        // Callers pass either the start popup API or the finish popup API, so the same banner
        // screen serves both the start and the exit popups.
        Intent intent = new Intent(appContext, PopBannerRollingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("openidx", popId);
        intent.putExtra("openurl", popUrl);
        intent.putExtra("imgurl", popImg);
        intent.putExtra("apiurl", apiUrl);
        startActivity(intent);
        pendingPopIdx = "";
        pendingPopUrl = "";
        pendingPopImg = "";
    }

    /**
     * Asks Firebase for the instance token asynchronously; a non-empty token is sent to the server
     * and topic subscriptions are reapplied from the pushEnable preference, while failures and
     * thrown exceptions are ignored.
     */
    private void fetchFcmToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String pushToken = instanceIdResult.getToken();
                    // sendPushToken itself skips the request when the token equals the stored
                    // device_id, so calling this twice during startup sends at most one changed
                    // token.
                    if (pushToken != null && !pushToken.equals("")) {
                        sendPushToken(pushToken);
                        subscribeTopicsFrom(MainActivity.this, PrefUtils.getBooleanPreference(appContext, "pushEnable", false));
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e1) {}
            });
        } catch (Exception e1) {}
    }

    /**
     * Logs in with the stored member id and encrypted password through the shop host's SSL auth
     * endpoint, then runs the login in the page itself through runPageScript so the WebView gets
     * the session cookies.
     */
    private void cafe24Login() {
        final String memId     = PrefUtils.getStringPreference(getApplicationContext(), "byappsID",       "");
        final String secretKey = PrefUtils.getStringPreference(getApplicationContext(), "shop_key",       "");
              String crypKey   = PrefUtils.getStringPreference(getApplicationContext(), "shop_login_key", "");
        // password starts as the stored encrypted value and is replaced by its decrypted form; a
        // decryption failure ends the whole login without any request.
        String password = secretKey;

        if (!secretKey.equals("")) {
            try { password = AppUtil.decrypt(secretKey, crypKey); } catch (Exception e1) { e1.printStackTrace(); return; }
        }

        // Both an id and a password are needed for a password login; with only an id stored, the
        // social login page is tried instead.
        if (!memId.equals("") && !password.equals("")) {
            final String userAgent = System.getProperty("http.agent");
            // Built as a JSON text by string concatenation and sent as the auth_string form field
            // with encrypt mode, so the endpoint returns an encrypted token.
            final String authString = "{\"adminLoginForm::member_id\":\""+memId+"\",\"adminLoginForm::member_passwd\":\""+password+"\",\"adminLoginForm::check_save_id\":\"\"}";
            final String finalPw = password;
            StringRequest cafe24Request = new StringRequest( Method.POST, "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String token) {
                    // A non-empty reply is the encrypted token; it is kept in shop_token and
                    // posted to the stored shop_login_exe URL, while an unset exe URL leaves
                    // loginUrl empty.
                    if (!token.equals("")) {
                        PrefUtils.putStringPreference(getApplicationContext(), "shop_token", token);
                        String clientId = PrefUtils.getStringPreference(getApplicationContext(), "shop_client_id", "");
                        String exeUrl   = PrefUtils.getStringPreference(getApplicationContext(), "shop_login_exe", "");
                        String loginUrl = "";
                        if (!exeUrl.equals("")) {
                            loginUrl = exeUrl;
                        }
                        String mem_type = PrefUtils.getStringPreference(getApplicationContext(), "mem_type", "1");
                        // Form body for the token login: shop number from mem_type (default "1"),
                        // the client id, the system user agent with an app marker appended, and
                        // the URL-encoded token.
                        String loginData = "shop_no="+mem_type+"&client_id="+clientId+"&app_user_agent="+System.getProperty("http.agent")+"from@APP_BYAPPS_ANDROID&encrypted_str="+AppUtil.urlEncode(token);
                        runPageScript(loginUrl, loginData, "reload", 1000);
                    } else {
                        // An empty token falls back to posting the plain id and password to the
                        // shop's member login path, relative to whichever page the WebView is on.
                        runPageScript("/exec/front/Member/login/", "member_id="+AppUtil.urlEncode(memId)+"&member_passwd="+AppUtil.urlEncode(finalPw), "reload", 1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error takes the same plain login fallback, so a failed
                    // token request still attempts a login.
                    runPageScript("/exec/front/Member/login/", "member_id="+AppUtil.urlEncode(memId)+"&member_passwd="+AppUtil.urlEncode(finalPw), "reload", 1000);
                }
            } ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<>();
                    params.put("auth_string", authString);
                    params.put("auth_mode","encrypt");
                    params.put("byapps_core_ver", "6.0.22");
                    return params;
                }
                // The system http.agent value is sent as User-Agent so the auth endpoint sees the
                // same agent string as the login form body.
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("User-Agent", userAgent);
                    return headers;
                }
            };
            // Volley runs the request off the main thread and calls the listeners back on the main
            // thread, where runPageScript schedules its own delayed WebView work.
            RequestQueueHolder.getInstance(appContext).getRequestQueue().add(cafe24Request);
        } else if (!memId.equals("")) {
            snsLogin();
        }
    }

    /**
     * Sets a cookie on the shop domain taken from homeurl, or from the default home URL when none
     * is stored, with an expiry days * 86400 seconds from now; days = 7 gives 604800 s, a one-week
     * cookie.
     */
    private void setCookieWithExpiry(String cookieValue, int days) {
        String cookieUrl        = PrefUtils.getStringPreference(appContext, "homeurl", "");
        if (cookieUrl.equals("")) {
            cookieUrl           = AppUtil.getDefaultHomeUrl(appContext);
        }
        String cookieDomain     = AppUtil.getCookieDomain(cookieUrl);
        String cookieExpire     = AppUtil.getCookieExpireDate(days * 86400);
        String cookieString     = cookieValue + "; expires=" + cookieExpire;
        CookieManager.getInstance().setCookie(cookieDomain, cookieString);
        // flush writes the cookie store to disk right away, so the cookie survives if the process
        // ends before the WebView syncs it.
        CookieManager.getInstance().flush();
    }

    /**
     * Static accessors and setters give inner callbacks and other classes of the package access to
     * this instance's private fields and methods through an explicit activity argument.
     */
    static String getTag(MainActivity activity) {
        return activity.logTag;
    }

    static TabMenu getTabMenu(MainActivity activity) {
        return activity.tabMenu;
    }

    static MessageDialog getUpdateDialog(MainActivity activity) {
        return activity.updateDialog;
    }

    /**
     * Brings the splash screen over this activity; it runs while device setup and the init request
     * continue here.
     */
    private void openSplash() {
        Intent splash = new Intent(appContext, SplashActivity.class);
        splash.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(splash);
    }

    static MessageDialog getPopDialog(MainActivity activity) {
        return activity.popDialog;
    }

    /**
     * Stores ANDROID_ID as app_uid and as a one-week bars_uuid cookie; the argument is true only
     * when called from onSettingsLoaded, where the pending URL and a fresh device log follow so
     * the server receives the new id.
     */
    private void saveAndroidId(final Boolean fromSettings ) {
        Log.d(logTag, "storeOpenUDID:"+fromSettings);
        try {
            @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PrefUtils.putStringPreference(appContext, "app_uid", androidId);
            setCookieWithExpiry("bars_uuid="+androidId, 7);
        } catch ( Exception e1 ) {}
        // Runs even when reading the id threw, because the exception is swallowed above and only
        // the flag decides.
        if ( fromSettings ) {
            openPendingUrl();
            sendAppLog();
        }
    }

    static String getPendingUrl(MainActivity activity) {
        return activity.pendingUrl;
    }

    static String getPendingPopIdx(MainActivity activity) { return activity.pendingPopIdx; }

    /**
     * Subscribes to or unsubscribes from four topics built from one base name: the base, base plus
     * "-" and the short language code, base plus "-trigger", and base plus "-trigger-" and the
     * code; a code of "ko" yields four names with the two language ones ending in "-ko".
     */
    private void subscribeTopics(Boolean allowed) {
        // 그룹 메시지
        String langCode = AppUtil.getLanguageShort(appContext);
        try {
            if (allowed) {
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-sampleshop");
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-sampleshop" + "-" + langCode);
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-sampleshop" + "-trigger");
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-sampleshop" + "-trigger-" + langCode);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-sampleshop");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-sampleshop" + "-" + langCode);
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-sampleshop" + "-trigger");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-sampleshop" + "-trigger-" + langCode);
            }
        } catch ( Exception e1 ) {}
    }

    static String getPendingPopImg(MainActivity activity) { return activity.pendingPopImg; }

    /**
     * With a pending URL, blocks start popups and opens the URL 1500 ms later, then empties it;
     * the URL is read when the delay ends, so a value set during the wait is the one opened.
     */
    private void openPendingUrl() {
        if(!pendingUrl.equals("")){
            suppressPopups = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openWebPage(getPendingUrl(MainActivity.this));
                    setPendingUrl(MainActivity.this, "" );
                }
            }, 1500);
        }
    }

    static String getPendingPopUrl(MainActivity activity) { return activity.pendingPopUrl; }

    /**
     * Landing mode "Y" builds a two-page adapter with the main WebView page and a front page,
     * keeping both alive with an offscreen limit of 1; any other value builds a single main page
     * and leaves homeFragment unset.
     */
    private void setupPager(String landingType) {
        // app_landing 설정에 따라 페이지 구성
        if (landingType.equals("Y")) {
            pagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager(), 2);
            pageFragment   =   pagerAdapter.getMainFragment();
            homeFragment    =   pagerAdapter.getFrontPageFragment();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(1);
        } else {
            pagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager(), 1);
            pageFragment   =   pagerAdapter.getMainFragment();
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Stored in seconds by runPageScript; onResume compares it with the current time to decide on
     * a repeat auto login.
     */
    static void setLastRequestTime(MainActivity obj, long newValue) {
        obj.lastRequestTime = newValue;
    }

    static void setPendingUrl(MainActivity activity, String newValue) {
        activity.pendingUrl = newValue;
    }

    static void saveSplashBitmapFrom(MainActivity activity, Bitmap bitmap) {
        activity.saveSplashBitmap(bitmap);
    }

    static void openStoreFromDialog(MainActivity activity) {
        activity.openStore();
    }

    static void openPopBannerFrom(MainActivity activity, String popId, String popUrl, String popImg, String apiUrl) {
        activity.openPopBanner(popId, popUrl, popImg, apiUrl);
    }

    static void subscribeTopicsFrom(MainActivity activity, Boolean allowed) {
        activity.subscribeTopics(allowed);
    }

    /**
     * A URL containing ".gif" anywhere is copied byte for byte to a file by SplashGifTask; other
     * images are fetched with Volley, decoded at full size (0 and 0 mean no size limit) as
     * ARGB_8888 and saved as PNG.
     */
    private void loadImage(String url, final String tag) {
        if (url.contains(".gif")) {
            new SplashGifTask().execute(url);
        } else {
            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    tag.equals("tabIcon");
                    saveSplashBitmapFrom(MainActivity.this, response);
                }
            };
            // A failed download stores nothing, so savedsplash still differs from splash and
            // applySplash requests the image again after the next settings load.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Failed to load image
                }
            };
            ImageRequest request = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            RequestQueueHolder.getInstance(appContext ).getRequestQueue().add(request);
        }
    }

    /**
     * Writes the bitmap to splash.png in the app files directory; PNG is lossless, so the quality
     * argument 100 has no effect on the output.
     */
    private void saveSplashBitmap(Bitmap splashBitmap) {
        String splashPath   = getFilesDir().getAbsolutePath();
        File splashDir      = new File(splashPath);
        if (!splashDir.exists())	splashDir.mkdirs();
        File bitmapFile = new File( splashPath + "/splash" + ".png");
        try {
            bitmapFile.createNewFile();
            OutputStream out = new FileOutputStream(bitmapFile);
            splashBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // newsplash points to the stored file, and the current splash URL is copied into
            // savedsplash so applySplash will not download the same URL again.
            String prevImg = PrefUtils.getStringPreference(appContext, "splash", "");
            PrefUtils.putStringPreference(appContext, "newsplash", splashPath + "/splash" + ".png");
            PrefUtils.putStringPreference(appContext, "savedsplash", prevImg);
        } catch ( FileNotFoundException e1 ) {
            e1.printStackTrace();
        } catch ( IOException e1 ) {
            e1.printStackTrace();
        }
    }

    /**
     * Rebuilds the launcher's dynamic shortcuts from the appShortcut preference: entries are
     * separated by "{|}" and each holds a title and a URL separated by "{}";
     * "Cart{}/cart{|}News{}/news" gives shortcuts appshortcut0 to the cart and appshortcut1 to the
     * news page.
     */
    private void setupDynamicShortcuts() {
        String appShortcut = PrefUtils.getStringPreference(appContext, "appShortcut", "");
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        int menuIdx;
        String menuUrl, menuTitle;
        Intent mainIntent = new Intent(appContext, MainActivity.class);
        String[] splitShortcut = appShortcut.split(Pattern.quote("{|}"));
        ArrayList<ShortcutInfo> shortcutList = new ArrayList<>();
        for (int i = 0; i < splitShortcut.length; i++) {
            if (!splitShortcut[i].equals("")) {
                // The limit of -1 keeps trailing empty fields, so "Title{}" splits into two parts
                // and the empty URL check below skips it.
                String[] splitShortcutItem = splitShortcut[i].split(Pattern.quote("{}"), -1);
                if (!splitShortcutItem[0].equals("") && !splitShortcutItem[1].equals("")) {
                    // Ids use the entry's position in the list, so a skipped entry leaves a gap
                    // and a shortcut keeps its id only while its position stays the same.
                    menuIdx = i;
                    menuTitle = splitShortcutItem[0];
                    menuUrl = splitShortcutItem[1];
                    // URL에 따른 아이콘 선택
                    int iconResId = DrawableIds.shortcut_home;
                    // The icon follows the first keyword match in this order, so
                    // "/myshop/order/list" gets the order icon because "order" is tested before
                    // "myshop"; a URL matching none keeps the home icon.
                    String lowerUrl = menuUrl.toLowerCase();
                    if (lowerUrl.contains("cart") || lowerUrl.contains("basket")) {
                        iconResId = DrawableIds.shortcut_cart;
                    } else if (lowerUrl.contains("coupon")) {
                        iconResId = DrawableIds.shortcut_coupon;
                    } else if (lowerUrl.contains("push")) {
                        iconResId = DrawableIds.shortcut_push;
                    } else if (lowerUrl.contains("news")) {
                        iconResId = DrawableIds.shortcut_news;
                    } else if (lowerUrl.contains("settings")) {
                        iconResId = DrawableIds.shortcut_settings;
                    } else if (lowerUrl.contains("delivery") || lowerUrl.contains("ship")) {
                        iconResId = DrawableIds.shortcut_delivery;
                    } else if (lowerUrl.contains("order")) {
                        iconResId = DrawableIds.shortcut_order;
                    } else if (lowerUrl.contains("mypage") || lowerUrl.contains("myshop")) {
                        iconResId = DrawableIds.shortcut_mypage;
                    }
                    // Each shortcut starts MainActivity with ACTION_MAIN and the entry URL in the
                    // openurl extra; the title becomes the short label.
                    ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, "appshortcut" + menuIdx).setIntent(mainIntent.setAction(Intent.ACTION_MAIN).putExtra("openurl", "" + menuUrl)).setShortLabel("" + menuTitle).setIcon(Icon.createWithResource(appContext, iconResId)).build();
                    shortcutList.add(shortcut);
                }
            }
        }
        // Replaces the whole dynamic set, so an empty or fully skipped preference removes all
        // dynamic shortcuts.
        manager.setDynamicShortcuts(shortcutList);
    }

    /**
     * On Android O and later, asks the launcher to pin a shortcut named after the app, only if the
     * launcher supports pinning, with an immutable broadcast as the confirmation callback; older
     * versions send the legacy install-shortcut broadcast with duplicates disabled.
     */
    private void createPinShortcut() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            Intent shortcut = new Intent(appContext, MainActivity.class);
            shortcut.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            shortcut.setAction(Intent.ACTION_MAIN);
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                // The shortcut id is the app name string, so a second request uses the same id
                // rather than adding another shortcut.
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(appContext, getString(StringIds.app_name)).setIntent(shortcut).setShortLabel(getString(StringIds.app_name)).setIcon(Icon.createWithResource(appContext, ResIdsMain.mainResId)).build();
                Intent shortcutResultIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                shortcutManager.requestPinShortcut(pinShortcutInfo, PendingIntent.getBroadcast(appContext, 0, shortcutResultIntent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
        } else {
            String packageName = appContext.getPackageName();
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(appContext, packageName + ".MainActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(StringIds.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, ResIdsMain.mainResId));
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(addIntent);
        }
    }

    // 업데이트 알림창
    private void showUpdateDialog() {
        // The version shown in the message comes from updatever, stored from the init reply; "1.0"
        // is used when none is stored yet.
        String updateVersion = PrefUtils.getStringPreference(appContext, "updatever", "1.0");
        // An open update or exit dialog is closed first, because updateDialog is about to point to
        // a new dialog and the old one could no longer be dismissed through it.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        // "force1" offers a single button that opens the store and closes the dialog.
        if (forceUpdateType.equals("force1")) {
            updateDialog = new MessageDialog(appContext, getString(StringIds.app_name), String.format(getString(StringIds.update_force_msg), updateVersion), "", Gravity.CENTER,
                    getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStoreFromDialog(MainActivity.this);
                    getUpdateDialog(MainActivity.this).dismiss();
                }
            });
        } else if (forceUpdateType.equals("force2")) {
            // With "force2" the update button opens the store but leaves the dialog up, so
            // returning from the store shows it again; only the exit button closes it, and it also
            // finishes the activity.
            updateDialog = new MessageDialog(appContext, getString(StringIds.app_name), String.format(getString(StringIds.update_force_msg), updateVersion), Gravity.CENTER,
                    getString(android.R.string.yes), getString(StringIds.update_exit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStoreFromDialog(MainActivity.this);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUpdateDialog(MainActivity.this).dismiss();
                    finish();
                }
            });
        } else {
            // Any other type is an optional update: yes opens the store, no just closes the
            // dialog.
            updateDialog = new MessageDialog(appContext, getString(StringIds.app_name), String.format(getString(StringIds.update_msg), updateVersion), Gravity.CENTER,
                    getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStoreFromDialog(MainActivity.this);
                    getUpdateDialog(MainActivity.this).dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUpdateDialog(MainActivity.this).dismiss();
                }
            });
        }
        updateDialog.show();
    }

    /**
     * Returns true only when Play services report SUCCESS; any other code returns false, and a
     * user-resolvable code also shows a toast naming the code, because showMessage is called with
     * its alert flag off.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(appContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                showMessage("Google Play is Not available(" + resultCode + ")", false);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any of the listed su binaries, su packages or hidden su directories
     * exists, checking them in order.
     */
    private static boolean hasSuFiles() {
        String[] suPaths = {"/sbin/su", "/system/su", "/system/bin/su", "/system/sbin/su", "/system/xbin/su",
                "/system/xbin/mu", "/system/bin/.ext/.su", "/system/usr/su-backup",
                "/data/data/com.noshufou.android.su", "/system/app/Superuser.apk", "/system/app/su.apk",
                "/system/bin/.ext", "/system/xbin/.ext", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    // 루팅 기기일 경우 경고 후 종료
    private void showRootWarning() {
        // First tries to start su directly; if the exec does not throw, the device counts as
        // rooted without the slower checks in isRooted.
        boolean rooted = false;
        try {
            Runtime.getRuntime().exec("su").destroy();
            rooted = true;
        } catch (Exception e1) {}
        if (!rooted) {
            rooted = isRooted();
        }
        // The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
        if (rooted) {
            new AlertDialog.Builder(appContext).setIcon(ResIdsMain.mainResId).setTitle(getString(StringIds.app_name)).setMessage(getString(StringIds.rooting_msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
        }
    }

    /**
     * Stops at the first check that reports root: su files, then launching su, then which su, then
     * test-keys in the build tags.
     */
    public static boolean isRooted() {
        return hasSuFiles() || canExecuteSu() || hasSuInPath() || hasTestKeys();
    }

    /**
     * exec succeeds only when an su executable can be found and started, so returning true means
     * one exists; the process is destroyed at once and Errors are caught as well as Exceptions.
     */
    private static boolean canExecuteSu() {
        try {
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Error | Exception e1) {
            return false;
        }
    }

    /**
     * Runs which su and treats any output line as proof that su is on the search path; any
     * failure, including a missing which binary, counts as not rooted, and the process is
     * destroyed in finally.
     */
    private static boolean hasSuInPath() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine() != null;
        } catch (Throwable e1) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Build.TAGS may be null, which is treated as not rooted.
     */
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Runs the social login when a sns_login_url is stored: the sns mode of runPageScript adds a
     * 1-pixel iframe loading that URL with the current page as returnUrl, 1000 ms from now.
     */
    private void snsLogin() {
        String snsLoginUrl = PrefUtils.getStringPreference(appContext, "sns_login_url", "");
        if (!snsLoginUrl.equals("")) {
            if (PrefUtils.getStringPreference(appContext, "homeurl", "").equals("")) {
                AppUtil.getDefaultHomeUrl(appContext);
            }
            runPageScript(snsLoginUrl, "", "sns", 1000);
        }
    }

    private void applySplash() {
        // A new image is fetched only when a splash URL exists and differs from savedsplash, the
        // URL stored after the last successful download.
        String splashUrl = PrefUtils.getStringPreference(appContext, "splash", "");
        String savedSplash = PrefUtils.getStringPreference(appContext, "savedsplash", "");
        if (!splashUrl.equals("") && !splashUrl.equals(savedSplash)) {
            loadImage(splashUrl, "Splash");
        }
    }

    // 자바스크립트 인젝션 스크립트 다운로드
    private void injectScript() {
        // Posts the app identity to the script endpoint built from AppConfig; a non-empty reply is
        // stored as inject_js_set and, 500 ms later, the WebView's scriptUpdated flag is set on
        // its own thread, while an error leaves the previous script in place.
        final String app_uid = PrefUtils.getStringPreference(appContext, "app_uid", "");
        final String app_lang = AppUtil.getLanguageShort(appContext);
        final String app_ver = AppUtil.getAppVersion(appContext);
        Log.d(logTag, "download_inject_script:" + AppConfig.serverUrl + AppConfig.appScript);
        StringRequest stringRequest = new StringRequest( Method.POST, AppConfig.serverUrl + AppConfig.appScript, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    PrefUtils.putStringPreference(appContext, "inject_js_set", response);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag is changed through webView.post so the change happens
                                // on the WebView's thread; a WebView or fragment that is null by
                                // then throws and is ignored.
                                pageFragment.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            pageFragment.webView.scriptUpdated = true;
                                        } catch (Exception e1) {}
                                    }
                                });
                            } catch (Exception e1) {}
                        }
                    }, 500);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        } ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response){
                // parseNetworkResponse runs on a Volley worker thread before the listener; it
                // stores the Set-Cookie value so getHeaders can send it back as Cookie on later
                // requests.
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The Cookie header is added only when a cookie has been stored, so the first
                // request goes out without one.
                if (!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("app_id",    "sampleshop");
                params.put("app_uid",   app_uid);
                params.put("app_os",    "android");
                params.put("app_lang",  app_lang);
                params.put("byapps_ver", "6.0");
                params.put("app_ver",   app_ver);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add( stringRequest );
    }

    // 뒤로가기로 앱 종료 시 처리
    private void handleExitBack() {
        // Handles a back press that reached the exit stage, trying in order: the event popup
        // banner, the finish web popup once per instance unless dismissed for today, a yes/no exit
        // dialog when finish_popup is set, then the two-press rule.
        Boolean finishPopup = PrefUtils.getBooleanPreference(appContext, "finish_popup", false);
        Boolean finishAppPopup = PrefUtils.getBooleanPreference(appContext, "finish_app_popup", false);
        String notTodayRp = PrefUtils.getStringPreference(appContext, "notToday_rp", "");
        // All three event fields must be set; they are emptied after the banner opens so the next
        // back press moves on to the later options.
        if (!eventPopIdx.equals("") && !eventPopImg.equals("") && !eventPopUrl.equals("")) {
            openPopBanner(eventPopIdx, eventPopUrl, eventPopImg, AppConfig.serverUrl + "/API6.0/app_finish_popup.php");
            eventPopIdx = "";
            eventPopUrl = "";
            eventPopImg = "";
            eventPopTitle = "";
        } else if (!finishPopupShown && finishAppPopup && !notTodayRp.equals(AppUtil.todayDateString())) {
            openWebPage(AppConfig.serverUrl + "/API6.0/app_finish_popup.php");
            finishPopupShown = true;
        } else if (finishPopup) {
            // The exit confirmation reuses updateDialog; yes finishes this activity and closes
            // both live shopping screens if they are open.
            updateDialog = new MessageDialog(appContext, getString(StringIds.app_name), String.format(getString(StringIds.finish_confirm_msg), getString(StringIds.app_name)), Gravity.CENTER,
                    getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    if (ShoppingLive.appContext != null) {
                        ((ShoppingLive) ShoppingLive.appContext).closeActivity();
                    }
                    if (ShoppingLive2.appContext != null) {
                        ((ShoppingLive2) ShoppingLive2.appContext).finishActivity();
                    }
                    getUpdateDialog(MainActivity.this).dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining clears hasPopup, so the next back press is not treated as closing
                    // a popup.
                    pageFragment.webView.hasPopup = false;
                    getUpdateDialog(MainActivity.this).dismiss();
                }
            });
            updateDialog.show();
        } else if (System.currentTimeMillis() > lastBackTime + 2000) {
            lastBackTime = System.currentTimeMillis();
            Toast.makeText(this, StringIds.back_press_msg, Toast.LENGTH_SHORT).show();
        } else {
            finish();
            if (ShoppingLive.appContext != null) {
                ((ShoppingLive) ShoppingLive.appContext).closeActivity();
            }
            if (ShoppingLive2.appContext != null) {
                ((ShoppingLive2) ShoppingLive2.appContext).finishActivity();
            }
        }
    }

    /**
     * Opens the store page for the stored packagename, or for this app's own package when none is
     * stored; the special value "byapps" opens a fixed web store page instead of a market URI.
     */
    private void openStore() {
        String packageName = PrefUtils.getStringPreference(appContext, "packagename", "");
        if (packageName.equals("")) {
            packageName = appContext.getPackageName();
        }
        if (packageName.equals("byapps")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/market/?id=sampleshop")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
    }

    private void initDeviceInfo() {
        // Gathers the stored ids, starts a token fetch, and makes sure the uid cookie is set,
        // either by reading ANDROID_ID when no uid exists or by refreshing the cookie from the
        // stored uid.
        String app_uid = PrefUtils.getStringPreference(appContext, "app_uid", "");
        String device_id = PrefUtils.getStringPreference(appContext, "device_id", "");
        String app_gaid = PrefUtils.getStringPreference(appContext, "app_gaid", "");
        Long regTime = PrefUtils.getLongPreference(appContext, "reg_time", 0L);
        fetchFcmToken();
        if (app_uid.equals("")) {
            saveAndroidId(false);
        } else {
            setCookieWithExpiry("bars_uuid=" + app_uid, 7);
        }
        // 토큰 등록 후 14일 경과 시 재등록
        if (AppConfig.refreshPushToken && !device_id.equals("") && regTime + 1209600L < System.currentTimeMillis() / 1000L) {
            // When AppConfig.refreshPushToken is on and the token is older than 1209600 s (14
            // days), the token and ad id are dropped; with reg_time 1000000 this happens once the
            // clock passes 2209600 s.
            device_id = "";
            app_gaid = "";
            PrefUtils.putStringPreference(appContext, "device_id", "");
        }
        // A second token fetch runs when there is no token or it starts with "APA9", and only if
        // Play services are available; with the unconditional fetch above, up to two fetches can
        // run.
        if ((device_id.equals("") || device_id.startsWith("APA9")) && checkPlayServices()) {
            fetchFcmToken();
        }
        // The advertising id is fetched in the background only while none is stored; AdIdFetchTask
        // stores it when a non-empty id comes back.
        if (app_gaid.equals("")) {
            new AdIdFetchTask().execute();
        }
    }

    // 메인 컨텐츠 로딩 완료 후
    private void onSettingsLoaded() {
        // Runs after handleInitResponse has stored the server settings; when the pager has no
        // WebView yet it returns after the status bar color, so popups, shortcuts and the
        // firstStartPending reset wait for a later call.
        Log.d(logTag, "loaded_settings");
        AppUtil.retargetPush.clearAll();
        applyStatusBarColor();
        if (pageFragment.webView == null) return;
        ((MainActivity) appContext).refreshBadges();
        applySplash();
        // Show Popups if needed
        if (!suppressPopups) {
            // Start popups run only on the first settings load after launch (firstStartPending)
            // and only when nothing set suppressPopups; the image banner needs all three pending
            // fields.
            Log.d(logTag, "sPopIdx:" + pendingPopIdx + "/sPopImg:"  + pendingPopImg + "/sPopUrl:" + pendingPopUrl);
            if (!pendingPopIdx.equals("") && !pendingPopImg.equals("") && !pendingPopUrl.equals("") && ByappsApplication.firstStartPending) {
                // 앱시작 팝업
                final Handler handler = new Handler();
                // Opens the banner 1000 ms later on the WebView's thread, reading the pending
                // fields through the getters at that moment rather than when scheduled.
                final Runnable popupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        pageFragment.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                String apiUrl = AppConfig.serverUrl + "/API6.0/app_popup.php";
                                openPopBannerFrom(MainActivity.this, getPendingPopIdx(MainActivity.this), getPendingPopUrl(MainActivity.this), getPendingPopImg(MainActivity.this), apiUrl);
                            }
                        });
                    }
                };
                handler.postDelayed(popupRunnable, 1000);
            } else if (showAppPopup && ByappsApplication.firstStartPending) {
                showAppPopup = false;
                // 앱시작 팝업 직접로드
                final Handler handler = new Handler();
                final Runnable popupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        openWebPage(AppConfig.serverUrl + "/API6.0/app_popup.php");
                    }
                };
                handler.postDelayed(popupRunnable, 1000);
            }
        }
        // From here on lastSessionDate is a real date, so onResume starts refreshing badges and
        // compares dates for the daily log.
        lastSessionDate = AppUtil.todayDateString();
        // An expired app gets a dialog that cannot be cancelled and finishes the activity; the
        // update prompt appears only when the app is not expired.
        if (PrefUtils.getStringPreference(appContext, "expire", "").equals("Y")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setIcon(ResIdsMain.mainResId).setTitle(getString(StringIds.app_name)).setMessage(getString(StringIds.expire_error_msg)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
        } else if (needsUpdate) {
            showUpdateDialog();
        }
        // The uid may still be empty if reading it failed earlier; this retry passes true so the
        // pending URL and a new device log follow.
        if (PrefUtils.getStringPreference(appContext, "app_uid", "").equals("")) {
            saveAndroidId(true);
        }
        if (clearCacheOnLoad) {
            pageFragment.webView.clearCache(true);
            pageFragment.webView.clearWebData(null);
        }
        // The pin shortcut is requested at most once: isShortcut is set before the request, so a
        // user who refuses is not asked again.
        boolean isShortcut = PrefUtils.getBooleanPreference(appContext, "isShortcut", false);
        if (PrefUtils.getBooleanPreference(appContext, "isAddShortcut", AppConfig.addShortcutDefault)) {
            if (!isShortcut) {
                PrefUtils.putBooleanPreference(appContext, "isShortcut", true);
                createPinShortcut();
            }
        }
        // Dynamic shortcuts need API 25, so they are rebuilt on every settings load from O upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupDynamicShortcuts();
        }
        // Clearing this lets onResume do its work from now on, and keeps the start popups from
        // showing again in this run.
        ByappsApplication.firstStartPending = false;
    }

    /**
     * Decides on the push prompts: Korean-locale users with no notice confirmation get the notice
     * opt-in screen; otherwise users whose push is off see the push agree prompt when never
     * checked or when push_confirm days have passed since the last check.
     */
    public void checkPushConsent() {
        String lastCheckedDate = PrefUtils.getStringPreference(appContext, "pushAgreeCheckDate", "");
        boolean isPushEnabled = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        int checkPeriod = PrefUtils.getIntPreference(appContext, "push_confirm", 0);
        String lastNoticeDate = PrefUtils.getStringPreference(appContext, "notice_confirm", "");
        applyStatusBarColor();
        // 디폴트 설정값 저장 (ps1, ps2, ps4)
        if (isPushEnabled) {
            // With push enabled and ps1 or ps2 missing, ps1, ps2 and ps4 are all written as true,
            // which also overwrites a ps4 already set to false.
            if (!PrefUtils.hasPreference(appContext, "ps1") || !PrefUtils.hasPreference(appContext, "ps2")) {
                PrefUtils.putBooleanPreference(appContext, "ps1", true);
                PrefUtils.putBooleanPreference(appContext, "ps2", true);
                PrefUtils.putBooleanPreference(appContext, "ps4", true);
            }
        }
        // Push counts as on only when both the pushEnable preference and the "message"
        // notification channel are enabled, so muting that channel in system settings counts as
        // off.
        boolean isPushActuallyEnabled = isPushEnabled;
        if (isPushActuallyEnabled) {
            isPushActuallyEnabled = AppUtil.isNotificationChannelEnabled(appContext, "message");
        }
        // 공지사항 옵트인 보여주기
        if ( lastNoticeDate.equals("") && Locale.getDefault().equals(Locale.KOREA)) {
            // Start popups are blocked so the notice screen is not covered, and the screen is
            // started for a result with noticeRequestCode.
            suppressPopups = true;
            Intent intent = new Intent(appContext, NoticeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, noticeRequestCode);
        } else {
            if (!isPushActuallyEnabled) {
                // 푸시설정 알림창 보여주기
                if ( lastCheckedDate.equals("") || checkPeriod > 0 && AppUtil.daysSince( lastCheckedDate ) >= checkPeriod ) {
                    // && binds tighter than ||, so the test is an empty date, or a positive period
                    // that has elapsed; with push_confirm 7 and a last check 8 days ago the prompt
                    // shows, and with push_confirm 0 it shows only when never checked.
                    showPushAgree();
                }
            }
        }

        // 팝업 액션
        openPendingUrl();
    }

    // 팝업, 푸시팝업 링크, 설정페이지 메뉴 사용
    public void openWebPage( String url ) {
        // Opens a URL in WebviewActivity as an API page; hasPopup is cleared first because the
        // page leaves the main WebView.
        pageFragment.webView.hasPopup = false;
        Boolean leftTopBar  = false;
        // 리타겟 페이지 방문 코드 저장
        if (url.contains("/API6.0/app_retarget_cart.php") || url.contains("byapps_retarget_service")) {
            // Retarget pages record a visit code, the current time in seconds, on the application
            // as the visit source and in a one-week bars_vcode cookie.
            String visitCode = "" + System.currentTimeMillis() / 1000L;
            ((ByappsApplication) getApplication()).visitSource = "retarget_" + visitCode;
            setCookieWithExpiry("bars_vcode=" + visitCode, 7);
        }
        String anType       = "up";
        // The double negation reads as "URL contains any of the five feed, coupon, reward or
        // feedback API paths"; those pages get the top bar and slide in from the side, all others
        // slide up.
        if (!(!url.contains("/API6.0/news_feed.php") && !url.contains("/API6.0/push_feed.php") && !url.contains("/API6.0/app_coupon.php") && !url.contains("/API6.0/reward_list.php") && !url.contains("/API6.0/app_feedback.php"))) {
            leftTopBar = true;
            anType = "side";
        }
        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra( "isApi", true );
        intent.putExtra( "isTopbar", leftTopBar );
        intent.putExtra( "url", url );
        intent.putExtra( "ani", anType );
        startActivity( intent );
        // The entering animation matches the ani extra passed to the new screen, while this screen
        // stays still underneath.
        overridePendingTransition(anType.equals("side") ? AttrIds.slide_in_side : AttrIds.slide_in_up, AttrIds.stay);
    }

    // 팝업 클릭 로그
    public void sendPopClick(String popIdx, String url) {

        ((ByappsApplication)getApplication()).visitSource = "pop_"+popIdx;
        // Reports a popup click to the given URL with op click_pop, the popup index and the member
        // data; the reply is ignored, and the visit source becomes "pop_" plus the index before
        // the request.
        String app_lang         = AppUtil.getLanguageShort(appContext);
        String app_uid          = PrefUtils.getStringPreference(appContext, "app_uid", "");
        String mem_id           = PrefUtils.getStringPreference(appContext, "byappsID",     "");
        String mem_type         = PrefUtils.getStringPreference(appContext, "mem_type",     "");

        StringRequest stringRequest = new StringRequest( Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        } ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response){
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("op",        "click_pop");
                params.put("app_id",    "sampleshop");
                params.put("app_uid",   app_uid);
                params.put("app_os",    "android");
                params.put("app_lang",  app_lang);
                params.put("idx",       popIdx);
                params.put("mem_id",    mem_id);
                params.put("mem_type",    mem_type);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add( stringRequest );
    }

    // 선호푸시알림 값 변경.
    public void sendPushState(final String pushCat, final String pushAgree) {
        // Sends one push preference change; on a non-empty reply, category "" or "push" reapplies
        // the topic subscriptions, and other categories store ps_<category> as true exactly when
        // pushAgree is "1", so ("event", "1") stores ps_event = true.
        String app_uid          = PrefUtils.getStringPreference(appContext, "app_uid",      "");
        String deviceId         = PrefUtils.getStringPreference(appContext, "device_id",    "");
        String mem_id           = PrefUtils.getStringPreference(appContext, "byappsID",     "");
        String mem_type         = PrefUtils.getStringPreference(appContext, "mem_type",     "1");
        // isAgree is read before the request is sent, so the topics follow pushEnable as it was
        // when this method was called.
        boolean isAgree         = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        String app_lang         = AppUtil.getLanguageShort(appContext);
        StringRequest stringRequest = new StringRequest( Method.POST, AppConfig.serverUrl + "/API6.0/push_state.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    // 설정값 저장
                    if (pushCat.equals("") || pushCat.equals("push")) {
                        subscribeTopicsFrom(MainActivity.this, isAgree);
                    } else {
                        PrefUtils.putBooleanPreference(appContext, "ps_" + pushCat, pushAgree.equals("1"));
                    }

                    // 결과 메시지 출력
                    try {
                        // The reply is URL-decoded text shown as an alert; a non-empty reply is
                        // therefore both the success signal and the message to the user.
                        String decoded_response = URLDecoder.decode(response, "utf-8");
                        showMessage(decoded_response, true);
                    } catch ( UnsupportedEncodingException e1 ) {}
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        } ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response){
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params 	= new HashMap<>();
                params.put("app_id", 		"sampleshop");
                params.put("app_uid",		app_uid);
                params.put("device_id",	    deviceId);
                params.put("op",		    pushCat);
                params.put("push_agree", 	pushAgree);
                params.put("mem_id", 		mem_id);
                params.put("mem_type", 		mem_type);
                params.put("app_os",		"android");
                params.put("app_lang",		app_lang);
                params.put("app_ver",		AppUtil.getAppVersion(appContext));
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add( stringRequest );
    }

    // 선호푸시알림 값 변경.
    public void sendPushStateFrom(final String pushCat, final String pushAgree, final Activity fromActivity) {

        // Same request as sendPushState, but stores no ps_ preference and shows the decoded reply
        // through the calling settings screen's own dialog; callers of any other activity type get
        // no message.
        String app_uid          = PrefUtils.getStringPreference(appContext, "app_uid",      "");
        String deviceId         = PrefUtils.getStringPreference(appContext, "device_id",    "");
        String mem_id           = PrefUtils.getStringPreference(appContext, "byappsID",     "");
        String mem_type         = PrefUtils.getStringPreference(appContext, "mem_type",     "1");
        boolean isAgree         = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        String app_lang         = AppUtil.getLanguageShort(appContext);

        StringRequest stringRequest = new StringRequest( Method.POST, AppConfig.serverUrl + "/API6.0/push_state.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    // 설정값 저장
                    if (pushCat.equals("") || pushCat.equals("push")) {
                        subscribeTopicsFrom(MainActivity.this, isAgree);
                    }

                    // 결과 메시지 출력
                    try {
                        String decoded_response = URLDecoder.decode(response, "utf-8");
                        if (fromActivity instanceof NotiSettingsActivity) {
                            ((NotiSettingsActivity) fromActivity).showSettingDialog(fromActivity, decoded_response);
                        } else if (fromActivity instanceof SettingsActivity) {
                            ((SettingsActivity) fromActivity).showMessageDialog(fromActivity, decoded_response);
                        }
                    } catch ( UnsupportedEncodingException e1 ) {}
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        } ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response){
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params 	= new HashMap<>();
                params.put("app_id", 		"sampleshop");
                params.put("app_uid",		app_uid);
                params.put("device_id",	    deviceId);
                params.put("op",		    pushCat);
                params.put("push_agree", 	pushAgree);
                params.put("mem_id", 		mem_id);
                params.put("mem_type", 		mem_type);
                params.put("app_os",		"android");
                params.put("app_lang",		app_lang);
                params.put("app_ver",		AppUtil.getAppVersion(appContext));
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add( stringRequest );
    }

    // 기기 정보를 서버로 전송.
    public void sendAppLog() {
        // Builds and posts the device log to the app_log API; the reply goes to
        // handleInitResponse, so this request also delivers the app's settings at launch, on
        // settings retry and when the date changes.
        String app_id 			= "sampleshop";
        String app_ver 			= AppUtil.getAppVersion(appContext);
        String app_os 			= "android";
        String app_package		= appContext.getPackageName();
        String device_name 		= Build.MODEL;
        String device_brand     = Build.DEVICE;
        String device_ver 		= Build.VERSION.RELEASE;
        String app_uid       	= PrefUtils.getStringPreference(appContext, "app_uid", "");
        String app_gaid         = PrefUtils.getStringPreference(appContext, "app_gaid", "");
        String enliple_au_id    = PrefUtils.getStringPreference(appContext, "enliple_au_id", "");
        String device_id        = PrefUtils.getStringPreference(appContext, "device_id", "");
        String app_refer    	= PrefUtils.getStringPreference(appContext, "app_refer", "");
        String mem_id        	= PrefUtils.getStringPreference(appContext, "byappsID", "");
        String mem_type        	= PrefUtils.getStringPreference(appContext, "mem_type", "1");
        String app_update		= PrefUtils.getStringPreference(appContext, "update", "0");
        String app_lang			= AppUtil.getLanguageShort(appContext);
        String app_installer 	= "";
        String app_cert 		= "";
        String push_agree   	= "0";
        boolean isPushEnabled	= PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        // push_agree is "1" only when both the pushEnable preference and the "message" channel are
        // enabled.
        if (isPushEnabled) {
            isPushEnabled = AppUtil.isNotificationChannelEnabled(appContext, "message");
        }
        if (isPushEnabled) push_agree = "1";
        long due_time 			= PrefUtils.getLongPreference(appContext, "leaveTime",	0L);
        String dauMau   = PrefUtils.getStringPreference(appContext, "dau_mau", "");
        // 오늘 앱 실행 현황 계산 (기존 실행 기록 없거나 오늘 실행했다면 값 전달하지 않음)
        String todayString      = AppUtil.todayDateString();
        // dau_mau stays empty when the app already logged today; otherwise it is "dau_mau" when
        // nothing was stored or the first six characters of the stored and today's date strings
        // differ, else "dau", and today is then stored.
        String dau_mau          = "";
        if (!dauMau.equals(todayString)) {
            if (dauMau.equals("") || !dauMau.substring(0, 6).equals(todayString.substring(0, 6))) {
                dau_mau         = "dau_mau";
            } else {
                dau_mau         = "dau";
            }
            PrefUtils.putStringPreference(appContext, "dau_mau", todayString);
        }

        // 설치 패키지 확인
        PackageManager manager = getPackageManager();
        // A null installer, for example on a sideloaded install, is sent as an empty string.
        String packageName = appContext.getPackageName();
        String installName = manager.getInstallerPackageName(packageName);
        if (installName == null) installName = "";
        app_installer       = installName;

        // 디지털 서명 값 확인
        String digitalSign = null;
        // app_cert is the Base64 SHA-1 digest of the first signing certificate; Base64.DEFAULT
        // ends the text with a line break, which is sent as part of the value.
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            Signature signature = signatures[0];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(signature.toByteArray());
            final String signatureBase64 = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
            digitalSign = signatureBase64;
        } catch ( PackageManager.NameNotFoundException e1 ) {
            Log.d(logTag, "send_data_init - PackageManager.NameNotFoundException error"+e1.getMessage());
            e1.printStackTrace();
        } catch ( NoSuchAlgorithmException e1 ) {
            Log.d(logTag, "send_data_init - NoSuchAlgorithmException error"+e1.getMessage());
            e1.printStackTrace();
        } catch ( Exception e1 ) {
            Log.d(logTag, "send_data_init PackageInfo error:"+e1.getMessage());
        }
        // Any failure above leaves the certificate value empty rather than stopping the log.
        if (digitalSign == null) digitalSign = "";
        app_cert = digitalSign;

        // Copies into final locals so the anonymous request subclass can capture them; getParams
        // runs later, when Volley builds the body.
        final String installerValue = app_installer;
        final String certValue = app_cert;
        final String pushAgreeValue = push_agree;
        final String dauMauValue = dau_mau;

        String URL = AppConfig.serverUrl + "/API6.0/app_log.php";
        Log.d(logTag, "url:" + URL);
        StringRequest stringRequest = new StringRequest( Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleInitResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "send_data_init onErrorResponse:" + error.getMessage());
            }
        } ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response){
                try {
                    String cookie = response.headers.get("Set-Cookie");
                    AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                } catch ( Exception e1 ) {
                    Log.d(logTag, "send_data_init parseNetworkResponse error:" + e1.getMessage());
                }
                return super.parseNetworkResponse(response);
            }
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                        headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                    }
                } catch ( Exception e1 ) {
                    Log.d(logTag, "send_data_init getHeaders error:"+e1.getMessage());
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                try {
                    params.put("app_id", 		app_id);
                    params.put("app_uid",		app_uid);
                    params.put("app_gaid",      app_gaid);
                    params.put("enliple_au_id", enliple_au_id);
                    params.put("app_os",		app_os);
                    params.put("app_lang",		app_lang);
                    params.put("byapps_ver",	"6.0");
                    params.put("app_ver",		app_ver);
                    params.put("app_package",	app_package);
                    params.put("app_refer",     app_refer);
                    params.put("app_installer",	installerValue);
                    params.put("app_cert",		certValue);
                    params.put("push_agree", 	pushAgreeValue);
                    params.put("device_id",		device_id);
                    params.put("device_name",	device_name);
                    params.put("device_ver",	device_ver);
                    // Screen height and width are read from preferences when the body is built,
                    // not when this method is called.
                    params.put("device_height",	PrefUtils.getStringPreference(appContext, "height", ""));
                    params.put("device_width",	PrefUtils.getStringPreference(appContext, "width", ""));
                    params.put("mem_id", 		mem_id);
                    params.put("mem_type", 		mem_type);
                    params.put("update", 		app_update);
                    params.put("dau_mau", 		dauMauValue);
                    params.put("leave_time", 	due_time+"");
                    params.put("byapps_core_ver", "6.0.22");
                    Log.d(logTag, "param:"+params.toString());
                } catch ( Exception e1 ) {
                    Log.d(logTag, "send_data_init getParams error:" + e1.getMessage());
                }
                return params;
            }
        };
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add( stringRequest );
    }

    // 쇼핑몰 번호 확인 스크립트 실행
    public void refreshShopNumber() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String shopNumScript = "if(typeof EC_SDE_SHOP_NUM !== 'undefined'){self.location.href='byapps://cafe24ECNUM?'+EC_SDE_SHOP_NUM;}";
                    pageFragment.webView.evaluateJavascript( shopNumScript, null );
                } catch ( Exception e1 ) {
                    Log.d(logTag, "setShopNumber-runOnUiThread error:"+e1.getMessage());
                }
            }
        });
    }

    // 뷰페이저 스와이프 설정
    public void setSwipeEnabled(Boolean value) {
        // Lets the WebView side turn pager swiping on or off.
        viewPager.setSwipeEnabled(value);
    }

    // 웹뷰에서 JS 실행
    public void runPageScript(final String url, final String params, final String op, int delay) {
        // After delay ms, runs on the WebView's thread a page script that either opens an iframe
        // (op "sns") or POSTs params as a form body to url with fetch; a successful fetch
        // navigates to op, or to an empty href, which reloads the current page, when op is
        // "reload".
        final Handler handler = new Handler();
        final Runnable runJS = new Runnable() {
            @Override
            public void run() {
                // Backslashes are escaped before single quotes, so the backslash added before a
                // quote is not doubled; "id=o'neil" becomes id=o\'neil inside the single-quoted
                // script literals.
                pageFragment.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // JS 문자열 안에 들어가는 값 이스케이프
                        String safeUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                        String safeParams = params.replace("\\", "\\\\").replace("'", "\\'");
                        String safeOp = op.replace("\\", "\\\\").replace("'", "\\'");
                        String jsScript;
                        if (op.equals("sns")) {
                            jsScript = "(function(){var iframe=document.createElement('iframe');iframe.setAttribute('src', '" + safeUrl + "?returnUrl='+encodeURIComponent(location.href));iframe.setAttribute('frameborder', '0');iframe.style.width='1px';iframe.style.height='1px';document.body.appendChild(iframe);})();";
                        } else {
                            jsScript = "fetch('" + safeUrl + "',{" + "method: \"POST\"," + "headers: {" + "\"Content-Type\": \"application/x-www-form-urlencoded\"" + "}," + "body:'" + safeParams + "'" + "}).then((res)=>{if(res.ok) location.href='" + (op.equals("reload") ? "" : safeOp) + "';});";
                        }
                        pageFragment.webView.runScript(jsScript);
                        // Recorded in seconds as the last login request, which onResume uses to
                        // repeat the auto login after 1800 s.
                        setLastRequestTime(MainActivity.this, System.currentTimeMillis() / 1000L );
                    }
                });
            }
        };
        handler.postDelayed(runJS, delay);
    }

    /**
     * Parses the first element of the result array; with code "1" it stores the settings, updates
     * badges, builds the pager on a first run and prepares popups, then calls onSettingsLoaded and
     * saves the reply as applogData, to be replayed when a later reply cannot be parsed.
     */
    public void handleInitResponse(String response) {
        Log.d(logTag, "set_init response:"+response);
        String currentAppVersion = AppUtil.getAppVersion(appContext );
        String app_uid = PrefUtils.getStringPreference(appContext, "app_uid", "");
        // 적용값 초기화
        String notice_confirm = PrefUtils.getStringPreference(appContext, "notToday", "");
        // notToday and notToday_rp hold the dates on which the start and event popups were
        // dismissed for the day.
        String epop_confirm = PrefUtils.getStringPreference(appContext, "notToday_rp", "");
        int newsCnt = PrefUtils.getIntPreference(appContext, "badge_news", 0);
        String lastNewsCnt = PrefUtils.getStringPreference(appContext, "newnews", "");
        int couponCnt = PrefUtils.getIntPreference(appContext, "badge_coupon", 0);
        String lastCouponCnt = PrefUtils.getStringPreference(appContext, "newcoupon", "");
        int pushCnt = PrefUtils.getIntPreference(appContext, "badge_push", 0);
        String lastPushCnt = PrefUtils.getStringPreference(appContext, "newpush", "");
        PrefUtils.getBooleanPreference(appContext, "lockEnable", false);
        // Popup state is reset before parsing so a reply without popups leaves none pending from
        // an earlier reply.
        showAppPopup = false;
        pendingPopImg = "";
        pendingPopUrl = "";
        eventPopImg = "";
        eventPopUrl = "";
        eventPopTitle = "";
        eventPopReminder = "";
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray jsonArray = jsonObj.getJSONArray("result");
            JSONObject json = jsonArray.getJSONObject(0);
            if (json.getString("code").equals("1")) { // success정보에 code가 1일 때
                PrefUtils.putStringPreference(appContext, "expire", json.getString("expire"));
                // 새소식/쿠폰/푸시 count 확인
                if (!json.getString("newnews").equals("")) {
                    // A news or coupon badge grows by one when the server value differs from the
                    // stored one and is either the first value or newer by isUpdateAvailable;
                    // stored "5" and server "6" raise badge_news by one and store "6".
                    if (!json.getString("newnews").equals(lastNewsCnt)) {
                        if (lastNewsCnt.equals("") || AppUtil.isUpdateAvailable(lastNewsCnt, json.getString("newnews"))) {
                            newsCnt++;
                            PrefUtils.putIntPreference(appContext, "badge_news", newsCnt );
                            PrefUtils.putStringPreference(appContext, "newnews", json.getString("newnews"));
                        }
                    }
                }
                if (!json.getString("newcoupon").equals("")) {
                    if (!json.getString("newcoupon").equals(lastCouponCnt)) {
                        if (lastCouponCnt.equals("") || AppUtil.isUpdateAvailable(lastCouponCnt, json.getString("newcoupon"))) {
                            couponCnt++;
                            PrefUtils.putIntPreference(appContext, "badge_coupon", couponCnt );
                            PrefUtils.putStringPreference(appContext, "newcoupon", json.getString("newcoupon"));
                        }
                    }
                }
                if (!json.getString("newpush").equals("")) {
                    // Push counts only need to differ, with no newer check, and the value is
                    // stored even when unchanged.
                    if (!json.getString("newpush").equals(lastPushCnt)) {
                        pushCnt++;
                    }
                    PrefUtils.putIntPreference(appContext, "badge_push", pushCnt );
                    PrefUtils.putStringPreference(appContext, "newpush", json.getString("newpush"));
                }

                // 데이터 가져오기
                PrefUtils.putIntPreference(appContext, "apppoint", Integer.parseInt(json.getString("point")));
                PrefUtils.putBooleanPreference(appContext, "loginPoint", json.getString("loginpoint").equals("Y") || json.getString("loginpoint").equals("V"));
                PrefUtils.putStringPreference(appContext, "updatever",				json.getString("updatever"));
                PrefUtils.putStringPreference(appContext, "txtencode",				json.getString("txtencode"));
                PrefUtils.putBooleanPreference(appContext, "isAddShortcut",			json.getString("addshortcut").equals("Y"));
                PrefUtils.putStringPreference(appContext, "appShortcut",				json.getString("appshortcut"));
                PrefUtils.putStringPreference(appContext, "packagename",				json.getString("packagename"));
                PrefUtils.putStringPreference(appContext, "app_loading_bar",			json.getString("loading_bar"));
                PrefUtils.putStringPreference(appContext, "app_loading_bar_bg",		json.getString("loading_bar_bg"));
                PrefUtils.putStringPreference(appContext, "app_lang",					json.getString("app_lang"));
                // The display, menu and login settings in this block are stored only when the
                // reply carries a non-empty update value.
                if (!json.getString("update").equals("")){
                    // The splash preference just below takes splash_new when it is non-empty and
                    // falls back to splash.
                    PrefUtils.putBooleanPreference(appContext, "auto_login",			json.getString("auto_login").equals("Y"));
                    PrefUtils.putStringPreference(appContext, "cscall",				json.getString("cscall"));
                    PrefUtils.putStringPreference(appContext, "settings_menu",		json.getString("settings_menu"));
                    PrefUtils.putStringPreference(appContext, "settings_links", 		json.getString("settings_links"));
                    // 스플래시 설정
                    PrefUtils.putStringPreference(appContext, "splash", json.getString("splash_new").equals("") ? json.getString("splash") : json.getString("splash_new"));
                    PrefUtils.putIntPreference(appContext, "splash_showtime",		Integer.parseInt(json.getString("splash_showtime")));
                    PrefUtils.putStringPreference(appContext, "splash_ani",			json.getString("splash_ani"));
                    // 알림창 설정
                    PrefUtils.putIntPreference(appContext, "push_confirm",			Integer.parseInt(json.getString("push_confirm")));
                    PrefUtils.putStringPreference(appContext, "status_set",      		json.getString("status_set"));
                    PrefUtils.putStringPreference(appContext, "navi_set",				json.getString("navi_set"));
                    // 메뉴 설정
                    PrefUtils.putStringPreference(appContext, "tabstyle",				json.getString("tabstyle"));
                    PrefUtils.putBooleanPreference(appContext, "bottom_menu_show",		json.getString("bottom_menu_show").equals("Y"));
                    PrefUtils.putBooleanPreference(appContext, "bottom_menu_ani",		json.getString("bottom_menu_ani").equals("Y"));
                    PrefUtils.putStringPreference(appContext, "tab_menu_sets", 		json.getString("tab_menu_set"));
                    // 설정 값 저장
                    PrefUtils.putBooleanPreference(appContext, "finish_popup",			json.getString("finish_popup").equals("Y"));
                    PrefUtils.putBooleanPreference(appContext, "finish_app_popup", 	json.getString("finish_app_popup").equals("Y"));
                    PrefUtils.putStringPreference(appContext, "homeurl",				json.getString("homeurl"));
                    PrefUtils.putStringPreference(appContext, "lc_title1",			json.getString("lc_title1"));
                    PrefUtils.putStringPreference(appContext, "lc_url1",				json.getString("lc_url1"));
                    PrefUtils.putStringPreference(appContext, "lc_title2",			json.getString("lc_title2"));
                    PrefUtils.putStringPreference(appContext, "lc_url2",				json.getString("lc_url2"));
                    PrefUtils.putStringPreference(appContext, "update",				json.getString("update"));
                }

                // 리타겟 광고
                PrefUtils.putStringPreference(appContext, "retarget_time", 	json.getString("retarget_time"));
                PrefUtils.putStringPreference(appContext, "retarget", 		json.getString("retarget"));
                AppUtil.retargetPush.enableRetarget(json.getString("retarget"), AppUtil.parseRetargetTime(json.getString("retarget_time")));

                PrefUtils.putStringPreference(appContext, "script_api",   	json.getString("script_api"));
                PrefUtils.putStringPreference(appContext, "adid_prevent", 	json.getString("adid_prevent"));
                PrefUtils.putStringPreference(appContext, "channel_id",       json.getString("channel_id"));
                PrefUtils.putStringPreference(appContext, "http_block", 		json.getString("http_block"));
                // app_landing is stored as "Y" or "N" even when the key is missing, which onCreate
                // reads to build the pager on later launches.
                PrefUtils.putStringPreference(appContext, "app_landing", 		json.has("app_landing") && json.getString("app_landing").equals("Y") ? "Y" : "N");
                PrefUtils.putStringPreference(appContext, "debug_ip", 		json.has("debug_ip") ? json.getString("debug_ip") : "");
                PrefUtils.putStringPreference(appContext, "public_ip", 		json.has("public_ip") ? json.getString("public_ip") : "");
                PrefUtils.putStringPreference(appContext, "uuid_enable", 		json.has("uuid_enable") ? json.getString("uuid_enable") : "N");
                PrefUtils.putStringPreference(appContext, "secret_key",   	json.has("secret_key") ? json.getString("secret_key") : "N");

                PrefUtils.putStringPreference(appContext, "cart_bg", json.getString("cart_bg"));
                PrefUtils.putStringPreference(appContext, "pop_cart_custom",  json.getString("pop_cart_custom"));
                PrefUtils.putStringPreference(appContext, "cart_img", json.getString("cart_img"));
                PrefUtils.putStringPreference(appContext, "wish_bg",  json.getString("wish_bg"));
                PrefUtils.putStringPreference(appContext, "pop_wish_custom",  json.getString("pop_wish_custom"));
                PrefUtils.putStringPreference(appContext, "wish_img",  json.getString("wish_img"));
                PrefUtils.putStringPreference(appContext, "push_type",  json.getString("push_type"));
                PrefUtils.putStringPreference(appContext, "push_agree_no_color",  json.getString("push_agree_no_color"));
                PrefUtils.putStringPreference(appContext, "push_agree_no_background",  json.getString("push_agree_no_background"));
                PrefUtils.putStringPreference(appContext, "push_agree_yes_color", json.getString("push_agree_yes_color"));
                PrefUtils.putStringPreference(appContext, "push_agree_yes_background", json.getString("push_agree_yes_background"));
                PrefUtils.putStringPreference(appContext, "push_agree_no_text", json.getString("push_agree_no_text"));
                PrefUtils.putStringPreference(appContext, "push_agree_yes_text", json.getString("push_agree_yes_text"));
                PrefUtils.putStringPreference(appContext, "push_agree_img", json.getString("push_agree_img"));

                // 새소식/쿠폰/푸시 배지 갱신
                refreshBadges();

                // 랜딩 설정에 따라 뷰페이저 생성
                if (PrefUtils.getStringPreference(appContext, "applogData", "").equals("")) {
                    // The pager is built here only on a first run, with no saved reply; otherwise
                    // onCreate built it from the stored landing flag, so a landing change takes
                    // effect at the next launch.
                    setupPager(json.has("app_landing") && json.getString("app_landing").equals("Y") ? "Y" : "N");
                }

                // 업데이트 알림
                if (!json.getString("updatever").equals(currentAppVersion)) {
                    // needsUpdate is only recomputed when the versions differ; with equal versions
                    // it keeps its earlier value.
                    needsUpdate = AppUtil.isUpdateAvailable(currentAppVersion, json.getString("updatever"));
                    forceUpdateType = json.getString("forceupdate");
                }

                // 팝업 정보 설정
                if (!json.getString("spop_idx").equals("") && !json.getString("spop_img").equals("") && !json.getString("spop_url").equals("") && !notice_confirm.equals(AppUtil.todayDateString())) {
                    // The image start popup wins over the web-page popup; both are skipped when
                    // notToday equals today's date string.
                    pendingPopIdx = json.getString("spop_idx");
                    pendingPopImg = json.getString("spop_img");
                    pendingPopUrl = json.getString("spop_url");
                } else if (json.getString("appopup").equals("Y") && !notice_confirm.equals(AppUtil.todayDateString())) {
                    showAppPopup = true;
                }

                // 이벤트 팝업 정보 설정
                if (!json.getString("epop_idx").equals("") && !json.getString("epop_img").equals("") && !json.getString("epop_url").equals("") && !epop_confirm.equals(AppUtil.todayDateString())) {
                    // The event popup uses its own dismissal date, notToday_rp, and waits for the
                    // exit flow in handleExitBack.
                    eventPopIdx = json.getString("epop_idx");
                    eventPopImg = json.getString("epop_img");
                    eventPopUrl = json.getString("epop_url");
                    eventPopTitle = json.getString("epop_title");
                    eventPopReminder = json.getString("epop_reminder");
                }

                // 메시지 전송
                if (!json.getString("msg").equals("")) {
                    // A message containing "<!>" is split and each non-empty part shown as a
                    // toast, so "A<!>B" gives two toasts; otherwise the whole message is shown as
                    // an alert when msg_pop is "1", or as a toast.
                    boolean isAlert = json.has("msg_pop") && json.getString("msg_pop").equals("1");
                    // 커스텀 구분자 사용 시
                    String msgParam = json.getString("msg");
                    if (msgParam.contains("<!>")) {
                        String[] msgClip = msgParam.split("<!>");
                        for (String targetMsg : msgClip) {
                            if (!TextUtils.isEmpty(targetMsg)) {
                                Toast.makeText(appContext, targetMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        showMessage(json.getString("msg"), isAlert);
                    }
                }

                // 앱 캐시 삭제
                if (!json.getString("clear_cache").equals("")) {
                    // The cache is cleared once per distinct clear_cache value: the value is
                    // stored, and onSettingsLoaded does the clearing.
                    String clearDateVal = PrefUtils.getStringPreference(appContext, "clearDate", "");
                    String clearDate = json.getString("clear_cache");
                    if (!clearDate.equals(clearDateVal)) {
                        clearCacheOnLoad = true;
                        PrefUtils.putStringPreference(appContext, "clearDate", clearDate);
                    }
                }

                // 디버그 모드 사용
                if (json.has("isDebug")) {
                    // Turns on remote WebView debugging for the whole process when the server
                    // sends isDebug "Y".
                    if (json.getString("isDebug").equals("Y")) {
                        WebView.setWebContentsDebuggingEnabled(true);
                        ByappsApplication.isLoaded = true;
                    }
                }
                // Settings are applied before the reply is saved, so applogData only ever holds a
                // reply that got this far.
                onSettingsLoaded();
                PrefUtils.putStringPreference(appContext, "applogData", response);
            } else { // success CODE 값이 1이 아닐 때
                // A failed reply that carries an init key makes the device log be sent again.
                if (json.has("init")) {
                    sendAppLog();
                }
            }
        } catch ( JSONException e1 ) {
            e1.printStackTrace();
            // 응답 파싱 실패 시 마지막 수신정보로 대처
            String lastReceived = PrefUtils.getStringPreference(appContext, "applogData", "");
            if (!lastReceived.equals("")) {
                handleInitResponse(lastReceived);
            }
        }
    }

    /**
     * Colors the status bar with the first "|"-separated part of status_set, black when unset; for
     * a light color the container view also asks for dark status bar icons, so "#FFFFFF|..." gives
     * a white bar with dark icons.
     */
    public void applyStatusBarColor() {
        String statusBarColor   = PrefUtils.getStringPreference(appContext, "status_set", "");
        if (statusBarColor.equals("")) statusBarColor = "#000000";
        String[] splitColors    = statusBarColor.split(Pattern.quote("|"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(splitColors[0]));
        // 밝은색 배경의 경우 상태바 표시 텍스트 색상 검정색 처리
        if (!AppUtil.isDarkColor(splitColors[0])) {
            // Before the pager exists, pageFragment is null and the exception is swallowed, so
            // only the bar color is applied.
            try {
                rootLayout = pageFragment.containerLayout;
                int currentUiVisibility = rootLayout.getSystemUiVisibility();
                rootLayout.setSystemUiVisibility(currentUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } catch ( Exception e1 ) {}
        }
    }

    /**
     * Shows an alert only when asked to and when no alert is already visible; otherwise, including
     * a second alert request while one shows, the message becomes a toast.
     */
    public void showMessage(String message, boolean showAlert) {
        if (showAlert && (popDialog == null || !popDialog.isShowing())) {
            popDialog = new MessageDialog( appContext, getString(StringIds.app_name), message, "", Gravity.CENTER,
                                           getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPopDialog(MainActivity.this).dismiss();
                }
            } );
            popDialog.show();
            return;
        }
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    public void sendPushToken(final String pushToken){
        // The registration time is taken before the request, in seconds, and stored with the token
        // only after the server answers, so a failed send leaves the old token in place and the
        // next fetch retries.
        Long regTime            = System.currentTimeMillis()/1000;
        if (!PrefUtils.getStringPreference( appContext, "device_id", "" ).equals( pushToken )) {
            StringRequest stringRequest = new StringRequest( Method.POST, AppConfig.serverUrl + "/API6.0/push_token.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d( logTag, "storeRegistrationId ssend token:" + response );
                    PrefUtils.putStringPreference( appContext, "device_id", pushToken );
                    PrefUtils.putLongPreference( appContext, "reg_time", regTime );
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            } ) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response){
                    String cookie = response.headers.get("Set-Cookie");
                    AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                    return super.parseNetworkResponse(response);
                }
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                        headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                    }
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    // The uid sent here is read fresh from ANDROID_ID when the body is built, not
                    // taken from the stored app_uid.
                    @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    Map<String,String> params = new HashMap<>();
                    params.put( "app_id", "sampleshop" );
                    params.put( "app_uid", android_id );
                    params.put( "device_id", pushToken );
                    params.put( "byapps_core_ver", "6.0.22" );
                    return params;
                }
            };
            RequestQueueHolder.getInstance( appContext ).getRequestQueue().add( stringRequest );
        }
    }

    // 푸시 수신 동의 창 보여주기
    public void showPushAgree() {
        // Skipped while the pager or its WebView does not exist yet.
        if (pageFragment != null && pageFragment.webView != null) {
            pageFragment.webView.showPushAgree();
        }
    }

    /**
     * Reads the install referrer once the connection is up; the referrer text is prefixed with a
     * fixed http host so Uri can parse it as a query string, keeping utm_source, utm_medium and
     * utm_campaign in app_refer.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d(logTag, "onInstallReferrerSetupFinished:" + responseCode);
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails details = referrerClient.getInstallReferrer();
                if (details != null) {
                    String referrer = details.getInstallReferrer();
                    if (!referrer.equals("")) {
                        Uri uri = Uri.parse("http://referrer.example?" + referrer);
                        String utmParams = "";
                        if (uri.getQueryParameter("utm_source") != null) {
                            utmParams = "&utm_source=" + uri.getQueryParameter("utm_source");
                        }
                        if (uri.getQueryParameter("utm_medium") != null) {
                            utmParams = utmParams + "&utm_medium=" + uri.getQueryParameter("utm_medium");
                        }
                        if (uri.getQueryParameter("utm_campaign") != null) {
                            utmParams = utmParams + "&utm_campaign=" + uri.getQueryParameter("utm_campaign");
                        }
                        // Each kept parameter was added with a leading "&", so the first character
                        // is dropped; "utm_source=a&utm_medium=b&x=1" becomes
                        // "utm_source=a&utm_medium=b".
                        String appRefer = !utmParams.equals("") ? utmParams.substring(1) : utmParams;
                        String openUrl = uri.getQueryParameter("openurl") != null ? "" + uri.getQueryParameter("openurl") : "";
                        PrefUtils.putStringPreference(appContext, "app_refer", appRefer);
                        // The openurl parameter is kept only while notice_confirm is empty;
                        // otherwise an empty value is stored.
                        PrefUtils.putStringPreference(appContext, "app_refer_openurl", PrefUtils.getStringPreference(appContext, "notice_confirm", "").equals("") ? openUrl : "");
                    }
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        // The connection is closed for every response code, so the referrer is read at most once
        // per launch.
        referrerClient.endConnection();
    }

    public void refreshBadges() {
        PrefUtils.getIntPreference(appContext, "badge_news", 0);
        PrefUtils.getIntPreference(appContext, "badge_push", 0);
        PrefUtils.getIntPreference(appContext, "badge_coupon", 0);
        // The badges are redrawn by the tab menu and the front page fragment themselves, each
        // skipped when missing.
        if (pageFragment != null && pageFragment.webView != null && pageFragment.webView.tabMenu != null) {
            pageFragment.webView.tabMenu.updateBadges();
        }
        if (homeFragment != null) {
            homeFragment.updateBadges();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {}

    // 저장된 계정으로 자동 로그인
    public void autoLogin() {
        // When shop_host is the hosted-shop value, the token login above runs; otherwise the
        // decrypted password is posted to shop_login_exe through runPageScript, and with only an
        // id stored the social login is tried.
        if (PrefUtils.getStringPreference(appContext, "shop_host", "").equals("cafe24")) {
            cafe24Login();
        } else {
            String memId = PrefUtils.getStringPreference(appContext, "byappsID", "");
            String password = PrefUtils.getStringPreference(appContext, "shop_key", "");
            String crypKey = PrefUtils.getStringPreference(appContext, "shop_login_key", "");
            if (!password.equals("")) {
                try {
                    password = AppUtil.decrypt(password, crypKey);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
            String exeUrl = PrefUtils.getStringPreference(appContext, "shop_login_exe", "");
            if (!memId.equals("") && !password.equals("") && !exeUrl.equals("")) {
                // shop_login_param lists field names separated by "|": the first two receive the
                // id and password, and the rest are appended as they are, so "uid|pwd|keep=1"
                // gives uid=<id>&pwd=<password>&keep=1.
                String[] paramNames = PrefUtils.getStringPreference(appContext, "shop_login_param", "").split(Pattern.quote("|"));
                String loginData = paramNames[0] + "=" + AppUtil.urlEncode(memId) + "&" + paramNames[1] + "=" + AppUtil.urlEncode(password);
                for (int i = 2; i < paramNames.length; i++) {
                    loginData = loginData + "&" + paramNames[i];
                }
                runPageScript(exeUrl, loginData, "reload", 1000);
            } else if (!memId.equals("")) {
                snsLogin();
            }
        }
    }

    /**
     * Public entry for opening a link with no external URL.
     */
    public void openUrl(String url) {
        handleUrl(url, null);
    }

    public void handleUrl(String inURL, String extURL) {
        try {
            if ( inURL.startsWith("byapps://") ) {
                if (inURL.startsWith("byapps://js_")) {
                    String script = inURL.replaceFirst("byapps://js_", "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pageFragment.webView.evaluateJavascript( script, null );
                        }
                    });
                } else if (inURL.equals("byapps://clearCache")) {
                    pageFragment.webView.clearCache(true);
                    pageFragment.webView.clearWebData(null);
                    Toast.makeText(appContext, getString(StringIds.cache_cleared_msg), Toast.LENGTH_SHORT).show();
                } else if (inURL.equals("byapps://deBug")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                } else if (inURL.equals("byapps://showSettings")) {
                    pageFragment.webView.showSettings();
                } else {
                    String httpType = "http://";
                    if (!TextUtils.isEmpty("https://shop.example")) {
                        httpType = "https://";
                    }
                    AppUtil.openLink(inURL.replaceFirst("byapps://", httpType), "", true);
                }
            } else {
                AppUtil.openLink(inURL, extURL, true);
            }
        } catch (Exception e1) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the notice opt-in one, is forwarded to the WebView, which
        // handles its own request codes.
        try {
            pageFragment.webView.handleActivityResult(requestCode, resultCode, data);
        } catch ( Exception e1 ) {}
    }

    @Override
    public void onBackPressed() {
        try {
            if (viewPager.getCurrentItem() != 0 || viewPager.getChildCount() != 2) {
                // In the main WebView, a back press first goes back in web history.
                if (!pageFragment.webView.isSubWindow && pageFragment.webView.canGoBack()) {
                    pageFragment.webView.goBack();
                    return;
                }
                // With a sub window open, back goes back inside it or closes it when it has no
                // history, and a missing sub WebView ignores the press.
                if (pageFragment.webView.isSubWindow) {
                    // 서브창이 열린 경우 서브창에서 뒤로가기 처리
                    if (pageFragment.webView.subWebView == null) {
                        return;
                    }
                    if (!pageFragment.webView.subWebView.canGoBack()) {
                        pageFragment.webView.closeSubWindow();
                    } else {
                        pageFragment.webView.subWebView.goBack();
                    }
                    return;
                }
                if (pageFragment.webView.canGoBack()) {
                    pageFragment.webView.hasPopup = false;
                    pageFragment.webView.goBack();
                    return;
                }
                // With no popup and no history, the first press shows the hint and a press within
                // 2000 ms runs the exit handling.
                if (!pageFragment.webView.hasPopup && !pageFragment.webView.canGoBack()) {
                    if (System.currentTimeMillis() > lastBackTime + 2000) {
                        lastBackTime = System.currentTimeMillis();
                        Toast.makeText(this, StringIds.back_press_msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handleExitBack();
                    return;
                }
                if (!pageFragment.webView.hasPopup) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ByappsApplication.firstStartPending = false;
                    }
                    return;
                }
            } else {
                if (!pageFragment.webView.hasPopup) {
                    if (System.currentTimeMillis() > lastBackTime + 2000) {
                        lastBackTime = System.currentTimeMillis();
                        Toast.makeText(this, StringIds.back_press_msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handleExitBack();
                    return;
                }
            }
            // Reached only when a popup is marked open: this press just clears the flag, so the
            // next press is handled normally.
            pageFragment.webView.hasPopup = false;
        } catch ( Exception e1 ) { }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
                Display display = getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                int currentHeight = screenSize.y;
                Log.d(logTag, "세로모드"+currentHeight);
                try{
                    ViewGroup.LayoutParams layoutParams = pageFragment.webView.getLayoutParams();
                    layoutParams.height = currentHeight;
                    pageFragment.webView.setLayoutParams(layoutParams);
                } catch (Exception e1) {}
            }
            if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                Display display = getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                int currentHeight = screenSize.y;
                Log.d(logTag, "가로모드"+currentHeight);
                try{
                    ViewGroup.LayoutParams layoutParams = pageFragment.webView.getLayoutParams();
                    layoutParams.height = currentHeight;
                    pageFragment.webView.setLayoutParams(layoutParams);
                } catch (Exception e1) {}
            }
            if (!AppUtil.isTabletLayout(appContext)) {
                int displayOrientation = getWindowManager().getDefaultDisplay().getRotation();
                if ( displayOrientation == Surface.ROTATION_0 || displayOrientation == Surface.ROTATION_180 ) {
                    pageFragment.webView.isLandscape = false;
                } else {
                    pageFragment.webView.isLandscape = true;
                }
            }
            if (pageFragment.webView.isFullScreen) return; // 전체화면

            // Looked up only once, then reused by both the configuration and the resume paths.
            if ( tabMenu == null ) tabMenu = this.findViewById( ViewIds.tab_menu );
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTabMenu(MainActivity.this).post(new Runnable() {
                        @Override
                        public void run() {
                            pageFragment.webView.refreshLayout();
                        }
                    });
                }
            }, 400 );
        } catch ( Exception e1) {}
    }

    /**
     * Sets up in this order: locale, orientation, window modes, static references, cookies,
     * referrer client, layout and pager, root check, retarget state, splash, device info, device
     * log, script download and notification permission; appContext must be set before the
     * preference and request helpers use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // Multi Language Support
        String multiLangCode  = PrefUtils.getStringPreference(this, "set_lang", "");
        // set_lang holds a language and a country joined by "_", so "en_US" becomes Locale("en",
        // "US"), applied before setContentView so the layout uses the new resources.
        if (!multiLangCode.equals("")) {
            String[] codeItems = multiLangCode.split("_");
            Locale lang = new Locale(codeItems[0], codeItems[1]  );
            Locale.setDefault(lang);
            Configuration config = new Configuration();
            config.setLocale(lang);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // Lock orientation setting
        if (!AppConfig.rotationEnabled) {
            // Without rotation support the screen stays portrait; with it, the rotation observer
            // from onResume follows the system auto-rotate setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        appContext      = this;
        currentActivity = this;
        CookieManager.getInstance().setAcceptCookie(true);
        // Register for install referrer
        referrerClient = InstallReferrerClient.newBuilder(this ).build();
        // The listener is this activity, so onInstallReferrerSetupFinished runs when the
        // connection is ready.
        referrerClient.startConnection( this );
        setContentView(LayoutIds.activity_main);
        viewPager = this.findViewById(ViewIds.view_pager);
        // With a saved init reply the pager is built now from the stored landing flag; on a first
        // run it waits for the server reply.
        if (!PrefUtils.getStringPreference(appContext, "applogData", "" ).equals("")) {
            setupPager(PrefUtils.getStringPreference(appContext, "app_landing", "N"));
        }

        // 루팅 기기 체크
        if (AppConfig.checkRooting) {
            showRootWarning();
        }
        // 리타겟 광고
        AppUtil.retargetPush = new RetargetPush(appContext);
        // 스플래시 보여주기
        openSplash();
        // Device info runs before the device log so the uid and cookie exist, although the token
        // and ad id arrive asynchronously and may miss this first log.
        initDeviceInfo();
        sendAppLog();
        // 자바스크립트 인젝션 처리
        injectScript();

        // Android 13 알림 권한 요청
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            // From Android 13 posting notifications needs a runtime permission, requested under
            // code 1013, which onRequestPermissionsResult keeps apart from the WebView's own
            // requests.
            if ( ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS ) == PackageManager.PERMISSION_DENIED ) {
                ActivityCompat.requestPermissions(this, notificationPermissions, 1013);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestory");
        try {
            Intent retargetClear = new Intent(getBaseContext(), ClearService.class);
            retargetClear.putExtra("retarget_yn", AppUtil.retargetPush.enabled);
            retargetClear.putExtra("retarget_mlist", AppUtil.retargetPush.targets.toString());
            retargetClear.putExtra("retarget_time", PrefUtils.getStringPreference(appContext, "retarget_time", "0"));
            retargetClear.putExtra("ps_etiquette", PrefUtils.getBooleanPreference(appContext, "ps_etiquette", true));
            startService(retargetClear);

            pageFragment.webView.clearCache(true);
            pageFragment.webView.clearWebData(null);
            pageFragment.webView.stopLoading();
            pageFragment.webView.setWebChromeClient(null);
            pageFragment.webView.setWebViewClient(null);
            pageFragment.webView.removeAllViews();
            // Listeners are removed and child views dropped before destroy, and both references
            // are then set to null so later callbacks fail inside their try blocks instead of
            // touching a destroyed WebView.
            pageFragment.webView.destroy();
            pageFragment.webView = null;
            pageFragment = null;

            if (AppConfig.rotationEnabled) {
                getContentResolver().unregisterContentObserver(rotationObserver);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            ((ByappsApplication) getApplication()).rotation = 0;
            ((ByappsApplication) getApplication()).visitSource = "";

            if (ShoppingLive.appContext != null) {
                ((ShoppingLive) ShoppingLive.appContext).closeActivity();
            }
            if (ShoppingLive2.appContext != null) {
                ((ShoppingLive2) ShoppingLive2.appContext).finishActivity();
            }
        } catch ( Exception e1 ) { e1.printStackTrace(); }
        Log.d(logTag, "ondestory - -end");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent");
        if (intent != null) {
            try {
                setIntent(intent);
                AppUtil.handleIntent(intent, "");
            } catch ( Exception e1 ) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            pageFragment.webView.onPause();
            if (AppConfig.rotationEnabled)	{
                getContentResolver().unregisterContentObserver(rotationObserver);
            }
        } catch ( Exception e1 ) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if ( requestCode == 1013 ) { //GRANTED = 0; DENIED = -1;
                if ( grantResults.length > 0 ) {
                    int grantChk = grantResults[0];
                }
            } else {
                pageFragment.webView.handleRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch ( Exception e1 ) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume isRunning:" + ByappsApplication.firstStartPending);
        if (ByappsApplication.firstStartPending) return;
        try {
            pageFragment.webView.onResume();
            pageFragment.tabMenu.rebuildTabs();

            if (AppConfig.rotationEnabled) {
                getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, rotationObserver);
            }
            // 백그라운드에서 전면으로 전환할 때
            if (((ByappsApplication) getApplication()).isReturningToForeground()) {
                AppUtil.retargetPush.resetState( false );
            }

            // 회전일 시 웹뷰 갱신 필요 여부 확인 및 탭메뉴 변경
            if (pageFragment.webView.isLandscape) {
                // A phone turned back to portrait while away needs a relayout, because
                // onConfigurationChanged may not have run for it.
                if (!AppUtil.isTabletLayout(appContext)) {
                    int displayOrientation = getWindowManager().getDefaultDisplay().getRotation();
                    if (displayOrientation == Surface.ROTATION_0 || displayOrientation == Surface.ROTATION_180) {
                        pageFragment.webView.isLandscape = false;
                        pageFragment.webView.needsRelayout = true;
                    }
                }
            }
            // The relayout waits 400 ms and is posted through the tab menu so it runs after the
            // views have their new sizes.
            if (pageFragment.webView.needsRelayout) {
                pageFragment.webView.needsRelayout = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getTabMenu(MainActivity.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    pageFragment.webView.refreshLayout();
                                }
                            });
                        } catch (Exception e1) {}
                    }
                }, 400);
            }

            if (!lastSessionDate.equals("init")) {
                refreshBadges();
            }
            if (AppUtil.isAutoLoginEnabled(appContext )) {
                // 자동 로그인 갱신 필요 여부 확인
                if (lastRequestTime != -1 && (lastRequestTime + 1800) < ((System.currentTimeMillis() / 1000L)) ) {
                    autoLogin();
                }
            }
            // Coming back on a new day sends the device log again, which also refreshes the
            // settings through handleInitResponse.
            if (!lastSessionDate.equals("init")) {
                if (!lastSessionDate.equals(AppUtil.todayDateString())) {
                    sendAppLog();
                }
            }
            // 팝업에서 선택된 명령 처리
            if (!pendingAction.equals("")) {
                if (pendingAction.equals("reload")) {
                    pageFragment.webView.reload();
                } else {
                    AppUtil.executeAction(pendingAction);
                }
                pendingAction = "";
            }
        } catch ( Exception e1 ) {
            Log.d(logTag, "onresume error:"+e1.getMessage());
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(logTag, "onUserLeaveHint:"+((ByappsApplication) getApplication()).isSingleActivity());
        super.onUserLeaveHint();
        // 방향회전 사용 시 옵저버 해제
        if (AppConfig.rotationEnabled) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (((ByappsApplication) getApplication()).isSingleActivity()) {
            // 리타겟 광고 및 푸시
            if (AppUtil.retargetPush != null) AppUtil.retargetPush.reschedule();
        }
    }

    @Override
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    /**
     * Fetches the advertising id off the main thread, as getAdvertisingIdInfo blocks; it returns
     * an empty string when the user limits ad tracking or the lookup fails, and only a non-empty
     * id is stored.
     */
    private class AdIdFetchTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {
            String adValue      = "";
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo( appContext );
                if ( info.isLimitAdTrackingEnabled() ) return adValue;
                return info.getId();
            } catch ( IOException | GooglePlayServicesNotAvailableException e1 ) {
                e1.printStackTrace();
            } catch ( Exception e1 ) {
                e1.printStackTrace();
            }
            return adValue;
        }

        protected void onPostExecute(String result) {
            if (!result.equals("")) {
                PrefUtils.putStringPreference( appContext, "app_gaid", result);
            }
        }
    }

    /**
     * Copies the GIF at the given URL into splash.gif in the files directory in 2048-byte chunks,
     * then records the file as newsplash and the current splash URL as savedsplash; any failure
     * returns without changing preferences.
     */
    private class SplashGifTask extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... params) {
            String splashPath   = getFilesDir().getAbsolutePath();
            File splashDir      = new File(splashPath);
            if (!splashDir.exists())	splashDir.mkdirs();
            File gifFile = new File( splashPath + "/splash" + ".gif");

            try {
                gifFile.createNewFile();

                //open the InputStream using the passed in URL
                InputStream is = new URL(params[0]).openStream();
                // Both streams close in finally blocks, the output before the input, even when a
                // read or write throws.
                try {
                    OutputStream os = new FileOutputStream(gifFile);
                    try {
                        byte[] buffer = new byte[2048];
                        int length = 0;
                        // read returns -1 at the end of the stream; a zero-length read writes
                        // nothing, so the loop only stops at the end.
                        while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }

                String prevImg = PrefUtils.getStringPreference(appContext, "splash", "");
                PrefUtils.putStringPreference(appContext, "newsplash", splashPath + "/splash" + ".gif");
                PrefUtils.putStringPreference(appContext, "savedsplash", prevImg);
            } catch ( Exception e1 ) {
                return null;
            }

            return null;
        }
    }

}
