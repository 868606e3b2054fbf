/*
 * Checks the notification settings screen, whose list combines push_state.php categories with
 * device-side rows. Toggling a server category sends a push_state.php request and mirrors the
 * result into preferences; ps4 stays a local preference, while ps1 opens the system channel
 * settings instead of switching. With notifications blocked, turning push on opens the app's
 * notification settings and reports push off; without the server the local rows still appear with
 * a network error toast. Rows are found by their "type" key and switches are driven through the
 * adapter's views.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.landing.PrefUtils;
import app.landing.StringIds;
import app.landing.ViewIds;
import stubs.StubServer;

/** Notification settings: categories from push_state.php, toggles sent back, local ps1-ps4; blocked notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotiSettingsTest {

    @Rule
    public final TestRule server = server();

    /**
     * Reads the "on" flag, "1" or "0", of the row with the given type from the adapter's data map.
     */
    private static String on(ListView list, String type) {
        return (String) ((Map<?, ?>) list.getAdapter().getItem(row(list, "type", type))).get("on");
    }

    private static void toggle(ListView list, String type, boolean checked) {
        // getView with a null convertView builds a detached row for that type; flipping its switch
        // must still reach the screen, as the assertions after each call check.
        Switch toggle = list.getAdapter().getView(row(list, "type", type), null, list).findViewById(ViewIds.rowSwitch);
        toggle.setChecked(checked);
    }

    /** push_state.php requests with the given op. */
    private static List<Map<String, String>> sent(String op) {
        // Filters all push_state.php requests down to those whose op matches, in arrival order;
        // empty when none.
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : StubServer.received("push_state.php")) if (op.equals(r.get("op"))) found.add(r);
        return found;
    }

    private static ListView categories(NotiSettingsActivity screen) {
        ListView list = list(screen);
        // The reminder row comes only with the server's categories, so its presence means the load
        // has finished.
        Waits.until("categories of push_state.php", () -> row(list, "type", "reminder") >= 0);
        return list;
    }

    @Test
    public void categoriesFromTheServerAndTogglesSentBack() {
        startMain();
        // pushEnable is set before SettingsActivity is built so the push row starts on.
        PrefUtils.putBooleanPreference(app(), "pushEnable", true);
        ListView settings = list(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // Clicks the row's click area, not its switch, to open the notification screen.
        settings.getAdapter().getView(row(settings, "type", "push"), null, settings).findViewById(ViewIds.rowClickArea).performClick();
        NotiSettingsActivity screen = open(NotiSettingsActivity.class);
        assertFalse("light icons on the server's dark green bar", darkStatusIcons(screen));
        ListView list = categories(screen);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("type"));
        // Section rows separate the push master switch, the server categories and the four
        // device-side ps rows.
        assertEquals(Arrays.asList("section", "push", "section", "notice", "event", "retarget", "reminder", "section", "ps1", "ps2", "ps3", "ps4"), rows);
        assertEquals("Shop notices", ((Map<?, ?>) list.getAdapter().getItem(row(list, "type", "notice"))).get("list"));
        View notice = list.getAdapter().getView(row(list, "type", "notice"), null, list);
        assertNotNull(((ImageView) notice.findViewById(ViewIds.rowIcon)).getDrawable());
        assertEquals("1", on(list, "push"));
        assertEquals("1", on(list, "event"));
        // The first "state" request reports the device's agreement as push_agree=1.
        assertEquals("1", sent("state").get(0).get("push_agree"));

        toggle(list, "event", false);
        Waits.until("event turned off on the server", () -> "0".equals(StubServer.state().pushCategories.get("a1b2c3d4e5f60718").get("event")));
        assertEquals("0", sent("event").get(0).get("push_agree"));
        // The read defaults to true, so the wait ends only once false has actually been stored.
        Waits.until("ps_event stored", () -> !PrefUtils.getBooleanPreference(app(), "ps_event", true));
        assertEquals("0", on(list, "event"));

        // ps4 is kept on the device; ps1-ps3 are the system's channel settings
        toggle(list, "ps4", true);
        assertTrue(PrefUtils.getBooleanPreference(app(), "ps4", false));
        toggle(list, "ps1", true);
        // ps1 stays "0" after the tap; the screen opens the system settings for the "message"
        // channel instead.
        assertEquals("0", on(list, "ps1"));
        assertEquals("message", next("channel settings", i -> Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS.equals(i.getAction()))
                .getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Neither device-side toggle reaches push_state.php.
        assertTrue(sent("ps4").isEmpty() && sent("ps1").isEmpty());
    }

    @Test
    public void withoutTheServerTheLocalTogglesStillShowWithANotice() {
        StubServer.stop(); // no network
        NotiSettingsActivity screen = Robolectric.buildActivity(NotiSettingsActivity.class).setup().get();
        ListView list = list(screen);
        Waits.until("local toggles", () -> row(list, "type", "ps4") >= 0);
        // The network failure surfaces as the networkError toast.
        assertEquals(screen.getString(StringIds.networkError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedNotificationsTurnTheRowOffAndOpenTheSystemSettings() {
        startMain();
        // Notifications are disabled at the system level before the screen opens.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ListView list = categories(Robolectric.buildActivity(NotiSettingsActivity.class).setup().get());
        drain();

        toggle(list, "push", true);
        // Turning push on while blocked leaves the row at "0" and pushEnable false.
        assertEquals("0", on(list, "push"));
        assertFalse(PrefUtils.getBooleanPreference(app(), "pushEnable", false));
        assertEquals(app().getPackageName(), next("notification settings", i -> Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(i.getAction()))
                .getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The server is still told push_agree=0.
        Waits.until("push off sent", () -> !sent("push").isEmpty());
        assertEquals("0", sent("push").get(0).get("push_agree"));
    }
}
