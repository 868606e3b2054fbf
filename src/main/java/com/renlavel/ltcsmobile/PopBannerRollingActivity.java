/*
 * Shows one or more pop-up banners as swipeable pages over a dimmed screen and acts on a tapped
 * banner. onCreate splits the "|"-separated target and image extras into PopItems for the pager
 * adapter, which calls back into onItemAction. That path reports the click through the main
 * activity when an idx and an API URL are both present, then routes the target through
 * openBannerUrl and closes the pop-up. The apiUrl field is read by every handler: when it names
 * the finish-popup endpoint, the close and "not today" buttons exit the whole app, and "not today"
 * stores its date under its own key.
 */
package com.renlavel.ltcsmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.LayoutIds;
import app.landing.PopItem;
import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;

public class PopBannerRollingActivity extends androidx.appcompat.app.AppCompatActivity implements PopBannerPagerAdapter.OnItemActionListener {

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private Context mContext;
    private String[] urls;
    private String[] imageUrls;
    private String apiUrl = "";

    private void finishWithAnimation() {
        finish();
        overridePendingTransition(AttrIds.popupCloseEnter, AttrIds.popupCloseExit);
    }

    /**
     * Three fixed scheme URLs open server feed pages with a top bar. The "window" form strips the
     * scheme prefix and the "?" and opens the rest in the in-app web view without a top bar. The
     * "safari" form opens the rest through an external ACTION_VIEW intent. Any other scheme URL
     * does nothing here.
     */
    private void handleScheme(String url) {
        if (url.equals("byapps://shopNews")) {
            openWebview(AppConfig.serverUrl + "/API6.0/news_feed.php", true);
        } else if (url.equals("byapps://shopPush")) {
            openWebview(AppConfig.serverUrl + "/API6.0/push_feed.php", true);
        } else if (url.equals("byapps://shopCoupon")) {
            openWebview(AppConfig.serverUrl + "/API6.0/app_coupon.php", true);
        } else if (url.equals("byapps://showSettings")) {
            ((MainActivity) MainActivity.appContext).openUrl(url);
            return;
        } else if (url.startsWith("byapps://window")) {
            String openUrl = url.replaceFirst("byapps:\\/\\/window\\?", "");
            if (!openUrl.equals("")) openWebview(openUrl, false);
            return;
        } else if (url.startsWith("byapps://safari")) {
            String openUrl = url.replaceFirst("byapps:\\/\\/safari\\?", "");
            if (!openUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                startActivity(intent);
            }
            return;
        }
    }

    /**
     * The pop-up is closed after every dispatch, even when handleScheme matched nothing.
     */
    private void openBannerUrl(String url) {
        if (url.startsWith("byapps://")) {
            handleScheme(url);
        } else {
            ((MainActivity) MainActivity.appContext).openUrl(url);
        }
        finishWithAnimation();
    }

    /**
     * Today's date string is stored, so a separate key keeps the finish pop-up's "not today"
     * choice apart from the regular banner's.
     */
    private void saveNotTodayPref() {
        String notTodayKey = apiUrl.contains("/API6.0/app_finish_popup.php") ? "notToday_rp" : "notToday";
        PrefUtils.putStringPreference(mContext, notTodayKey, AppUtil.todayDateString());
    }

    private void openWebview(String openUrl, boolean isTopbar) {
        // isApi is true only for these four endpoints. The push feed opened by handleScheme is not
        // among them, so it is sent with isApi false.
        boolean isApi = openUrl.contains("/API6.0/news_feed.php") || openUrl.contains("/API6.0/app_coupon.php")
                || openUrl.contains("/API6.0/reward_list.php") || openUrl.contains("/API6.0/app_retarget_cart.php");

        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", isApi);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("title", "");
        intent.putExtra("url", openUrl);
        intent.putExtra("fromSettings", false);
        intent.putExtra("ani", "side");
        startActivity(intent);
        overridePendingTransition(AttrIds.sideOpenEnter, AttrIds.sideOpenExit);
    }

    private void exitAllActivities() {
        // Finishes this activity and every activity below it in the task with the same affinity,
        // which is how the finish pop-up exits the app.
        finishAffinity();
    }

    private void openWithApi(String openidx, String openUrl) {
        ((MainActivity) MainActivity.appContext).sendPopClick(openidx, apiUrl);
        openBannerUrl(openUrl);
    }

    @Override
    public void onItemAction(PopItem item) {
        // Both the idx and the API URL must be non-empty to report the click; otherwise the target
        // is only opened.
        if (!item.getIdx().equals("") && !apiUrl.equals("")) {
            openWithApi(item.getIdx(), item.getOpenUrl());
        } else {
            openBannerUrl(item.getOpenUrl());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dim the screen behind the popup
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        this.getWindow().setAttributes(params);
        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(LayoutIds.activityPopupRoller);

        mContext = this;

        Intent intent = getIntent();
        String openidx = intent.getStringExtra("openidx");
        String openurl = intent.getStringExtra("openurl");
        String imgurl = intent.getStringExtra("imgurl");

        // Example: "a|b" yields two targets. A value made only of separators splits into zero
        // elements, so the whole string is kept as a single target. A missing or empty value gives
        // no targets.
        if (TextUtils.isEmpty(openurl) || !(openurl.split("\\|").length > 0)) {
            if (!TextUtils.isEmpty(openurl)) {
                urls = new String[]{openurl};
            } else {
                urls = new String[]{};
            }
        } else {
            urls = openurl.split("\\|");
        }

        try {
            // A failed decode, including a missing extra, leaves imgurl unchanged.
            imgurl = URLDecoder.decode(imgurl, "UTF-8");
        } catch (Exception ignored) {
        }

        if (TextUtils.isEmpty(imgurl) || !(imgurl.split("\\|").length > 0)) {
            if (!TextUtils.isEmpty(openurl)) {
                imageUrls = new String[]{imgurl};
            } else {
                imageUrls = new String[]{};
            }
        } else {
            imageUrls = imgurl.split("\\|");
        }

        // Normalized to "" so the contains and equals checks in the click handlers never see null.
        apiUrl = intent.getStringExtra("apiurl");
        if (apiUrl == null) apiUrl = "";

        viewPager = findViewById(ViewIds.viewPager);
        tabLayout = findViewById(ViewIds.tabLayout);

        List<PopItem> items = new ArrayList<>();

        // There is one page per image URL. Image i is paired with target i; an image without a
        // target keeps the item's empty one.
        for (int i = 0; i < imageUrls.length; ++i) {
            PopItem item = new PopItem();
            item.setImageUrl(imageUrls[i]);
            if (i < urls.length) item.setOpenUrl(urls[i]);
            item.setIdx(openidx);
            items.add(item);
        }

        PopBannerPagerAdapter adapter = new PopBannerPagerAdapter(this, items, this);
        viewPager.setAdapter(adapter);

        // With a single page the tab indicator is hidden.
        if (items.size() < 2) {
            tabLayout.setVisibility(View.GONE);
        }

        // The mediator creates one tab per page but gives it no text, so the tabs act only as page
        // indicators.
        new com.google.android.material.tabs.TabLayoutMediator(tabLayout, viewPager, new com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
            }
        }).attach();

        findViewById(ViewIds.notTodayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNotTodayPref();
                // Saves the date first, then leaves the whole app for the finish pop-up or closes
                // only this pop-up otherwise.
                if (apiUrl.contains("/API6.0/app_finish_popup.php")) {
                    exitAllActivities();
                } else {
                    finishWithAnimation();
                }
            }
        });

        Button closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (apiUrl.contains("/API6.0/app_finish_popup.php")) {
                    exitAllActivities();
                } else {
                    finishWithAnimation();
                }
            }
        });

        // For the finish pop-up the close button becomes the exit-app button, matching its click
        // handler above.
        if (apiUrl.contains("/API6.0/app_finish_popup.php")) {
            closeButton.setText(getString(StringIds.exitApp));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
