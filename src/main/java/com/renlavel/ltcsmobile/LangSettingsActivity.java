/*
 * Shows the app's supported languages and switches the app language after the user confirms.
 * onCreate applies the stored locale, status bar colour and custom title bar. It then builds a
 * list of section and language rows from the "app_lang" preference and marks the current language
 * with "on" = "1". Tapping a different language highlights its row and opens a yes/no dialog. Yes
 * clears the application's push state string and passes the code to AppUtil.changeLanguage; no
 * clears the highlight after a short delay. The static currentContext is set in onCreate, and the
 * dialog and adapter are built with it.
 */
package com.renlavel.ltcsmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.ColorIds;
import app.landing.DrawableIds;
import app.landing.LayoutIds;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.SectionListAdapter;
import app.landing.StringIds;
import app.landing.ViewIds;

@SuppressLint("NewApi")
public class LangSettingsActivity extends AppCompatActivity {
    private ListView listView;
    private SectionListAdapter adapter;
    private MessageDialog confirmDialog;
    /**
     * Assigned to this activity in onCreate. The adapter and the confirm dialog are built from it,
     * so showLanguageConfirm can only run after onCreate has set it.
     */
    public static Context currentContext;


    /**
     * Builds and shows the yes/no dialog for langCode. The dialog is kept in confirmDialog so that
     * each button's listener can dismiss it after acting.
     */
    private void showLanguageConfirm(String langCode) {
        confirmDialog = new MessageDialog(
                currentContext,
                getString(StringIds.appTitle),
                getString(StringIds.langChangeConfirm),
                Gravity.CENTER,
                getString(android.R.string.yes),
                getString(android.R.string.no),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ByappsApplication) (getApplication())).pushStateJson = "";
                        AppUtil.changeLanguage(currentContext, langCode);
                        confirmDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining undoes the row highlight that the click handler set before
                        // opening this dialog.
                        reloadListDelayed();
                        confirmDialog.dismiss();
                    }
                }

        );
        confirmDialog.show();
    }

    /**
     * Posts a reset of the adapter's selected position to -1 (no highlighted row), 300 ms later,
     * on the current thread's looper. It runs once after the list is built and again whenever the
     * user declines a change.
     */
    private void reloadListDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setSelectedPosition(-1);
            }
        }, 300);
    }

    /**
     * Finishes with the close transition animations. The back button, system back and the
     * no-languages case in onCreate all end here.
     */
    public void closeActivity() {
        finish();
        overridePendingTransition(AttrIds.closeEnter, AttrIds.closeExit);
    }

    public void onBackPressed() {
        closeActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "set_lang" holds language and country joined by an underscore. For example, "ko_KR"
        // splits into "ko" and "KR", giving Locale("ko", "KR"). An empty value leaves the system
        // locale in place.
        String currentLanguage = PrefUtils.getStringPreference(this, "set_lang", "");

        // 언어 설정을 활성화합니다.
        if (!currentLanguage.equals("")) {
            String[] langArr = currentLanguage.split("_");
            Locale locale = new Locale(langArr[0], langArr[1]);
            Locale.setDefault(locale);

            // A fresh Configuration carrying only the locale is pushed to the resources, so the
            // getString calls below return text in that language.
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // 스테이터스바 설정을 활성화합니다.
        String statusSettings = PrefUtils.getStringPreference(this, "status_set", "");
        if (statusSettings.equals("")) {
            statusSettings = "#000000";
        }
        // "status_set" is pipe-separated and its first field is the status bar colour, with
        // "#000000" when unset. Pattern.quote is needed because split takes a regex, in which a
        // bare "|" means alternation. For example, "#336699|x" gives statusArr[0] = "#336699".
        String[] statusArr = statusSettings.split(Pattern.quote("|"));
        // 화면 방향을 고정합니다.
        if (!AppConfig.allowRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 타이틀바 설정을 활성화합니다.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag is added first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(statusArr[0]));
        // The light-status-bar flag is set only when AppUtil.isLightColor reports the color as
        // light.
        if (AppUtil.isLightColor(statusArr[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


        // The custom title feature was requested before setContentView, as Android requires, and
        // the title layout can only be installed with setFeatureInt after the content is set.
        setContentView(LayoutIds.langSettings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.customTitle);


        currentContext = this;

        // 지원언어가 없다면 이 화면을 닫습니다.
        String languageStr = PrefUtils.getStringPreference(this, "app_lang", "");
        // "app_lang" is a pipe-separated list of short codes such as "en|ko". An empty value
        // closes the screen at once, without building any views.
        String[] languageArr = languageStr.split(Pattern.quote("|"));

        if (languageStr.equals("") || languageArr.length < 1) {
            closeActivity();
        } else {


            RelativeLayout actionLayout = findViewById(ViewIds.actionBar);
            final TextView titleText = findViewById(ViewIds.titleText);
            titleText.setText(getString(StringIds.langSettingsTitle));

            ImageButton backButton = findViewById(ViewIds.backButton);
            listView = findViewById(ViewIds.listView);
            adapter = new SectionListAdapter(currentContext);

            // The bar colour comes from "navi_set". When that is empty, it comes from the first
            // pipe field of "tabstyle", whose default "#ffffff|default_2" yields "#ffffff".
            String navSettings = PrefUtils.getStringPreference(currentContext, "navi_set", "");
            if (navSettings.equals("")) {
                navSettings = PrefUtils.getStringPreference(currentContext, "tabstyle", "#ffffff|default_2");
                String[] navArr = navSettings.split(Pattern.quote("|"));

                navSettings = navArr[0];
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });
            // A dark bar colour switches the title text and back icon to their contrast variants
            // so they stay readable on it.
            if (!AppUtil.isLightColor(navSettings)) {
                titleText.setTextColor(AppUtil.getColorCompat(currentContext, ColorIds.contrastText));
                backButton.setBackgroundResource(DrawableIds.backButtonContrast);

            }

            // From here on, the value "default" is treated as white, both for the highlight colour
            // and for the bar background.
            if (navSettings.equals("default")) {
                navSettings = "#ffffff";
            }
            // The highlight colour is the bar colour with alpha "1A" inserted after "#". For
            // example, "#336699" becomes "#1A336699", which is 26 of 255 alpha, about 10% opaque.
            adapter.setSelectedColor(navSettings.replace("#", "#1A"));

            // White uses the stock action bar drawable; any other colour is parsed and painted
            // flat.
            if (navSettings.equals("#ffffff")) {
                actionLayout.setBackgroundResource(DrawableIds.actionBarDefault);
            } else {
                actionLayout.setBackgroundColor(Color.parseColor(navSettings));
            }

            // Display names keyed by the short codes that may appear in "app_lang". A code missing
            // from this map gives its row a null title.
            HashMap<String, String> nameMap = new HashMap<String, String>();
            nameMap.put("ko", "한국어");
            nameMap.put("en", "English");
            nameMap.put("ja", "日本語");
            nameMap.put("zh", "简体中文");
            nameMap.put("tw", "繁體中文");
            nameMap.put("vi", "Tiếng Việt");

            // The short code of the active language, compared with each row's code to set its "on"
            // flag.
            String currentLangShort = AppUtil.getLanguageShort(currentContext);


            HashMap<String, String> row = new HashMap<>();


            // A blank section row is placed before and after the language rows, so the first
            // language sits at adapter position 1.
            row.put("type", "section");
            row.put("list", "");
            adapter.addItem(row);


            for (int i = 0; i < languageArr.length; i++) {
                String languageName = nameMap.get(languageArr[i]);

                row = new HashMap<String, String>();
                row.put("type", "list");
                row.put("list", languageName);
                row.put("code", languageArr[i]);
                // "on" = "1" marks the active language, and the click handler ignores taps on that
                // row.
                row.put("on", currentLangShort.equals(languageArr[i]) ? "1" : "0");
                adapter.addItem(row);


            }

            row = new HashMap<String, String>();
            row.put("type", "section");
            row.put("list", "");
            adapter.addItem(row);


            listView.setAdapter(adapter);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    // Section rows are ignored. Only "list" rows carry the "code" and "on" keys
                    // read below.
                    if (adapter.getItem(position).get("type").equals("list")) {

                        if (adapter.getItem(position).get("on").equals("1")) {
                            return;
                        }
                        String langCode = (String) adapter.getItem(position).get("code");
                        // The row is highlighted before the dialog opens. A "no" answer clears it
                        // again through reloadListDelayed.
                        adapter.setSelectedPosition(position);
                        showLanguageConfirm(langCode);
                    }

                }
            });
            // Clears any selected position shortly after the list is attached.
            reloadListDelayed();


        }


    }



    public void onDestroy() {
        super.onDestroy();
    }


    protected void onResume() {

        super.onResume();


        // Redraws the rows each time the activity returns to the foreground.
        adapter.notifyDataSetChanged();

    }




}
