/*
 * Feeds push payloads into MyFireBaseMessagingService and checks the effects: notifications in the
 * shadow NotificationManager, receipts, token registration and opening reports recorded by
 * StubServer, and links forwarded to MainActivity. Payloads are copied from the server's "pushes"
 * list by msg_idx and then edited per case, so a test can drop push_back, change a title or set
 * popup=Y. The static push and receive helpers are also used by PopBannerTest.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** Push received, new token, and notification opened. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final TestRule server = server();

    /** A push of the stand-in server's list, as the push service hands it to the app. */
    static Map<String, String> push(String msgIdx) {
        // Returns a mutable copy with every value turned into a string, as push data is all
        // strings; an unknown msgIdx gives an empty map.
        Map<String, String> data = new HashMap<>();
        for (Object push : (List<?>) StubServer.get("pushes")) {
            Map<?, ?> fields = (Map<?, ?>) push;
            if (msgIdx.equals(fields.get("msg_idx"))) fields.forEach((k, v) -> data.put((String) k, String.valueOf(v)));
        }
        return data;
    }

    static void receive(Map<String, String> data) {
        // setupService creates the service, then onMessageReceived is called directly with a
        // RemoteMessage built from the given data.
        Robolectric.setupService(MyFireBaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("sampleshop@fcm.googleapis.com").setData(data).build());
    }

    private static MainActivity startWithPushAgreed() {
        MainActivity main = startMain().get();
        PrefUtils.putBooleanPreference(main, "pushEnable", true); // as the push-agree prompt stores it
        return main;
    }

    /**
     * Finds the posted notification with the given title, or null; String.valueOf turns a missing
     * title into "null" rather than throwing.
     */
    private static Notification notification(MainActivity main, String title) {
        for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    @Test
    public void receivedPushesAreReportedAndShownWithOrWithoutTheirImage() {
        MainActivity main = startWithPushAgreed();
        receive(push("501"));
        receive(push("502"));
        // Without push_back no receipt is sent, so three pushes yield two receipts.
        Map<String, String> noReceipt = push("502");
        noReceipt.remove("push_back");
        noReceipt.put("notice_title", "Restocked");
        receive(noReceipt);
        Waits.until("all shown", () -> notification(main, "Weekend sale") != null && notification(main, "New arrivals") != null
                && notification(main, "Restocked") != null);

        List<Map<String, String>> receipts = StubServer.state().pushReceipts;
        assertEquals(2, receipts.size());
        for (Map<String, String> receipt : receipts) {
            assertEquals("rvc", receipt.get("app_op"));
            // Each receipt carries the rvc op and the device's UID.
            assertEquals(UID, receipt.get("app_uid"));
        }
        Notification sale = notification(main, "Weekend sale");
        // The sale push has an image and is shown as a big picture; arrivals has none and falls
        // back to big text.
        assertNotNull(sale.extras.get(Notification.EXTRA_PICTURE));
        Notification arrivals = notification(main, "New arrivals");
        assertNull(arrivals.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("New linen shirts are in.", arrivals.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // getSavedIntent exposes the Intent inside the PendingIntent: it targets MainActivity with
        // the link and pushCheckIdx set to the msg_idx.
        Intent open = shadowOf(arrivals.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://store.example/category/new.html", open.getStringExtra("openurl"));
        assertEquals("502", open.getStringExtra("pushCheckIdx"));
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() {
        MainActivity main = startMain().get();
        Robolectric.setupService(MyFireBaseMessagingService.class).onNewToken("fcm-token-2");
        Waits.until("token registered", () -> "fcm-token-2".equals(StubServer.state().pushTokens.get(UID)));
        // device_id changes only after the server holds the token, so this wait follows the first.
        Waits.until("token stored once the server has it", () -> "fcm-token-2".equals(PrefUtils.getStringPreference(main, "device_id", "")));
    }

    /** A push popup (a dialog, or over the lock screen) hands its link to the main screen, which opens it. */
    @Test
    public void openedPushPopupsForwardTheLinkToTheMainScreen() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        PrefUtils.putBooleanPreference(main, "pushEnable", true);

        receive(push("501"));
        // With push on and the device unlocked, push 501 shows as a dialog in ShowMSGActivity.
        ShowMSGActivity dialog = open(ShowMSGActivity.class);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.positiveButton).performClick();
        assertTrue(dialog.isFinishing());
        // The intent the dialog started is delivered to the running MainActivity through
        // newIntent.
        controller.newIntent(next(MainActivity.class));
        // Opening is reported once per push, with its msg_idx.
        Waits.until("push opening reported", () -> StubServer.state().pushOpenings.size() == 1);
        assertEquals("501", StubServer.state().pushOpenings.get(0).get("msg_idx"));
        assertEquals("https://store.example/event/sale.html", shadowOf(main.pageFragment.webView).getLastLoadedUrl());

        // A locked keyguard plus popup=Y routes the next push to PushPopupActivity instead of the
        // dialog.
        shadowOf(main.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Map<String, String> arrivals = push("502");
        arrivals.put("popup", "Y");
        receive(arrivals);
        PushPopupActivity popup = open(PushPopupActivity.class);
        assertEquals("New linen shirts are in.", ((TextView) popup.findViewById(ViewIds.messageText)).getText().toString());
        popup.findViewById(ViewIds.pushOpenButton).performClick();
        assertTrue(popup.isFinishing());
        controller.newIntent(next(MainActivity.class));
        Waits.until("push opening reported", () -> StubServer.state().pushOpenings.size() == 2);
        assertEquals("502", StubServer.state().pushOpenings.get(1).get("msg_idx"));
        assertEquals("https://store.example/category/new.html", shadowOf(main.pageFragment.webView).getLastLoadedUrl());
    }
}
