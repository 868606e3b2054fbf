/*
 * Robolectric tests of WebviewActivity opened three ways: from a SettingsActivity row, from a
 * popup intent and from a settings link. Each test sets preferences, opens the page and checks its
 * bars, what its ByappsWebView loaded, and how the WebViewClient treats special or outside URLs.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.landing.AppUtil;
import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;

/** The in-app page screen: titled API pages, popup pages with bottom buttons, link pages with a tab bar. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * The generic findViewById casts webViewBox to ByappsWebView, so a different view type there
     * throws ClassCastException.
     */
    private static ByappsWebView web(WebviewActivity page) {
        return page.findViewById(ViewIds.webViewBox);
    }

    @Test
    public void newsPageFromTheSettingsRow() {
        // The news row of settings_menu carries the title "Shop news" that the top bar is expected
        // to show below.
        prefs("settings_menu", "news{}Shop news{|}pms{}Push messages", "byappsID", "tester", "mem_type", "1", "cookie", "PHPSESSID=abc123");
        PrefUtils.putIntPreference(app(), "badge_news", 3);
        tap(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "type", "news");
        WebviewActivity page = open(WebviewActivity.class);
        assertFalse("light icons on the default black bar", darkStatusIcons(page));

        assertEquals("Shop news", ((TextView) page.findViewById(ViewIds.topbarTitleView)).getText().toString());
        // Opening the news page resets badge_news from 3 to 0; the default of -1 would show that
        // the key had been removed instead.
        assertEquals(0, (int) PrefUtils.getIntPreference(page, "badge_news", -1));
        ByappsWebView web = web(page);
        assertEquals("https://api.service.example/API6.0/news_feed.php", shadowOf(web).getLastLoadedUrl());
        // The header is built from the preferences set above: "aid=" + byappsID "tester" + "=" +
        // mem_type "1".
        assertEquals("aid=tester=1", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(CookieManager.getInstance().getCookie("https://api.service.example/").contains("PHPSESSID=abc123"));

        // This special URL is answered inside the page with the cacheCleared toast instead of a
        // page load.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://clearCache");
        assertEquals(page.getString(StringIds.cacheCleared), ShadowToast.getTextOfLatestToast());
        page.findViewById(ViewIds.topbarButtonView).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void popupPageButtonsAndLinkPageTabBar() {
        // the start popup as MainActivity.openWebPage opens it
        Intent popup = new Intent(app(), WebviewActivity.class).putExtra("isApi", true).putExtra("isTopbar", false)
                .putExtra("url", "https://api.service.example/API6.0/app_popup.php").putExtra("ani", "up");
        // With isTopbar false the top bar is hidden, and the popup gets the bottom bar with its
        // back button instead.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, popup).setup().get();
        assertEquals(View.GONE, page.findViewById(ViewIds.topbarLayoutView).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(ViewIds.bottomLayoutView).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(ViewIds.backButton).getVisibility());
        ByappsWebView web = web(page);
        // A shop link in the popup is taken over (true), stored in MainActivity.pendingAction, and
        // the popup closes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/event/spring.html"));
        assertEquals("https://store.example/event/spring.html", MainActivity.pendingAction);
        assertTrue(page.isFinishing());
        // pendingAction is static and outlives this activity, so it is cleared before the next
        // popup is built.
        MainActivity.pendingAction = "";

        page = Robolectric.buildActivity(WebviewActivity.class, popup).setup().get();
        page.findViewById(ViewIds.backButton).performClick();
        // The back button stores today's date under notToday before closing.
        assertEquals(AppUtil.todayDateString(), PrefUtils.getStringPreference(page, "notToday", ""));
        assertTrue(page.isFinishing());

        // a settings link opens with the bottom tab bar: prev, next, reload, close
        prefs("settings_links", "default{}default{|}Y{|}Shop blog{}https://store.example/blog/");
        tap(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "type", "link");
        page = open(WebviewActivity.class);
        assertEquals("https://store.example/blog/", shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(ViewIds.bottomLayoutView).getVisibility());
        assertEquals(View.VISIBLE, page.tabMenu.getVisibility());
        // Four items in the order prev, next, reload, close, so index 3 is close.
        assertEquals(4, page.tabMenu.itemViews.size());
        View close = (View) ((Map<?, ?>) page.tabMenu.itemViews.get(3)).get("btn");
        // Only an ACTION_UP at (0,0) is sent: the close item acts on the lifted touch without a
        // preceding ACTION_DOWN.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(page.isFinishing());
    }
}
