package com.renlavel.ltcsmobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.Predicate;

import app.landing.PrefUtils;
import app.landing.ViewIds;

/** Steps shared by the settings-screen tests: the app started, screens opened from the intents the app starts, rows tapped. */
final class SettingsFlow {
    private SettingsFlow() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The launcher activity on a device that has an ANDROID_ID, once app_log.php's settings are
     * stored. The sandbox keeps static fields from test to test, so the login flag a new process
     * starts with is set back first.
     */
    static MainActivity startApp() {
        SettingsActivity.isLoggedIn = false;
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Waits.until("settings of app_log.php", () -> !PrefUtils.getStringPreference(main, "settings_menu", "").isEmpty());
        Waits.settle(300);
        drain();
        return main;
    }

    /** Stores preferences as app_log.php leaves them, for screens opened without the main screen. */
    static void prefs(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) PrefUtils.putStringPreference(app(), keyValues[i], keyValues[i + 1]);
    }

    /** Forgets the activities started so far. */
    static void drain() {
        while (shadowOf(app()).getNextStartedActivity() != null) { }
    }

    /** The next started activity that matches, skipping the others (the main screen's own popups). */
    static Intent next(String what, Predicate<Intent> match) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
            assertNotNull(what + " started", intent);
        } while (!match.test(intent));
        return intent;
    }

    static Intent next(Class<?> cls) {
        return next(cls.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** Creates the screen the app started last of the given class. */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, next(cls)).setup().get();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(ViewIds.list_view);
    }

    /** Position of the first row whose key holds value, or -1. */
    static int row(ListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) return i;
        }
        return -1;
    }

    static void tap(ListView list, String key, String value) {
        int position = row(list, key, value);
        assertTrue("row " + key + "=" + value, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Waits.settle(100);
    }

    /** The message of the dialog in front (MessageDialog). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(ViewIds.dialogMessage)).getText().toString();
    }

    static void answerDialog(boolean yes) {
        dialogText();
        ShadowDialog.getLatestDialog().findViewById(yes ? ViewIds.positiveButton : ViewIds.negativeButton).performClick();
        Waits.settle(100);
    }
}
