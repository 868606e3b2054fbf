/*
 * Shows a full-screen splash screen, then closes itself and hands control back through
 * MainActivity. onCreate sets up the window and layout, stores the screen size in preferences, and
 * calls loadSplashContent. That method picks the image from preferences: a downloaded file (still
 * image or GIF), or else a bundled GIF when AppConfig.useGifSplash is set. It may also run an
 * entry animation. Closing always goes through scheduleFinish, either right away or when the
 * animation ends. The posted DelayedFinishTask then sets finishAllowed, which also unlocks the
 * back button, and calls finishSplash.
 */
package com.renlavel.ltcsmobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Pattern;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.LayoutIds;
import app.landing.PrefUtils;
import app.landing.ViewIds;

public class SplashActivity extends AppCompatActivity {
    private int splashShowTime;
    private String logTag = "*>SplashActivity";
    private Context appContext;
    private GifImageView gifView;
    private boolean finishAllowed = false;

    /**
     * Runs on the main thread after the delay set by scheduleFinish; it is the only normal route
     * to finishSplash.
     */
    private class DelayedFinishTask implements Runnable {
        @Override
        public void run() {
            finishAllowed = true;
            finishSplash();
        }
    }
    /**
     * Saves the display's pixel height and width as strings under the "height" and "width"
     * preferences, for code that reads them later.
     */
    private void recordScreenSize(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        PrefUtils.putStringPreference(SplashActivity.this,"height",String.valueOf(h));
        PrefUtils.putStringPreference(SplashActivity.this,"width",String.valueOf(w));
    }

    /**
     * Asks the main activity to check push consent, then closes the splash with the configured
     * transition. Any exception is ignored, such as MainActivity.appContext being null or not a
     * MainActivity, so the splash still closes.
     */
    private void finishSplash(){
        finishAllowed = true;
        try {
            ((MainActivity) MainActivity.appContext).checkPushConsent();
        }catch (Exception e){}
        finish();
        overridePendingTransition(AttrIds.enterAnim,AttrIds.exitAnim);
    }

    /**
     * The Handler is created on the main thread here, so the task runs there. The delay is in
     * whole seconds, for example 2 seconds becomes 2000 ms.
     */
    private void scheduleFinish(){
        Handler handler = new Handler();
        handler.postDelayed(new DelayedFinishTask(), splashShowTime * 1000);
    }

    private void loadSplashContent(){
        // splash_showtime is in seconds and defaults to 2. newsplash is the path of a downloaded
        // image. splash_ani has the form "effect|color".
        splashShowTime = PrefUtils.getIntPreference(appContext,"splash_showtime",2);
        String newSplash = PrefUtils.getStringPreference(appContext,"newsplash","");
        String prevSplash = PrefUtils.getStringPreference(appContext,"savedsplash","");
        String splashAnim = PrefUtils.getStringPreference(appContext,"splash_ani","");
        boolean animated = false;

        // Zero or negative show times are raised to 1 second, so the splash never closes at once.
        if (splashShowTime<=0) splashShowTime = 1;

        RelativeLayout layout = findViewById(ViewIds.splashLayout);
        final ImageView imageView = findViewById(ViewIds.splashImage);
        gifView= findViewById(ViewIds.splashGif);

        // The background color is only applied, and the animation only enabled, when both parts
        // parse. A value without "|" or with a bad color is ignored, though splashAnim has already
        // been cut to its first part.
        if(!splashAnim.equals("")){
            try {
                String[] animParts = splashAnim.split(Pattern.quote("|"));
                splashAnim = animParts[0];
                layout.setBackgroundColor(Color.parseColor(animParts[1]));
                animated = true;
            }catch (Exception e){}
        }

        if(!newSplash.equals("")){
            //이미지 확대 및 크기 조절
            if(prevSplash.contains("_ani.")){
                // For "_ani." images the width becomes the larger of 450dp and 900/1280 of the
                // screen height. For example, 1920 px tall gives 1350 px.
                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                int sizeDp = 450;
                int sizePx = AppUtil.dpToPx(appContext, sizeDp);
                int reqSize = metrics.heightPixels*900/1280;
                if(sizePx<=reqSize) sizePx = reqSize;
                imageView.getLayoutParams().width = sizePx;
            }

            // A still decoded from the GIF file fills the ImageView while the GIF view is shown.
            // The GIF bytes are then read off the main thread by GifDownloadTask.
            if(newSplash.contains(".gif")){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bitmap = BitmapFactory.decodeFile(newSplash, options);
                imageView.setImageBitmap(bitmap);

                gifView.setVisibility(View.VISIBLE);
                new GifDownloadTask().execute("file:///"+newSplash);
            }else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bitmap = BitmapFactory.decodeFile(newSplash, options);
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if(prevSplash.contains("_ani.")){
                    animated = true;
                }
            }
        }else{
            if (AppConfig.useGifSplash==true) {
                int gifResId = getResources().getIdentifier("splash_android_gif", "drawable", getPackageName());
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), gifResId));

                gifView.setVisibility(View.VISIBLE);
                try {
                    Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(getResources().getResourcePackageName(gifResId))
                            .appendPath(getResources().getResourceTypeName(gifResId))
                            .appendPath(getResources().getResourceEntryName(gifResId))
                            .build();
                    InputStream is = getContentResolver().openInputStream(uri);
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        byte data[] = new byte[1024];
                        int len = 0;
                        // Copies the stream in 1 KB chunks until read returns -1. On an
                        // IOException the GIF view gets no bytes and only the still remains.
                        while ((len = is.read(data)) != -1) {
                            output.write(data, 0, len);
                        }
                        gifView.setBytes(output.toByteArray());
                        gifView.startAnimation();
                    } finally {
                        output.close();
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        if(animated == true){
            // The animation takes about 1 second (100 ms offset plus 900 ms) before scheduleFinish
            // runs, so one second is taken off the wait. For example, 3 becomes 2, but 1 stays 1.
            if(splashShowTime>1) splashShowTime -= 1;
            int dpVal = 90;
            int px = AppUtil.dpToPx(appContext, dpVal);
            // Default effect: slide 90dp to the left. It is used when the animation comes only
            // from an "_ani." image and splash_ani is empty.
            Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -px, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);

            if (splashAnim.contains("scale")) {
                float from = 0.0f;
                float to = 1.0f;

                // "scaleup" grows from nothing to full size. Any other effect containing "scale"
                // shrinks from double size. Both scale around the image center.
                if (splashAnim.equals("scaleup")) {
                    from = 0.0f;
                } else {
                    from = 2.0f;
                }
                animation = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                if (!splashAnim.equals("")) {
                    float fromXDelta = 0;
                    float toXDelta = 0;
                    float fromYDelta = 0;
                    float toYDelta = 0;
                    // Deltas are fractions of the image's own size, and every effect ends at its
                    // resting place. "left" starts one width to the right, "up" one height below,
                    // "right" one width to the left, "down" one height above. An unknown name
                    // gives a move of zero.
                    if (splashAnim.equals("left")) {
                        fromXDelta = 1;
                    }
                    if (splashAnim.equals("up")) {
                        fromYDelta = 1;
                    }
                    if (splashAnim.equals("right")){
                        fromXDelta = -1;
                    }
                    if (splashAnim.equals("down")){
                        fromYDelta = -1;
                    }

                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
                            Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
                }
            }

            // fillAfter keeps the image at its end position. The overshoot interpolator makes it
            // pass the target slightly and settle back.
            animation.setFillAfter(true);
            animation.setDuration(900);
            animation.setStartOffset(100);
            Interpolator interpolator = AnimationUtils.loadInterpolator(SplashActivity.this, android.R.anim.overshoot_interpolator);
            animation.setInterpolator(interpolator);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Starting the wait only when the animation ends stops the splash from closing
                    // mid-animation.
                    scheduleFinish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            imageView.startAnimation(animation);
        }else{
            scheduleFinish();
        }
    }

    @Override
    public void onBackPressed(){
        // Back is ignored until the delay has passed, so the splash cannot be skipped early. The
        // system's default back handling is never called here.
        if(finishAllowed==true) finishSplash();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        // Lays the content out behind a transparent status bar, so the splash covers the whole
        // screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        // setContentView must come before loadSplashContent, which looks up views by id.
        // appContext must also be set first, since the preference reads use it.
        setContentView(LayoutIds.splashActivity);

        //context
        appContext = this;

        //save screen width, height
        recordScreenSize();

        loadSplashContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When AppConfig.lockPortrait is set, leaving the app fixes the orientation to portrait.
        if(AppConfig.lockPortrait){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // In single-activity mode, leaving the app clears the shared firstStartPending flag.
        if(((ByappsApplication)getApplication()).isSingleActivity() == true){
            ByappsApplication.firstStartPending = Boolean.FALSE;
        }
    }


    private class GifDownloadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try {
                InputStream is = new URL(urls[0]).openStream();
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    byte data[] = new byte[1024];
                    int len = 0;
                    while ((len = is.read(data)) != -1) {
                        output.write(data, 0, len);
                    }
                    gifView.setBytes(output.toByteArray());
                    gifView.startAnimation();
                } finally {
                    output.close();
                    is.close();
                }
            } catch (IOException e) {}
            return null;
        }
    }
}
