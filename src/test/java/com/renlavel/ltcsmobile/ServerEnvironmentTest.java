/*
 * Checks that the server environment picked on the debug screen is stored under app_dev and takes
 * effect only when AppConfig is loaded afresh. Its static fields are fixed when the class first
 * initialises, so afterRestart defines a new copy of AppConfig from the same class file in a child
 * class loader and reads a public static field from that copy. Every other class is shared with
 * the running sandbox, so the copy sees the preferences the test has just written.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Map;

import app.landing.AppConfig;
import app.landing.PrefUtils;

/** The server environment: chosen on the debug screen, stored under app_dev, read by AppConfig when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ServerEnvironmentTest {

    /**
     * AppConfig as a restarted app loads it. Robolectric keeps one sandbox class loader for the
     * whole run, so the AppConfig in use was initialised once, from the app_dev of that moment;
     * a new process is stood in for by defining AppConfig again over the same sandbox.
     */
    private static Object afterRestart(String field) throws Exception {
        // The sandbox loader, whose resources hold the AppConfig class file and whose classes the
        // copy must share.
        ClassLoader sandbox = AppConfig.class.getClassLoader();
        byte[] code;
        try (InputStream in = sandbox.getResourceAsStream("app/landing/AppConfig.class")) {
            // readAllBytes reads the whole class file at once.
            code = in.readAllBytes();
        }
        // A new loader per call, so each call runs AppConfig's static initialiser again against
        // the current app_dev.
        ClassLoader process = new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class is delegated, so PrefUtils and the application are the same
                // ones the test set up.
                if (!name.equals(AppConfig.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // Reuses a copy already defined by this loader, since defining the same name
                    // twice in one loader throws LinkageError.
                    return loaded != null ? loaded : defineClass(name, code, 0, code.length);
                }
            }
        };
        // Reading the static field initialises the copy; only public fields are found by getField.
        return process.loadClass(AppConfig.class.getName()).getField(field).get(null);
    }

    @Test
    public void environmentChosenOnTheDebugScreen() throws Exception {
        // The host in use before the switch, expected to stay unchanged in this run.
        String host = AppConfig.serverUrl;
        // With the public address in the allowed debug list, settings shows a debug row.
        prefs("public_ip", "127.0.0.1", "debug_ip", "127.0.0.1");
        ((ByappsApplication) app()).pushStateJson = "{\"notice\":{}}";
        tap(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "type", "debug");
        SettingsDebugActivity debug = open(SettingsDebugActivity.class);
        ListView list = list(debug);
        // Six environments are offered.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("1", ((Map<?, ?>) list.getAdapter().getItem(row(list, "code", "RELEASE"))).get("on"));

        // Choosing the environment already in use must not ask anything.
        tap(list, "code", "RELEASE");
        assertNull("the environment in use asks nothing", ShadowDialog.getLatestDialog());
        tap(list, "code", "ALPHA");
        // Any other environment needs confirmation before it is stored.
        answerDialog(true);

        assertEquals("ALPHA", PrefUtils.getStringPreference(app(), "app_dev", ""));
        // The cached push state is cleared so it is fetched again against the new server.
        assertEquals("", ((ByappsApplication) app()).pushStateJson);
        // The main screen is restarted on a cleared task.
        assertTrue((next(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(debug.isFinishing());
        // The loaded AppConfig still holds the old host; only a fresh load sees ALPHA.
        assertEquals(host, AppConfig.serverUrl);
        assertEquals("https://api-alpha.service.example", afterRestart("serverUrl"));
    }

    @Test
    public void hostAndScriptsByEnvironment() throws Exception {
        // Each row is environment, host, script and custom script; DEV2 has its own host but
        // shares DEV's scripts.
        String[][] cases = {
                {"RELEASE", "https://api.service.example", "/API6.0/app_script.php", "/API6.0/app_script_custom.php"},
                {"ALPHA", "https://api-alpha.service.example", "/API6.0/app_script.ALPHA.php", "/API6.0/app_script_custom.ALPHA.php"},
                {"DEV", "https://api-dev.service.example", "/API6.0/app_script.DEV.php", "/API6.0/app_script_custom.DEV.php"},
                {"DEV2", "https://api-test.service.example", "/API6.0/app_script.DEV.php", "/API6.0/app_script_custom.DEV.php"}};
        for (String[] c : cases) {
            prefs("app_dev", c[0]);
            // The environment name is the failure message, so a failing row is easy to spot.
            assertEquals(c[0], c[1], afterRestart("serverUrl"));
            assertEquals(c[0], c[2], afterRestart("appScript"));
            assertEquals(c[0], c[3], afterRestart("appScriptCustom"));
        }
    }
}
