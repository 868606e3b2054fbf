/*
 * Builds and runs the settings screen. onCreate reads stored preferences to colour the status bar,
 * title bar and point banner. It then fills SettingsAdapter with HashMap rows, each keyed by
 * "type" and "list", taken from a "settings_menu" string, a "settings_links" string or built-in
 * defaults. Taps are dispatched by row type to web views, the dialer, other settings activities or
 * the main activity; the main activity's static instance receives URLs through handleUrl, and this
 * screen then finishes. onResume re-reads badges, push state and points so the rows stay current
 * after other screens change preferences.
 */
package com.renlavel.ltcsmobile;

import com.android.volley.toolbox.StringRequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.ColorIds;
import app.landing.DrawableIds;
import app.landing.LayoutIds;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.SettingsAdapter;
import app.landing.StringIds;
import app.landing.ViewIds;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

@SuppressLint("NewApi")
public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds this activity once onCreate runs; the listeners, preference calls and dialogs below
     * use it as their Context.
     */
    public static Context appContext;
    private String logTag = "*>SettingsActivity";
    private SettingsAdapter adapter;
    private ListView listView;
    private String appVersion;
    private String latestVersion;
    /**
     * Counts version-row taps made while no update is available; checkVersion uses it to gate
     * tester registration on the eighth tap.
     */
    private int tapCount = 0;
    /**
     * Badge counts read from preferences; any count above zero becomes the row's "new" flag of
     * "1".
     */
    private int newsBadge = 0;
    private int couponBadge = 0;
    private int pushBadge = 0;
    private LinearLayout bannerLayout;
    /**
     * Mirrors the "pushEnable" preference, corrected in onCreate when the notification channel is
     * off, and drives the push row's "on" flag.
     */
    private boolean pushEnabled;
    /**
     * Static login flag read by the login/logout row, the point banner and isMemberLoggedIn;
     * nothing in this class assigns it.
     */
    public static boolean isLoggedIn;
    /**
     * When true, the back key hides the sub view layout and consumes the press instead of closing
     * the screen.
     */
    private boolean isSubMenuOpen = false;
    /**
     * Kept so onActivityResult can dismiss it once notifications have been allowed.
     */
    private MessageDialog noticeDialog;
    /**
     * Kept in a field because its own button listeners dismiss it.
     */
    private MessageDialog updateDialog;
    /**
     * Any non-empty value is handed to the main activity on every resume, which also closes this
     * screen.
     */
    public String pendingUrl = "";

    int statusBarHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusBarHeight = AppUtil.Screen.getStatusBarHeight(this);

        Context applicationContext = getApplicationContext();
        // A stored language such as "en_US" is split at the underscore into language and country.
        // It becomes the default locale before any layout is inflated, so the getString calls
        // below return text in that language.
        String set_lang = PrefUtils.getStringPreference(applicationContext, "set_lang", "");
        if (!set_lang.equals("")) {
            String[] parts = set_lang.split("_");
            Locale locale = new Locale(parts[0], parts[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // "status_set" holds pipe-separated values whose first field is the status bar colour;
        // with nothing stored, black is used.
        String status_set = PrefUtils.getStringPreference(applicationContext, "status_set", "");
        if (status_set.equals("")) status_set = "#000000";
        String[] split_status_set = status_set.split(Pattern.quote("|"));

        if (AppConfig.allowRotation == false) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //강제로 세로화면

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature above has to come before setContentView, because Android rejects
        // feature requests once content is set. The bar colour is taken from the first field of
        // status_set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(split_status_set[0]));
        // Light-status-bar mode (dark icons) is requested when the helper reports the colour as
        // bright. Both calls run before setContentView.
        if(AppUtil.isLightColor(split_status_set[0]) == true)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(LayoutIds.activity_settings);

        // The custom title layout can only be installed after setContentView has run.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.simple_title);

        appContext = this;

        RelativeLayout layoutTopLayout = findViewById(ViewIds.top_layout);
        TextView titleText = findViewById(ViewIds.title_text);
        titleText.setText(getString(StringIds.settings_title));

        listView = findViewById(ViewIds.list_view);
        adapter = new SettingsAdapter(this);

        String new_cscall = PrefUtils.getStringPreference(appContext, "cscall", "");
        // With no stored update version the default "1.0" is used, so the version row and
        // checkVersion compare the installed version against 1.0.
        latestVersion = PrefUtils.getStringPreference(appContext, "updatever", "1.0");

        String new_settings_menu = PrefUtils.getStringPreference(appContext, "settings_menu", "");
        String new_settings_links = PrefUtils.getStringPreference(appContext, "settings_links", "");
        pushEnabled = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        boolean loginPoint = PrefUtils.getBooleanPreference(appContext, "loginPoint", false);
        int apppoint = PrefUtils.getIntPreference(appContext, "apppoint", 0);
        newsBadge = PrefUtils.getIntPreference(appContext, "badge_news", 0);
        couponBadge = PrefUtils.getIntPreference(appContext, "badge_coupon", 0);
        pushBadge = PrefUtils.getIntPreference(appContext, "badge_push", 0);

        String navi_set = PrefUtils.getStringPreference(appContext, "navi_set", "");
        String get_tabstyle = PrefUtils.getStringPreference(appContext, "tabstyle", "");
        if (get_tabstyle.equals("")) get_tabstyle = "#ffffff|default_2";

        ImageButton btnClose = findViewById(ViewIds.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });

        // If the "message" notification channel is reported disabled while the preference still
        // says enabled, the preference is switched off so the push row shows the real state. A
        // disabled preference is never switched on here.
        boolean isPermitted = AppUtil.isNotificationChannelEnabled(appContext, "message");
        if (isPermitted == false && pushEnabled == true) {
            pushEnabled = isPermitted;
            PrefUtils.putBooleanPreference(appContext, "pushEnable", isPermitted);
        }

        // Without its own navigation colour, the title bar uses the first field of "tabstyle",
        // whose default starts with white. Brightness is judged before "default" is mapped to
        // white below.
        if (navi_set.equals("")) navi_set = get_tabstyle.split(Pattern.quote("|"))[0];
        Boolean isNaviBright = AppUtil.isLightColor(navi_set);

        // On a dark bar, the title text and close button switch to their light variants.
        if (isNaviBright != true) {
            titleText.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.text_on_dark));
            btnClose.setBackgroundResource(DrawableIds.close_button_light);
        }

        if (navi_set.equals("default")) navi_set = "#ffffff";

        // Replacing "#" with "#1A" turns a colour such as #3366cc into #1A3366cc: the same colour
        // with alpha 0x1A, about 10% opacity. It is given to the adapter as the highlight colour.
        adapter.setHighlightColor(navi_set.replace("#", "#1A"));
        // Plain white gets the drawable background instead of a flat colour.
        if (navi_set.equals("#ffffff"))
            layoutTopLayout.setBackgroundResource(DrawableIds.top_bar_background);
        else
            layoutTopLayout.setBackgroundColor(Color.parseColor(navi_set));

        appVersion = AppUtil.getAppVersion(appContext);

        bannerLayout = findViewById(ViewIds.banner_layout);
        // The point banner appears only when point login is on or the stored balance is positive;
        // otherwise it is removed from the layout.
        if(loginPoint || apppoint > 0) {
            String[] split_tabstyle = get_tabstyle.split(Pattern.quote("|"));

            // A first field that AppUtil.isColor rejects falls back to white, so parseColor below
            // gets a colour string.
            if (!AppUtil.isColor(split_tabstyle[0])) split_tabstyle[0] = "#ffffff";
            String second_tabstyle;
            if (split_tabstyle.length < 2) {
                String saved_tabstyle = PrefUtils.getStringPreference(appContext, "tabstyle", "");
                if (saved_tabstyle.equals("")) saved_tabstyle = "#ffffff|default_2";
                String[] split_saved_tabstyle = saved_tabstyle.split(Pattern.quote("|"));
                second_tabstyle = (split_saved_tabstyle.length > 1) ? split_saved_tabstyle[1] : "";
            } else {
                second_tabstyle = split_tabstyle[1];
            }

            Boolean isBright = AppUtil.isLightColor(split_tabstyle[0]);

            if (split_tabstyle[0].equals("#ffffff"))
                bannerLayout.setBackgroundResource(DrawableIds.banner_background);
            else
                bannerLayout.setBackgroundColor(Color.parseColor(split_tabstyle[0]));

            // On a dark banner, the three point texts and the banner icon switch to their light
            // variants.
            if (isBright != true) {
                TextView pointTitleText = findViewById(ViewIds.point_title);
                TextView pointValueText = findViewById(ViewIds.point_value);
                TextView pointUnitText = findViewById(ViewIds.point_unit);
                ImageView bannerImage = findViewById(ViewIds.banner_image);
                pointTitleText.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.text_on_dark));
                pointValueText.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.text_on_dark));
                pointUnitText.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.text_on_dark));
                bannerImage.setImageResource(DrawableIds.banner_icon_light);
            }

            // Fills the banner texts right away; onResume refreshes them again through loadBadges.
            updateAppPoint();

            // A banner tap opens the reward list for a logged-in member and the login page
            // otherwise.
            bannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRewardOrLogin();
                }
            });
        } else {
            bannerLayout.setVisibility(View.GONE);
        }

        // Default titles for the news, coupon and push rows. The branches below may retitle or
        // blank them, and a blank title suppresses its row.
        String txt_news = getString(StringIds.news);
        String txt_coupon = getString(StringIds.coupon);
        String txt_push = getString(StringIds.push);

        HashMap<String, String> map = new HashMap<String, String>();

        // Source one: "settings_menu" lists rows separated by "{|}", with fields separated by
        // "{}": type, title, and for cscenter a call target plus an optional title. For example
        // "news{}Notices{|}coupon{}My coupons" adds a section, a news row titled Notices and a
        // coupon row. The literal "null" adds no rows but still takes this branch, so the default
        // rows are suppressed.
        if (new_settings_menu.equals("") == false) {
            boolean isNews = false;
            boolean isCoupon = false;
            boolean isPush = false;

            if(new_settings_menu.equals("null") == false) {
                map.put("type", "section");
                map.put("list", "");
                adapter.addItem(map);

                String[] split_new_settings_menu = new_settings_menu.split(Pattern.quote("{|}"));

                for (int i = 0; i < split_new_settings_menu.length; i++) {
                    if (split_new_settings_menu[i].equals("")) continue;
                    String[] parts = split_new_settings_menu[i].split(Pattern.quote("{}"));

                    // A cscenter row keeps its target in "call". A target that starts with neither
                    // http nor byapps is treated as a number and appended in bold HTML markup
                    // after the title.
                    if (parts[0].equals("cscenter")) {
                        map = new HashMap<String, String>();
                        String cs_title = (parts.length > 2 && parts[2].equals("") == false) ? parts[2] : getString(StringIds.cscenter);
                        if (parts[1].startsWith("http") == false && parts[1].startsWith("byapps") == false)
                            cs_title += " &nbsp; &nbsp; &nbsp; <b>" + parts[1] + "</b>";
                        map.put("type", "cscenter");
                        map.put("list", cs_title);
                        map.put("call", parts[1]);
                    }else {
                        // Entries with an empty type are skipped. Other types are copied through
                        // as they stand, and only news, pms and coupon get a badge flag.
                        if (parts[0].equals("")) continue;

                        int badgeCount = 0;

                        if (parts[0].equals("news")) {
                            badgeCount = newsBadge;
                            isNews = true;
                        } else if (parts[0].equals("pms")) {
                            badgeCount = pushBadge;
                            isPush = true;
                        } else if (parts[0].equals("coupon")) {
                            badgeCount = couponBadge;
                            isCoupon = true;
                        }

                        map = new HashMap<String, String>();
                        map.put("type", parts[0]);
                        map.put("list", parts[1]);
                        map.put("new", (badgeCount > 0) ? "1" : "0");
                    }
                    adapter.addItem(map);
                }
            }

            // Badge counts for feeds that have no row in the menu are reset to zero in
            // preferences.
            if (isNews != true) PrefUtils.putIntPreference(appContext, "badge_news", 0);

            if (isPush != true) PrefUtils.putIntPreference(appContext, "badge_push", 0);

            if (isCoupon != true) PrefUtils.putIntPreference(appContext, "badge_coupon", 0);

            // Blanking these titles and the call number skips every default row below, since the
            // menu has already supplied its own rows.
            txt_news = "";
            txt_push = "";
            new_cscall = "";
            txt_coupon = "";
        } else if (new_settings_links.equals("") == false) {
            String[] split_new_settings_links = new_settings_links.split(Pattern.quote("{|}"));

            for (int i = 0; i < split_new_settings_links.length; i++) {
                if (split_new_settings_links[i].equals("")) continue;
                // The -1 limit keeps trailing empty fields, so "Title{}" yields two parts with an
                // empty second one rather than a single part.
                String[] parts = split_new_settings_links[i].split(Pattern.quote("{}"), -1);

                if (i == 0) {
                    if (parts[0].equals("default") == false) txt_news = parts[0];
                } else if (i == 1) {
                    if (parts[0].equals("N")) txt_coupon = "";
                    else if (parts[0].equals("Y") != true) txt_coupon = parts[0];
                } else if (parts[0].equals("") == false && parts[1].equals("") == false) {
                    break;
                }
            }
        } else {
            // With neither menu source stored, the coupon row is hidden, while the news, push and
            // customer-centre rows keep their defaults.
            txt_coupon = "";
        }

        //섹션 넣기
        if (txt_news.equals("") == false || txt_coupon.equals("") == false || new_cscall.equals("") == false) {
            // This leading section is added only if news, coupon or customer-centre rows follow; a
            // push title alone does not trigger it.
            map = new HashMap<String, String>();
            map.put("type", "section");
            map.put("list", "");
            adapter.addItem(map);
        }

        if (txt_news.equals("") == false) {
            map = new HashMap<String, String>();
            map.put("type", "news");
            map.put("list", txt_news);
            map.put("new", (newsBadge > 0) ? "1" : "0");
            adapter.addItem(map);
        }

        if (txt_push.equals("") == false) {
            map = new HashMap<String, String>();
            // The feed row uses type "pms", which keeps it apart from the "push" toggle row added
            // later.
            map.put("type", "pms");
            map.put("list", txt_push);
            map.put("new", (pushBadge > 0) ? "1" : "0");
            adapter.addItem(map);
        }

        if (txt_coupon.equals("") == false) {
            map = new HashMap<String, String>();
            map.put("type", "coupon");
            map.put("list", txt_coupon);
            map.put("new", (couponBadge > 0) ? "1" : "0");
            adapter.addItem(map);
        }

        // The default customer-centre row shows the "cscall" number in bold; the click handler
        // still chooses web, main or dialer by the number's prefix.
        if (new_cscall.equals("") == false) {
            map = new HashMap<String, String>();
            map.put("type", "cscenter");
            map.put("list", getString(StringIds.cscenter) + " &nbsp; &nbsp; &nbsp; <b>" + new_cscall + "</b>");
            map.put("call", new_cscall);
            adapter.addItem(map);
        }

        // A section always separates the content rows from the account and push settings.
        map = new HashMap<String, String>();

        map.put("type", "section");
        map.put("list", "");
        adapter.addItem(map);

        // The login row exists only when the app uses its own login. Its type and title follow
        // isLoggedIn and are refreshed by updateMenuItems.
        if(AppUtil.usesAppLogin(getApplicationContext()) == true) {
            String txt_login = (isLoggedIn == false) ? getString(StringIds.login) : getString(StringIds.logout);
            map = new HashMap<String, String>();
            map.put("type", (isLoggedIn == false) ? "login" : "logout");
            map.put("list", txt_login);
            adapter.addItem(map);
        }

        // No click branch handles the push toggle row; its "on" flag reflects pushEnabled and is
        // refreshed on resume.
        map = new HashMap<String, String>();
        map.put("type", "push");
        map.put("list", getString(StringIds.setting_push));
        map.put("on", (pushEnabled == true) ? "1" : "0");
        adapter.addItem(map);

        // Link rows need at least three "settings_links" entries, because the first two hold the
        // news and coupon settings read earlier.
        if (new_settings_links.equals("") == false) {
            String[] split_new_settings_links = new_settings_links.split(Pattern.quote("{|}"));

            if (split_new_settings_links.length > 2) {
                map = new HashMap<String, String>();
                map.put("type", "section");
                map.put("list", "");
                adapter.addItem(map);

                String imgName = "";
                int img_num = 1;
                // Each link row gets an icon name from its URL. Known site addresses map to fixed
                // names, order-list paths map to "delivery", and anything else gets "link1"
                // through "link4" in turn. Entries with an empty title or link are skipped.
                for (int i = 2; i < split_new_settings_links.length; i++) {
                    if (split_new_settings_links[i].equals("")) continue;
                    String[] parts = split_new_settings_links[i].split(Pattern.quote("{}"), -1);

                    if (parts[0].equals("") || parts[1].equals("")) continue;

                    if (parts[1].contains("facebook.com")) imgName = "facebook";
                    else if (parts[1].contains("twitter.com")) imgName = "twitter";
                    else if (parts[1].contains("kakao.com")) imgName = "kakaostory";
                    else if (parts[1].contains("instagram.com")) imgName = "instagram";
                    else if (parts[1].contains("blog") || parts[1].contains("tistory.com")) imgName = "blog";
                    else if (parts[1].contains("myshop/order/list") || parts[1].contains("m/order_list") || parts[1].contains("myp/orderlist"))
                        imgName = "delivery";
                    else imgName = "link" + img_num++;
                    // The generic counter wraps after four: five generic links get link1, link2,
                    // link3, link4 and link1 again.
                    if (img_num > 4) img_num = 1;

                    map = new HashMap<String, String>();
                    map.put("type", "link");
                    map.put("icon", imgName);
                    map.put("list", parts[0]);
                    map.put("link", parts[1]);
                    adapter.addItem(map);
                }
            }
        }

        map = new HashMap<String, String>();
        map.put("type", "section");
        map.put("list", "");
        adapter.addItem(map);

        //# 언어설정
        if(PrefUtils.getStringPreference(appContext, "app_lang", "").equals("") == false) {
            // The language row appears only when "app_lang" is stored. Its subtitle names the
            // current short language code from this table, and a code missing from the table gives
            // a null subtitle.
            HashMap<String, String> langTxtMap = new HashMap<String, String>();
            langTxtMap.put("ko", "한국어");
            langTxtMap.put("en", "English");
            langTxtMap.put("ja", "日本語");
            langTxtMap.put("zh", "简体中文");
            langTxtMap.put("tw", "繁體中文");
            langTxtMap.put("vi", "Tiếng Việt");
            String cur_lang = AppUtil.getLanguageShort(appContext);
            map = new HashMap<String, String>();
            map.put("type", "lang");
            map.put("list", getString(StringIds.langset));
            map.put("subtxt", langTxtMap.get(cur_lang));
            adapter.addItem(map);
            map = new HashMap<String, String>();
            map.put("type", "section");
            map.put("list", "");
            adapter.addItem(map);
        }

        // The version row's subtitle follows AppUtil.isUpdateAvailable on the installed and stored
        // update versions; the same test decides what a tap does in checkVersion.
        String txtVersion = getString((AppUtil.isUpdateAvailable(appVersion, latestVersion)) ? StringIds.version_newupdate : StringIds.version_latest);
        map = new HashMap<String, String>();
        map.put("type", "version");
        map.put("list", getString(StringIds.version_title) + " <b>" + appVersion + "</b>");
        map.put("subtxt", txtVersion);
        adapter.addItem(map);

        map = new HashMap<String, String>();
        map.put("type", "section");
        map.put("list", "");
        adapter.addItem(map);

        String public_ip = PrefUtils.getStringPreference(appContext, "public_ip", "");
        Log.d(logTag, "public_ip:" + public_ip);

        // The allow-list check compares the stored public IP, when there is one, with six fixed
        // addresses plus any comma-separated addresses in "debug_ip". Only an exact match adds the
        // debugging row, whose subtitle shows the stored build mode, defaulting to "RELEASE".
        if (!public_ip.equals("")) {
            ArrayList<String> access_ip = new ArrayList<String>();
            access_ip.add("203.0.113.10");
            access_ip.add("203.0.113.11");
            access_ip.add("203.0.113.12");
            access_ip.add("203.0.113.13");
            access_ip.add("203.0.113.14");
            access_ip.add("203.0.113.15");

            String debug_ip = PrefUtils.getStringPreference(appContext, "debug_ip", "");
            Log.d(logTag, "debug_ip:" + debug_ip);

            if (debug_ip != null) {
                String[] debugIps = debug_ip.split(Pattern.quote(","));
                for (int i = 0; i < debugIps.length; i++) {
                    access_ip.add(debugIps[i]);
                }
            }

            if (access_ip.indexOf(public_ip) >= 0) {
                // The build mode is read through ByappsApplication.getAppContext() rather than
                // through this activity.
                String app_dev = PrefUtils.getStringPreference(ByappsApplication.getAppContext(), "app_dev", "RELEASE");
                map = new HashMap<String, String>();
                map.put("type", "debug");
                map.put("list", "디버깅");
                map.put("subtxt", app_dev);
                adapter.addItem(map);
            }
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener
                (
                        new AdapterView.OnItemClickListener() {
                            // Dispatches on the row's "type". Feed rows open server pages in
                            // WebviewActivity in API mode, cscenter chooses by its call target,
                            // and account, link, language, debug and version rows call the helpers
                            // below. Section and push rows match no branch. The tapped row stays
                            // highlighted until refreshListDelayed or onResume clears the
                            // selection.
                            public void onItemClick(AdapterView<?> av, View v, final int pos, long id) {
                                Log.d(logTag, "listView.setOnItemClickListener:" + adapter.getItem(pos).get("list"));
                                adapter.setSelectedPosition(pos);
                                String menuTypeStr = (String) adapter.getItem(pos).get("type");
                                Log.d(logTag, "listView.setOnItemClickListener type:" + menuTypeStr);

                                String listTitle = "";
                                String listLink = "";

                                if(menuTypeStr.equals("news") == true) {
                                    listTitle = (String) adapter.getItem(pos).get("list");
                                    listLink = AppConfig.serverUrl + "/API6.0/news_feed.php";
                                    openWebviewActivity(listTitle, listLink, true, true);
                                } else if(menuTypeStr.equals("pms") == true) {
                                    listTitle = (String) adapter.getItem(pos).get("list");
                                    listLink = AppConfig.serverUrl + "/API6.0/push_feed.php";
                                    openWebviewActivity(listTitle, listLink, true, true);
                                } else if(menuTypeStr.equals("coupon") == true) {
                                    listTitle = (String) adapter.getItem(pos).get("list");
                                    listLink = AppConfig.serverUrl + "/API6.0/app_coupon.php";
                                    openWebviewActivity(listTitle, listLink, true, true);
                                } else if(menuTypeStr.equals("cscenter") == true) {
                                    // A target starting with http opens in a web view, and one
                                    // starting with byapps goes to the main activity. Anything
                                    // else is dialled; ACTION_DIAL only pre-fills the dialer and
                                    // places no call.
                                    listLink = (String) adapter.getItem(pos).get("call");
                                    if(listLink.startsWith("http") == true) {
                                        openWebviewActivity((String) adapter.getItem(pos).get("list"), listLink, false, true);
                                    } else if(listLink.startsWith("byapps") == true) {
                                        openUrlInMain(listLink);
                                    } else {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + listLink));
                                        startActivity(dialIntent);
                                    }
                                } else if(menuTypeStr.equals("login") == true) {
                                    openLoginPage();
                                } else if(menuTypeStr.equals("logout") == true) {
                                    logout();
                                } else if(menuTypeStr.equals("link") == true) {
                                    listLink = (String) adapter.getItem(pos).get("link");
                                    handlePopMenuUrl(listLink);
                                } else if(menuTypeStr.equals("lang") == true) {
                                    openLangActivity();
                                } else if(menuTypeStr.equals("debug") == true) {
                                    openDebugActivity();
                                } else if(menuTypeStr.equals("version") == true) {
                                    checkVersion();
                                }
                            }
                        }
                );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(isSubMenuOpen == true) {
            isSubMenuOpen = false;
            RelativeLayout subViewLayout = findViewById(ViewIds.sub_view_layout);
            subViewLayout.setVisibility(View.GONE);
            return;
        }

        closeActivity();
    }

    private void openRewardOrLogin() {
        if(isMemberLoggedIn() == true) {
            String txtReward = getString(StringIds.reward_title);
            String url = AppConfig.serverUrl + "/API6.0/reward_list.php";
            openWebviewActivity(txtReward, url, true, true);
        } else {
            openLoginPage();
        }
    }

    /**
     * True only with a stored member ID and, when the app uses its own login, with isLoggedIn set
     * as well. A stored ID with app login off counts as logged in; an empty ID never does.
     */
    private boolean isMemberLoggedIn() {
        String memberId = PrefUtils.getStringPreference(appContext, "byappsID", "");
        return (memberId.equals("") == false && (AppUtil.usesAppLogin(appContext) == false || isLoggedIn == true)) ? true : false;
    }

    /**
     * If an update is available, this shows a yes/no dialog whose yes opens the store listing.
     * Otherwise taps one to seven show the up-to-date toast and raise tapCount to 7. The eighth
     * tap registers the device as a tester if push is enabled and sets the count to 8, so later
     * taps only show the toast again. With push off it shows the locked toast and the count stays
     * at 7.
     */
    private void checkVersion() {
        boolean isNewVersion = AppUtil.isUpdateAvailable(appVersion, latestVersion);
        if (isNewVersion == true) {
            updateDialog = new MessageDialog(appContext
                    , getString(StringIds.notice)
                    , String.format(getString(StringIds.version_update_msg), latestVersion)
                    , Gravity.CENTER
                    , getString(android.R.string.yes)
                    , getString(android.R.string.no)
                    , new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String packagename = PrefUtils.getStringPreference(appContext, "packagename", "");
                    if (packagename.equals("")) packagename = appContext.getPackageName();

                    if (packagename.equals("byapps")) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appstore.example/market/?id=YOUR_APP_ID"));
                        startActivity(storeIntent);
                    } else {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
                        startActivity(storeIntent);
                    }
                    updateDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            }
            );
            updateDialog.show();
        } else {
            if(tapCount == 7) {
                if(PrefUtils.getBooleanPreference(appContext, "pushEnable", false) == true) {
                    tapCount++;
                    registerTester();
                } else {
                    Toast.makeText(appContext, getString(StringIds.lock_develop_mode), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                tapCount++;
                Toast.makeText(appContext, getString(StringIds.version_latest),Toast.LENGTH_SHORT).show();
            }
        }
        // The row highlight is cleared 300 ms later in every case, because the dialog and toasts
        // leave the user on this screen.
        refreshListDelayed();
    }

    /**
     * Every exit goes through here so the closing transition plays; overridePendingTransition is
     * called right after finish, as Android expects.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(AttrIds.closeEnter, AttrIds.closeExit);
    }

    private void openDebugActivity() {
        Intent intent = new Intent(appContext, SettingsDebugActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(AttrIds.openEnter, AttrIds.openExit);
    }

    private void openLangActivity() {
        Intent intent = new Intent(appContext, LangSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(AttrIds.openEnter, AttrIds.openExit);
    }

    /**
     * Does nothing unless "shop_logout_url" is stored. Otherwise it removes the member ID and shop
     * session preferences, then hands the logout URL to the main activity, and this screen closes.
     */
    private void logout() {
        String url = PrefUtils.getStringPreference(appContext, "shop_logout_url", "");
        if(url.equals("")) url = "";
        if(url.equals("") == false) {
            PrefUtils.removePreference(appContext, "byappsID");
            PrefUtils.removePreference(appContext, "shop_key");
            PrefUtils.removePreference(appContext, "shop_token");
            PrefUtils.removePreference(appContext, "shop_phpsessid");
            PrefUtils.removePreference(appContext, "shop_phpsessverify");
            PrefUtils.removePreference(appContext, "shop_host");
            PrefUtils.removePreference(appContext, "shop_client_id");
            PrefUtils.removePreference(appContext, "shop_login_exe");
            PrefUtils.removePreference(appContext, "shop_login_param");
            PrefUtils.removePreference(appContext, "shop_login_key");

            // If the logout URL's text does not contain the home page host, its own host is
            // replaced by that host. Because contains is a substring test, a URL that mentions the
            // home host anywhere keeps its own host. A malformed URL throws and leaves the logout
            // URL unchanged.
            try {
                URL homeUrl = new URL(AppUtil.getHomeUrl(appContext));
                String host = homeUrl.getHost();
                if(url.contains(host) == false) {
                    URL parsedUrl = new URL(url);
                    url = url.replace(parsedUrl.getHost(), host);
                }
            } catch (Exception e) {}

            // A returnUrl query parameter is extracted and passed separately as the second
            // argument; without one, an empty string is passed.
            if(url.contains("returnUrl") == true) {
                Uri uri = Uri.parse(url);
                openMainWithUrl(url, uri.getQueryParameter("returnUrl"));
            } else {
                openMainWithUrl(url, "");
            }
        }
    }

    private void openUrlInMain(String url) {
        openMainWithUrl(url, "");
    }

    /**
     * Relies on MainActivity's static appContext holding a live MainActivity. The URL goes to its
     * handleUrl, and this screen then closes.
     */
    private void openMainWithUrl(String url, String returnUrl) {
        ((MainActivity)MainActivity.appContext).handleUrl(url, returnUrl);
        closeActivity();
    }

    /**
     * The title and URL are passed as extras along with the isApi and isTopbar flags, a
     * fromSettings marker and the side animation name.
     */
    private void openWebviewActivity(String title, String url, boolean isApi, boolean isTopbar) {
        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("isApi", isApi);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("fromSettings", true);
        intent.putExtra("ani", "side");
        startActivity(intent);
        overridePendingTransition(AttrIds.openEnter, AttrIds.openExit);
    }

    private void handlePopMenuUrl(String url_menu) {
        Log.d(logTag, "go_popmenu:" + url_menu);
        if (url_menu.startsWith("byapps://") == true) {
            openUrlInMain(url_menu);
        } else if (url_menu.startsWith("safari://") == true) {
            url_menu = url_menu.replaceFirst("safari://", "http://");
            Intent intent_url = new Intent(Intent.ACTION_VIEW, Uri.parse(url_menu));
            startActivity(intent_url);
        } else {
            Intent intent = new Intent(appContext, WebviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("url", url_menu);
            intent.putExtra("isApi", false);
            intent.putExtra("isTopbar", false);
            intent.putExtra("isBottom", true);
            intent.putExtra("url", url_menu);
            intent.putExtra("fromSettings", true);
            intent.putExtra("ani", "side");
            startActivity(intent);
            overridePendingTransition(AttrIds.openEnter, AttrIds.openExit);
        }
    }

    private void refreshListDelayed() {
        // Handler() binds to the calling thread's looper, the main thread here, so the selection
        // reset runs on the UI thread after 300 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                adapter.setSelectedPosition(-1);
            }
        }, 300);
    }

    /**
     * Posts the app, device and member identifiers as form fields to the register_tester endpoint.
     * If the reply has a "result" array whose first object has both code and msg, the msg is shown
     * as a toast. Malformed JSON is only printed, and network errors are ignored.
     */
    private void registerTester() {
        final String appUID = PrefUtils.getStringPreference(appContext, "app_uid","");
        final String deviceUID = PrefUtils.getStringPreference(appContext, "device_id","");
        final String byappsID = PrefUtils.getStringPreference(appContext, "byappsID","");
        final String appLang = AppUtil.getLanguageShort(appContext);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.serverUrl + "/API6.0/register_tester.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String jsonData) {
                        try {
                            JSONArray jsonArray;

                            JSONObject rootObject = new JSONObject(jsonData);
                            jsonArray = rootObject.getJSONArray("result");

                            JSONObject jsonobject = jsonArray.getJSONObject(0);

                            if (jsonobject.has("code") && jsonobject.has("msg")) {
                                String msgStr = jsonobject.getString("msg");
                                Toast.makeText(appContext, msgStr, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                })
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this on a worker thread before delivery; the Set-Cookie header is
                // saved so that getHeaders sends it back on later requests.
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The stored cookie is sent only when it is non-empty.
                if (AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("") == false) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }

                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUID);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("app_ver", AppUtil.getAppVersion(appContext));
                params.put("device_id", deviceUID);
                params.put("mem_id", byappsID);
                params.put("device_name", Build.MODEL);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };

        RequestQueueHolder.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Re-reads the push flag, badge counts and points from preferences, then refreshes the banner
     * and the affected rows; onResume calls it.
     */
    private void loadBadges() {
        pushEnabled = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        newsBadge = PrefUtils.getIntPreference(appContext, "badge_news", 0);
        couponBadge = PrefUtils.getIntPreference(appContext, "badge_coupon", 0);
        pushBadge = PrefUtils.getIntPreference(appContext, "badge_push", 0);

        updateAppPoint();
        updateMenuItems();
    }

    /**
     * Rewrites only news, pms, coupon, login/logout and push rows in place and hands each back
     * through adapter.setItem; the continue skips other rows. A login row becomes a logout row,
     * title included, once isLoggedIn is true.
     */
    private void updateMenuItems() {
        for(int i = 0; i < adapter.getCount(); i++) {
            HashMap<String, String> map = adapter.getItem(i);
            if(map.get("type").equals("news") == true) {
                map.put("new", (newsBadge > 0) ? "1" : "0");
            } else if(map.get("type").equals("pms") == true) {
                map.put("new", (pushBadge > 0) ? "1" : "0");
            } else if(map.get("type").equals("coupon") == true) {
                map.put("new", (couponBadge > 0) ? "1" : "0");
            } else if(map.get("type").equals("login") == true || map.get("type").equals("logout") == true) {
                map.put("type", (isLoggedIn == false) ? "login" : "logout");
                map.put("list", getString((isLoggedIn == false) ? StringIds.login : StringIds.logout));
            } else if(map.get("type").equals("push") == true) {
                map.put("on", (pushEnabled == true) ? "1" : "0");
            } else continue;

            adapter.setItem(map, i);
        }
    }

    /**
     * Shows the login prompt when there is no member ID, or when app login is in use and
     * isLoggedIn is false; in that case the value text is left as it was. Otherwise the title
     * shows the reward label and the value the grouped points, so 1234567 becomes "1,234,567 PT".
     */
    private void updateAppPoint() {
        String byappsID = PrefUtils.getStringPreference(appContext, "byappsID", "");
        int apppoint = PrefUtils.getIntPreference(appContext, "apppoint", 0);

        TextView pointTitleText = findViewById(ViewIds.point_title);
        TextView pointValueText = findViewById(ViewIds.point_value);

        if(byappsID.equals("") == true || (AppUtil.usesAppLogin(appContext) == true && isLoggedIn != true)) {
            String strPoint = getString(StringIds.point_tx_login) + "   - ";
            pointTitleText.setText(strPoint);
        } else {
            String txt_reward = getString(StringIds.reward_title);
            txt_reward += "   - ";
            pointTitleText.setText(txt_reward);
            DecimalFormat dec = new DecimalFormat("#,###");
            String strPoint = dec.format( apppoint ) + " PT";
            pointValueText.setText(strPoint);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any leftover highlight and reloads state that screens opened from here may have
        // changed.
        if (adapter != null) {
            adapter.setSelectedPosition(-1);
            loadBadges();
        }

        if(pendingUrl.equals("") != true) {
            openUrlInMain(pendingUrl);
        }
    }

    /**
     * A fixed sign-in page is loaded by the main activity, and this screen closes.
     */
    public void openLoginPage() {
        Log.d("gpgom>>", "ok");

        openUrlInMain("https://mall.shop.example/sign-in");
    }

    /**
     * Public entry point that opens the notification settings screen with the usual forward
     * transition.
     */
    public void openNotiSettings() {
        Intent intent = new Intent(appContext, NotiSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(AttrIds.openEnter, AttrIds.openExit);
    }

    /**
     * Each call replaces noticeDialog with a new single-button dialog that dismisses itself when
     * its button is pressed.
     */
    public void showMessageDialog(Context context, String message) {
        noticeDialog = new MessageDialog(context
                , context.getString(StringIds.notice)
                , message
                , ""
                , Gravity.CENTER
                , context.getString(android.R.string.yes)
                , new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });

        noticeDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the notification permission screen
        if(requestCode == 2001) {
            // Only a channel that is now enabled changes anything. The preference is set, the main
            // activity receives push state "1" through sendPushStateFrom, and an open notice
            // dialog is closed. A channel that is still disabled leaves everything as it was.
            if(AppUtil.isNotificationChannelEnabled(this, "message") == true) {
                PrefUtils.putBooleanPreference(this, "pushEnable", true);
                ((MainActivity)MainActivity.appContext).sendPushStateFrom("", "1", this);

                if(noticeDialog != null && noticeDialog.isShowing()) noticeDialog.dismiss();
            }
        }
    }
}
