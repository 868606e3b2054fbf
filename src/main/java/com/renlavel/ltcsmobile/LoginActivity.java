/*
 * Shows a dimmed, dialog-styled login screen, runs a login chain against the app server and a shop
 * host, then closes and passes the result to whichever screen opened it. attemptLogin validates
 * the fields, shows the loading dialog and calls requestLoginCert, which fetches the host settings
 * and an encryption key. For one special host value, checkCafe24Login first trades the id and
 * password for an encrypted token. submitLoginRequest then posts the credentials to the host's
 * login URL, and on success confirmLogin stores them, has MainActivity run the login page script
 * and calls requestSelfCertLogin, which closes the popup. The steps share state through
 * preferences (login key, token, stored id and password), the static appContext and pendingUrl,
 * and the two opener flags; onCreate can start the same chain itself when auto-login is on.
 */
package com.renlavel.ltcsmobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.AttrIds;
import app.landing.ColorIds;
import app.landing.LayoutIds;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.ResIdsExtra;
import app.landing.StringIds;
import app.landing.ViewIds;

public class LoginActivity extends AppCompatActivity {
    private String logTag = "*>LoginActivity";
    /**
     * Set to this activity in onCreate and used as the Context for toasts, preferences, the
     * request queue and MessageDialog.
     */
    public static Context appContext;
    private EditText idInput;
    private EditText passwordInput;
    private Dialog loadingDialog;
    private MessageDialog messageDialog;
    /**
     * Static so it holds its value across launches. onCreate reads it for link-button labels and
     * links and strips those query parameters from it. requestSelfCertLogin may hand it to
     * WebviewActivity, and closePopup resets it to empty.
     */
    public static String pendingUrl = "";
    /**
     * Both come from intent extras. They decide where a link button sends its URL and which opener
     * requestSelfCertLogin updates before the popup closes; fromPopview is checked before
     * fromSettings.
     */
    private boolean fromSettings = false, fromPopview = false;

    /**
     * Checks only for exactly empty text, so a field holding spaces passes. The id is checked
     * first, so at most one toast appears per call.
     */
    private boolean validateInputs() {
        if(idInput.getText().toString().equals("")) {
            Toast.makeText(appContext, getString(StringIds.idRequired), Toast.LENGTH_LONG).show();
            return false;
        } else if(passwordInput.getText().toString().equals("")) {
            Toast.makeText(appContext, getString(StringIds.passwordRequired), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    /**
     * Used by the close button, back press, link buttons and a successful login. It dismisses the
     * loading dialog so it does not outlive the finishing activity, and clears pendingUrl so a
     * later launch does not reuse this launch's links or redirect.
     */
    private void closePopup() {
        Log.d(logTag, "close_pop-s");
        if(loadingDialog != null && loadingDialog.isShowing()) {loadingDialog.dismiss();}
        pendingUrl = "";
        overridePendingTransition(AttrIds.closeEnter, AttrIds.closeExit);
        finish();
        Log.d(logTag, "close_pop-2");
    }
    /**
     * Extra first step for the host value compared by name in requestLoginCert. The typed id and
     * password go in encrypt mode to a separate auth endpoint. A non-empty response body is
     * treated as the encrypted token and forwarded, with the shop number and client id, to
     * submitLoginRequest.
     */
    private void checkCafe24Login(String host, String clientId, String loginExe, String logoutUrl, String loginParam, String loginCookie) {
        final String userId = idInput.getText().toString(), userPasswd = passwordInput.getText().toString();
        String userAgent = System.getProperty("http.agent");
        // JSONObject.quote escapes the values so the string stays valid JSON; a password of a"b is
        // embedded as "a\"b".
        String authString = "{\"adminLoginForm::member_id\":"+JSONObject.quote(userId)+",\"adminLoginForm::member_passwd\":"+JSONObject.quote(userPasswd)+",\"adminLoginForm::check_save_id\":\"\"}";

        Log.d("login_check_cafe24>>", "login_check_cafe24");

        // When either field is empty, no request is sent and no message is shown.
        if(userId.equals("") || userPasswd.equals("")) {

        } else {
            StringRequest apiStringRequest = new StringRequest(Request.Method.POST, "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if(!response.equals("")) {
                        // mem_type falls back to "1" when nothing is stored; the same default is
                        // used in confirmLogin and requestSelfCertLogin.
                        String shopNo = PrefUtils.getStringPreference(appContext, "mem_type", "1");
                        // Saved so confirmLogin can rebuild the page-script parameters from
                        // preferences after the host accepts the login.
                        PrefUtils.putStringPreference(appContext, "shop_token", response);

                        Map<String, String> params = new HashMap<>();
                        params.put("shop_no", shopNo);
                        params.put("encrypted_str", response);
                        params.put("client_id", clientId);
                        params.put("app_user_agent", userAgent+"from@APP_BYAPPS_ANDROID");

                        submitLoginRequest(host, clientId, loginExe, logoutUrl, loginParam, loginCookie, params);
                    } else {
                        // An empty token clears the stored id, encrypted password and login key,
                        // so the auto-login in onCreate finds nothing and does not retry with old
                        // values.
                        PrefUtils.putStringPreference(appContext, "byappsID", "");
                        PrefUtils.putStringPreference(appContext, "shop_key", "");
                        PrefUtils.putStringPreference(appContext, "shop_login_key", "");
                        Toast.makeText(appContext, getString(StringIds.loginFailed), Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("auth_string", authString);
                    params.put("auth_mode", "encrypt");
                    params.put("byapps_core_ver", "6.0.22");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("User-Agent", userAgent);

                    return headers;
                }
            };

            // Volley delivers the listener callbacks on the main thread, so the toasts and
            // preference writes run there.
            RequestQueueHolder.getInstance(appContext).getRequestQueue().add(apiStringRequest);
        }
    }
    /**
     * Runs only after submitLoginRequest sees a successful host response. It saves the credentials
     * and host settings, builds the parameters for the page login script, hands them to
     * MainActivity and reports the login to the app server.
     */
    private void confirmLogin(String host, String clientId, String loginExe, String logoutUrl, String loginParam, String loginCookie) {
        Log.d("login_confirm>>", host);
        Log.d("login_confirm>>", clientId);
        Log.d("login_confirm>>", loginExe);
        Log.d("login_confirm>>", loginParam);
        // Any dialog still showing is dismissed before being shown again. An exception anywhere in
        // the try block ends this step with nothing shown, and then requestSelfCertLogin is never
        // called.
        if(loadingDialog != null && loadingDialog.isShowing()) {loadingDialog.dismiss();}
        try {
            loadingDialog.show();

            // Spaces are removed from the id ("a b" becomes "ab"). This stripped id is what gets
            // stored and sent to the app server, while validateInputs checked the raw text.
            final String userId = idInput.getText().toString().replaceAll(" ", "");
            String userPasswd = passwordInput.getText().toString();
            String encrKey = PrefUtils.getStringPreference(appContext, "shop_login_key", "");
            // The password is encrypted with the key from requestLoginCert before storage. If
            // encryption throws, an empty value is stored, and the auto-login in onCreate then
            // skips because the password is empty.
            try {
                userPasswd = AppUtil.encrypt(userPasswd, encrKey);
            } catch (Exception e) {
                e.printStackTrace();
                userPasswd = "";
            }

            // onCreate's auto-login reads back the stored id and encrypted password, together with
            // the login key.
            PrefUtils.putStringPreference(appContext, "byappsID", userId);
            PrefUtils.putStringPreference(appContext, "shop_key", userPasswd);
            PrefUtils.putStringPreference(appContext, "shop_host", host);
            PrefUtils.putStringPreference(appContext, "shop_client_id", clientId);
            PrefUtils.putStringPreference(appContext, "shop_login_exe", loginExe);
            PrefUtils.putStringPreference(appContext, "shop_logout_url", logoutUrl);
            PrefUtils.putStringPreference(appContext, "shop_login_param", loginParam);
            PrefUtils.putStringPreference(appContext, "shop_login_cookie", loginCookie);

            loginExe.equals("");
            String paramString = "";
            // For the special host, the script parameters are rebuilt from the stored token and
            // shop number. Only the token is URL-encoded; the client id and user agent are
            // inserted as they are.
            if(host.equals("cafe24")) {
                String shopNo = PrefUtils.getStringPreference(appContext, "mem_type", "1");
                String encrStr = PrefUtils.getStringPreference(appContext, "shop_token", "");
                String userAgent = System.getProperty("http.agent");

                paramString = "shop_no="+shopNo;
                paramString += "&encrypted_str="+AppUtil.urlEncode(encrStr);
                paramString += "&client_id="+clientId;
                paramString += "&app_user_agent="+userAgent+"from@APP_BYAPPS_ANDROID";
            } else {
                // loginParam is pipe-separated. Pattern.quote is needed because split takes a
                // regex, and a bare "|" would split between every character. The first two
                // segments name the id and password fields, and any further segments are appended
                // unchanged. For example, "mid|mpw|mode=login" with id alice gives
                // "mid=alice&mpw=<encoded password>&mode=login".
                String[] splitParam = loginParam.split(Pattern.quote("|"));
                paramString = splitParam[0]+"="+AppUtil.urlEncode(userId)+"&"+splitParam[1]+"="+AppUtil.urlEncode(passwordInput.getText().toString());
                if(splitParam.length > 2) {
                    for(int i = 2; i < splitParam.length; i++) {
                        paramString += "&"+splitParam[i];
                    }
                }
            }

            ((MainActivity)MainActivity.appContext).runPageScript(loginExe, paramString, AppUtil.getHomeUrl(getApplicationContext()), 1000);

            // Receives the space-stripped id; the popup closes only when this last request
            // succeeds.
            requestSelfCertLogin(userId);
        } catch (Exception e) {
        }
    }
    /**
     * Posts the credentials to the login URL that the app server returned, with the params map
     * from the caller. Success is judged differently per host. For the special host, the JSON
     * meta.code must be "200" and response.result.rtn_code must fall between 1100 and 1120
     * inclusive. For other hosts, the body only has to contain the marker page name.
     */
    private void submitLoginRequest(String host, String clientId, String loginExe, String logoutUrl, String loginParam, String loginCookie, Map<String, String> params) {
        loginExe.equals("");
        StringRequest apiStringRequest = new StringRequest(Request.Method.POST, loginExe, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast toast;
                if(host.equals("cafe24")) {
                    try {
                        JSONObject resultObject = new JSONObject(response);

                        // getString on a nested object returns its JSON text, so re-parsing works
                        // whether meta arrives as an object or as an encoded string.
                        JSONObject metaObject = new JSONObject(resultObject.getString("meta"));

                        if(metaObject.getString("code").equals("200")) {
                            JSONObject responseObject = new JSONObject(resultObject.getString("response"));
                            JSONObject loginResult = new JSONObject(responseObject.getString("result"));
                            // rtn_code "1105" leads to confirmLogin. "1200" shows rtn_msg when
                            // present, or else the generic failure text.
                            if(Integer.parseInt(loginResult.getString("rtn_code")) >= 1100 && Integer.parseInt(loginResult.getString("rtn_code")) <= 1120) {
                                confirmLogin(host, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                            } else {
                                String msg = getString(StringIds.loginFailed);

                                if(loginResult.has("rtn_msg")) {
                                    msg = loginResult.getString("rtn_msg");
                                }
                                toast = Toast.makeText(appContext, msg, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            // This re-reads the same meta. A toast appears only when errorType is
                            // present, as code and detail joined by a colon, for example
                            // "401:Invalid". Otherwise the failure passes silently.
                            JSONObject errObj = new JSONObject(resultObject.getString("meta"));

                            if(errObj.has("errorType")) {
                                toast = Toast.makeText(appContext, errObj.getString("code")+":"+errObj.getString("errorDetail"), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    } catch (JSONException e) {
                        // Any missing field or malformed JSON in the host response is reported as
                        // a network error.
                        toast = Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // Success for other hosts is detected only by the marker text appearing
                    // anywhere in the body.
                    if(response.contains("return_byapps_api.html")) {
                        confirmLogin(host, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                    } else {
                        toast = Toast.makeText(appContext, getString(StringIds.loginFailed), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                // The version is added to the caller's map itself, so the map passed in is
                // changed.
                params.put("byapps_core_ver", "6.0.22");

                return params;
            }
        };

        RequestQueueHolder.getInstance(appContext).getRequestQueue().add(apiStringRequest);
    }
    /**
     * Final step: reports the logged-in id to the app server. A code of "1" carries app_point,
     * which is stored as an int. Any msg is shown, the opener is updated, and the popup closes. A
     * parse failure shows a network error and leaves the popup open.
     */
    private void requestSelfCertLogin(String userId) {
        final String appUid = PrefUtils.getStringPreference(appContext, "app_uid", "");
        final String memType = PrefUtils.getStringPreference(appContext, "mem_type", "1");
        final String lang = AppUtil.getLanguageShort(appContext); //앱 설정 언어

        StringRequest apiStringRequest = new StringRequest(Request.Method.POST, AppConfig.serverUrl+"/API6.0/login_cert_self.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Dismissed first, so the dialog is gone even when parsing fails below.
                    if(loadingDialog.isShowing()) {loadingDialog.dismiss();}
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject resultObj = jsonObject.getJSONArray("result").getJSONObject(0);

                    if(resultObj.getString("code").equals("1")) {
                        // app_point "12" is stored as 12; a non-numeric value is caught below as
                        // NumberFormatException.
                        int apppoint = Integer.parseInt(resultObj.getString("app_point"));
                        PrefUtils.putIntPreference(appContext, "apppoint", apppoint);
                    }

                    // msg must be present; getString throws when it is missing, which lands in the
                    // catch and keeps the popup open.
                    if(!resultObj.getString("msg").equals("")) {
                        boolean isPopDialog = false;
                        if(resultObj.has("msg_pop")) {
                            isPopDialog = resultObj.getString("msg_pop").equals("1");
                        }
                        String strMsg = resultObj.getString("msg");
                        // A message containing the separator becomes several short toasts, and
                        // msg_pop is ignored in this case. "A<!><!>B" splits into "A", "" and "B",
                        // so two toasts appear.
                        if(strMsg.contains("<!>")) {
                            String[] arrStrMsg = strMsg.split("<!>");
                            for(String s : arrStrMsg) {
                                if(!TextUtils.isEmpty(s)) {
                                    Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            showMessage(resultObj.getString("msg"), isPopDialog);
                        }
                    }

                    if(fromPopview) {
                        // Must run before closePopup, which clears pendingUrl. An empty pendingUrl
                        // is replaced by "reload" for the web view.
                        WebviewActivity.pendingUrl = pendingUrl.equals("") ? "reload" : pendingUrl;
                    }
                    if(fromSettings) {
                        SettingsActivity.isLoggedIn = true;
                    }

                    closePopup();
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only removes the loading dialog; no toast is shown and the
                // popup stays open.
                if(loadingDialog.isShowing()) {loadingDialog.dismiss();}
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread before the listener. The Set-Cookie value is
                // saved so that later app-server requests send it back through getHeaders.
                Map<String, String> headers = response.headers;

                // Store the 'Set-Cookie' header in SharedPreferences
                String cookie = headers.get("Set-Cookie");

                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // The Cookie header is added only when a cookie was saved earlier by this request
                // or requestLoginCert, so both requests share the server session.
                if(!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_op", "login");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppUtil.getAppVersion(appContext));
                params.put("mem_id", userId);
                params.put("mem_type", memType); //default_1
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };

        RequestQueueHolder.getInstance(appContext).getRequestQueue().add(apiStringRequest);
    }
    /**
     * First network step. It asks the app server for the login host, encryption key, client id,
     * login URL, logout URL and parameter names. When code is "1" it stores the key and continues
     * to the host login; otherwise it shows the server's msg.
     */
    private void requestLoginCert() { //로그인정보 가져오기
        String appUid = PrefUtils.getStringPreference(appContext, "app_uid", "");
        String lang = AppUtil.getLanguageShort(appContext);

        StringRequest apiStringRequest = new StringRequest(Request.Method.POST, AppConfig.serverUrl+"/API6.0/login_cert.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed on every response; confirmLogin shows it again once the
                // host accepts the login.
                if(loadingDialog.isShowing()) {loadingDialog.dismiss();}

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject resultObj = jsonObject.getJSONArray("result").getJSONObject(0);

                    if(resultObj.getString("code").equals("1")) {
                        String loginHost = resultObj.getString("login_host");
                        String encrKey = resultObj.getString("login_key");
                        PrefUtils.putStringPreference(appContext, "shop_login_key", encrKey);

                        // Only the special host goes through the extra token request; every other
                        // host is posted to directly.
                        if(loginHost.equals("cafe24")) {
                            checkCafe24Login(loginHost, resultObj.getString("client_id"), resultObj.getString("login_exe"), resultObj.getString("logout_url"), resultObj.getString("login_param"), resultObj.getString("login_cookie"));
                        } else {
                            // Unlike confirmLogin, the extra segments here are split on "=" into
                            // form fields. "mode=login" becomes mode→login, "flag" becomes
                            // flag→"", and "k=a=b" becomes k→a, because only the part before the
                            // second "=" is kept.
                            String[] splitParam = resultObj.getString("login_param").split(Pattern.quote("|"));

                            Map<String, String> params = new HashMap<>();
                            params.put(splitParam[0], idInput.getText().toString());
                            params.put(splitParam[1], passwordInput.getText().toString());
                            if(splitParam.length > 2) {
                                for(int i = 2; i < splitParam.length; i++) {
                                    String[] splitParam2 = splitParam[i].split(Pattern.quote("="));
                                    params.put(splitParam2[0], splitParam2.length > 1 ? splitParam2[1] : "");
                                }
                            }

                            submitLoginRequest(loginHost, resultObj.getString("client_id"), resultObj.getString("login_exe"), resultObj.getString("logout_url"), resultObj.getString("login_param"), resultObj.getString("login_cookie"), params);
                        }
                    } else {
                        // A missing msg throws here and is reported through the catch as a network
                        // error.
                        if(!resultObj.get("msg").toString().equals("")) {
                            boolean isPopDialog = false;
                            if(resultObj.has("msg_pop")) {
                                isPopDialog = resultObj.getString("msg_pop").equals("1");
                            }
                            String strMsg = resultObj.getString("msg");
                            if(strMsg.contains("<!>")) {
                                String[] arrStrMsg = strMsg.split("<!>");
                                for(String s : arrStrMsg) {
                                    if(!TextUtils.isEmpty(s)) {
                                        Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                showMessage(resultObj.getString("msg"), isPopDialog);
                            }
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike requestSelfCertLogin, a failed request here also shows a network-error
                // toast.
                if(loadingDialog.isShowing()) {loadingDialog.dismiss();}
                Toast.makeText(appContext, getString(StringIds.networkError), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Map<String, String> headers = response.headers;

                // Store the 'Set-Cookie' header in SharedPreferences
                String cookie = headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(appContext, "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                if(!AppUtil.getPrefWithoutExpiry(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtil.getPrefWithoutExpiry(appContext, "cookie"));
                }

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppUtil.getAppVersion(appContext));
                params.put("byapps_core_ver", "6.0.22");

                return params;
            }
        };
        RequestQueueHolder.getInstance(appContext).getRequestQueue().add(apiStringRequest);
    }
    /**
     * Called from the login button, the Enter key on the password field and the auto-login in
     * onCreate. The keyboard is hidden for both fields before the loading dialog appears.
     */
    private void attemptLogin() {
        if(validateInputs()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

            loadingDialog.show();
            requestLoginCert();
        }
    }
    /**
     * When isPop is true but a message dialog is already showing, this falls through to a toast,
     * so a second popup message never replaces the first.
     */
    private void showMessage(String message, boolean isPop) {
        if(isPop) { //true:alert, false:toast
            if((messageDialog == null) || (messageDialog != null && !messageDialog.isShowing())) {
                // The dialog closes itself from its own button, and messageDialog keeps the
                // reference so isShowing can be checked on the next call.
                messageDialog = new MessageDialog(appContext, getString(StringIds.alertTitle), message, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
                return;
            }
        }
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back press closes with the same animation and cleanup as the close button.
     */
    @Override
    public void onBackPressed() {
        closePopup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!AppConfig.rotationEnabled) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}

        // set_lang is expected as language and country joined by "_", e.g. "ko_KR" gives
        // Locale("ko","KR"). It is applied before setContentView so the inflated layout uses that
        // locale's strings.
        String currentLang = PrefUtils.getStringPreference(this, "set_lang", ""); //언어설정값
        if(!currentLang.equals("")) {
            String[] splitLang = currentLang.split("_");
            Locale locale = new Locale(splitLang[0], splitLang[1]);
            Locale.setDefault(locale);

            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics()); //setting language
        }

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The height uses the bottom edge of the visible frame rather than its height, so the
        // window reaches down to the bottom of the visible area, including any top offset.
        int displayHeight = (displayRectangle.bottom); //디스플레이 높이

        int displayWidth = displayRectangle.width();
        getWindow().setLayout(displayWidth, displayHeight); //frame 사이즈 설정

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);

        // flags is assigned rather than combined, so dim-behind is the only flag this object sets.
        // A dimAmount of 0.5 darkens the screen behind by half.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = .5f;
        getWindow().setAttributes(layoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The window resizes for the keyboard, and the keyboard stays hidden when the popup opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(LayoutIds.activityLogin);

        // Set after setContentView and before the first use of appContext below.
        appContext = this;
        loadingDialog = new Dialog(this, ResIdsExtra.loadingDialogStyle);
        View progressLayout = LayoutInflater.from(this).inflate(LayoutIds.loadingProgress, null);
        loadingDialog.setContentView(progressLayout);

        Intent intent = getIntent();
        fromSettings = intent.getBooleanExtra("fromSettings", false);
        fromPopview = intent.getBooleanExtra("fromPopview", false);

        //밑색, 글자색
        String naviStyle = PrefUtils.getStringPreference(appContext, "navi_set", "");
        // When navi_set is empty, the first pipe segment of tabstyle is used. "#3366cc|default_2"
        // gives "#3366cc", and with nothing stored the default gives "#ffffff".
        if(naviStyle.equals("")) {
            naviStyle = PrefUtils.getStringPreference(appContext, "tabstyle", "#ffffff|default_2").split(Pattern.quote("|"))[0];
        }

        idInput = findViewById(ViewIds.loginId);
        passwordInput = findViewById(ViewIds.loginPassword);

        String byappsBtn1 = "", byappsLink1 = "", byappsBtn2 = "", byappsLink2 = "";

        // pendingUrl may carry the first and second button label and link as query parameters.
        // They are read, then cut off at the first "?" or "&" that starts them. For example,
        // page?x=1 followed by the first-button parameters with link self becomes page?x=1, and
        // link1 then points to that same page?x=1.
        if(pendingUrl.contains("byappsBtn")) {
            byappsBtn1 = AppUtil.getQueryParam(pendingUrl, "byappsBtn");
            byappsLink1 = AppUtil.getQueryParam(pendingUrl, "byappsLink"); //=self
            // The second pair is read only when the URL carries the second-button parameter name.
            if(pendingUrl.contains("byappsBtn2")) {
                byappsBtn2 = AppUtil.getQueryParam(pendingUrl, "byappsBtn2");
                byappsLink2 = AppUtil.getQueryParam(pendingUrl, "byappsLink2"); //=self
            }

            // "?"-prefixed button parameters are preferred when present; otherwise the cut starts
            // at the "&"-prefixed one.
            pendingUrl = pendingUrl.substring(0, pendingUrl.indexOf(!pendingUrl.contains("?byappsBtn") ? "&byappsBtn" : "?byappsBtn"));
            if(byappsLink1.equals("self")) {byappsLink1 = pendingUrl;}
        }
        // Stored labels and links are used only when the URL supplied neither a first label nor a
        // first link. The second stored pair is then also used if the URL gave no second pair.
        if(byappsBtn1.equals("") && byappsLink1.equals("")) { //버튼명/이동, URL 정보 없는 경우
            byappsBtn1 = PrefUtils.getStringPreference(appContext, "lc_title1", "");
            byappsLink1 = PrefUtils.getStringPreference(appContext, "lc_url1", "");
            if(byappsBtn2.equals("") && byappsLink2.equals("")) {
                byappsBtn2 = PrefUtils.getStringPreference(appContext, "lc_title2", "");
                byappsLink2 = PrefUtils.getStringPreference(appContext, "lc_url2", "");
            }
        }

        ImageButton closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopup();
            }
        });

        final Button loginButton = findViewById(ViewIds.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Link buttons appear only when the first label is non-empty, and the second is nested
        // inside, so it never shows without the first. An empty link only closes the popup.
        if(!byappsBtn1.equals("")) {
            Button linkButton1 = findViewById(ViewIds.linkButton1);
            linkButton1.setVisibility(View.VISIBLE);
            linkButton1.setText(byappsBtn1);
            final String link1 = byappsLink1;
            linkButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link goes to whichever screen opened the popup; without either flag it
                    // is opened in MainActivity.
                    if(!link1.equals("")) {
                        if(fromPopview) {
                            ((WebviewActivity)WebviewActivity.appContext).handleUrl(link1);
                        } else if(fromSettings) {
                            ((SettingsActivity)SettingsActivity.appContext).pendingUrl = link1;
                        } else {
                            ((MainActivity)MainActivity.appContext).openUrl(link1);
                        }
                    }
                    closePopup();
                }
            });

            if(!byappsBtn2.equals("")) {
                // The divider line is shown only together with the second button.
                findViewById(ViewIds.linkDivider).setVisibility(View.VISIBLE); //line
                Button linkButton2 = findViewById(ViewIds.linkButton2);
                linkButton2.setVisibility(View.VISIBLE);
                linkButton2.setText(byappsBtn2);
                final String link2 = byappsLink2;
                linkButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!link2.equals("")) {
                            if(fromPopview) {
                                ((WebviewActivity)WebviewActivity.appContext).handleUrl(link2);
                            } else if(fromSettings) {
                                ((SettingsActivity)SettingsActivity.appContext).pendingUrl = link2;
                            } else {
                                ((MainActivity)MainActivity.appContext).openUrl(link2);
                            }
                        }
                        closePopup();
                    }
                });
            }
        }

        ImageView loginBackground = findViewById(ViewIds.loginBackground);

        // With an inset of 30 on every side, RoundRectShape draws only a 30-pixel frame with
        // corner radius 5 around a transparent centre.
        float[] outerRadii = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
        RectF inset = new RectF(30, 30, 30, 30);
        float[] radii = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, inset, radii);

        ShapeDrawable backgroundDrawable = new ShapeDrawable(roundRectShape);
        backgroundDrawable.getPaint().setColor(getResources().getColor(ColorIds.popupBackground));
        backgroundDrawable.getPaint().setAntiAlias(true);
        loginBackground.setBackground(backgroundDrawable);

        // "default" is treated as white.
        if(naviStyle.equals("default")) { //기본색
            naviStyle = "#ffffff";
        }

//계열색 제한 (true:밝음, false:어두움)
        if(!AppUtil.isLightColor(naviStyle)) {
            // A dark navigation color gets the on-dark text color; a light one keeps the layout's
            // text color.
            loginButton.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.buttonTextOnDark));
        }

//로그인 버튼색 (흰색 인 경우 무채색)
        if(!naviStyle.equals("#ffffff")) {
            try {
                // SRC_IN tints the button background with the navigation color. If parseColor
                // rejects the string, the exception is caught and the background keeps its layout
                // color.
                loginButton.getBackground().setColorFilter(Color.parseColor(naviStyle), PorterDuff.Mode.SRC_IN);
            } catch(Exception e) {}
        } else {
            // A white navigation color would give a white button, so fixed text and background
            // colors are used instead.
            loginButton.setTextColor(AppUtil.getColorCompat(appContext, ColorIds.buttonTextOnWhite));
            try {
                loginButton.getBackground().setColorFilter(AppUtil.getColorCompat(appContext, ColorIds.buttonBackgroundOnWhite), PorterDuff.Mode.SRC_IN);
            } catch(Exception e) {}
        }

        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Reacting only on key-up means one Enter press starts one login rather than two;
                // returning true consumes the key.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        ((MainActivity)MainActivity.appContext).refreshShopNumber();

        // When auto-login is on, the stored id and password are filled into the fields and the
        // normal attemptLogin chain runs. This happens only when both end up non-empty. The stored
        // password is decrypted with the saved login key.
        if(AppUtil.isAutoLoginEnabled(appContext)) {
            String val, userId = "", userPasswd = "";
            val = PrefUtils.getStringPreference(appContext, "byappsID", "");
            if(!val.equals("")) {userId = val;}
            val = PrefUtils.getStringPreference(appContext, "shop_key", "");

            String encrKey = PrefUtils.getStringPreference(appContext, "shop_login_key", "");
            if(!val.equals("")) {
                // falls back to the stored value when it cannot be decrypted
                userPasswd = val;
                try {
                    String decryptValue = AppUtil.decrypt(val, encrKey);
                    userPasswd = decryptValue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(!userId.equals("") && !userPasswd.equals("")) {
                idInput.setText(userId);
                passwordInput.setText(userPasswd);

                attemptLogin();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loading dialog is dismissed when the activity pauses or finishes, so its window is
        // not left attached. Later responses dismiss it only if it is still showing.
        if(loadingDialog != null && loadingDialog.isShowing()) {loadingDialog.dismiss();}
    }
}
