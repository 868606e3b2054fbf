package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.StringIds;
import stubs.StubServer;

/** Crash report, install referrer, rooting check and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    private final Application app = app();

    @Rule
    public final TestRule server = server();

    @After
    public void tearDown() {
        RequestQueueHolder.getInstance(app).getRequestQueue().cancelAll(request -> true);
    }

    @Test
    public void crashInAnyThreadIsPostedToTheServer() throws Exception {
        PrefUtils.putStringPreference(app, "app_uid", "uid-crash");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("cart total went negative");
        }, "cart-worker");
        worker.start();
        worker.join();
        // The main looper is not run here: the reporter's reply callback ends the process.
        long end = System.nanoTime() + 15_000_000_000L;
        while (StubServer.received("app_debug.php").isEmpty() && System.nanoTime() < end) Thread.sleep(50);
        RequestQueueHolder.getInstance(app).getRequestQueue().cancelAll(request -> true);

        List<Map<String, String>> reports = StubServer.received("app_debug.php");
        assertEquals(1, reports.size());
        assertEquals("uid-crash", reports.get(0).get("app_uid"));
        assertEquals("android", reports.get(0).get("app_os"));
        String crash = reports.get(0).get("crash");
        assertTrue(crash, crash.contains("(6.0) - cart-worker - java.lang.IllegalStateException: cart total went negative\n    at "));
        assertTrue(crash, crash.contains("AppServicesTest"));

        // A crash of the main thread, where no reply can be delivered any more: the reporter posts
        // and ends the process itself (System.exit is caught here, not run).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("checkout view lost"));
            fail("the process goes on with a dead main thread");
        } catch (SecurityException exit) {
            assertEquals("exit 10", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(2, StubServer.received("app_debug.php").size());
        assertTrue(StubServer.received("app_debug.php").get(1).get("crash").contains("checkout view lost"));
    }

    /** Play Store's referrer service, which cannot be had here. */
    static class PlayStoreReferrer extends IGetInstallReferrerService.Stub {
        final String referrer;

        PlayStoreReferrer(String referrer) {
            this.referrer = referrer;
            attachInterface(this, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle details = new Bundle();
            details.putString("install_referrer", referrer);
            return details;
        }
    }

    @Test
    public void installReferrerSavesUtmParametersAndOpenUrl() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        pm.installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service), service,
                new PlayStoreReferrer("utm_source=news&utm_medium=email&utm_campaign=spring&openurl=https%3A%2F%2Fstore.example%2Fevent%2Fspring.html"));

        launch();
        Waits.until("referrer read", () -> !PrefUtils.getStringPreference(app, "app_refer", "").equals(""));
        assertEquals("utm_source=news&utm_medium=email&utm_campaign=spring", PrefUtils.getStringPreference(app, "app_refer", ""));
        assertEquals("https://store.example/event/spring.html", PrefUtils.getStringPreference(app, "app_refer_openurl", ""));
    }

    @Test
    public void rootedDeviceIsWarnedAndTheAppCloses() {
        ShadowBuild.setTags("release-keys,test-keys");
        MainActivity main = launch().get();
        AlertDialog warning = null;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(app.getString(StringIds.rooting_msg))) warning = (AlertDialog) d;
        }
        assertTrue("rooting warning shown", warning != null && warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("app closed", main::isFinishing);
    }

    @Test
    public void shortcutsArePinnedOnceAndFilledFromAppShortcut() {
        StubServer.set("settings.appshortcut", StubServer.get("settings.appshortcut") + "{|}Broken entry{}");
        launch();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        Waits.until("dynamic shortcuts", () -> !shortcuts.getDynamicShortcuts().isEmpty());
        Map<String, String> dynamic = new TreeMap<>();
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) {
            dynamic.put(s.getId(), s.getShortLabel() + " " + s.getIntent().getStringExtra("openurl"));
            assertEquals(MainActivity.class.getName(), s.getIntent().getComponent().getClassName());
        }
        assertEquals("{appshortcut0=Cart https://store.example/order/basket.html, appshortcut1=Coupons byapps://shopCoupon, "
                + "appshortcut2=My page https://store.example/myshop/index.html}", dynamic.toString());

        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals(app.getString(StringIds.app_name), pinned.getShortLabel().toString());
        assertEquals(MainActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertTrue(PrefUtils.getBooleanPreference(app, "isShortcut", false));
    }
}
