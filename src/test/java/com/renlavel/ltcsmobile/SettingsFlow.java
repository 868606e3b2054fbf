package com.renlavel.ltcsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.landing.AppUtil;
import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** Steps shared by the tests: the stand-in server, the app started, screens opened from the intents the app starts, rows tapped. */
final class SettingsFlow {
    /**
     * The class only holds static steps and is never instantiated.
     */
    private SettingsFlow() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's ANDROID_ID (Robolectric's is unset until one is set). */
    static final String UID = "a1b2c3d4e5f60718";

    /** The stand-in server, started before each test (its data reloaded, its state cleared) and stopped after it. */
    static TestRule server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                // Each test starts the server afresh, so received requests and stored state never
                // carry over between tests.
                StubServer.start();
            }

            @Override
            protected void after() {
                StubServer.stop();
            }
        };
    }

    /** The launcher activity of a service in force (the stand-in server answers "expired" unless told otherwise). */
    static ActivityController<MainActivity> launch() {
        // Without this the server answers that the service has expired.
        StubServer.set("settings.expire", "N");
        return launchAsServed();
    }

    /**
     * Creates the manifest's launcher activity as Android does, on a device that has an ANDROID_ID. The sandbox
     * keeps static fields from test to test, so the flags a new process starts with are set back first.
     */
    static ActivityController<MainActivity> launchAsServed() {
        // Robolectric keeps statics between tests, so the flags a fresh process would start with
        // are restored here.
        ByappsApplication.firstStartPending = true;
        SettingsActivity.isLoggedIn = false;
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, UID);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The launcher is looked up from the manifest rather than assumed, so a manifest that
        // launches another activity fails here.
        String launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals("launcher activity", MainActivity.class.getName(), launcher);
        return Robolectric.buildActivity(MainActivity.class, main.setClassName(app(), launcher)).setup();
    }

    /** The launcher activity once app_log.php's settings are applied and the shop page is loading. */
    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = launch();
        // All three must hold: app_log's data stored, the first-start work done, and the shop page
        // given a URL.
        Waits.until("settings applied", () -> !PrefUtils.getStringPreference(app(), "applogData", "").isEmpty()
                && !ByappsApplication.firstStartPending && main.get().pageFragment.webView.getUrl() != null);
        return main;
    }

    /** Stores preferences as app_log.php leaves them, for screens opened without the main screen. */
    static void prefs(String... keyValues) {
        // The arguments are read in key, value pairs, so an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) PrefUtils.putStringPreference(app(), keyValues[i], keyValues[i + 1]);
    }

    /** Forgets the activities started so far. */
    static void drain() {
        // The loop body is empty on purpose, since each call to getNextStartedActivity removes one
        // intent.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
    }

    /** The next activity the app starts that matches, waiting for it and passing over the others (the main screen's own popups). */
    static Intent next(String what, Predicate<Intent> match) {
        // A one-slot array carries the result out of the lambda, which cannot assign a local.
        Intent[] found = new Intent[1];
        Waits.until(what + " started", () -> {
            // Intents that do not match are consumed and dropped, so a later next() cannot find
            // them.
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (match.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Intent next(Class<?> cls) {
        // Intents without a component, such as a dial, never match a class.
        return next(cls.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** Creates the screen of the given class that the app starts next. */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, next(cls)).setup().get();
    }

    /**
     * Runs the login post of the last page script as the web view's fetch does: the form body to its address on the
     * shop, keeping the cookie the shop sets. True when the shop's form signed the member in.
     */
    static boolean pageLogin(MainActivity main) throws IOException {
        // The pattern captures the first single-quoted argument of fetch and the body:'...' value.
        // Backslash escapes are allowed inside both.
        Matcher fetch = Pattern.compile("fetch\\('((?:\\\\.|[^'\\\\])*)',.*?body:'((?:\\\\.|[^'\\\\])*)'")
                .matcher(shadowOf(main.pageFragment.webView).getLastEvaluatedJavascript());
        assertTrue("a page login script", fetch.find());
        URL home = new URL(AppUtil.getHomeUrl(main));
        // Escapes are undone, and the address is resolved against the home URL, so a relative path
        // posts to the shop.
        HttpURLConnection post = (HttpURLConnection) new URL(home, fetch.group(1).replaceAll("\\\\(.)", "$1")).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream body = post.getOutputStream()) {
            body.write(fetch.group(2).replaceAll("\\\\(.)", "$1").getBytes(StandardCharsets.UTF_8));
        }
        // A Set-Cookie in the answer is taken as a sign-in. getHeaderField returns only the last
        // value when the header repeats.
        String cookie = post.getHeaderField("Set-Cookie");
        if (cookie != null) CookieManager.getInstance().setCookie(home.toString(), cookie);
        return cookie != null;
    }

    static ListView list(Activity activity) {
        return activity.findViewById(ViewIds.list_view);
    }

    /** The screen asks for dark status-bar icons, which only a light bar should get. */
    static boolean darkStatusIcons(Activity screen) {
        return (screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /** Position of the first row whose key holds value, or -1. */
    static int row(ListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Calling equals on value avoids a null pointer on rows that lack the key.
            if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) return i;
        }
        return -1;
    }

    static void tap(ListView list, String key, String value) {
        int position = row(list, key, value);
        assertTrue("row " + key + "=" + value, position >= 0);
        // A fresh row view is passed in, and the id given is the position.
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
        // This fails unless a dialog is showing before a button is pressed.
        dialogText();
        ShadowDialog.getLatestDialog().findViewById(yes ? ViewIds.positiveButton : ViewIds.negativeButton).performClick();
        Waits.settle(100);
    }
}
