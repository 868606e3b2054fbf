/*
 * Builds the notification settings screen as a list of toggle rows fed into
 * NotiSettingsListAdapter. onCreate applies the saved locale, status bar colour and navigation bar
 * styling, then adds a separator and the master push row. After that, server categories come
 * either from the JSON cached in the application's pushStateJson or from a push_state.php request,
 * and applySettingsJson turns them into rows. addPsRows then appends the four local ps1–ps4
 * toggles, and the network error path appends them too. updateSetting edits one entry in the same
 * cached JSON and forwards the change to MainActivity, so the cache is shared state between
 * loading and toggling.
 */
package com.renlavel.ltcsmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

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
import app.landing.NotiSettingsListAdapter;
import app.landing.StringIds;
import app.landing.ViewIds;

@SuppressLint("NewApi")
public class NotiSettingsActivity extends AppCompatActivity {
    /**
     * Set in onCreate to this activity, and every preference read in the other methods goes
     * through it. Those methods therefore assume onCreate has already run.
     */
    public static Context appContext;
    private ListView settingsList;
    private NotiSettingsListAdapter settingsAdapter;
    /**
     * Read from the "pushEnable" preference with a default of false, and used only for the initial
     * state of the push row.
     */
    private boolean pushEnabled;
    private MessageDialog settingsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty value must be a language and a country joined by an underscore, for example
        // "ko_KR" gives Locale("ko", "KR"). A value with no underscore throws at localeParts[1].
        String localeCode = PrefUtils.getStringPreference(this, "set_lang", "");
        if(!localeCode.equals("")) {
            String[] localeParts = localeCode.split("_");
            Locale locale = new Locale(localeParts[0], localeParts[1]);
            Locale.setDefault(locale);
            Configuration localeConfig = new Configuration();
            localeConfig.setLocale(locale);
            getResources().updateConfiguration(localeConfig, getResources().getDisplayMetrics());
        }

        //상태바 제어
        String status_set = PrefUtils.getStringPreference(this, "status_set", "");
        if(status_set.equals("")) status_set = "#000000";
        // Pattern.quote is needed because split takes a regex, where "|" means alternation. For
        // "#123456|x", status_arr[0] is "#123456", and only that first field is used below.
        String[] status_arr = status_set.split(Pattern.quote("|"));
        if(!AppConfig.allowRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this call has to stay ahead of the layout call.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(status_arr[0]));
        // The light-status-bar flag (dark icons) is set only when the colour is light.
        if(AppUtil.isLightColor(status_arr[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(LayoutIds.activityNotiSettings);
        // Installs the custom title layout after the content is set, and the nav bar, title and
        // back button looked up below come from it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.settingsTitleBar);

        appContext = NotiSettingsActivity.this;

        final RelativeLayout nav = findViewById(ViewIds.navBar);
        final TextView title = findViewById(ViewIds.navTitle);
        title.setText(getString(StringIds.settingsTitle));

        settingsList = findViewById(ViewIds.settingsList);

        settingsAdapter = new NotiSettingsListAdapter(this);

        pushEnabled = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);

        String navColor = PrefUtils.getStringPreference(appContext, "navi_set", "");
        // Falls back to the first field of "tabstyle", whose default "#ffffff|default_2" yields
        // "#ffffff".
        if(navColor.equals("")) navColor = PrefUtils.getStringPreference(appContext, "tabstyle", "#ffffff|default_2").split(Pattern.quote("|"))[0];

        ImageButton back = findViewById(ViewIds.backButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });

        // Computed before "default" is mapped to white. A dark colour switches the title text and
        // back button to their on-dark variants.
        Boolean lightColor = AppUtil.isLightColor(navColor);

        if(!lightColor) {
            title.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.navTitleOnDark));
            back.setBackgroundResource(DrawableIds.backButtonOnDark);
        }

        // Both "default" and "#ffffff" use the drawable background. Any other value must be a
        // colour string that Color.parseColor accepts, or it throws.
        if(navColor.equals("default")) navColor = "#ffffff";
        if(navColor.equals("#ffffff")) {
            nav.setBackgroundResource(DrawableIds.navBackground);
        } else {
            nav.setBackgroundColor(Color.parseColor(navColor));
        }

        // Rows are raw maps with the keys type, list (the title), desc and on ("1" or "0"). A
        // "section" row with an empty list acts as a group separator.
        HashMap row = new HashMap();
        row.put("type", "section");
        row.put("list", "");
        settingsAdapter.addItem(row);

        row = new HashMap();
        row.put("type", "push");
        row.put("list", getString(StringIds.pushTitle));
        row.put("desc", getString(StringIds.pushDesc));
        row.put("on", pushEnabled ? "1" : "0");
        settingsAdapter.addItem(row);
        settingsList.setAdapter(settingsAdapter);

        // pushStateJson caches the push_state.php answer. When it is non-empty, the cached
        // JSON is rebuilt without a network call. Each applySettingsJson call appends rows to the
        // adapter.
        String cachedSettings = ((ByappsApplication)getApplication()).pushStateJson;
        // With a cached answer the screen is built at once. Otherwise the rows after the push row
        // appear only when the request completes.
        if(!cachedSettings.equals("")) {
            applySettingsJson(cachedSettings);
        } else {
            requestSettings();
        }
    }

    /**
     * POSTs a form to push_state.php carrying the device, member, push agreement and language
     * values read from preferences at call time. A non-empty body goes to applySettingsJson. An
     * empty body adds no further rows, not even the local ps rows.
     */
    private void requestSettings() {
        final String appUid = PrefUtils.getStringPreference(appContext, "app_uid", "");
        final String deviceId = PrefUtils.getStringPreference(appContext, "device_id", "");
        final String byappsId = PrefUtils.getStringPreference(appContext, "byappsID", "");
        final boolean pushEnable = PrefUtils.getBooleanPreference(appContext, "pushEnable", false);
        final String appLang = AppUtil.getLanguageShort(appContext);

        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.serverUrl + "/API6.0/push_state.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (!result.equals("")) {
                    applySettingsJson(result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without the server's categories, the local toggles are still shown.
                Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG).show();
                // On failure only the separator and the four local rows are added, and nothing is
                // cached, so the next onCreate requests again.
                addPsRows();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Set-Cookie from this response is stored and replayed by getHeaders on later
                // requests. A response without the header keeps the stored cookie.
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // The form content type matches the body Volley builds from getParams.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // A Cookie header is sent only when a non-empty cookie was stored from an earlier
                // response.
                if(!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals(""))
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("op", "state");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("device_id", deviceId);
                params.put("push_agree", pushEnable ? "1":"0");
                params.put("mem_id", byappsId);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        // The request goes through the shared singleton queue. Volley delivers both listeners on
        // the main thread, so they can add adapter rows directly.
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * The raw response is cached in pushStateJson before parsing. A body that fails to parse is
     * dropped from the cache, so the next onCreate fetches it again.
     */
    private void applySettingsJson(String result) {
        ((ByappsApplication)getApplication()).pushStateJson = result;

        // This separator is added before parsing, so it appears even when the JSON turns out to be
        // invalid.
        HashMap row = new HashMap ();
        row.put("type", "section");
        row.put("list", "");
        settingsAdapter.addItem(row);

        try {
            // Expected shape: an object whose keys are row types, each mapping to an object with
            // title, desc and an optional on. For
            // {"event":{"title":"Events","desc":"d","on":"1"}}, one row of type "event" is added
            // in the on state.
            JSONObject resultJson = new JSONObject(result);

            @SuppressWarnings("unchecked")
            Iterator<String> it = resultJson.keys();
            String type;

            while(it.hasNext()) {
                type = it.next();
                JSONObject item = resultJson.getJSONObject(type);
                // Only the string "1" counts as on. A missing "on" or any other value gives off.
                boolean isOn = (item.has("on") && item.getString("on").equals("1"));
                // For these two types the server's value is ignored. The local "ps_" preference
                // decides, defaulting to true, and the row is forced off when
                // AppUtil.isPsSupported reports the type unsupported.
                if(type.equals("retarget") || type.equals("reminder")) {
                    isOn = PrefUtils.getBooleanPreference(appContext, "ps_" + type, true);
                    if(!AppUtil.isPsSupported(appContext, type)) isOn = false;
                }

                row = new HashMap();
                row.put("type", type);
                row.put("list", item.getString("title"));
                row.put("desc", item.getString("desc"));
                row.put("on", isOn ? "1" : "0");
                settingsAdapter.addItem(row);
                // Each server row's final state is mirrored into the "ps_"+type preference, so the
                // preferences follow the screen.
                PrefUtils.putBooleanPreference(appContext, "ps_" + type, isOn);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            ((ByappsApplication)getApplication()).pushStateJson = "";
        }

        // The local rows are appended after the server rows whether or not parsing succeeded.
        addPsRows();
    }

    /**
     * Adds a separator and then four rows of type ps1 to ps4, each with an empty description.
     * Their states come from preferences that default to off.
     */
    private void addPsRows () {
        Boolean ps1 = PrefUtils.getBooleanPreference(appContext, "ps1", false);
        Boolean ps2 = PrefUtils.getBooleanPreference(appContext, "ps2", false);
        Boolean ps3 = PrefUtils.getBooleanPreference(appContext, "ps3", false);
        Boolean ps4 = PrefUtils.getBooleanPreference(appContext, "ps4", false);

        HashMap row = new HashMap();
        row.put("type", "section");
        row.put("list", "");
        settingsAdapter.addItem(row);

        row = new HashMap();
        row.put("type", "ps1");
        row.put("list", getString(StringIds.ps1Title));
        row.put("desc", "");
        row.put("on", ps1 ? "1" : "0");
        settingsAdapter.addItem(row);

        row = new HashMap();
        row.put("type", "ps2");
        row.put("list", getString(StringIds.ps2Title));
        row.put("desc", "");
        row.put("on", ps2 ? "1" : "0");
        settingsAdapter.addItem(row);

        row = new HashMap();
        row.put("type", "ps3");
        row.put("list", getString(StringIds.ps3Title));
        row.put("desc", "");
        row.put("on", ps3 ? "1" : "0");
        settingsAdapter.addItem(row);

        row = new HashMap();
        row.put("type", "ps4");
        row.put("list", getString(StringIds.ps4Title));
        row.put("desc", "");
        row.put("on", ps4 ? "1" : "0");
        settingsAdapter.addItem(row);
    }

    /**
     * overridePendingTransition runs right after finish so the close animation replaces the
     * default one.
     */
    public void closeWithAnimation() {
        finish();
        overridePendingTransition(AttrIds.pageCloseEnter, AttrIds.pageCloseExit);
    }

    /**
     * Shows a one-button dialog titled with the app name. The dialog is kept in a field so that
     * the button's listener can dismiss that same instance.
     */
    @SuppressWarnings("deprecation")
    public void showSettingDialog(Context context, String msg) {
        settingsDialog = new MessageDialog(context, context.getString(StringIds.appName), msg, "", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, context.getString(android.R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog.dismiss();
            }
        });
        settingsDialog.show();
    }

    /**
     * Parses the cached JSON, sets "on" on the entry whose key equals type, and stores the
     * re-serialised JSON back as the cache. It then reports the change through MainActivity's
     * static context, for example type "event" with on "0". If no key matches, the cache is
     * rewritten unchanged and the change is still reported.
     */
    public void updateSetting (String type, String on) {
        String cachedSettings = ((ByappsApplication)getApplication()).pushStateJson;
        try {
            // pushStateJson must hold the JSON cached by applySettingsJson. If it does not parse,
            // the catch skips both the cache update and sendPushState.
            JSONObject resultJson = new JSONObject(cachedSettings);
            Iterator<String> it = resultJson.keys();
            String itemType;
            while(it.hasNext()) {
                itemType = it.next();
                JSONObject item = resultJson.getJSONObject(itemType);
                if(itemType.equals(type)) {
                    item.put("on", on);
                    resultJson.put(itemType, item);
                    break;
                }
            }
            ((ByappsApplication)getApplication()).pushStateJson = resultJson.toString();
            ((MainActivity)MainActivity.appContext).sendPushState(type, on);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        closeWithAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return, so the toggles reflect any changes in the adapter's data.
        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
