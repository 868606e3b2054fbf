/*
 * Hosts a live-shopping web page in a ByappsWebView. When the page is a live channel, it asks the
 * server whether a broadcast is on air and, if so, opens it in ShoppingLive2. onCreate sets the
 * locale, status bar and layout, stores the instance in the static appContext, then calls
 * initFromIntent, which reads the launch extras, sets cookies and loads the URL. requestLiveStatus
 * posts to the server and passes the JSON reply to openLiveBroadcast, which finishes any recorded
 * ShoppingLive2 and starts a new one with the broadcast URL. Picture-in-picture state is written
 * to the "pipstatus" preference, which both activities read, and is reported to the page through
 * the pipact script.
 */
package com.renlavel.ltcsmobile;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.LayoutIds;
import app.landing.PipParamsFactory;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.ViewIds;

@SuppressLint("NewApi")
public class ShoppingLive extends AppCompatActivity {
    /**
     * Bound in initFromIntent and set to null in onDestroy; onResume checks for null before using
     * it.
     */
    private ByappsWebView webView;
    /**
     * Holds the most recently created instance, assigned in onCreate. ShoppingLive2 casts it back
     * to ShoppingLive to call requestLiveStatus, and the preference and request-queue calls here
     * use it as their Context.
     */
    public static Context appContext;
    int deviceType = 0;
    private RelativeLayout rootLayout;
    private ImageButton closeButton;
    private ImageView backButton;
    private ImageView pipButton;
    private String logTag = "*>ShoppingLive";
    /**
     * When true, pressing back with no history left keeps the activity open instead of closing it.
     */
    private boolean closeBlocked = false;
    private String transitionType;
    /**
     * One builder reused for every PiP entry; enterPipMode only replaces its aspect ratio before
     * each build.
     */
    private PictureInPictureParams.Builder pipParamsBuilder = PipParamsFactory.newBuilder();
    public boolean isReplay = false;//리플레이인지 아닌지 체크

    /**
     * Must run after setContentView and after appContext is assigned, because it looks up views
     * and reads preferences through appContext. Missing extras fall back to isApi false, isTopbar
     * true and ani "side". The "url" extra must be present, since it is dereferenced without a
     * null check.
     */
    private void initFromIntent() {
        Intent intent = getIntent();

        Boolean isApi = intent.getBooleanExtra("isApi", false);
        Boolean isTopbar = intent.getBooleanExtra("isTopbar", true);
        Boolean isBottom = intent.getBooleanExtra("isBottom", false);

        Boolean fromSettings = intent.getBooleanExtra("fromSettings", false);
        String title;
        if (isTopbar && intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }

        String url = intent.getStringExtra("url");

        transitionType = intent.hasExtra("ani") ? intent.getStringExtra("ani") : "side";

        // Only API launches read the saved cookie. For other launches cookieValue stays empty, so
        // the setCookie step below is skipped.
        String cookieDomain = AppUtil.getCookieDomain(url);
        String cookieValue = "";

        if (isApi) {
            cookieValue = AppUtil.getPrefWithoutExpiry(getApplicationContext(), "cookie");
        }


        if(url.contains("/replays/")) {
            Log.d(logTag,"pipActivity>>"+url);
            isReplay = true;

        }

        Log.d(logTag, "openURL>>" + url);

        // Click handlers are attached to views from the layout set in onCreate. The close and back
        // buttons both end in finish().
        rootLayout  = findViewById(ViewIds.rootLayout);
        closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        backButton = findViewById(ViewIds.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        // On versions below Android 8.0 (API 26), enterPipMode does nothing, so this button has no
        // effect there.
        pipButton = findViewById(ViewIds.pipButton);
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterPipMode();
            }
        });

        if (!cookieValue.equals("")) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieDomain, cookieValue);
        }

        // Flush cookies to storage
        CookieManager.getInstance().flush();

        // encoding set
        String encode = "";
        // API launches always use utf-8. Other launches use the saved "txtencode" preference,
        // which defaults to utf-8.
        if (!isApi) {
            // Load saved preference for "txtencode"
            encode = PrefUtils.getStringPreference(appContext, "txtencode", "utf-8");
        } else {
            encode = "utf-8";
        }

        webView = findViewById(ViewIds.webView);
        webView.initialize("ShoppingLive", encode, null, 20, true, null, false, null, null);
        webView.loginPending = fromSettings;
        webView.openAnimation = transitionType;
        webView.openUrl = url;

        // API launches add an Authorization header built from two saved preferences. For example,
        // byappsID "abc" and mem_type "1" give "aid=abc=1"; without a saved mem_type, "1" is used.
        if (isApi) {
            String byappsID = PrefUtils.getStringPreference(appContext, "byappsID", "");
            String memType = PrefUtils.getStringPreference(appContext, "mem_type", "1");
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", "aid=" + byappsID + "=" + memType);

            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }



		//전달받은 URL이 라이브 채팅방이면 상태보고 인앱 플레이어로 열기 요청후 결과 처리하기
        if(url.contains("byapps/channels")) {
            // Only URLs containing "byapps/channels" trigger the status check. The reply arrives
            // asynchronously and may start ShoppingLive2 after this page has begun loading.
            requestLiveStatus();
        }
    }

    /**
     * Acts only when the JSON has code "200" and data.live_status "L"; any other reply is ignored.
     * Malformed JSON or a missing key raises JSONException, which is caught and only printed. An
     * empty string returns before parsing, where it would otherwise throw.
     */
    private void openLiveBroadcast(String live_result) {
        Log.d(logTag, "live_result:" + live_result);
		
        if(live_result.equals("")) {
            return;
        }

        try {
            JSONObject resultObject = new JSONObject(live_result);

            if(resultObject.getString("code").equals("200") && resultObject.getJSONObject("data").getString("live_status").equals("L")) {
                // 기존 라이브 액티비티가 있을때 종료하기
                if (ShoppingLive2.appContext != null) {
                    ((ShoppingLive2) ShoppingLive2.appContext).finish();
                }

                Intent intent = new Intent(appContext, ShoppingLive2.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("isApi", false);
                intent.putExtra("isTopbar", false);
                intent.putExtra("title", "네이버");
                intent.putExtra("url", resultObject.getJSONObject("data").getString("broadcast_url"));
                intent.putExtra("fromSettings", false);
                intent.putExtra("ani", "side");


                // Resetting the shared state to "N" before the start means the new ShoppingLive2
                // does not inherit a "Y" from an earlier PiP session. Its onStop and
                // onUserLeaveHint would treat a "Y" as PiP and finish it.
                PrefUtils.putStringPreference(appContext, "pipstatus", "N");
                startActivity(intent);
                // Must directly follow startActivity for the configured enter and exit animations
                // to apply to this transition.
                overridePendingTransition(AttrIds.enterAnim, AttrIds.exitAnim);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the state back from the "pipstatus" preference rather than taking a parameter, so it
     * must run after onPictureInPictureModeChanged has written it. The root layout is hidden while
     * in PiP and shown otherwise.
     */
    private void notifyPipState() {
        boolean pipOn = PrefUtils.getStringPreference(appContext, "pipstatus", "N").equals("Y");

        rootLayout.setVisibility(pipOn?View.GONE:View.VISIBLE);

        // The script call is posted with a 1 ms delay so it runs after the current callback
        // returns. The Handler uses the calling thread's looper, and runOnUiThread keeps the
        // WebView call on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The value returned by pipact is ignored.
                        ValueCallback<String> handler = new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        };

                        // Any exception from the call, such as one thrown when webView is already
                        // null, is swallowed.
                        try {

                            webView.evaluateJavascript("pipact('" + (pipOn ? "Y" : "N") + "');", handler);
                        } catch (Exception e) {
                        }

                    }
                });
            }
        }, 1);
    }

    /**
     * Builds the aspect ratio from the WebView's current size. At rotation 0 the ratio is
     * width:height, so a 1080x1920 view gives 1080:1920. At any other rotation the operands are
     * swapped to height:width.
     */
    private void enterPipMode() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int rotation = getWindowManager().getDefaultDisplay().getRotation(); //현재 회전상태

            if(rotation !=Surface.ROTATION_0){
                //가로
                Log.d("popoo>>","가로");
                Rational ratio = new Rational(webView.getHeight(), webView.getWidth());
                pipParamsBuilder.setAspectRatio(ratio);
                enterPictureInPictureMode(pipParamsBuilder.build());

            }else{
                //세로
                Log.d("popoo>>","세로");
                Rational ratio = new Rational(webView.getWidth(), webView.getHeight());
                pipParamsBuilder.setAspectRatio(ratio);
                enterPictureInPictureMode(pipParamsBuilder.build());

            }



        }
    }

    /**
     * Shared by the close and back buttons, and by onBackPressed when no history remains.
     */
    public void closeActivity() {
        Log.d("closewebview>>","closewebview1");
        finish();
    }

    /**
     * Posts form parameters to the server's app_live.php endpoint through the shared Volley queue.
     * Volley delivers the reply on the main thread, where a non-empty body is passed to
     * openLiveBroadcast. Errors are only logged. The method is public because ShoppingLive2 calls
     * it through ShoppingLive.appContext.
     */
    public void requestLiveStatus() {
        // Read once here and captured by getHeaders, so every send of this request carries the
        // same value.
        String userAgent = System.getProperty("http.agent");
        //웹뷰 실시간 현황
        Log.d("naverres>>","ready");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.serverUrl + "/API6.0/app_live.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("naverres>>",response);

                if(response.equals("")) return;
                openLiveBroadcast(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "error:" + error.toString());
            }
        }) {
            // Replaces Volley's default empty header map with the form content type and the device
            // user agent.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("User-Agent", userAgent);
                return headers;
            }

            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("app_id", "YOUR_APP_ID");
                params.put("byapps_core_ver", "6.0.22");

                return params;
            }
        };

        // The queue comes from a singleton obtained with appContext, so this must run after
        // onCreate has assigned it.
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Every result is forwarded to the WebView, whatever its requestCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass result to WebView handler
        super.onActivityResult(requestCode, resultCode, data);
        webView.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checked in order: history in the window.open sub-window, then closing that sub-window, then
     * the main page's history, then closing the activity.
     */
    @Override
    public void onBackPressed() {
        // Check if a window.open sub-window is shown and if it can go back
        if (webView.isSubWindow && webView.subWebView.canGoBack()) {
            webView.subWebView.goBack();
        } else if (webView.isSubWindow) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Execute JS to close window

                    webView.subWebView.evaluateJavascript("self.close()", null);
                }
            });
        } else if (webView.canGoBack()) {
            webView.reloadPending = false;
            webView.goBack();
        } else if (!closeBlocked) {
            closeActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The locale and window are set up before setContentView, the layout must
     * exist before initFromIntent looks up views, and appContext must be set before initFromIntent
     * reads preferences through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate");


        deviceType = AppUtil.helper.getDeviceType(this);

        // A non-empty value must have the form language_country, such as "en_US", because both
        // parts of the split are read.
        String set_lang = PrefUtils.getStringPreference(this, "set_lang", "");
        if (!set_lang.equals("")) {
            String[] langSplit = set_lang.split("_");

            Locale locale = new Locale(langSplit[0], langSplit[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // The first "|"-separated field is the status bar color and must be a format
        // Color.parseColor accepts; with no saved value, "#000000" is used.
        String status_set = PrefUtils.getStringPreference(this, "status_set", "");
        if (status_set.equals("")) status_set = "#000000";
        // Pattern.quote is needed because a bare "|" is regex alternation and would split between
        // every character.
        String[] status_setArr = status_set.split(Pattern.quote("|"));


        if (!AppConfig.allowRotation) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 스테이터스 영역까지 확장
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 스테이터스 영역 색상 변경
        getWindow().setStatusBarColor(Color.parseColor(status_setArr[0]));

        // A light status bar color switches the status bar icons to the dark variant so they stay
        // visible.
        if (AppUtil.isLightColor(status_setArr[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The window resizes for the soft keyboard, keeping focused page inputs above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(LayoutIds.shoppingLive);

        appContext = this;

        CookieSyncManager.createInstance(this);

        // Allow cookies for webview
        CookieManager.getInstance().setAcceptCookie(true);

        initFromIntent();


    }

    /**
     * The WebView is stopped and its clients detached, then the field is nulled so onResume's null
     * check skips it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView = null;
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause1");
        super.onPause();
    }

    /**
     * Persists the new state in the shared preference before notifyPipState reads it back.
     */
    @Override
    public void onPictureInPictureModeChanged (boolean isInPictureInPictureMode, Configuration newConfig){
        Log.d(logTag, "onPictureInPictureModeChanged:" + isInPictureInPictureMode);
        
        PrefUtils.putStringPreference(appContext, "pipstatus", isInPictureInPictureMode?"Y":"N");

        notifyPipState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Pass permission results to WebView handler
        webView.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns early when webView is null, as it is after onDestroy.
     */
    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();

        if (webView == null) return;
        webView.resumeTimers(); // ByappsWebView 타이머도 resume
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("onstop>>>","op1");

    }

    /**
     * Only logs whether a ShoppingLive2 instance is recorded. Unlike ShoppingLive2, it neither
     * finishes nor enters PiP here.
     */
    @Override
    public void onUserLeaveHint() {
        Log.d(logTag, "onUserLeaveHint1");

        if(ShoppingLive2.appContext!=null){
            Log.d(logTag, "userlive not null");
        }else{
            Log.d(logTag, "userlive null");
        }

    }
}
