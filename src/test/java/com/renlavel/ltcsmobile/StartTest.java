/*
 * Robolectric tests of MainActivity's start. Each test starts the activity through the
 * SettingsFlow helpers and runs the main looper with Waits until an effect of the server's reply
 * appears. It then checks preferences, views, dialogs and the requests StubServer recorded.
 * Waits.until is used wherever a result depends on a background request, since asserting at once
 * would race it.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;
import stubs.StubServer;

/** The start with its settings applied, the splash, and the rules of handleInitResponse. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestRule server = server();

    /**
     * Reads the text of the app's own dialog layout; a dialog without a ViewIds.dialogMessage view
     * makes getText fail with a NullPointerException.
     */
    static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(ViewIds.dialogMessage)).getText().toString();
    }

    @Test
    public void startAppliesTheServersSettings() throws Exception {
        MainActivity main = startMain().get();
        Application app = main.getApplication();
        assertTrue(app instanceof ByappsApplication);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("message"));

        assertEquals(1, StubServer.received("app_log.php").size());
        assertEquals("com.renlavel.ltcsmobile", StubServer.received("app_log.php").get(0).get("app_package"));
        // The script preference is filled in asynchronously, so it is polled rather than asserted
        // at once.
        Waits.until("inject script", () -> PrefUtils.getStringPreference(app, "inject_js_set", "").contains("byappsApp"));
        assertEquals("https://store.example/", shadowOf(main.pageFragment.webView).getLastLoadedUrl());

        assertEquals(2, main.pagerAdapter.getCount());
        // 0xff2e7d32 is a negative int; the cast picks assertEquals(long, long), and both sides
        // widen to the same negative long.
        assertEquals(0xff2e7d32, (long) main.getWindow().getStatusBarColor());
        assertEquals(1, (int) PrefUtils.getIntPreference(app, "badge_news", 0));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("Version 1.1 is available. Update now?", dialogText(update));
        assertEquals(3, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());

        next(SplashActivity.class);
    }

    @Test
    public void splashShowsTheDownloadedImageThenAsksForPush() throws Exception {
        MainActivity main = startMain().get();
        // The splash is opened only once newsplash holds a value, as the drawable check below
        // needs the downloaded image.
        Waits.until("splash image saved", () -> !PrefUtils.getStringPreference(main, "newsplash", "").isEmpty());
        SplashActivity splash = open(SplashActivity.class);
        ImageView image = splash.findViewById(ViewIds.splashImage);
        assertNotNull(image.getDrawable());
        assertTrue(image.getAnimation() instanceof ScaleAnimation);
        assertEquals(0xffffffff, (long) ((ColorDrawable) splash.findViewById(ViewIds.splashLayout).getBackground()).getColor());

        Waits.until("splash closes", splash::isFinishing);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(app.landing.StringIds.push_agree_msg), dialogText(prompt));
        ((TextView) prompt.findViewById(ViewIds.positiveButton)).performClick();
        // The agreement is saved as soon as the button is clicked, while push_state.php goes out
        // in the background and has to be awaited.
        assertTrue(PrefUtils.getBooleanPreference(main, "pushEnable", false));
        Waits.until("push agreement sent", () -> StubServer.received("push_state.php").size() == 1);
        assertEquals("1", StubServer.received("push_state.php").get(0).get("push_agree"));
        // The reply to push_state.php shows in a new dialog, so the latest dialog is looked up
        // again on every poll.
        Waits.until("server's answer shown", () -> dialogText(ShadowDialog.getLatestDialog()).startsWith("You agreed to receive push"));
    }

    /** The push token counts as registered once the server has it, and is registered again after 14 days. */
    @Test
    public void pushTokenIsRegisteredUntilTheServerHasIt() throws Exception {
        MainActivity main = startMain().get();
        // With the server stopped, the first registration cannot reach it; settle gives that
        // attempt a second to fail before the server comes back.
        StubServer.stop();
        Robolectric.setupService(MyFireBaseMessagingService.class).onNewToken("fcm-token-3");
        Waits.settle(1000);
        // StubServer.start replaces its recorded state, so push_token.php is counted from zero
        // here: this call and the one after reg_time is aged make 2.
        StubServer.start();
        Robolectric.setupService(MyFireBaseMessagingService.class).onNewToken("fcm-token-3");
        Waits.until("token registered", () -> "fcm-token-3".equals(StubServer.state().pushTokens.get(UID))
                && "fcm-token-3".equals(PrefUtils.getStringPreference(main, "device_id", "")));

        // reg_time is kept in seconds; 15 × 86400 = 1,296,000 s back is past 14 days (1,209,600
        // s), so the unchanged token is sent again.
        PrefUtils.putLongPreference(main, "reg_time", System.currentTimeMillis() / 1000 - 15 * 86400L);
        startMain();
        Robolectric.setupService(MyFireBaseMessagingService.class).onNewToken("fcm-token-3");
        Waits.until("token registered again", () -> StubServer.received("push_token.php").size() == 2);
    }

    @Test
    public void initResponseRules() throws Exception {
        MainActivity main = startMain().get();
        PrefUtils.putStringPreference(main, "homeurl", "changed");

        main.handleInitResponse("{\"result\":[{\"code\":\"0\",\"msg\":\"\"}]}");
        assertEquals("a failing code applies nothing", "changed", PrefUtils.getStringPreference(main, "homeurl", ""));

        // Not JSON: the home URL returns to the start's good reply, replacing the "changed"
        // marker.
        main.handleInitResponse("<html>502 Bad Gateway</html>");
        assertEquals("no JSON: the last good reply is used", "https://store.example/", PrefUtils.getStringPreference(main, "homeurl", ""));

        main.handleInitResponse("{\"result\":[{\"code\":\"0\",\"init\":\"Y\"}]}");
        // init Y makes the app send app_log.php again; with the start's request the count becomes
        // 2.
        Waits.until("app log sent again", () -> StubServer.received("app_log.php").size() == 2);
    }

    @Test
    public void expiredServiceStopsTheApp() throws Exception {
        MainActivity main = launchAsServed().get();
        String expired = main.getString(StringIds.expire_error_msg);
        // The expiry notice is a standard AlertDialog, so its text is read from
        // android.R.id.message; dialogs without that view are skipped instead of failing.
        Predicate<Dialog> shown = d -> d.isShowing() && d.findViewById(android.R.id.message) != null
                && expired.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        Waits.until("expiry notice", () -> ShadowDialog.getShownDialogs().stream().anyMatch(shown));
        AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(shown).findFirst().get();
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Waits.until("the app closes", main::isFinishing);
    }
}
