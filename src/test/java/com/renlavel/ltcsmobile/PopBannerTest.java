/*
 * Covers the rolling start popup, a popup banner delivered by push, and popup edge cases. Banners
 * are read from the ViewPager2's inner RecyclerView, and a tap is checked three ways: the popup
 * finishing, a click count in StubServer keyed by popup index, and the URL last loaded in the main
 * web view. The pushed case builds a notification with PushTest's helpers, destroys the main
 * screen and then fires the notification, so the banner opens only once a new MainActivity is
 * built from the relaunch intent. "Not today" is checked by starting the app twice in one day.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import app.landing.AppUtil;
import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** The popup banners, the start popup (rolling) and a pushed one. */
@RunWith(RobolectricTestRunner.class)
public class PopBannerTest {

    @Rule
    public final TestRule server = server();

    /**
     * ViewPager2 keeps its pages in a RecyclerView as child 0; returns the page's ImageView, or
     * null while that position has no bound holder.
     */
    private static ImageView page(ViewPager2 pager, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : (ImageView) holder.itemView;
    }

    @Test
    public void startPopupShowsItsBannersAndATapReportsTheClickAndOpensTheTarget() {
        MainActivity main = startMain().get();
        PopBannerRollingActivity popup = open(PopBannerRollingActivity.class);
        ViewPager2 pager = popup.findViewById(ViewIds.viewPager);
        // Two tabs, one per start banner.
        assertEquals(2, ((TabLayout) popup.findViewById(ViewIds.tabLayout)).getTabCount());
        // Switching without animation binds the page at once; position 1 holds the GIF, position 0
        // a still image.
        pager.setCurrentItem(1, false);
        // Images load asynchronously, so the test waits for the drawable's type, not only the
        // view.
        Waits.until("GIF banner playing", () -> page(pager, 1) != null && page(pager, 1).getDrawable() instanceof GifDrawable);
        pager.setCurrentItem(0, false);
        Waits.until("image banner shown", () -> page(pager, 0) != null && page(pager, 0).getDrawable() instanceof BitmapDrawable);

        page(pager, 0).performClick();
        assertTrue(popup.isFinishing());
        // The click is reported under the popup's index, "11" here, and counted once.
        Waits.until("click counted", () -> Integer.valueOf(1).equals(StubServer.state().popupClicks.get("11")));
        assertEquals("https://store.example/event/spring.html", shadowOf(main.pageFragment.webView).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushedPopBannerShowsItsGifAndATapOpensTheTarget() throws Exception {
        ActivityController<MainActivity> closed = startMain();
        PrefUtils.putBooleanPreference(closed.get(), "pushEnable", true);
        // Reuses push 502 but retypes it as a popbanner with its own index and a GIF image.
        Map<String, String> push = PushTest.push("502");
        push.put("msg_type", "popbanner");
        push.put("msg_idx", "31");
        push.put("image_url", "https://cdn1.appbuilder.example/images/popup_coupon_600x800.gif");
        PushTest.receive(push);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Exactly one notification must be posted before it can be tapped.
        Waits.until("notification posted", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        next(PopBannerRollingActivity.class); // the start popup is up: the main screen has done its start, then is closed
        // Destroying the controller leaves no MainActivity running when the notification fires.
        closed.pause().stop().destroy();

        // the notification tapped with no main screen running: it brings the main screen up, which opens the banner
        drain();
        // send() fires the PendingIntent as a tap would; Robolectric records the activity it
        // starts rather than launching it.
        notification.contentIntent.send();
        Intent opened = next(MainActivity.class);
        // The relaunch intent is the only start; the banner waits for the main screen.
        assertNull("nothing opens before the main screen", shadowOf(app()).getNextStartedActivity());
        // A MainActivity built from the recorded intent receives the banner extras and opens
        // PopBannerActivity during its start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        PopBannerActivity popup = open(PopBannerActivity.class);
        ImageView gif = popup.findViewById(ViewIds.gifImage);
        // bannerImage is hidden because this banner is shown in the GIF view.
        assertEquals(View.GONE, popup.findViewById(ViewIds.bannerImage).getVisibility());
        // the stand-in's GIF has one frame: decoded, it is a still 600x800 picture
        Waits.until("GIF shown", () -> gif.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) gif.getDrawable()).getBitmap().getWidth() == 600);

        gif.performClick();
        assertTrue(popup.isFinishing());
        // Counted under the pushed index "31", then the target opens in the main web view.
        Waits.until("click counted", () -> Integer.valueOf(1).equals(StubServer.state().popupClicks.get("31")));
        assertEquals("https://store.example/category/new.html", shadowOf(main.pageFragment.webView).getLastLoadedUrl());
    }

    /** A start popup with more banners than targets, and a popup opened without the click-report address. */
    @Test
    public void popupsWithFewerTargetsOrNoReportAddressOpen() {
        // One target URL for two banners: tapping the second, which has none, must still close the
        // popup.
        StubServer.set("popups.start.url", List.of("https://store.example/event/spring.html"));
        startMain();
        PopBannerRollingActivity popup = open(PopBannerRollingActivity.class);
        ViewPager2 pager = popup.findViewById(ViewIds.viewPager);
        pager.setCurrentItem(1, false);
        Waits.until("second banner", () -> page(pager, 1) != null);
        page(pager, 1).performClick();
        assertTrue(popup.isFinishing());

        // Only openurl and imgurl are given, with no apiurl or openidx, yet close must still
        // finish.
        Intent plain = new Intent(popup, PopBannerRollingActivity.class).putExtra("openurl", "https://store.example/order/basket.html")
                .putExtra("imgurl", "https://cdn1.appbuilder.example/images/popup_bye_600x800.png");
        PopBannerRollingActivity noReport = Robolectric.buildActivity(PopBannerRollingActivity.class, plain).setup().get();
        noReport.findViewById(ViewIds.closeButton).performClick();
        assertTrue(noReport.isFinishing());
    }

    /** "Not today" keeps the start popup away on the next start; on the finish popup, close exits. */
    @Test
    public void notTodayAndCloseOrExit() {
        startMain();
        PopBannerRollingActivity popup = open(PopBannerRollingActivity.class);
        popup.findViewById(ViewIds.notTodayButton).performClick();
        assertTrue(popup.isFinishing());
        // notToday holds today's date string, which the next start compares against.
        assertEquals(AppUtil.todayDateString(), PrefUtils.getStringPreference(popup, "notToday", ""));
        // A second start on the same day: no activity started since may be the rolling popup;
        // intents without a component are allowed through.
        startMain();
        Waits.settle(2000);
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(PopBannerRollingActivity.class.getName()));
        }

        // Opened with app_finish_popup.php as apiurl, the popup acts as the finish popup, whose
        // close button reads exit_app.
        Intent finish = new Intent(popup, PopBannerRollingActivity.class).putExtra("openidx", "12")
                .putExtra("openurl", "https://store.example/order/basket.html")
                .putExtra("imgurl", "https://cdn1.appbuilder.example/images/popup_bye_600x800.png")
                .putExtra("apiurl", "https://api.service.example/API6.0/app_finish_popup.php");
        PopBannerRollingActivity exit = Robolectric.buildActivity(PopBannerRollingActivity.class, finish).setup().get();
        Button close = exit.findViewById(ViewIds.closeButton);
        assertEquals(exit.getString(R.string.exit_app), close.getText().toString());
        close.performClick();
        assertTrue(exit.isFinishing());
    }
}
