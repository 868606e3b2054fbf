/*
 * Plays a live broadcast page in a ByappsWebView, with a sound toggle and picture-in-picture.
 * ShoppingLive starts it with the broadcast URL. Setup mirrors ShoppingLive: onCreate applies the
 * locale and status bar, stores the instance in the static appContext and calls initFromIntent to
 * set cookies and load the URL. Scripts reach the page through evaluateScript, which runs them on
 * the UI thread and skips them once webView is null. PiP state lives in the shared "pipstatus"
 * preference, and while it reads "Y", stopping the activity or leaving the app finishes it.
 */
package com.renlavel.ltcsmobile;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import androidx.appcompat.app.AppCompatActivity;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.DrawableIds;
import app.landing.LayoutIds;
import app.landing.PipParamsFactory;
import app.landing.PrefUtils;
import app.landing.ViewIds;

@SuppressLint("NewApi")
public class ShoppingLive2 extends AppCompatActivity {
    private ByappsWebView webView;
    /**
     * Most recently created instance. ShoppingLive finishes it through this field before starting
     * a new broadcast.
     */
    public static Context appContext;
    int deviceType = 0;
    private RelativeLayout rootLayout;
    private ImageButton closeButton;
    private ImageView backButton;
    private ImageView pipButton;
    /**
     * Clicks only run page scripts; the icon changes only when updateSoundIcon is called.
     */
    private ImageView soundButton;
    private String logTag = "*>ShoppingLive2";
    private boolean closeBlocked = false;
    private String transitionType;
    /**
     * One builder reused for every PiP entry; enterPipMode only replaces its aspect ratio.
     */
    private PictureInPictureParams.Builder pipParamsBuilder = PipParamsFactory.newBuilder();

    public boolean isReplay = false;//리플레이인지 아닌지 체크

    /**
     * Same preconditions as in ShoppingLive: it must run after setContentView and the appContext
     * assignment, and the "url" extra must be present.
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

        String cookieDomain = AppUtil.getCookieDomain(url);
        String cookieValue = "";

        if (isApi) {
            cookieValue = AppUtil.getPrefWithoutExpiry(getApplicationContext(), "cookie");
        }

        if(url.contains("/replays/")) {
            isReplay = true;
        }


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
                // finishActivity and closeActivity both just call finish, so the back and close
                // buttons behave the same.
                finishActivity();
            }
        });

        pipButton = findViewById(ViewIds.pipButton);
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterPipMode();
            }
        });

        soundButton = findViewById(ViewIds.soundButton);
        soundButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // soundact and soundstate run in one evaluation, in that order.
                evaluateScript("soundact();soundstate();");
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

        if (isApi) {
            String byappsID = PrefUtils.getStringPreference(appContext, "byappsID", "");
            String memType = PrefUtils.getStringPreference(appContext, "mem_type", "1");
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", "aid=" + byappsID + "=" + memType);

            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }

        // ShoppingLive.appContext must hold a ShoppingLive here, since it is cast and called
        // directly. If the reply reports "L", ShoppingLive finishes this instance and starts a new
        // one.
        if(url.contains("byapps/channels")) {
            ((ShoppingLive) ShoppingLive.appContext).requestLiveStatus();
        }


    }

    /**
     * Like ShoppingLive's version, it reads the state from the preference written just before, so
     * it must follow onPictureInPictureModeChanged. The pipact call goes through evaluateScript
     * and is posted with a 1 ms delay.
     */
    private void notifyPipState() {

        boolean pipOn = PrefUtils.getStringPreference(appContext, "pipstatus", "N").equals("Y"); // pip모드 상태

        rootLayout.setVisibility(pipOn?View.GONE:View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                evaluateScript("pipact('" + (pipOn ? "Y" : "N") + "');");
            }
        }, 1);
    }

    /**
     * Shortens the long side when the short-to-long ratio falls below 0.42, by multiplying it by
     * (1 - ratio). In portrait, a 1000x4000 view gives a ratio of 0.25 and a height of 4000*0.75 =
     * 3000, hence 1000:3000. A 1000x2000 view (0.5) is left as 1000:2000. In landscape the same
     * steps run on height over width, and the ratio is built as height:corrected width.
     */
    private void enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            int viewHeight = webView.getHeight();
            int viewWidth = webView.getWidth();
			
            // Any exception thrown while building or entering PiP, such as one for an aspect ratio
            // the platform rejects, is printed, and the activity stays full screen.
            try {
                if(rotation !=Surface.ROTATION_0){
                    //가로


                    //세로가 너무 길어질때 세로 길이값 보정하기
                    double aspect = (double)viewHeight/(double)viewWidth;

                    int aspectW=viewWidth;

                    if(aspect<0.42){
                        aspectW = (int)((double)viewWidth*(1.0-aspect));
                    }

                    Rational ratio = new Rational(viewHeight, aspectW);
                    pipParamsBuilder.setAspectRatio(ratio);
                    enterPictureInPictureMode(pipParamsBuilder.build());

                }else{
                    //세로

                    //세로가 너무 길어질때 세로 길이값 보정하기
                    double aspect = (double)viewWidth/(double)viewHeight;
                    
                    int aspectH=viewHeight;

                    if(aspect<0.42){
                        aspectH = (int)((double)viewHeight*(1.0-aspect));
                    }

                    Rational ratio = new Rational(viewWidth, aspectH);
                    pipParamsBuilder.setAspectRatio(ratio);
                    enterPictureInPictureMode(pipParamsBuilder.build());

                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    public void closeActivity() {
        finish();
    }


    public void finishActivity() {
        finish();
    }

    /**
     * Runs the script on the UI thread, as WebView calls require, and drops it when webView is
     * null after onDestroy. The result is ignored.
     */
    public void evaluateScript(String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * Must run on the UI thread, since it changes the button. false shows the soundOff icon and
     * true shows soundOn.
     */
    public void updateSoundIcon(boolean soundOn) {

        Log.d(logTag, "soundState:" + soundOn);
        int iconRes = !soundOn ? DrawableIds.soundOff : DrawableIds.soundOn;

        soundButton.setImageResource(iconRes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass result to WebView handler
        super.onActivityResult(requestCode, resultCode, data);
        webView.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checked in order: sub-window history, closing the sub-window, main page history, then
     * closing the activity unless closeBlocked.
     */
    @Override
    public void onBackPressed() {
        // Check if a window.open sub-window is shown and if it can go back
        if (webView.isSubWindow && webView.subWebView.canGoBack()) {
            webView.subWebView.goBack();
        } else if (webView.isSubWindow) {
            // With no history in the sub-window, the page is closed by script.
            evaluateScript("self.close()");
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
     * Same order as ShoppingLive: the window is set up before setContentView, and the layout and
     * appContext are ready before initFromIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        deviceType = AppUtil.helper.getDeviceType(this);

        // A non-empty value must have the form language_country, such as "ko_KR", because both
        // split parts are read.
        String set_lang = PrefUtils.getStringPreference(this, "set_lang", "");
        if (!set_lang.equals("")) {
            String[] langSplit = set_lang.split("_");

            Locale locale = new Locale(langSplit[0], langSplit[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        String status_set = PrefUtils.getStringPreference(this, "status_set", "");
        if (status_set.equals("")) status_set = "#000000";
        // Pattern.quote keeps "|" literal. The first field is the status bar color, with "#000000"
        // used when nothing is saved.
        String[] status_setArr = status_set.split(Pattern.quote("|"));


        if (!AppConfig.allowRotation) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 스테이터스 영역까지 확장
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 스테이터스 영역 색상 변경
        getWindow().setStatusBarColor(Color.parseColor(status_setArr[0]));

        if (AppUtil.isLightColor(status_setArr[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        setContentView(LayoutIds.shoppingLive);

        appContext = this;

        CookieSyncManager.createInstance(this);

        // Allow cookies for webview
        CookieManager.getInstance().setAcceptCookie(true);

        initFromIntent();

    }

    /**
     * Besides stopping the WebView and detaching its clients, this also destroys it. Nulling the
     * field afterwards makes evaluateScript skip any late script.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");

        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause2");
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged (boolean isInPictureInPictureMode, Configuration newConfig){
        Log.d(logTag, "onPictureInPictureModeChanged:" + isInPictureInPictureMode);

        // Persists the new state for notifyPipState, onStop and onUserLeaveHint, which all read it
        // from the preference.
        PrefUtils.putStringPreference(appContext, "pipstatus", isInPictureInPictureMode?"Y":"N");

        notifyPipState();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Pass permission results to WebView handler
        webView.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();

        if (webView == null) return;
        webView.resumeTimers(); // ByappsWebView 타이머도 resume

    }

    /**
     * Finishes the activity if it stops while the stored PiP state is "Y". A stop while the state
     * is "N" keeps the instance for a later return.
     */
    @Override
    protected void onStop() {
        super.onStop();



        boolean pipOn = PrefUtils.getStringPreference(appContext, "pipstatus", "N").equals("Y"); // pip모드 상태
        Log.d("actonStop>>","start");
        if(pipOn){
            Log.d("actonStop>>","isclose");
            closeActivity();//pip모드 일때 엑티비티를 날려버리자
        }
		
    }
    
    /**
     * Called when the user leaves by their own action, such as Home. The instance is finished only
     * if the stored PiP state is "Y", which is read here through getBaseContext.
     */
    @Override
    public void onUserLeaveHint() {
        Log.d(logTag, "onUserLeaveHint2");
        if(PrefUtils.getStringPreference(getBaseContext(), "pipstatus", "N").equals("Y")){
            Log.d(logTag, "onUserLeaveHint YYYY");
            closeActivity();
        }
    }
}
