/*
 * Debug screen for choosing which server environment the app uses: RELEASE, ALPHA, DEV2 or DEV.
 * onCreate colors the status bar and header from stored style preferences, then builds a list of
 * server rows between two empty section rows and marks the stored "app_dev" code as on. Tapping a
 * row that is not on highlights it and asks for confirmation. Yes stores the code, clears the
 * application's push-state JSON and restarts the app; no clears the highlight after a delay. The
 * static appContext points at the live instance and is cleared on destroy.
 */
package com.renlavel.ltcsmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.ColorIds;
import app.landing.DrawableIds;
import app.landing.LayoutIds;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.SelectableListAdapter;
import app.landing.StringIds;
import app.landing.ViewIds;

public class SettingsDebugActivity extends androidx.appcompat.app.AppCompatActivity {

    private String logTag = "*>SettingsDebugActivity";
    private SelectableListAdapter settingsAdapter;
    private ListView listView;
    /**
     * Set in onCreate and used as the dialog and adapter context. onDestroy clears it only while
     * it still refers to the instance being destroyed, so a newer instance's reference is kept.
     */
    public static Context appContext;
    private MessageDialog confirmDialog;

    private void showConfirmDialog(final String code) {
        confirmDialog = new MessageDialog(appContext, getString(StringIds.alertTitle), getString(StringIds.changeServerMessage), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ByappsApplication) getApplication()).pushStateJson = "";
                // The new code is stored before the restart, so the relaunched app reads the
                // chosen environment.
                PrefUtils.putStringPreference(ByappsApplication.getAppContext(), "app_dev", code);
                confirmDialog.dismiss();
                AppUtil.restartApp();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelection();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void resetSelection() {
        // Clears the highlight 300 ms later instead of immediately. Position -1 means no row is
        // selected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                settingsAdapter.setSelectedPosition(-1);
            }
        }, 300);
    }

    public void closeDebugScreen() {
        finish();
        overridePendingTransition(AttrIds.sideCloseEnter, AttrIds.sideCloseExit);
    }

    @Override
    public void onBackPressed() {
        closeDebugScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String statusSet = PrefUtils.getStringPreference(SettingsDebugActivity.this, "status_set", "");
        // The stored style is "|"-separated; its first field is the status bar color, and black is
        // used when nothing is stored.
        String color = statusSet.equals("") ? "#000000" : statusSet;
        String[] colorArr = color.split(Pattern.quote("|"));

        if (!AppConfig.allowRotation)  {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A custom title must be requested before setContentView, and its layout is set with
        // setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(Color.parseColor(colorArr[0]));

        // A light status bar color switches the status bar icons to dark so they stay visible.
        if (AppUtil.isLightColor(colorArr[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(LayoutIds.activitySettingsDebug);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.customTitle);

        appContext = this;

        RelativeLayout headerLayout = findViewById(ViewIds.headerLayout);

        TextView headerTextView = findViewById(ViewIds.headerTitle);
        headerTextView.setText("DEBUG");

        listView = findViewById(ViewIds.settingsList);
        settingsAdapter = new SelectableListAdapter(appContext);

        TextView adminLinkText = findViewById(ViewIds.adminLink);
        adminLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appId = "YOUR_APP_ID";
                String androidId = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // The link opens only when both the app id and the device's ANDROID_ID are
                // non-empty. Both go into the query string of an admin page that is shown in the
                // in-app web view with a top bar.
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(androidId)) {
                    String adminUrl = "https://admin.appbuilder.example/myapps/apps/detail.php?app_id=" + appId + "&app_udid=" + androidId;

                    Intent intent = new Intent(SettingsDebugActivity.this, WebviewActivity.class);
                    intent.putExtra("isApi", false);
                    intent.putExtra("isTopbar", true);
                    intent.putExtra("url", adminUrl);
                    startActivity(intent);
                    overridePendingTransition(AttrIds.sideOpenEnter, AttrIds.sideOpenExit);
                }
            }
        });

        String navi_set = PrefUtils.getStringPreference(appContext, "navi_set", "");

        if (navi_set.equals("")) {
            // Without a stored navigation color, the first field of the tab style is used; with
            // the default value this is "#ffffff".
            String tabStyle = PrefUtils.getStringPreference(appContext, "tabstyle", "#ffffff|default_2");
            String[] tabStyleArr = tabStyle.split(Pattern.quote("|"));
            navi_set = tabStyleArr[0];
        }

        ImageButton closeButton = findViewById(ViewIds.headerCloseButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDebugScreen();
            }
        });

        // A dark header color switches the title text and close button to their alternate color
        // and background.
        if (!AppUtil.isLightColor(navi_set)) {
            headerTextView.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.headerText));
            closeButton.setBackgroundResource(DrawableIds.closeButtonBackground);
        }

        if (navi_set.equals("default")) {
             navi_set = "#ffffff";
        }

        // Prefixing alpha 1A turns "#3366cc" into "#1A3366cc", the same color at about 10%
        // opacity, for the row highlight.
        settingsAdapter.setHighlightColor(navi_set.replace("#", "#1A"));

        // White uses the header drawable, and any other value is parsed as a color.
        if (navi_set.equals("#ffffff")) {
            headerLayout.setBackgroundResource(DrawableIds.headerBackground);
        } else {
            headerLayout.setBackgroundColor(Color.parseColor(navi_set));
        }

        HashMap<String, String> map;

        map = new HashMap<String, String>();
        map.put("type", "section");
        map.put("list", "");
        settingsAdapter.addItem(map);

        String appDev = PrefUtils.getStringPreference(appContext, "app_dev", "RELEASE");

        map = new HashMap<String, String>();
        map.put("RELEASE", "RELEASE");
        map.put("ALPHA", "ALPHA");
        map.put("DEV2", "DEV2");
        map.put("DEV", "DEV");

        // HashMap gives no fixed key order, so the order of the four server rows is not fixed.
        // Each row is on only when its code equals the stored one, which defaults to RELEASE.
        for (String key : map.keySet()) {
            HashMap<String, String> settingsMap = new HashMap<String, String>();
            settingsMap.put("type", "list");
            settingsMap.put("list", map.get(key));
            settingsMap.put("code", key);

            if (appDev.equals(key)) {
                settingsMap.put("on", "1");
            } else {
                settingsMap.put("on", "0");
            }

            settingsAdapter.addItem(settingsMap);
        }

        map = new HashMap<String, String>();
        map.put("type", "section");
        map.put("list", "");
        settingsAdapter.addItem(map);

        listView.setAdapter(settingsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                final Map<String,String> row = settingsAdapter.getItem(position);
                String type = row.get("type");

                // Section rows and the row already on ignore taps. Any other server row is
                // highlighted before the confirmation dialog appears.
                if (type.equals("list")) {

                    String on = row.get("on");

                    if (!on.equals("1")) {

                        String code = row.get("code");

                        settingsAdapter.setSelectedPosition(position);

                        showConfirmDialog(code);

                    }
                }
            }
        });

        // Clears any row highlight 300 ms after the screen is built.
        resetSelection();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appContext == this) appContext = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list when the screen returns to the foreground.
        settingsAdapter.notifyDataSetChanged();
    }
}
