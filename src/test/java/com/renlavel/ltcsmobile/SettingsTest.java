/*
 * Drives SettingsActivity and the rules its rows rest on. The list is built from stored
 * preferences such as settings_menu, settings_links, badges, versions and debug addresses, plus
 * rows the screen adds itself; tapping rows opens pages, dials, toggles push, signs in, offers an
 * update or registers a tester. rows turns the list into type:label strings with section headers
 * dropped, so whole menus can be compared in one assertion. Later tests check menu parsing,
 * version comparison, status-bar icon contrast and that stored values of the wrong type fall back
 * to defaults.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;
import stubs.StubServer;

/** The settings screen, and the rules it rests on: menu format, version comparison, stored types. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Starts the stub server before each test and stops it after.
     */
    @Rule
    public final TestRule server = server();

    /**
     * The label is the row's list value, markup included; section rows are skipped.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            if (!row.get("type").equals("section")) rows.add(row.get("type") + ":" + row.get("list"));
        }
        return rows;
    }

    /**
     * The first row of the given type; fails if there is none.
     */
    private static Map<?, ?> item(ListView list, String type) {
        return (Map<?, ?>) list.getAdapter().getItem(row(list, "type", type));
    }

    @Test
    public void settingsOpenedFromTheShopPage() throws Exception {
        // startMain waits until app_log's settings are stored, which is what the menu is built
        // from.
        MainActivity main = startMain().get();
        ByappsWebView web = main.pageFragment.webView;
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://showSettings");
        SettingsActivity settings = open(SettingsActivity.class);
        ListView list = list(settings);

        // Labels keep the served HTML markup as it is.
        assertEquals(Arrays.asList("news:Shop news", "pms:Push messages", "coupon:My coupons",
                "cscenter:Customer centre &nbsp; &nbsp; &nbsp; <b>1588-0000</b>", "login:Log in", "push:Push notifications",
                "link:Order tracking", "link:Shop blog", "lang:Language", "version:Version <b>1.0</b>", "debug:디버깅"), rows(list));
        // The news row is flagged as new.
        assertEquals("1", item(list, "news").get("new"));
        View news = list.getAdapter().getView(row(list, "type", "news"), null, list);
        assertNotNull(((ImageView) news.findViewById(ViewIds.rowIcon)).getDrawable());
        assertEquals("English", item(list, "lang").get("subtxt"));
        assertEquals(settings.getString(StringIds.version_newupdate), item(list, "version").get("subtxt"));
        assertEquals(View.VISIBLE, settings.findViewById(ViewIds.banner_layout).getVisibility());
        // Before signing in, the points title opens with the login prompt.
        assertTrue(((TextView) settings.findViewById(ViewIds.point_title)).getText().toString().startsWith(settings.getString(StringIds.point_tx_login)));

        tap(list, "type", "news");
        Intent page = next(WebviewActivity.class);
        // The news row opens its page on the release API host.
        assertEquals("https://api.service.example/API6.0/news_feed.php", page.getStringExtra("url"));
        assertEquals("Shop news", page.getStringExtra("title"));

        tap(list, "type", "cscenter");
        // The number is taken from the customer-centre label and opened with ACTION_DIAL, not a
        // direct call.
        assertEquals("tel:1588-0000", next("call", i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());

        // The switch comes from a freshly built row view; checking it fires the row's listener.
        Switch push = list.getAdapter().getView(row(list, "type", "push"), null, list).findViewById(ViewIds.rowSwitch);
        push.setChecked(true);
        Waits.until("push_state.php", () -> !StubServer.received("push_state.php").isEmpty());
        Map<String, String> sent = StubServer.received("push_state.php").get(0);
        assertEquals("1", sent.get("push_agree"));
        assertEquals("", sent.get("op"));
        // The stub server records the agreement per app_uid.
        assertEquals("1", StubServer.state().pushAgree.get(sent.get("app_uid")));
        assertTrue(PrefUtils.getBooleanPreference(settings, "pushEnable", false));
        // The server's reply is shown in a dialog.
        Waits.until("server message", () -> dialogText().startsWith("You agreed to receive push notifications"));
        assertEquals("1", item(list, "push").get("on"));

        tap(list, "type", "login");
        LoginActivity login = LoginTest.login(open(LoginActivity.class), "tester", LoginTest.PASSWORD);
        // Settings closes once the login screen has signed in.
        assertTrue(settings.isFinishing());

        // signed in, on the app and on the page: Settings from the tab bar shows logout and the points
        Waits.until("login confirmed", login::isFinishing);
        // After the app login, the page is sent a script that posts the same login to the shop.
        Waits.until("page login posted", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("fetch("));
        // pageLogin replays that post and returns true when the shop sets a cookie.
        assertTrue(pageLogin(main));
        BrowseTest.tap(main.pageFragment.tabMenu, "settings");
        settings = open(SettingsActivity.class);
        // Index 4 is where the login row was; it is now logout.
        assertEquals("logout:Log out", rows(list(settings)).get(4));
        // Points are shown with a thousands separator.
        assertEquals("1,300 PT", ((TextView) settings.findViewById(ViewIds.point_value)).getText().toString());
    }

    @Test
    public void versionRowComparesDottedNumbers() {
        // Installed 1.9 against stored 1.10: compared part by part, 9 is below 10, so an update is
        // offered, though as text 1.9 would sort after 1.10.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
        prefs("updatever", "1.10", "packagename", "com.renlavel.ltcsmobile");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = list(settings);
        assertEquals(settings.getString(StringIds.version_newupdate), item(list, "version").get("subtxt"));
        tap(list, "type", "version");
        assertTrue(dialogText().contains("1.10"));
        answerDialog(true);
        // The store address is built from the stored packagename.
        assertEquals("market://details?id=com.renlavel.ltcsmobile", next("store", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // an installed 1.10 is the same as 1.10.0: no update, and the eighth tap registers a tester
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.10";
        // Missing parts count as 0, so 1.10.0 equals the installed 1.10.
        prefs("updatever", "1.10.0", "app_uid", "a1b2c3d4e5f60718");
        PrefUtils.putBooleanPreference(app(), "pushEnable", true);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = list(settings);
        assertEquals(settings.getString(StringIds.version_latest), item(list, "version").get("subtxt"));
        // Seven taps only toast that the version is the latest; nothing is sent yet.
        for (int i = 0; i < 7; i++) tap(list, "type", "version");
        assertEquals(settings.getString(StringIds.version_latest), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.received("register_tester.php").isEmpty());
        // The eighth tap posts register_tester.php.
        tap(list, "type", "version");
        Waits.until("tester registered", () -> "This device is now registered as a tester.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.state().testers.containsKey("a1b2c3d4e5f60718"));
    }

    @Test
    public void menuSkipsEmptySegmentsAndDebugRowNeedsAnAllowedAddress() {
        // Entries are split on {|} and type from label on {}; empty segments and the entry with no
        // type are skipped. Of the links, only Order tracking, which has both a label and an
        // address, becomes a row. The public address is not in the debug list, so no debug row.
        prefs("settings_menu", "{|}news{}Shop news{|}{|}{}Orphan{|}coupon{}My coupons{|}",
                "settings_links", "default{}default{|}Y{|}{|}Order tracking{}https://store.example/myshop/order/list.html{|}No address{}{|}{}https://store.example/blog/",
                "public_ip", "198.51.100.7", "debug_ip", "127.0.0.1");
        // A push badge set before the screen opens, to see it dropped.
        PrefUtils.putIntPreference(app(), "badge_push", 2);
        ListView list = list(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // The push and version rows appear though the menu does not list them.
        assertEquals(Arrays.asList("news:Shop news", "coupon:My coupons", "push:Push notifications",
                "link:Order tracking", "version:Version <b>1.0</b>"), rows(list));
        // no push-message row in the menu: its badge is dropped
        assertEquals(0, (int) PrefUtils.getIntPreference(app(), "badge_push", -1));

        // no public address known and no debug addresses: no debug row either
        prefs("public_ip", "", "debug_ip", "");
        // Row -1 means no debug row.
        assertEquals(-1, row(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "type", "debug"));
    }

    @Test
    public void statusIconsContrastWithTheBar() {
        // With no status_set the bar is black, so light icons.
        assertFalse("light icons on the default black bar", darkStatusIcons(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
        prefs("status_set", "#ffffff");
        // A white bar gets dark icons.
        assertTrue(darkStatusIcons(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    @Test
    public void storedValuesOfAnotherTypeReadAsTheDefault() {
        // These keys are read as other types, so their string values fall back to the defaults.
        prefs("settings_menu", "news{}Shop news", "pushEnable", "Y", "badge_news", "3", "apppoint", "1200");
        // Stored as an int, so reading it as another type also gives the default.
        PrefUtils.putIntPreference(app(), "loginPoint", 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = list(settings);
        // badge_news cannot be read as an int, so no new flag.
        assertEquals("0", item(list, "news").get("new"));
        assertEquals("0", item(list, "push").get("on"));
        // The banner is hidden when the points cannot be read.
        assertEquals(View.GONE, settings.findViewById(ViewIds.banner_layout).getVisibility());
    }
}
