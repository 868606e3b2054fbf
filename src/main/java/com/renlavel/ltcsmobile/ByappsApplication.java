/*
 * Sets up the process at launch and tracks what its activities are doing. onCreate first picks up
 * the country from the system locale and then overrides the default locale from the saved
 * "set_lang" preference. It also installs CrashReporter, initialises analytics, creates
 * notification channels and registers ActivityTracker. ActivityTracker keeps activityCount,
 * appState and currentActivity up to date, which the public query methods read. While an activity
 * is resumed and rotation is enabled, rotationObserver stays registered and copies that activity's
 * display rotation into rotation. CrashReporter posts a crash report to the server and then ends
 * the process.
 */
package com.renlavel.ltcsmobile;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import analytics.Analytics;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ByappsApplication extends Application {

    private String logTag = "*>ByappsApplication";

    /**
     * Set on every resume and never cleared, so it is null until the first activity resumes and
     * afterwards may refer to a paused or destroyed activity.
     */
    private Activity currentActivity;
    /**
     * Null until onCreate runs.
     */
    private static Context appContext;

    public static String country = "";
    public static Boolean firstStartPending = true;
    public static boolean isLoaded = false;
    public static ArrayList itemList = new ArrayList();
    public static ArrayList historyList = new ArrayList();

    public enum AppState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND;
    }
    /**
     * Starts as FOREGROUND, but the first activity start changes it to RETURNED_TO_FOREGROUND
     * because the count goes from 0 to 1.
     */
    private AppState appState = AppState.FOREGROUND;
    /**
     * Number of activities that are started but not yet stopped.
     */
    private int activityCount = 0;
    /**
     * The handler that was installed before CrashReporter replaced it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Holds the value from Display.getRotation, one of the four Surface rotation constants (0 to
     * 3).
     */
    public int rotation = 0;
    public String pushStateJson = "";
    public String visitSource = "";

    /**
     * new Handler() binds to the looper of the thread that builds the application, so onChange is
     * delivered there.
     */
    private ContentObserver rotationObserver =
            new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // Reads currentActivity, so this relies on onActivityResumed having set it
                    // before the observer was registered.
                    rotation =
                            currentActivity
                                    .getWindowManager()
                                    .getDefaultDisplay()
                                    .getRotation();
                    AppUtil.updateOrientation(currentActivity);
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        ByappsApplication.appContext = getApplicationContext();

        // Read before the set_lang override, so country always comes from the system locale; it
        // falls back to "KR" if reading fails.
        try {
            ByappsApplication.country = getResources().getConfiguration().locale.getCountry();
        } catch (Exception ex) {
            ByappsApplication.country = "KR";
        }
        String selectedLang = PrefUtils.getStringPreference(ByappsApplication.this,"set_lang","");
        if(!selectedLang.equals("")) {
            // Expects the form language_country; for example "ko_KR" gives language "ko" and
            // country "KR".
            String[] langAndCountry = selectedLang.split("_");
            Locale locale = new Locale(langAndCountry[0],langAndCountry[1]);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            getResources().updateConfiguration(configuration,getResources().getDisplayMetrics());
        }
        // The old handler is captured first because setting a new one would lose the reference.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        Analytics.init(this);

        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtil.createChannels(ByappsApplication.this,true,true,true);
        }

        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public boolean isSingleActivity() {
        // True only when exactly one activity is started.
        return (activityCount - 1 == 0);
    }

    public boolean isReturningToForeground(){
        // True from the moment the count rises from 0 to 1 until a second activity starts or all
        // activities stop.
        return (appState.ordinal() == AppState.RETURNED_TO_FOREGROUND.ordinal());
    }

    public static Context getAppContext() {
        return ByappsApplication.appContext;
    }

    /**
     * Formats the uncaught exception with its stack trace, logs it, and posts it as a form to
     * app_debug.php through the shared Volley queue.
     */
    public class CrashReporter implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            Context ctx = getApplicationContext();
            String deviceInfo = AppUtil.getDeviceInfo(ctx);
            // The first line holds device info, "(6.0)", the thread name and the exception; each
            // stack frame is then added on its own "    at" line.
            StringBuilder report = new StringBuilder(deviceInfo+"(6.0) - "+thread.getName()+" - "+e.toString()+"\n");
            for(StackTraceElement elem: e.getStackTrace()) {
                report.append("    at ").append(elem).append("\n");
            }
            Log.d(logTag,report.toString());

            String appUid = PrefUtils.getStringPreference(ctx, "app_uid","");
            String crash = report.toString();

            String url = AppConfig.serverUrl + "/API6.0/app_debug.php";

            // Both callbacks kill the process and exit with status 10 (the main thread does it below
            // when it is the one that crashed).
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    Log.d(logTag, (String) response);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Declares the body as form-encoded so that getParams is sent as key=value
                    // pairs.
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", appUid);
                    params.put("app_os", "android");
                    params.put("crash", crash);
                    params.put("byapps_core_ver","6.0.22");
                    return params;
                }
            };
            // Replies are delivered on the main thread. When that is the thread that crashed, it
            // runs no more: it waits here until the post has gone and ends the process itself.
            final CountDownLatch posted = new CountDownLatch(1);
            RequestQueue queue = RequestQueueHolder.getInstance(ctx).getRequestQueue();
            // The listener is added before the request is queued so the dispatch-finished event
            // cannot be missed; it reacts only to this request.
            queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
                @Override
                public void onRequestEvent(Request<?> request, int event) {
                    if (request == stringRequest && event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) posted.countDown();
                }
            });
            queue.add(stringRequest);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // There is no timeout. An interrupt ends the wait early, and the process is killed
                // anyway.
                try { posted.await(); } catch (InterruptedException ignored) {}
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }

    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            AppUtil.activityTracker.register(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: 0 to 1 gives RETURNED_TO_FOREGROUND, and 1 to 2 gives FOREGROUND.
            activityCount++;
            if (activityCount == 1) {
                appState = AppState.RETURNED_TO_FOREGROUND;
                return;
            }
            if (activityCount > 1) {
                appState = AppState.FOREGROUND;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;
            // Only reaching zero marks the app as in the background.
            if (activityCount == 0) {
                appState = AppState.BACKGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            if (AppConfig.rotationEnabled) {
                AppUtil.updateOrientation(activity);
                // Registered again on every resume with notifyForDescendants true. Pause and
                // destroy both unregister it, so it fires only while an activity is resumed.
                getContentResolver()
                        .registerContentObserver(
                                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                                true,
                                rotationObserver);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (AppConfig.rotationEnabled) {
                getContentResolver().unregisterContentObserver(rotationObserver);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            AppUtil.activityTracker.unregister(activity);
            if (AppConfig.rotationEnabled) {
                getContentResolver().unregisterContentObserver(rotationObserver);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
