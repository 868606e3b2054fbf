/*
 * Drives the language screen under Robolectric: app_lang is seeded with two codes, the settings
 * row shows the current language, tapping it opens LangSettingsActivity, and confirming another
 * language stores it, restarts MainActivity on a cleared task, finishes both screens and kills the
 * process. A fresh SettingsActivity built afterwards must show and use the new locale.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import app.landing.PrefUtils;

/** The language screen: languages from app_lang, confirm, the app restarts in the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class LangSettingsTest {

    /**
     * Finds the settings row whose "type" is "lang" and returns its "subtxt" entry, the language
     * name shown under the row; adapter items are maps, hence the casts.
     */
    private static String langRow(ListView settings) {
        return (String) ((Map<?, ?>) settings.getAdapter().getItem(row(settings, "type", "lang"))).get("subtxt");
    }

    @Test
    public void languageChosenAndTheAppRestartsInIt() {
        prefs("app_lang", "ko|en");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("English", langRow(list(settings)));
        tap(list(settings), "type", "lang");
        LangSettingsActivity lang = open(LangSettingsActivity.class);
        assertFalse("light icons on the default black bar", darkStatusIcons(lang));
        ListView list = list(lang);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("한국어", ((Map<?, ?>) list.getAdapter().getItem(row(list, "code", "ko"))).get("list"));
        assertEquals("1", ((Map<?, ?>) list.getAdapter().getItem(row(list, "code", "en"))).get("on"));

        // Tapping the language already in use must raise no confirm dialog, so the latest dialog
        // stays null; only the later tap on "ko" asks.
        tap(list, "code", "en");
        assertNull("the language in use asks nothing", ShadowDialog.getLatestDialog());
        tap(list, "code", "ko");
        answerDialog(true);

        // The stored value carries a region, "ko_KR", though the row's code was only "ko".
        assertEquals("ko_KR", PrefUtils.getStringPreference(app(), "set_lang", ""));
        Intent restart = next(MainActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(lang.isFinishing() && settings.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Built after the restart, this screen must show the Korean label and run with a Korean
        // resource locale.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("한국어", langRow(list(again)));
        assertEquals("ko", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
