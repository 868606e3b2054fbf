package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renlavel.ltcsmobile.TabMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * Stand-in for the Android host's part in starting the app (the start command of the README,
 * `mvn -q test -Dtest=stubs.Launcher`): starts the stand-in server, lets Robolectric create the
 * application and the launcher activity that the manifest names, as Android would, runs the main
 * looper until the server's answers are in, then prints what the screen shows and writes a
 * screenshot to target/screenshot.png. It adds nothing to the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // a device has an ANDROID_ID; Robolectric's has none until the host sets one
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Only the first launcher activity listed is started, while a device's home screen
            // offers every launcher activity of the package as its own entry.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
            // The looper runs for a fixed eight seconds in 200 ms steps, however soon the answers
            // arrive; on a device the main thread runs for the app's whole life.
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(100);
            }
            System.out.println("== In front: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                System.out.println("== Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null) {
                System.out.println("== Started: " + next.getComponent() + " " + next.getExtras());
                next = shadowOf(app).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + file.getAbsolutePath());
        } finally {
            StubServer.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof TabMenu) {
            for (Object item : ((TabMenu) view).items) {
                System.out.println(indent + "tab bar: " + ((Map) item).get("name") + " " + ((Map) item).get("url"));
            }
        } else if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println(indent + "tab " + i + ": " + tabs.getTabAt(i).getText());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
