package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** The landing page in front of the shop. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Rule
    public final TestRule server = server();

    @Test
    public void landingPageShowsBannersAndProducts() throws Exception {
        MainActivity main = startMain().get();
        View root = main.pagerAdapter.getFrontPageFragment().getView();
        RecyclerView list = root.findViewById(ViewIds.landingProductList);
        Waits.until("first page of products", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals("BEST", ((TextView) root.findViewById(ViewIds.landingAlignTitlePinned)).getText().toString());
        assertEquals(3, ((TabLayout) root.findViewById(ViewIds.landingBannerDots)).getTabCount());
        assertNotNull(((ImageView) root.findViewById(ViewIds.landingLeftNavi)).getDrawable());

        // guide overlay, closed for good
        assertEquals(View.VISIBLE, root.findViewById(ViewIds.landingGuide).getVisibility());
        root.findViewById(ViewIds.landingGuideClose).performClick();
        assertEquals(View.GONE, root.findViewById(ViewIds.landingGuide).getVisibility());
        assertEquals("Y", PrefUtils.getStringPreference(main, "guideyn", ""));

        // 3 and 1 columns
        root.findViewById(ViewIds.landingColumn3).performClick();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        root.findViewById(ViewIds.landingColumn1).performClick();
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // next page at the end of the scroll
        Waits.settle(200);
        ((NestedScrollView) root.findViewById(ViewIds.landingScroll)).scrollTo(0, 100000);
        Waits.until("second page of products", () -> list.getAdapter().getItemCount() == 8);
        assertEquals("2", StubServer.received("app_landing.php").get(1).get("next"));

        // banners roll by themselves
        ViewPager banners = root.findViewById(ViewIds.landingBannerPager);
        Waits.until("banner rolls on", () -> banners.getCurrentItem() == 1);

        // the home navi and a product open the shop page
        ((ImageView) root.findViewById(ViewIds.landingLeftNavi)).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        main.viewPager.setCurrentItem(0);
        ((NestedScrollView) root.findViewById(ViewIds.landingScroll)).scrollTo(0, 0);
        Waits.settle(200);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.itemContainer).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals("https://store.example/product/detail.html?product_no=1001", shadowOf(main.pageFragment.webView).getLastLoadedUrl());
    }

    private static long bannerTimers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    /** Pull to refresh: the gesture ends in the spinner's animation, which the host does not draw, so the listener the page installed is run as the spinner would. */
    private static void pullDown(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void naviNamesWithoutIconAndOneBannerTimer() throws Exception {
        StubServer.set("landing.navi_left", "news");
        StubServer.set("landing.navi_right", "viewed{}https://store.example/myshop/viewed.html");
        ActivityController<MainActivity> main = startMain();
        View root = main.get().pagerAdapter.getFrontPageFragment().getView();
        RecyclerView list = root.findViewById(ViewIds.landingProductList);
        Waits.until("first page of products", () -> list.getAdapter().getItemCount() == 4);
        assertNull(((ImageView) root.findViewById(ViewIds.landingLeftNavi)).getDrawable());
        assertNull(((ImageView) root.findViewById(ViewIds.landingRightNavi)).getDrawable());

        // pull to refresh loads page 1 again; its banner timer replaces the old one, and none outlives the screen
        long timers = bannerTimers();
        pullDown(root.findViewById(ViewIds.landingRefresh));
        Waits.until("page 1 again", () -> StubServer.received("app_landing.php").size() == 2);
        Waits.settle(300);
        assertEquals(timers, bannerTimers());
        main.pause().stop().destroy();
        Thread.sleep(300);
        assertEquals(timers - 1, bannerTimers());
    }
}
