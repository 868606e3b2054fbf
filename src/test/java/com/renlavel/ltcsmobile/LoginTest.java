/*
 * Exercises the app login that the main web view hands to LoginActivity: the web view client is
 * given the shop's sign-in URL, the form is filled and submitted, and the tests then check the
 * requests StubServer received, stored preferences, toasts and the JavaScript the page evaluated.
 * The refresh on resume is tested by dating back the last page login rather than moving a clock,
 * so the 30-minute threshold is crossed without waiting. openLogin and the two login helpers are
 * static so one call reaches a signed-in state.
 */
package com.renlavel.ltcsmobile;

import static com.renlavel.ltcsmobile.SettingsFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.landing.PrefUtils;
import app.landing.ViewIds;
import stubs.StubServer;

/** Login, auto-login refresh on resume, and LoginActivity's rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit applies this rule around every test in the class; the tests read what StubServer
     * received through it.
     */
    @Rule
    public final TestRule server = server();

    /** The stand-in's password of "tester", one that a form body must encode. */
    static final String PASSWORD = "j00n+p&ss'";

    /** The login screen the main web view opens for the shop's sign-in page while the app login is used. */
    static LoginActivity openLogin(MainActivity main) {
        // Calling shouldOverrideUrlLoading directly plays the page navigating to the sign-in URL;
        // the app must intercept it and start LoginActivity, which open() then picks up.
        ByappsWebView web = main.pageFragment.webView;
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/member/sign-in");
        return open(LoginActivity.class);
    }

    /**
     * Opens the login screen from the main page, then fills and submits it in one step.
     */
    static LoginActivity login(MainActivity main, String id, String password) {
        return login(openLogin(main), id, password);
    }

    /** Fills in the account on the login screen and taps login. */
    static LoginActivity login(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(ViewIds.loginId)).setText(id);
        ((EditText) login.findViewById(ViewIds.loginPassword)).setText(password);
        // performClick runs the button's listener at once, but the login request completes later,
        // so callers wait on isFinishing.
        login.findViewById(ViewIds.loginButton).performClick();
        return login;
    }

    /**
     * Returns the last script the page's WebView evaluated, or null before any; callers wrap it in
     * String.valueOf so a null does not throw inside a wait.
     */
    private static String lastScript(MainActivity main) {
        return shadowOf(main.pageFragment.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void signsInThroughTheShopFormAndGetsThePoints() throws Exception {
        MainActivity main = startMain().get();
        LoginActivity login = login(main, "tester", PASSWORD);
        // LoginActivity finishing is the sign that the server accepted the account.
        Waits.until("login confirmed", login::isFinishing);

        // The first login_cert_self.php request must carry the typed id as mem_id.
        assertEquals("tester", StubServer.received("login_cert_self.php").get(0).get("mem_id"));
        assertEquals(1300, (int) PrefUtils.getIntPreference(main, "apppoint", 0));
        assertEquals("Login bonus: 100 points.", ShadowToast.getTextOfLatestToast());
        assertEquals("tester", PrefUtils.getStringPreference(main, "byappsID", ""));
        // The page itself must be signed in too: a script posting to the shop's member login path
        // shows the web session was set, not only the app's.
        Waits.until("page session posted", () -> String.valueOf(lastScript(main)).contains("https://store.example/exec/front/Member/login/"));
        assertTrue("the shop form signs the page in", pageLogin(main));

        // auto login: the next time the screen opens, the saved account signs in by itself
        LoginActivity again = openLogin(main);
        // Auto login refills the saved password exactly, so characters such as +, & and ' must
        // survive storage unchanged.
        assertEquals(PASSWORD, ((EditText) again.findViewById(ViewIds.loginPassword)).getText().toString());
        Waits.until("signed in again", again::isFinishing);
        // Two login_cert_self.php calls: the typed login and the automatic one.
        assertEquals(2, StubServer.received("login_cert_self.php").size());
    }

    @Test
    public void refreshesTheShopLoginWhenResumedAfterHalfAnHour() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        Waits.until("login confirmed", login(main, "tester", PASSWORD)::isFinishing);
        Waits.until("page session posted", () -> String.valueOf(lastScript(main)).contains("/exec/front/Member/login/"));

        // At 10 minutes no refresh may fire, so no location.href='' script appears.
        leaveAndResume(controller, 10);
        assertFalse(lastScript(main).contains("location.href='';"));
        // Past 30 minutes the resume posts the page login again.
        leaveAndResume(controller, 31);
        Waits.until("login posted again", () -> lastScript(main).contains("location.href='';"));
        assertTrue(lastScript(main).contains("fetch('https://store.example/exec/front/Member/login/'"));
        assertTrue("the shop form signs the page in", pageLogin(main));
    }

    /** cafe24 shops sign in through the auth service, on the login screen and again on resume; without it, through the form. */
    @Test
    public void cafe24LoginGoesThroughTheAuthServiceAndIsRefreshed() throws Exception {
        // Set before startMain so the whole run takes the auth-service path.
        StubServer.set("login.host", "cafe24");
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        Waits.until("login confirmed", login(main, "tester", PASSWORD)::isFinishing);
        assertEquals(1300, (int) PrefUtils.getIntPreference(main, "apppoint", 0));
        Waits.until("page session posted", () -> String.valueOf(lastScript(main)).contains("/exec/front/Member/AppLogin/"));
        // The page login script embeds the token saved as shop_token as encrypted_str.
        assertTrue(lastScript(main).contains("encrypted_str=" + PrefUtils.getStringPreference(main, "shop_token", "")));

        leaveAndResume(controller, 31);
        Waits.until("login posted again", () -> lastScript(main).contains("location.href='';"));
        // Two auth requests: one from the login screen, one from the resume refresh.
        assertEquals(2, StubServer.received("AuthSSLManagerV2.php").size());
        String token = PrefUtils.getStringPreference(main, "shop_token", "");
        // StubServer maps each issued token to its account; the saved token must map back to
        // "tester".
        assertEquals("tester", StubServer.state().authTokens.get(token)[0]);
        assertTrue(lastScript(main).contains("fetch('https://store.example/exec/front/Member/AppLogin/'"));
        assertTrue(lastScript(main).contains("client_id=sampleshopApp01") && lastScript(main).contains("encrypted_str=" + token));

        // the auth service unreachable: the page signs in through the shop's form
        StubServer.stop();
        leaveAndResume(controller, 31);
        Waits.until("form login posted", () -> lastScript(main).contains("fetch('/exec/front/Member/login/'"));
        // Started again before pageLogin checks the page.
        StubServer.start();
        assertTrue("the shop form signs the page in", pageLogin(main));
    }

    /**
     * Pauses and stops the activity, backdates the last request time, then restarts and resumes it
     * and lets background work settle for 1.5 s; for 31 minutes the stored time is now minus 1860
     * seconds.
     */
    private static void leaveAndResume(ActivityController<MainActivity> controller, int minutes) {
        controller.pause().stop();
        // the clock here is the real one: the last page login is dated back instead
        MainActivity.setLastRequestTime(controller.get(), System.currentTimeMillis() / 1000L - minutes * 60L);
        controller.restart().resume();
        Waits.settle(1500);
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        MainActivity main = startMain().get();
        LoginActivity login = login(main, "", "secret");
        assertEquals(main.getString(R.string.id_required), ShadowToast.getTextOfLatestToast());
        login(main, "tester", "");
        assertEquals(main.getString(R.string.password_required), ShadowToast.getTextOfLatestToast());
        Waits.settle(1000);
        // login_cert.php sees no request: an empty id or password is refused locally with a toast.
        assertTrue(StubServer.received("login_cert.php").isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusedLoginStaysOnTheScreenAndStoresNothing() {
        MainActivity main = startMain().get();
        LoginActivity login = login(main, "tester", "wrong");
        // Waits for the exact failure string, since the refusal comes after a network round trip.
        Waits.until("refusal shown", () -> main.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        Waits.settle(1000);
        assertFalse(login.isFinishing());
        assertTrue(StubServer.received("login_cert_self.php").isEmpty());
        // byappsID stays empty, so nothing from the refused account is saved.
        assertEquals("", PrefUtils.getStringPreference(main, "byappsID", ""));
    }

    @Test
    public void linkButtonsOpenTheirPagesInTheShop() {
        MainActivity main = startMain().get();
        LoginActivity login = openLogin(main);
        assertEquals("Join", ((Button) login.findViewById(ViewIds.linkButton1)).getText().toString());
        Button findId = login.findViewById(ViewIds.linkButton2);
        assertEquals("Find my ID", findId.getText().toString());
        // A link button closes the login screen and loads its page in the main web view.
        findId.performClick();
        assertTrue(login.isFinishing());
        assertEquals("https://store.example/member/find_id.html", shadowOf(main.pageFragment.webView).getLastLoadedUrl());
    }
}
