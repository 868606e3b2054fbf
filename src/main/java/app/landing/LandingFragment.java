/*
 * Shows a landing screen whose header, banner carousel, navigation icons, logo and paged product
 * grid are all built from JSON fetched by POST. onCreate caches the context, onCreateView inflates
 * the layouts, and onViewCreated wires the views and requests page 1. loadLanding queues a Volley
 * request whose response goes to parseLanding, which fills the views and stores the next page
 * token. Scroll listeners call loadLanding again near the bottom, guarded by canLoadMore, and
 * pull-to-refresh restarts from page 1. The banner advances every 5 s through a Timer,
 * BannerTimerTask and BannerAdvanceTask, which read autoScroll and bannerPager through the static
 * accessors at the end.
 */
package app.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.renlavel.ltcsmobile.CustomViewPager;
import com.renlavel.ltcsmobile.MainActivity;
import com.renlavel.ltcsmobile.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingFragment extends Fragment {
    /**
     * Tag passed to Log.d here and, through getLogTag, from the request's getParams.
     */
    private String logTag = "*>FragmentLanding";

    private Context context;
    public Activity activity;

    public ViewGroup rootView;
    public ViewGroup secondaryView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LandingRecyclerAdapter productAdapter;
    /**
     * Page token sent as "next". It starts at "1" and is replaced by the server's "next" after
     * each parse; "0" means there is no further page.
     */
    private String nextPage = "1";
    private boolean loading = false;
    private ViewPager bannerPager;
    private RelativeLayout bannerContainer;

    /**
     * Maps a navi name, optionally with the "_w" suffix for dark bars, to its drawable id. It is
     * filled in onViewCreated and read in parseLanding.
     */
    private Map iconResources = new HashMap();

    /**
     * Names from navi_left and navi_right without their "{}" target; updateBadges picks each badge
     * count from these.
     */
    public String leftNavi = "";
    public String rightNavi = "";
    public boolean canLoadMore = true;

    /**
     * Cleared while the banner pager scrolls and set again on page selection or scroll state
     * change; BannerAdvanceTask moves the pager only while it is true.
     */
    private boolean autoScroll = true;
    /**
     * Timer of the current banner, replaced on each page-1 load that has banners.
     */
    private Timer bannerTimer;

    /**
     * "_w" when the navi colour is dark, otherwise empty; it is appended to navi names when
     * looking up icons.
     */
    private String naviSuffix;

    /**
     * Written by BannerAdvanceTask with the index it moves the pager to.
     */
    public int bannerIndex = 0;

    /**
     * Replaces the scroll listener set in onViewCreated with one that loads more pages the same
     * way but swaps the group bars only when groupUse is not "N". parseLanding calls it only with
     * "N", so after that call scrolling no longer changes the bars' visibility.
     */
    private void bindScrollLoader(final String groupUse) {
        final NestedScrollView scrollView = rootView.findViewById(ViewIds.landingScroll);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View scrollContent = scrollView.getChildAt(0);

                try {
                    // Distance from the bottom of the scroll content to the bottom of the visible
                    // area plus the height of the footer; zero or less means the user
                    // reached the end.
                    int diff = (scrollContent.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + v.findViewById(ViewIds.landingFooter).getHeight()));
                    if (diff <= 0) {
                        // "0" from the server means no further page; canLoadMore is cleared before
                        // the request so repeated scroll events fire only one load until
                        // parseLanding or a failed request sets it back.
                        if (!nextPage.equals("0")) {
                            if (canLoadMore) {
                                canLoadMore = false;
                                loadLanding(nextPage);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while measuring, such as a missing footer view, requests
                    // nextPage directly without the canLoadMore guard; loadLanding still ignores
                    // "0".
                    loadLanding(nextPage);
                }

                final LinearLayout inlineBar = rootView.findViewById(ViewIds.landingGroupBar);
                final RelativeLayout pinnedBar = rootView.findViewById(ViewIds.landingGroupBarPinned);
                if (!groupUse.equals("N")) {
                    // While the inline group bar is still at or below the scroll offset it stays
                    // visible; once scrolled past, the pinned copy takes its place.
                    if (inlineBar.getTop() >= scrollY) {
                        pinnedBar.setVisibility(View.INVISIBLE);
                        inlineBar.setVisibility(View.VISIBLE);
                    } else {
                        pinnedBar.setVisibility(View.VISIBLE);
                        inlineBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        recyclerView.addItemDecoration(new SpacingDecoration(25));
    }

    /**
     * A non-empty target is opened through AppUtil.openLink. Otherwise the name picks a built-in
     * action: "home" and "btnclose" move the activity's pager to item 1, "settings" opens
     * SettingsActivity, and any other name does nothing.
     */
    private void setupNaviClick(ImageView v, View rootView, final String target, final String naviName) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomViewPager pager = getActivity().findViewById(ViewIds.viewPager);
                if (target.equals("")) {
                    if (naviName.equals("home") || naviName.equals("btnclose")) {
                        pager.setCurrentItem(1);
                    } else if (naviName.equals("settings")) {
                        // The login state is copied into SettingsActivity's static field only when
                        // AppUtil.isAvailable passes; otherwise the field keeps its earlier value.
                        if (AppUtil.isAvailable(getContext())) {
                            SettingsActivity.isLoggedIn = ((MainActivity) MainActivity.appContext).pageFragment.loginState.isLoggedIn();
                        }
                        Intent intent = new Intent(getAppContext(LandingFragment.this), SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("ani", "up");
                        startActivity(intent);
                    }
                } else {
                    AppUtil.openLink(target, "", true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both views are kept in this instance's fields.
        rootView = (ViewGroup) inflater.inflate(LayoutIds.fragmentLanding, container, false);
        secondaryView = (ViewGroup) inflater.inflate(LayoutIds.fragmentLandingSecondary, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Icons exist for six navi names, each with a "_w" variant for dark bars; any other name
        // maps to no icon.
        iconResources.put("home", DrawableIds.naviHome);
        iconResources.put("home_w", DrawableIds.naviHomeW);
        iconResources.put("cart", DrawableIds.naviCart);
        iconResources.put("cart_w", DrawableIds.naviCartW);
        iconResources.put("search", DrawableIds.naviSearch);
        iconResources.put("search_w", DrawableIds.naviSearchW);
        iconResources.put("settings", DrawableIds.naviSettings);
        iconResources.put("settings_w", DrawableIds.naviSettingsW);
        iconResources.put("mypage", DrawableIds.naviMypage);
        iconResources.put("mypage_w", DrawableIds.naviMypageW);
        iconResources.put("btnclose", DrawableIds.naviBtnclose);
        iconResources.put("btnclose_w", DrawableIds.naviBtncloseW);

        // The guide layer appears only while the "guideyn" preference is empty. Closing it stores
        // "Y", so it is shown once, and the activity's swipe stays disabled until it is closed.
        if (PrefUtils.getStringPreference(context, "guideyn", "").equals("")) {
            ((MainActivity) MainActivity.appContext).setSwipeEnabled(false);
            final RelativeLayout guideLayer = rootView.findViewById(ViewIds.landingGuide);
            guideLayer.bringToFront();
            TextView guideMsgArea = rootView.findViewById(ViewIds.landingGuideMessage);
            guideMsgArea.setText(getString(StringIds.landingGuideMsg));
            ImageView guideClose = rootView.findViewById(ViewIds.landingGuideClose);
            guideClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideLayer.setVisibility(View.GONE);
                    PrefUtils.putStringPreference(getAppContext(LandingFragment.this), "guideyn", "Y");
                    ((MainActivity) MainActivity.appContext).setSwipeEnabled(true);
                }
            });
            guideLayer.setVisibility(View.VISIBLE);
        }


        refreshLayout = rootView.findViewById(ViewIds.landingRefresh);
        refreshLayout.setColorSchemeResources(ColorIds.refreshColor1, ColorIds.refreshColor2, ColorIds.refreshColor3);
        // A pull-to-refresh restarts paging from page 1.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { @Override public void onRefresh() { reload(); } });

        recyclerView = rootView.findViewById(ViewIds.landingProductList);
        // Nested scrolling is off so the list moves with the outer NestedScrollView, whose
        // listener drives paging.
        recyclerView.setNestedScrollingEnabled(false);

        // Starts with two columns, the same count highlightTab sets for the second column button.
        final LinearLayoutManager recyclerLayoutManager = new GridLayoutManager(context, 2);
        recyclerLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        productAdapter = new LandingRecyclerAdapter(context);
        // PREVENT keeps the RecyclerView from restoring its saved layout state into this adapter.
        productAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
        recyclerView.setAdapter(productAdapter);

        final int[] columnButtons = {ViewIds.landingColumn1, ViewIds.landingColumn2, ViewIds.landingColumn3};
        final int[] pinnedColumnButtons = {ViewIds.landingColumn1Pinned, ViewIds.landingColumn2Pinned, ViewIds.landingColumn3Pinned};
        final int[] columnIcons = {DrawableIds.grid1Column, DrawableIds.grid2Column, DrawableIds.grid3Column};
        final int[] selectedColumnIcons = {DrawableIds.grid1ColumnSelected, DrawableIds.grid2ColumnSelected, DrawableIds.grid3ColumnSelected};

        // Each inline button and its pinned copy get the same handler. tabIndex is copied on each
        // pass so that every listener keeps its own index.
        for (int i=0; i<columnButtons.length; i++) {
            final int tabIndex = i;
            rootView.findViewById(pinnedColumnButtons[i]).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { highlightTab(rootView, tabIndex, columnButtons, pinnedColumnButtons, columnIcons, selectedColumnIcons); } });
            rootView.findViewById(columnButtons[i]).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { highlightTab(rootView, tabIndex, columnButtons, pinnedColumnButtons, columnIcons, selectedColumnIcons); } });
        }

        final NestedScrollView scrollView = rootView.findViewById(ViewIds.landingScroll);
        final RelativeLayout groupBar = rootView.findViewById(ViewIds.landingGroupBarPinned);
        final SwipeRefreshLayout refreshLayout = rootView.findViewById(ViewIds.landingRefresh);
        final RelativeLayout navi = rootView.findViewById(ViewIds.landingNavi);
        groupBar.bringToFront();
        // Returning true consumes every touch on the pinned bar and on the navi, so touches do not
        // pass through to the scrolling content below.
        groupBar.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; } });
        navi.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; } });

        // This is the same paging check as in bindScrollLoader, but here the inline and pinned
        // group bars swap on every scroll. bindScrollLoader later replaces this listener when a
        // banner is shown with groupUse "N".
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View scrollContent = scrollView.getChildAt(0);
                try {
                    int diff = (scrollContent.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + v.findViewById(ViewIds.landingFooter).getHeight()));

                    if (diff <= 0) {
                        if (!nextPage.equals("0")) {
                            if (canLoadMore) {
                                canLoadMore = false;
                                loadLanding(nextPage);
                            }
                        }
                    }
                } catch (Exception e) {
                    loadLanding(nextPage);
                }

                final LinearLayout inlineBar = rootView.findViewById(ViewIds.landingGroupBar);
                final RelativeLayout pinnedBar = rootView.findViewById(ViewIds.landingGroupBarPinned);

                if (inlineBar.getTop() >= scrollY) {
                    pinnedBar.setVisibility(View.INVISIBLE);
                    inlineBar.setVisibility(View.VISIBLE);
                } else {
                    pinnedBar.setVisibility(View.VISIBLE);
                    inlineBar.setVisibility(View.INVISIBLE);;
                }
            }
        });

        recyclerView.addItemDecoration(new SpacingDecoration(25));

        // The first request; its response builds the header, the banner and the first products.
        loadLanding("1");
    }

    /**
     * The column count is tabIndex plus one, so tabIndex 0, 1 and 2 give 1, 2 and 3 columns. All
     * six buttons are reset to their plain icons first, then the chosen inline and pinned pair get
     * the selected icon. Setting a new GridLayoutManager lays out the whole list again.
     */
    public void highlightTab(View rootView, int tabIndex, int[] columnButtons, int[] pinnedColumnButtons, int[] columnIcons, int[] selectedColumnIcons) {
        GridLayoutManager recyclerLayoutManager = new GridLayoutManager(getContext(), tabIndex + 1);

        for (int i=0; i<columnButtons.length; i++) {
            rootView.findViewById(columnButtons[i]).setBackgroundResource(columnIcons[i]);
            rootView.findViewById(pinnedColumnButtons[i]).setBackgroundResource(columnIcons[i]);
        }

        rootView.findViewById(columnButtons[tabIndex]).setBackgroundResource(selectedColumnIcons[tabIndex]);
        rootView.findViewById(pinnedColumnButtons[tabIndex]).setBackgroundResource(selectedColumnIcons[tabIndex]);
        recyclerView.setLayoutManager(recyclerLayoutManager);
    }

    /**
     * Resets the token and asks for page 1, whose parse clears the adapter. Volley delivers the
     * response later, so the spinner stops before the new data arrives.
     */
    private void reload() {
        nextPage = "1";
        loadLanding("1");
        refreshLayout.setRefreshing(false);
    }

    /**
     * Shows a count badge for the navi names news, push, coupon, cart, viewed and settings, using
     * counts stored in preferences with 0 as the default. Any other name, or a count of 0 or less,
     * hides the badge.
     */
    private void updateBadge(TextView badgeView, String naviName) {
        if (badgeView == null) {
            return;
        }

        if (naviName.equals("news") || naviName.equals("push") || naviName.equals("coupon") || naviName.equals("cart") || naviName.equals("viewed") || naviName.equals("settings")) {
            int newsCount = PrefUtils.getIntPreference(getContext(), "badge_news", 0);
            int pushCount = PrefUtils.getIntPreference(getContext(), "badge_push", 0);
            int couponCount = PrefUtils.getIntPreference(getContext(), "badge_coupon", 0);
            int cartCount = PrefUtils.getIntPreference(getContext(), "badge_cart", 0);
            int viewedCount = PrefUtils.getIntPreference(getContext(), "badge_viewed", 0);

            // 해당 항목의 개수만 넘겨받고, settings는 news+push+coupon 합계를 씀
            int badgeCount = newsCount + pushCount + couponCount;
            // Each step keeps its own count only for the named item and otherwise takes the
            // previous one, so the chain ends with the named count. For "cart", news, push and
            // coupon become 0, cart keeps its value, and viewed and badge take it. For "settings"
            // the first five become 0 and badge keeps the news+push+coupon sum.
            if (!naviName.equals("news")) { newsCount = 0; }
            if (!naviName.equals("push")) { pushCount = newsCount; }
            if (!naviName.equals("coupon")) { couponCount = pushCount; }
            if (!naviName.equals("cart")) { cartCount = couponCount; }
            if (!naviName.equals("viewed")) { viewedCount = cartCount; }
            if (!naviName.equals("settings")) { badgeCount = viewedCount; }

            if (badgeCount > 0) {
                badgeView.setText(String.valueOf(badgeCount));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
    
    public void updateBadges() {
        // Any exception here is swallowed, so a call never throws to its caller and simply leaves
        // the badges as they were.
        try {
            TextView leftNaviBadgeView = rootView.findViewById(ViewIds.landingLeftBadge);
            updateBadge(leftNaviBadgeView, leftNavi);

            TextView rightNaviBadgeView = rootView.findViewById(ViewIds.landingRightBadge);
            updateBadge(rightNaviBadgeView, rightNavi);
        } catch (Exception exception) {

        }
    }

    /**
     * Fills the screen from one JSON response. Page "1" also rebuilds the title, banner and timer,
     * and clears the product list before parsing, so the list is emptied even when the JSON turns
     * out malformed. Every page updates the navi, logo, next token and products. A JSONException
     * stops parsing at that point and leaves loading and canLoadMore unchanged.
     */
    private void parseLanding(String response, String page) {
        // Stays "N" unless the response holds a non-empty products_group_use; only "Y" adds
        // products below.
        String groupUse = "N";

        if (page.equals("1")) {
            productAdapter.clearItems();
        }

        try {
            final JSONObject jsonObject = new JSONObject(response);
            JSONArray products = jsonObject.getJSONArray("products");

            if (jsonObject.has("products_group_use") && !jsonObject.getString("products_group_use").equals("")) {
                groupUse = jsonObject.getString("products_group_use");
            }

            final RelativeLayout navi = rootView.findViewById(ViewIds.landingNavi);
            if (page.equals("1")) {
                String alignTitle = "BEST";
                // The title defaults to "BEST". A non-empty align_title replaces it, and
                // align_title_use "N" blanks it, with the last rule winning.
                if (jsonObject.has("align_title") && !jsonObject.getString("align_title").equals("")) { alignTitle = jsonObject.getString("align_title"); }
                if (jsonObject.has("align_title_use") && jsonObject.getString("align_title_use").equals("N")) { alignTitle = ""; }

                TextView pinnedAlignTitle = rootView.findViewById(ViewIds.landingAlignTitlePinned);
                pinnedAlignTitle.setText(alignTitle);

                TextView inlineAlignTitle = rootView.findViewById(ViewIds.landingAlignTitle);
                inlineAlignTitle.setText(alignTitle);

                // The banner is built only when banner_use is present and not "N" and banner is a
                // non-empty array; otherwise its container is hidden.
                if (jsonObject.has("banner_use") && !jsonObject.getString("banner_use").equals("N") && jsonObject.has("banner") && jsonObject.getJSONArray("banner").length() > 0) {
                    JSONArray bannerArray = jsonObject.getJSONArray("banner");
                    ArrayList bannerItems = new ArrayList();
                    ArrayList linkItems = new ArrayList();
                    // link and img go into two lists in the same order, so index i of each belongs
                    // to banner i. An entry missing either key throws and ends parsing.
                    for (int i = 0; i < bannerArray.length(); i++) {
                        linkItems.add(bannerArray.getJSONObject(i).getString("link"));
                        bannerItems.add(bannerArray.getJSONObject(i).getString("img"));
                    }

                    bannerPager = rootView.findViewById(ViewIds.landingBannerPager);
                    LandingBannerAdapter bannerAdapter = new LandingBannerAdapter(context, bannerItems, linkItems, jsonObject.getString("banner_size"));
                    bannerPager.setAdapter(bannerAdapter);

                    final TabLayout tabLayout = rootView.findViewById(ViewIds.landingBannerDots);
                    tabLayout.removeAllTabs();
                    // The first dot is drawn selected and the rest unselected, one per banner.
                    tabLayout.addTab(tabLayout.newTab().setIcon(DrawableIds.dotSelected));
                    for (int i=1; i<bannerAdapter.getCount(); i++) {
                        tabLayout.addTab(tabLayout.newTab().setIcon(DrawableIds.dotUnselected));
                    }

                    // Pager moves update the dots, and selecting a dot moves the pager, which
                    // keeps the two in step both ways.
                    bannerPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            tab.setIcon(DrawableIds.dotUnselected);
                        }
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            tab.setIcon(DrawableIds.dotSelected);
                            getBannerPager(LandingFragment.this).setCurrentItem(tab.getPosition());
                        }
                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });

                    bannerContainer = rootView.findViewById(ViewIds.landingBannerContainer);
                    ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
                    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

                    // banner_size has the form "WxH", and the height is scaled to the screen
                    // width. For "720x360" on a screen 1080 pixels wide, 360 * 1080 / 720 = 540.
                    // The division is integer, so the result is truncated before it becomes a
                    // float.
                    String[] bannerSize = jsonObject.getString("banner_size").split(Pattern.quote("x"));
                    float height = (Integer.parseInt(bannerSize[1]) * displayMetrics.widthPixels / Integer.parseInt(bannerSize[0]));

                    layoutParams.width = displayMetrics.widthPixels;
                    layoutParams.height = (int) height;
                    bannerContainer.setLayoutParams(layoutParams);

                    // A new Timer starts on every page-1 load and ticks every 5 s after a first 5
                    // s delay; the one of the previous load is cancelled first, the last at destroy.
                    if (bannerTimer != null) bannerTimer.cancel();
                    bannerTimer = new Timer();
                    bannerTimer.schedule(new BannerTimerTask(LandingFragment.this, bannerItems), 5000, 5000);

                    // Until the first onPageSelected, onPageScrolled leaves autoScroll untouched.
                    // After that, each onPageScrolled clears it, and onPageSelected and
                    // onPageScrollStateChanged set it back to true.
                    bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        private boolean initial = true;
                        @Override
                        public void onPageScrolled(int position, float offset, int offsetPixels) {
                            if (initial) {
                                initial = true;
                            } else {
                                autoScroll = false;
                            }
                        }

                        @Override
                        public void onPageSelected(int i) {
                            autoScroll = true;
                            initial = false;
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                            autoScroll = true;
                        }
                    });

                    // With groupUse "N" the inline group bar is hidden, and the scroll listener is
                    // swapped for bindScrollLoader's, which leaves both bars' visibility as it is.
                    if (groupUse.equals("N")) {
                        final LinearLayout inlineBar = rootView.findViewById(ViewIds.landingGroupBar);
                        inlineBar.setVisibility(View.GONE);
                        bindScrollLoader(groupUse);
                    }
                } else {
                    rootView.findViewById(ViewIds.landingBannerContainer).setVisibility(View.GONE);
                }
            }

            // navi_set must be present: getString throws a JSONException for a missing key, which
            // ends parsing here.
            naviSuffix = (AppUtil.isDarkColor(jsonObject.getString("navi_set"))) ? "_w" : "";

            if (!jsonObject.getString("navi_set").equals("")) {
                navi.setBackgroundColor(Color.parseColor(jsonObject.getString("navi_set")));
            }

            if (!jsonObject.getString("navi_left").equals("")) {
                ImageView leftView = rootView.findViewById(ViewIds.landingLeftNavi);
                // Format is "name{}target"; with no "{}" the target is empty and the built-in
                // action is used. A name without an icon (a badge item such as "news") shows no
                // image.
                String[] naviComps = jsonObject.getString("navi_left").split(Pattern.quote("{}"));
                leftNavi = naviComps[0];
                // The lookup key is the name plus the suffix; "cart" under a dark navi looks up
                // "cart_w". A missing key sets resource 0, which clears the image.
                leftView.setImageResource(iconResources.containsKey(leftNavi+naviSuffix) ? (int) iconResources.get(leftNavi+naviSuffix) : 0);
                // Only text after "{}" becomes the click target. String.split drops trailing empty
                // parts, so "home{}" yields just "home" and an empty target.
                setupNaviClick(leftView, rootView, (naviComps.length > 1) ? naviComps[1] : "", leftNavi);
            }

            if (!jsonObject.getString("navi_right").equals("")) {
                ImageView rightView = rootView.findViewById(ViewIds.landingRightNavi);
                String[] naviComps = jsonObject.getString("navi_right").split(Pattern.quote("{}"));
                rightNavi = naviComps[0];
                rightView.setImageResource(iconResources.containsKey(rightNavi+naviSuffix) ? (int) iconResources.get(rightNavi+naviSuffix) : 0);
                setupNaviClick(rightView, rootView, (naviComps.length > 1) ? naviComps[1] : "", rightNavi);
            }

            // 로고
            final ImageView logoImage = rootView.findViewById(ViewIds.landingLogo);
            final TextView logoText = rootView.findViewById(ViewIds.landingLogoText);

            // A non-empty logo URL is loaded with Glide through the application context, and the
            // text logo is hidden. Otherwise the app name is shown, in white on a dark navi and in
            // black on a light one.
            if (jsonObject.has("logo") && !jsonObject.getString("logo").equals("")) {
                com.bumptech.glide.Glide.with(context.getApplicationContext()).load(jsonObject.getString("logo")).into(logoImage);
                logoText.setVisibility(View.GONE);
            } else {
                Boolean darkNavi = AppUtil.isDarkColor(jsonObject.getString("navi_set"));
                logoText.setText(StringIds.appName);
                logoImage.setVisibility(View.GONE);
                if (darkNavi) {
                    logoText.setTextColor(Color.WHITE);
                } else {
                    logoText.setTextColor(Color.BLACK);
                }
            }

            // 다음페이징 정보
            nextPage = jsonObject.getString("next");

            // Only "Y" appends products. Any other value hides the inline group bar and leaves the
            // list as it is, which for page 1 is empty after the clear.
            if (groupUse.equals("Y")) {
                // 상품이 1개 이상이면
                if (products.length() > 0) {
                    for (int index = 0; index < products.length(); index++) {
                        JSONObject product = products.getJSONObject(index);
                        HashMap<String, String> productInfo = new HashMap<>();
                        // The adapter's "thum" key is filled from the JSON "img" field. Each of
                        // the four keys must exist, or parsing stops.
                        productInfo.put("title", product.getString("title"));
                        productInfo.put("price", product.getString("price"));
                        productInfo.put("link", product.getString("link"));
                        productInfo.put("thum", product.getString("img"));
                        productAdapter.addItem(productInfo, index);
                    }
                }

                // One full refresh after every item of the page has been added.
                productAdapter.notifyDataSetChanged();
            } else {
                final LinearLayout inlineBar = rootView.findViewById(ViewIds.landingGroupBar);
                inlineBar.setVisibility(View.GONE);
            }

            // Reopens paging for the next time the scroll reaches the bottom.
            loading = false;
            canLoadMore = true;

            // Runs after leftNavi and rightNavi are set, so the badges match the current navi.
            updateBadges();

        } catch (JSONException jsonException) {}
    }

    /**
     * Page "0" means no more data. A failed request is not shown; canLoadMore is set back so the
     * next scroll tries the page again.
     */
    public void loadLanding(final String page) {
        if (page.equals("0")) {
            return;
        }

        // The endpoint is fixed under AppConfig.serverUrl; only the body varies with the page.
        String urlApp = AppConfig.serverUrl + "/API6.0/app_landing.php";
        Log.d(logTag, "url:" + urlApp);

        // The language is read once, when the request is built, and captured for getParams, which
        // Volley calls later.
        final String appLang = AppUtil.getLanguageShort(getContext());

        // POST; the body fields come from getParams().
        StringRequest landingRequest = new StringRequest(Request.Method.POST, urlApp, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                // An empty body is ignored, so no parse runs and canLoadMore is not set back.
                if (!response.equals("")) {
                    parseLanding(response, page);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Lets the next scroll to the bottom retry the same page, since nextPage was not
                // changed.
                canLoadMore = true;
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Delegates unchanged to StringRequest's parsing.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                // Declares a form-encoded body, built from getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map getParams() {
                // Every value is a string. Preference values default to "" when unset, and "next"
                // carries the page requested.
                Map params = new HashMap();
                params.put("app_id", "YOUR_APP_ID");
                params.put("next", page);
                params.put("app_uid", PrefUtils.getStringPreference(getAppContext(LandingFragment.this), "app_uid", ""));
                params.put("app_os", "android");
                params.put("mem_id", PrefUtils.getStringPreference(getAppContext(LandingFragment.this), "byappsID", ""));
                params.put("app_ver", AppUtil.getAppVersion(LandingFragment.this.getContext()));
                params.put("app_lang", appLang);
                params.put("mem_type", PrefUtils.getStringPreference(getAppContext(LandingFragment.this), "mem_type", ""));
                params.put("app_gaid", PrefUtils.getStringPreference(getAppContext(LandingFragment.this), "app_gaid", ""));
                params.put("byapps_core_ver", "6.0.22");
                Log.d(getLogTag(LandingFragment.this), params.toString());
                return params;
            }
        };

        // Queued on the queue from RequestQueueHolder; the listeners above run when Volley
        // delivers the result.
        RequestQueueHolder.getInstance(context).getRequestQueue().add(landingRequest);
    }

    /**
     * Resizes the banner container to the current display width. Portrait makes it square, for
     * example 1080 by 1080, while landscape changes only the width and keeps the height. If no
     * banner has been built, bannerContainer is null and the resulting exception is caught and
     * ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // getContext is cast to Activity, so the fragment must be attached to an activity at this
        // point.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                bannerContainer.setLayoutParams(layoutParams);
            } catch (Exception exception) {}
        }

        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
                layoutParams.width = width;
                bannerContainer.setLayoutParams(layoutParams);
            } catch (Exception exception) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the banner timer so that no more advance tasks are posted after destroy.
        if (bannerTimer != null) bannerTimer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onViewCreated, the adapters and the request all use these fields;
        // onCreate runs before onCreateView, so they are set in time.
        context = getContext();
        activity = getActivity();
    }

    /**
     * These static accessors let other classes in the package, such as the banner timer tasks,
     * read and change this fragment's private state and call its private methods.
     */
    static Context getAppContext(LandingFragment target) { return target.context; }
    static String getLogTag(LandingFragment target) { return target.logTag; }
    static String getNextPage(LandingFragment target) { return target.nextPage; }
    static boolean isAutoScroll(LandingFragment target) { return target.autoScroll; }
    static ViewPager getBannerPager(LandingFragment target) { return target.bannerPager; }
    static void setAutoScroll(LandingFragment target, boolean value) { target.autoScroll = value; }
    static void refreshFromStart(LandingFragment target) { target.reload(); }
    static void handleLandingResponse(LandingFragment target, String response, String page) { target.parseLanding(response, page); }
}
