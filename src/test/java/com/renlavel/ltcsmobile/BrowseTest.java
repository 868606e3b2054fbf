package com.renlavel.ltcsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** The shop in the main web view, its tab bar, byapps:// commands and the back / exit flow. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public final TestRule server = SettingsFlow.server();

    private static List<String> names(TabMenu tabs) {
        List<String> names = new ArrayList<>();
        for (Object item : tabs.items) names.add((String) ((HashMap<?, ?>) item).get("name"));
        return names;
    }

    static void tap(TabMenu tabs, String name) {
        View button = (View) ((HashMap<?, ?>) tabs.itemViews.get(names(tabs).indexOf(name))).get("btn");
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The component of the last activity the app started (earlier ones are dropped). */
    private static String lastStarted(Application app) {
        Intent last = null;
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) last = next;
        return last == null || last.getComponent() == null ? null : last.getComponent().getClassName();
    }

    @Test
    public void browseTheShop() throws Exception {
        MainActivity main = SettingsFlow.startMain().get();
        Application app = main.getApplication();
        ByappsWebView web = main.pageFragment.webView;
        TabMenu tabs = main.pageFragment.tabMenu;
        assertEquals("https://store.example/", shadowOf(web).getLastLoadedUrl());

        // tab bar from tab_menu_set, the settings tab marked for the new news
        assertEquals(Arrays.asList("prev", "next", "home", "cart", "settings"), names(tabs));
        assertEquals(View.VISIBLE, ((View) ((HashMap<?, ?>) tabs.itemViews.get(4)).get("badge")).getVisibility());
        tap(tabs, "cart");
        assertEquals("https://store.example/order/basket.html", shadowOf(web).getLastLoadedUrl());
        tap(tabs, "home");
        assertEquals("https://store.example/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).setCanGoBack(true);
        client.doUpdateVisitedHistory(web, "https://store.example/", false);
        tap(tabs, "prev");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        lastStarted(app);
        tap(tabs, "settings");
        assertEquals(SettingsActivity.class.getName(), lastStarted(app));

        // the soft keyboard (window shrinks) hides the tab bar until it closes
        ViewGroup content = main.findViewById(android.R.id.content);
        View keyboard = content.getChildAt(content.getChildCount() - 1);
        int width = keyboard.getWidth(), height = keyboard.getHeight();
        keyboard.layout(0, 0, width, height / 2);
        assertEquals(View.GONE, tabs.getVisibility());
        keyboard.layout(0, 0, width, height);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // byapps:// commands of the pages
        assertTrue(client.shouldOverrideUrlLoading(web, "byapps://js_window.scrollTo(0,0)"));
        assertEquals("window.scrollTo(0,0)", shadowOf(web).getLastEvaluatedJavascript());
        client.shouldOverrideUrlLoading(web, "byapps://clearCache");
        assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(web, "byapps://showSettings");
        assertEquals(SettingsActivity.class.getName(), lastStarted(app));
        client.shouldOverrideUrlLoading(web, "byapps://shopCoupon");
        assertEquals(WebviewActivity.class.getName(), lastStarted(app));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://store.example/product/list.html"));
        assertTrue("a banner link without its id part", client.shouldOverrideUrlLoading(web, "byapps://bannerLink"));

        // back: a window.open sub-window closes first, then the page goes back
        main.viewPager.setCurrentItem(1);
        Message open = new Handler(Looper.getMainLooper()).obtainMessage();
        open.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, open);
        assertTrue(web.isSubWindow);
        main.onBackPressed();
        assertFalse(web.isSubWindow);
        main.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        // exit: double back, the finish popup, then the exit confirmation
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals(PopBannerRollingActivity.class.getName(), lastStarted(app));
        main.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit Mobile Shop?", StartTest.dialogText(confirm));
        ((TextView) confirm.findViewById(ViewIds.positiveButton)).performClick();
        assertTrue(main.isFinishing());
    }

    /** A page visit whose answer has an empty point (a member without points) leaves the stored points. */
    @Test
    public void pageVisitAnsweredWithoutPoints() throws Exception {
        StubServer.set("retarget.click_point", "0");
        MainActivity main = SettingsFlow.startMain().get();
        StubServer.state().accounts.get("tester").put("points", "");
        PrefUtils.putStringPreference(main, "byappsID", "tester");
        PrefUtils.putIntPreference(main, "apppoint", 5);
        ByappsWebView web = main.pageFragment.webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        Waits.until("visit reported", () -> StubServer.state().retargetChecks.size() == 1);
        Waits.settle(500);
        assertEquals(5, (int) PrefUtils.getIntPreference(main, "apppoint", 0));
    }

    @Test
    public void tabMenuSkipsEmptySegments() throws Exception {
        StubServer.set("settings.tab_menu_set", "{|}prev{}{|}{|}home{}https://store.example/{|}");
        TabMenu tabs = SettingsFlow.startMain().get().pageFragment.tabMenu;
        assertEquals(Arrays.asList("prev", "home"), names(tabs));
        tabs.rebuildTabs();
        assertEquals("the tab bar holds only its row of tabs", 1, tabs.getChildCount());
        assertEquals("https://store.example/", ((HashMap<?, ?>) tabs.items.get(1)).get("url"));
        assertEquals("", ((HashMap<?, ?>) tabs.items.get(0)).get("url"));
    }

    @Test
    public void pickedFileUploadedToThePagesAddress() throws Exception {
        MainActivity main = SettingsFlow.startMain().get();
        ByappsWebView web = main.pageFragment.webView;
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://fileChooser?https://store.example/board/upload.php");
        Intent pick = SettingsFlow.next("picker", i -> Intent.ACTION_GET_CONTENT.equals(i.getAction()));

        // a file:// pick: no type from the content resolver, the name's extension is sent
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Waits.until("upload posted", () -> !StubServer.received("upload.php").isEmpty());
        Map<String, String> sent = StubServer.received("upload.php").get(0);
        assertEquals("png", sent.get("type"));
        assertEquals("AQID", sent.get("data"));
        Waits.until("page called back", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("byapps_fileChooser_callback("));
    }
}
