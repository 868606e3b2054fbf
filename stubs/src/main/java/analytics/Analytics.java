package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics SDK (package {@code analytics}) that the app starts from
 * ByappsApplication.onCreate. No package registry serves that SDK, so this small replacement only
 * records that it was started with the application context; it sends nothing anywhere.
 */
public final class Analytics {
    private static String logTag = "*>Analytics";
    private static Context appContext;

    private Analytics() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        Log.d(logTag, "init " + appContext.getPackageName());
    }
}
