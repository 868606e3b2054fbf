package com.renlavel.ltcsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** Jobs 1 (start, settings applied) and 2 (splash), and the rules of handleInitResponse. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Creates the manifest's launcher activity as Android does and waits for the server's settings and the shop page. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device has its ANDROID_ID (Robolectric's is unset)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f9c2e7b1d4e60");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        MainActivity mainActivity = (MainActivity) activity;
        Waits.until("settings and home page", () -> !PrefUtils.getStringPreference(app, "applogData", "").isEmpty()
                && mainActivity.pageFragment != null && mainActivity.pageFragment.webView != null
                && shadowOf(mainActivity.pageFragment.webView).getLastLoadedUrl() != null);
        return mainActivity;
    }

    static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(ViewIds.dialogMessage)).getText().toString();
    }

    @Test
    public void startAppliesTheServersSettings() throws Exception {
        MainActivity main = launch();
        Application app = main.getApplication();
        assertTrue(app instanceof ByappsApplication);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("message"));

        assertEquals(1, StubServer.received("app_log.php").size());
        assertEquals("com.renlavel.ltcsmobile", StubServer.received("app_log.php").get(0).get("app_package"));
        Waits.until("inject script", () -> PrefUtils.getStringPreference(app, "inject_js_set", "").contains("byappsApp"));
        assertEquals("https://store.example/", shadowOf(main.pageFragment.webView).getLastLoadedUrl());

        assertEquals(2, main.pagerAdapter.getCount());
        assertEquals(0xff2e7d32, (long) main.getWindow().getStatusBarColor());
        assertEquals(1, (int) PrefUtils.getIntPreference(app, "badge_news", 0));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("Version 1.1 is available. Update now?", dialogText(update));
        assertEquals(3, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());

        Intent splash = shadowOf(app).getNextStartedActivity();
        while (splash != null && (splash.getComponent() == null || !SplashActivity.class.getName().equals(splash.getComponent().getClassName()))) {
            splash = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("splash opened", splash);
    }

    @Test
    public void splashShowsTheDownloadedImageThenAsksForPush() throws Exception {
        MainActivity main = launch();
        Waits.until("splash image saved", () -> !PrefUtils.getStringPreference(main, "newsplash", "").isEmpty());
        Intent started;
        do {
            started = shadowOf(main.getApplication()).getNextStartedActivity();
        } while (started.getComponent() == null || !SplashActivity.class.getName().equals(started.getComponent().getClassName()));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started).setup().get();
        ImageView image = splash.findViewById(ViewIds.splashImage);
        assertNotNull(image.getDrawable());
        assertTrue(image.getAnimation() instanceof ScaleAnimation);
        assertEquals(0xffffffff, (long) ((ColorDrawable) splash.findViewById(ViewIds.splashLayout).getBackground()).getColor());

        Waits.until("splash closes", splash::isFinishing);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(app.landing.StringIds.push_agree_msg), dialogText(prompt));
        ((TextView) prompt.findViewById(ViewIds.positiveButton)).performClick();
        assertTrue(PrefUtils.getBooleanPreference(main, "pushEnable", false));
        Waits.until("push agreement sent", () -> StubServer.received("push_state.php").size() == 1);
        assertEquals("1", StubServer.received("push_state.php").get(0).get("push_agree"));
        Waits.until("server's answer shown", () -> dialogText(ShadowDialog.getLatestDialog()).startsWith("You agreed to receive push"));
    }

    @Test
    public void initResponseRules() throws Exception {
        MainActivity main = launch();
        PrefUtils.putStringPreference(main, "homeurl", "changed");

        main.handleInitResponse("{\"result\":[{\"code\":\"0\",\"msg\":\"\"}]}");
        assertEquals("a failing code applies nothing", "changed", PrefUtils.getStringPreference(main, "homeurl", ""));

        main.handleInitResponse("<html>502 Bad Gateway</html>");
        assertEquals("no JSON: the last good reply is used", "https://store.example/", PrefUtils.getStringPreference(main, "homeurl", ""));

        main.handleInitResponse("{\"result\":[{\"code\":\"0\",\"init\":\"Y\"}]}");
        Waits.until("app log sent again", () -> StubServer.received("app_log.php").size() == 2);
    }
}
