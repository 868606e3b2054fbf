package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.landing.DrawableIds;
import app.landing.ViewIds;
import app.widget.MaterialThemeCheckBox;
import stubs.StubServer;

/** Image viewer, shopping live and MaterialThemeCheckBox. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Starts the stub server before each test and stops it after.
     */
    @Rule
    public final TestRule server = server();

    /**
     * Reads the horizontal scale of the image matrix; zoom is checked as a multiple of the scale
     * the image was fitted at.
     */
    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Down and up at the same point 50 ms apart form one tap; two such taps started 150 ms apart
     * are relied on to count as a double tap.
     */
    private static void tap(View view, long at) {
        MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent up = MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    @Test
    public void imageViewerCountsPagesAndZoomsUpToTheMaxFromTheUrl() {
        ByappsWebView web = startMain().get().pageFragment.webView;
        // The first field, 3, is the maximum zoom; the remaining fields are the image addresses,
        // two here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "byapps://showImage?3|https://cdn1.appbuilder.example/images/detail_a_600x600.png|https://cdn1.appbuilder.example/images/detail_b_600x600.png");
        Activity viewer = open(TouchImageViewActivity.class);
        TextView counter = viewer.findViewById(ViewIds.imageCounter);
        ViewPager pager = viewer.findViewById(ViewIds.imagePager);
        // The counter is the current page over the number of image addresses.
        assertEquals("1 / 2", counter.getText().toString());
        ImageView image = pager.getChildAt(0).findViewById(ViewIds.touchImage);
        // The image loads asynchronously, so the scale is read only once it is drawn.
        Waits.until("image loaded", () -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);
        assertTrue(!TouchImageViewActivity.loadingDialog.isShowing());
        // Taken before zooming so the double tap can be checked as a factor of it.
        float fitted = scale(image);

        // Events need timestamps on the uptime clock that gesture detection uses.
        long t = SystemClock.uptimeMillis();
        tap(image, t);
        tap(image, t + 150);
        // The double tap goes straight to the maximum given in the address, not to some fixed
        // step.
        assertEquals("double tap zooms to the max of 3", fitted * 3, scale(image), 0.001f);

        pager.setCurrentItem(1);
        assertEquals("2 / 2", counter.getText().toString());
    }

    @Test
    public void liveChannelOpensThePlayerWithPictureInPictureAndSound() {
        ByappsWebView shop = startMain().get().pageFragment.webView;
        // A channel address on the shop is intercepted instead of being loaded in the page.
        shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "https://store.example/byapps/channels/1001");
        open(ShoppingLive.class);
        // ShoppingLive asks app_live.php for the broadcast and then starts ShoppingLive2 with that
        // address.
        Intent started = next(ShoppingLive2.class);
        assertEquals("https://store.example/live/broadcast/1001", started.getStringExtra("url"));
        assertEquals(1, StubServer.received("app_live.php").size());

        // Built from the started intent so it receives the url extra the test just checked.
        ShoppingLive2 player = Robolectric.buildActivity(ShoppingLive2.class, started).setup().get();
        assertFalse("light icons on the server's dark green bar", darkStatusIcons(player));
        ByappsWebView page = player.findViewById(ViewIds.webView);
        ShadowWebView web = shadowOf(page);
        assertEquals("https://store.example/live/broadcast/1001", web.getLastLoadedUrl());

        // The button only evaluates script; the icon changes when the page reports back below.
        player.findViewById(ViewIds.soundButton).performClick();
        // Lets posted work run before the evaluated script is read.
        Waits.settle(50);
        assertEquals("soundact();soundstate();", web.getLastEvaluatedJavascript());
        // The page reports its sound state through a soundState navigation, and Y switches the
        // icon to soundOn.
        web.getWebViewClient().shouldOverrideUrlLoading(page, "byapps://soundState?Y");
        ImageView sound = player.findViewById(ViewIds.soundButton);
        assertEquals(DrawableIds.soundOn, shadowOf(sound.getDrawable()).getCreatedFromResId());

        player.findViewById(ViewIds.pipButton).performClick();
        assertTrue(player.isInPictureInPictureMode());
        // Delivered by hand so the activity's own handler runs and hides its layout.
        player.onPictureInPictureModeChanged(true, new Configuration());
        Waits.settle(50);
        assertEquals(View.GONE, player.findViewById(ViewIds.rootLayout).getVisibility());
        // The page is told it is now in picture-in-picture.
        assertEquals("pipact('Y');", web.getLastEvaluatedJavascript());
    }

    @Test
    public void replayPageHidesItsLayoutInPictureInPicture() {
        prefs("pipstatus", new String("Y")); // as a new process reads back what an earlier one stored
        ByappsWebView shop = startMain().get().pageFragment.webView;
        // A replay address opens ShoppingLive itself rather than going on to ShoppingLive2.
        shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "byapps://showLive?https://store.example/live/replays/77");
        ShoppingLive live = open(ShoppingLive.class);
        assertFalse("light icons on the server's dark green bar", darkStatusIcons(live));
        live.findViewById(ViewIds.pipButton).performClick();
        assertTrue(live.isInPictureInPictureMode());
        live.onPictureInPictureModeChanged(true, new Configuration());
        Waits.settle(50);
        assertEquals(View.GONE, live.findViewById(ViewIds.rootLayout).getVisibility());
        assertEquals("pipact('Y');", shadowOf((ByappsWebView) live.findViewById(ViewIds.webView)).getLastEvaluatedJavascript());
    }

    @Test
    public void checkBoxTakesItsTintFromTheTheme() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // AppTheme supplies colorControlActivated, which the tint is built from.
        ContextThemeWrapper themed = new ContextThemeWrapper(screen, R.style.AppTheme);
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(themed, null);
        // Attaching the box to a window is what applies the tint.
        screen.setContentView(box);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        assertNotNull("tinted once attached", tint);

        // The accent is read from the box's own context so it resolves the same theme the box
        // used.
        TypedArray theme = box.getContext().obtainStyledAttributes(new int[]{R.attr.colorControlActivated});
        int accent = theme.getColor(0, 0);
        theme.recycle();
        int checked = tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int unchecked = tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        // An empty state set has no state_enabled, so it reads the disabled colour.
        int disabled = tint.getColorForState(new int[]{}, 0);
        assertEquals(accent, checked);
        assertNotEquals(checked, unchecked);
        assertNotEquals(unchecked, disabled);

        // Turning theme colours off removes the tint list entirely.
        box.setUseMaterialThemeColors(false);
        assertEquals(null, CompoundButtonCompat.getButtonTintList(box));
    }
}
