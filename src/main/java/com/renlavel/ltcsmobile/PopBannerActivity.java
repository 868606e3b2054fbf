/*
 * Shows a dimmed popup banner described by four intent extras: an index, a target URL, an image
 * URL and an API URL. The image is shown either in a GIF view, filled by a background download, or
 * in a Volley NetworkImageView, depending on whether the URL contains ".gif". A tap on the image
 * reports the click to MainActivity when both the index and the API URL are set, then opens the
 * target and closes. An API URL containing app_finish_popup.php marks an exit popup. For it, the
 * close button is relabelled, both buttons end the whole task, and "not today" uses a separate
 * key.
 */
package com.renlavel.ltcsmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.DrawableIds;
import app.landing.LayoutIds;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.StringIds;
import app.landing.ViewIds;

public class PopBannerActivity extends AppCompatActivity {
    private String logTag = "*>PopBannerActivity";
    private NetworkImageView bannerImage;
    private GifImageView gifImage;
    private Context appContext;
    /**
     * Both values are taken from the intent extras, and the later contains, equals and startsWith
     * calls expect them, like openidx and imgurl, to be non-null.
     */
    private String openUrl = "";
    private String apiUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(LayoutIds.popBannerActivity);

        appContext = PopBannerActivity.this;

        Intent intent = getIntent();
        final String openIdx = intent.getStringExtra("openidx");
        openUrl = intent.getStringExtra("openurl");
        String imgUrl = intent.getStringExtra("imgurl");
        apiUrl = intent.getStringExtra("apiurl");

        try {
            // A decoding failure is swallowed, and the raw value is kept.
            imgUrl = URLDecoder.decode(imgUrl, "UTF-8");
        } catch(Exception e) { }

        bannerImage = findViewById(ViewIds.bannerImage);
        gifImage = findViewById(ViewIds.gifImage);

        // The choice depends on ".gif" appearing anywhere in the URL, so "a.gif?x=1" also uses the
        // GIF view.
        if(imgUrl.contains(".gif")) {
            gifImage.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.GONE);
        } else {
            gifImage.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
        }

        Button notToday = findViewById(ViewIds.notTodayButton);
        notToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is saved before the popup closes, for either kind of popup.
                saveNotToday();
                if (apiUrl.contains("/API6.0/app_finish_popup.php"))
                    finishAllActivities();
                else
                    closeActivity();
            }
        });

        final Button close = findViewById(ViewIds.closeButton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiUrl.contains("/API6.0/app_finish_popup.php"))
                    finishAllActivities();
                else
                    closeActivity();
            }
        });
        if (apiUrl.contains("/API6.0/app_finish_popup.php"))
            close.setText(getString(StringIds.finishButton));

        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both this path and the else path end in openTargetUrl. The difference is only
                // that the click is first reported through sendPopClick.
                if(!openIdx.equals("") && !apiUrl.equals("")) {
                    passOpenIdxToMain(openIdx);
                } else {
                    openTargetUrl();
                }
            }
        });

        gifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!openIdx.equals("") && !apiUrl.equals("")) {
                    passOpenIdxToMain(openIdx);
                } else {
                    openTargetUrl();
                }
            }
        });

        if(imgUrl.contains(".gif")) {
            // The placeholder stays visible until the download task supplies the GIF bytes, and it
            // remains if the download fails.
            gifImage.setImageResource(DrawableIds.bannerPlaceholder);
            new ImageDownloadTask().execute(new String[]{imgUrl});
        } else {
            loadImage(imgUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(AttrIds.dialogCloseEnter, AttrIds.dialogCloseExit);
    }

    /**
     * Handles custom-scheme URLs. Three fixed names open server pages in WebviewActivity with a
     * top bar, and showSettings is handed to MainActivity.openUrl. The "window?" form opens the
     * rest of the URL in a webview without a top bar, and the "safari?" form opens it externally
     * with ACTION_VIEW. Any other value does nothing.
     */
    private void handleUrlScheme(String url) {
        String newUrl;
        if(url.equals("byapps://shopNews")) {
            newUrl = AppConfig.serverUrl + "/API6.0/news_feed.php";
            openWebView(newUrl, true);
        } else if(url.equals("byapps://shopPush")) {
            newUrl = AppConfig.serverUrl + "/API6.0/push_feed.php";
            openWebView(newUrl, true);
        } else if(url.equals("byapps://shopCoupon")) {
            newUrl = AppConfig.serverUrl + "/API6.0/app_coupon.php";
            openWebView(newUrl, true);
        } else if(url.equals("byapps://showSettings")) {
            ((MainActivity)MainActivity.appContext).openUrl(url);
        } else if(url.startsWith("byapps://window")) {
            newUrl = url.replaceFirst("byapps:\\/\\/window\\?", "");
            if(!newUrl.equals("")) {
                openWebView(newUrl, false);
            }
        } else if(url.startsWith("byapps://safari")) {
            newUrl = url.replaceFirst("byapps:\\/\\/safari\\?", "");
            if(!newUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(intent);
            }
        }
    }

    private void openTargetUrl() {
        // Scheme URLs are handled here. Anything else goes to MainActivity, and the popup closes
        // after either branch.
        if(openUrl.startsWith("byapps://")) {
            handleUrlScheme(openUrl);
        } else {
            ((MainActivity)MainActivity.appContext).openUrl(openUrl);
        }
        closeActivity();
    }

    /**
     * Separate keys let the exit popup and the ordinary popup each be suppressed for the day on
     * their own.
     */
    private void saveNotToday () {
        String apiKey;
        if(apiUrl.contains("/API6.0/app_finish_popup.php"))
            apiKey = "notToday_rp";
        else
            apiKey = "notToday";
        PrefUtils.putStringPreference(appContext, apiKey, AppUtil.todayDateString());
    }

    private void openWebView(String url, boolean isTopBar) {
        boolean isApi = false;
        // isApi is true only for these four server paths. It is passed on to WebviewActivity
        // together with the top-bar choice.
        if(url.contains("/API6.0/news_feed.php") ||
                url.contains("/API6.0/app_coupon.php") ||
                url.contains("/API6.0/reward_list.php") ||
                url.contains("/API6.0/app_retarget_cart.php")) {
            isApi = true;
        }

        Intent wvIntent = new Intent(appContext, WebviewActivity.class);
        wvIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        wvIntent.putExtra("isApi", isApi);
        wvIntent.putExtra("isTopbar", isTopBar);
        wvIntent.putExtra("title", "");
        wvIntent.putExtra("url", url);
        wvIntent.putExtra("fromSettings", false);
        wvIntent.putExtra("ani", "side");
        startActivity(wvIntent);

        overridePendingTransition(AttrIds.pageOpenEnter, AttrIds.pageOpenExit);
    }

    private void finishAllActivities() {
         // finishAffinity finishes this activity and those below it in the task that share its
         // affinity.
         this.finishAffinity(); //all activities
    }

    private void passOpenIdxToMain(String openIdx) {
        ((MainActivity)MainActivity.appContext).sendPopClick(openIdx, apiUrl);
        openTargetUrl();
    }

    private void loadImage(String url) {
        try {
            // The shared ImageLoader loads the image asynchronously. Only exceptions thrown by
            // this call itself reach the catch and show the placeholder and toast.
            bannerImage.setImageUrl(url, RequestQueueHolder.getInstance(appContext).getImageLoader());
        } catch(Exception e) {
            bannerImage.setDefaultImageResId(DrawableIds.bannerPlaceholder);
            Toast.makeText(appContext, getString(StringIds.errorToast), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() { }

    /**
     * Downloads the GIF on a background thread. Any error is swallowed and the placeholder
     * remains.
     */
    private class ImageDownloadTask extends AsyncTask <String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try{
                URL url = new URL(urls[0]);
                InputStream in = url.openStream();

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                try{
                    byte[] buf = new byte[1024];
                    int n = 0;
                    // Reads the whole response into memory in 1024-byte chunks, and read returns
                    // -1 at the end of the stream.
                    while((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }

                    byte[] response = out.toByteArray();
                    // The complete byte array is passed to the GIF view, and the animation starts
                    // from this background thread.
                    gifImage.setBytes(response);

                    gifImage.startAnimation();
                } catch(Exception e) {
                }finally{
                    // Both the output stream and the InputStream from openStream are closed here.
                    out.close();
                    in.close();
                }
            } catch(Exception e) {
            }
            return null;
        }
    }
}
