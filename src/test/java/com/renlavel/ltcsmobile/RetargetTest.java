package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import stubs.StubServer;

/** Retarget reminders, and the rules they rest on: ranking, each step's delay, quiet hours. */
@RunWith(RobolectricTestRunner.class)
public class RetargetTest {
    /**
     * Captured when JUnit builds the instance for each test, before any setClock call, so tearDown
     * can restore the zone that test began with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = app();

    /**
     * Starts the stub server before each test and stops it after.
     */
    @Rule
    public final TestRule server = server();

    @Before
    public void setUp() {
        // Robolectric's shadow is told that exact alarms are permitted, so the app's exact-alarm
        // path is the one under test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allowed alarms and reminders
    }

    @After
    public void tearDown() {
        // The filter accepts every request, so responses still queued from this test cannot arrive
        // during the next one.
        RequestQueueHolder.getInstance(app).getRequestQueue().cancelAll(request -> true);
        // The default zone is shared by the whole JVM and setClock changes it.
        TimeZone.setDefault(zone);
    }

    /** Moves the device's time zone so that it is now about hour:minute there; returns now. */
    private static long setClock(int hour, int minute) {
        // now is UTC epoch millis, so now % day is the UTC time of day.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // Offset needed to turn the UTC time of day into the wanted local one, wrapped into
        // 0..day; e.g. UTC 22:00 and target 09:00 give -13 h, which floorMod turns into 11 h.
        long offset = Math.floorMod(hour * 3_600_000L + minute * 60_000L - now % day, day);
        // Offsets over half a day are taken the other way round, so the zone lies within ±12 h (13
        // h becomes -11 h), rounded to whole minutes.
        long minutes = Math.round((offset > day / 2 ? offset - day : offset) / 60_000.0);
        // Builds a custom ID such as GMT+11:00 or GMT-03:30; the seconds lost to rounding are why
        // the clock is only about the wanted time.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        // Returned so callers can measure expected alarm times from the same instant the zone was
        // computed for.
        return now;
    }

    private static long tomorrowAtEight() {
        // ZonedDateTime.now() uses the default zone, so this is 08:00 tomorrow in whatever zone
        // setClock last set.
        return ZonedDateTime.now().plusDays(1).with(LocalTime.of(8, 0)).toInstant().toEpochMilli();
    }

    /**
     * Product JSON in the shape the page sends; weight drives ranking and the code also appears
     * lowercased in the image address.
     */
    private static String product(String code, int weight) {
        return "{\"code\":\"" + code + "\",\"weight\":" + weight + ",\"title\":\"Item " + code + "\",\"thum\":\"https://cdn1.appbuilder.example/images/"
                + code.toLowerCase() + "_300x300.png\",\"link\":\"https://store.example/product/detail.html?code=" + code + "\"}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Exactly one alarm is expected, so each reschedule must replace the earlier retarget alarm
     * rather than add another.
     */
    private long onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals("one retarget alarm", 1, scheduled.size());
        return scheduled.get(0).getTriggerAtMs();
    }

    @Test
    public void productsSeenOnPagesComeBackAsReminders() {
        // 10:00 plus the two-hour delay lands at noon, outside quiet hours.
        setClock(10, 0);
        PrefUtils.putBooleanPreference(app, "pushEnable", true);
        // A stored app_uid makes the launch behave as a returning user.
        PrefUtils.putStringPreference(app, "app_uid", UID); // a returning user
        ActivityController<MainActivity> controller = launch();
        // The retarget flag arrives only once the app_log settings have been applied, so adding
        // targets earlier would test nothing.
        Waits.until("settings from app_log", () -> PrefUtils.getStringPreference(app, "retarget", "").equals("Y"));
        ByappsWebView webView = controller.get().pageFragment.webView;
        for (String seen : new String[]{product("P1001", 1), product("P1002", 3).replace("Item P1002", "Item P1002 at $19"), product("P1004", 1)}) {
            // Each product goes through the web view client as an addRetarget navigation with
            // URI-encoded JSON, the way the page would send it.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "byapps://addRetarget?" + Uri.encode(seen));
        }
        assertTrue(PrefUtils.getStringPreference(app, "RetargetData", "").contains("P1004"));

        // Leaving the app is what schedules the reminder.
        controller.pause().userLeaving();
        // The delay comes from the served retarget_time of 2 hours; 5 s tolerance covers the time
        // the test has taken.
        assertEquals("retarget_time 2: two hours on", System.currentTimeMillis() + 2 * 3600_000L, onlyAlarm(), 5000);

        // Firing the alarm starts the fetch and the notification asynchronously, hence the wait
        // below.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        Waits.until("reminder shown", () -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        Map<String, String> fetch = StubServer.received("app_retarget_check_new.php").get(0);
        assertEquals("fetch", fetch.get("op"));
        assertEquals("1", fetch.get("send_no"));
        // P1002 carries weight 3 against 1 for the other two, so it ranks first.
        assertEquals("heaviest product first", "P1002", fetch.get("send_code"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("retarget", shown.getChannelId());
        // The title is passed through whole, price included.
        assertEquals("회원, Item P1002 at $19 is still waiting for you.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue("with the product image", shown.getLargeIcon() != null);

        // After a reminder the next step is scheduled at once; 20 s tolerance allows for the fetch
        // and image load.
        assertEquals("next step: next_retarget_time 24 hours", System.currentTimeMillis() + 24 * 3600_000L, onlyAlarm(), 20000);
        // The step counter moves to 2 once step 1 has been sent.
        assertEquals(2, (int) PrefUtils.getIntPreference(app, "retarget_no", 0));
    }

    @Test
    public void targetsRankByTotalWeightThenLastWeightAndEachStepKeepsItsDelay() {
        // 09:00 plus 3 h is noon, clear of quiet hours.
        long now = setClock(9, 0);
        PrefUtils.putStringPreference(app, "retarget", "Y");
        PrefUtils.putStringPreference(app, "retarget_time", "3");
        RetargetPush push = new RetargetPush(app);
        push.addTarget(product("P1", 2));
        push.addTarget(product("P1", 2));
        push.addTarget(product("P2", 3));
        push.addTarget(product("P3", 1));
        push.addTarget(product("P4", 4));
        // P1 4 in all; P4 4 in one view (ranks above P1); P2 3; P3 1
        assertEquals("P4", push.getTarget(1).optJSONObject("data").optString("code"));
        assertEquals("P1", push.getTarget(2).optJSONObject("data").optString("code"));
        assertEquals("P2", push.getTarget(3).optJSONObject("data").optString("code"));
        // Only four distinct codes were added, so rank 5 has no target and result is false.
        assertEquals(false, push.getTarget(5).optBoolean("result"));

        push.reschedule();
        assertEquals("step 1: retarget_time in hours", now + 3 * 3600_000L, onlyAlarm(), 2000);
        // The delay is in seconds: 5400 s is 5,400,000 ms, an hour and a half from now.
        push.setNextTarget(2, 5400);
        assertEquals("step 2: its own delay in seconds", now + 5400_000L, onlyAlarm(), 2000);
        // the app restarts: step 2 keeps its delay, read back from preferences
        new RetargetPush(app).reschedule();
        assertEquals(now + 5400_000L, onlyAlarm(), 2000);
        // steps 3 and later: each the delay given for it
        push.setNextTarget(3, 600);
        // Step 3's alarm is replaced by step 4's, so only 7200 s counts.
        push.setNextTarget(4, 7200);
        assertEquals("step 4: its own delay", now + 7200_000L, onlyAlarm(), 2000);
        new RetargetPush(app).reschedule();
        assertEquals(now + 7200_000L, onlyAlarm(), 2000);
    }

    /**
     * Ranks start at 1.
     */
    private static String code(RetargetPush push, int rank) {
        return push.getTarget(rank).optJSONObject("data").optString("code");
    }

    @Test
    public void equalKeysHeavyWeightsAndRemovalsKeepEveryTarget() {
        PrefUtils.putStringPreference(app, "retarget", "Y");
        RetargetPush push = new RetargetPush(app);
        push.addTarget(product("A", 1));
        push.addTarget(product("B", 1)); // the same second and weights: the same key as A
        // Compared as sets because the order of equal keys is not fixed; what matters is that B
        // did not overwrite A.
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), new HashSet<>(Arrays.asList(code(push, 1), code(push, 2))));
        push.addTarget(product("H", 60));
        push.addTarget(product("H", 60)); // its key 2206010000 passes the int range
        // Two views of weight 60 outrank A and B.
        assertEquals("H", code(push, 1));
        push.removeTarget("H");
        // a later start no longer has it
        RetargetPush later = new RetargetPush(app);
        // A and B remain, so rank 3 is empty.
        assertEquals(false, later.getTarget(3).optBoolean("result"));
        assertTrue(Arrays.asList("A", "B").contains(code(later, 1)));
    }

    @Test
    public void quietHoursMoveTheReminderToEightInTheMorning() {
        PrefUtils.putStringPreference(app, "retarget", "Y");
        PrefUtils.putStringPreference(app, "retarget_time", "2");
        // 20:00 plus 2 h is 22:00.
        setClock(20, 0);
        RetargetPush push = new RetargetPush(app);
        push.addTarget(product("P1", 1));
        push.reschedule();
        assertEquals("22:00 falls in quiet hours", tomorrowAtEight(), onlyAlarm());

        // Turning ps_etiquette off disables quiet hours.
        PrefUtils.putBooleanPreference(app, "ps_etiquette", false);
        push.reschedule();
        assertEquals("quiet hours off", System.currentTimeMillis() + 2 * 3600_000L, onlyAlarm(), 2000);

        PrefUtils.putBooleanPreference(app, "ps_etiquette", true);
        // 23:30 plus 2 h crosses midnight to 01:30; tomorrowAtEight is computed after this call,
        // in the new zone, so it is that same morning.
        setClock(23, 30);
        push.reschedule();
        assertEquals("01:30 tomorrow: moved to that morning", tomorrowAtEight(), onlyAlarm());
    }
}
