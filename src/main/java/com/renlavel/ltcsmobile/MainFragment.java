/*
 * Hosts the app's main web page and its bottom tab menu. onCreateView inflates the layout and
 * calls initViews, which reads stored preferences (text encoding, tab menu definition, home URL),
 * builds the tab items, hides the tab bar while the soft keyboard is up, sets up the web view and
 * passes the home URL to the activity's intent. The other public methods react to links and
 * events: banner links, popup clicks, push checks and retarget checks. Each of these sends the app
 * and member identifiers from preferences to the server, either as a web view POST or as a Volley
 * request. The three Volley requests share one stored cookie preference: every response's
 * Set-Cookie value is saved, and later requests send it back.
 */
package com.renlavel.ltcsmobile;

import com.android.volley.toolbox.StringRequest;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.LayoutIds;
import app.landing.MessageDialog;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.StringIds;
import app.landing.ViewIds;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MainFragment extends Fragment {
    /**
     * Holds the dialog that showAlert last created, so a second popup is not stacked on one that
     * is still showing.
     */
    private MessageDialog retargetDialog;
    /**
     * Set in onAttach; checkPush's response callback shows its toast with this context.
     */
    private Context context;
    private String logTag = "*>FragmentMain";
    public ByappsWebView webView;
    public TabMenu tabMenu;
    public RelativeLayout containerLayout;
    /**
     * currentUrl starts empty and changes only through setCurrentUrl; getCurrentUrl returns it.
     */
    private String currentUrl = ""; private String state = "init";
    public final LoginState loginState = new LoginState();

    /**
     * The main page's sign-in state, which Settings shows: a member signed in through the app and
     * the shop's login cookie set for the page (ByappsWebView.isReady).
     */
    public class LoginState {
        public boolean isLoggedIn() {
            // Returns false until initViews has assigned webView, and also whenever the stored
            // byappsID member id is empty.
            return webView != null && webView.isReady() && !PrefUtils.getStringPreference(webView.getContext(), "byappsID", "").equals("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach");
        // Kept in a field because callbacks such as checkPush's listener run later and show their
        // toast with it.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
    }
    /**
     * expiryDays is a count of days: it is multiplied by 24*3600 before being turned into an
     * expiry, so the value 7 passed from checkRetarget gives 604800 seconds, a seven-day cookie.
     */
    private void setCookie(String cookie, int expiryDays){
        // Uses the same fallback as initViews: an empty homeurl preference is replaced by the
        // default home URL.
        String cookieUrl = PrefUtils.getStringPreference(getContext(),"homeurl","");
        if(cookieUrl.equals("")) cookieUrl = AppUtil.getDefaultHomeUrl(getContext());
        // The cookie is set against the home URL after AppUtil.getCookieDomain converts it, so it
        // reaches the same host that the web view loads.
        cookieUrl = AppUtil.getCookieDomain(cookieUrl);
        String expiryDate = AppUtil.getCookieExpireDate(expiryDays*24*3600);
        CookieManager.getInstance().setCookie(cookieUrl,cookie+"; expires="+expiryDate);
        // flush writes the cookie to storage right away, so it is in place before a request that
        // depends on it.
        CookieManager.getInstance().flush();
    }
    /**
     * With isPopup true, a dialog is shown unless one is already showing. In that case, and
     * whenever isPopup is false, the message falls through to a short toast.
     */
    private void showAlert(final String message, boolean isPopup){
        if(isPopup) {
            if (retargetDialog == null || (retargetDialog != null && !retargetDialog.isShowing())) {
                String appName = getString(StringIds.dialogTitle);
                retargetDialog = new MessageDialog(getActivity(), appName, message, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The only button closes the dialog. A later popup can then create a new
                        // dialog because isShowing is false.
                        retargetDialog.dismiss();
                    }
                });
                retargetDialog.show();
                // Returning here keeps the toast below from also appearing when the dialog was
                // shown.
                return;
            }
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public String getCurrentUrl(){
        return currentUrl;
    }
    /**
     * Sends the banner click through the web view itself. WebView.postUrl loads the server's reply
     * as the visible page and carries the web view's own cookies, unlike the Volley requests
     * below.
     */
    public void postBannerPoint(String rid){
        String pointUrl = AppConfig.serverUrl + "/API6.0/check_banner_point.php";
        String appVer = AppUtil.getAppVersion(getContext());
        String appLang = AppUtil.getLanguageShort(getContext());
        String appUid = PrefUtils.getStringPreference(getContext(),"app_uid","");
        String memId = PrefUtils.getStringPreference(getContext(),"byappsID","");
        String memType = PrefUtils.getStringPreference(getContext(),"mem_type","");
        // The values are joined without URL-encoding, except rid, which comes from the link, so a
        // stored value that contains '&' or '=' would break the form body.
        String postData = "app_id=" + "YOUR_APP_ID";
        postData += "&app_os=" + "android";
        postData += "&app_ver=" + appVer;
        postData += "&app_uid=" + appUid;
        postData += "&app_lang=" + appLang;
        postData += "&mem_id=" + memId;
        postData += "&mem_type=" + memType;
        postData += "&rid=" + AppUtil.urlEncode(rid);
        // webView is assigned in initViews, so this must run only after the view has been created.
        webView.postUrl(pointUrl,postData.getBytes());
    }
    public void handleBannerLink(String url, boolean hideAD){
        if(url.equals("")==false&&url.contains("byapps://bannerLink")==true){
            String[] parts = url.split(Pattern.quote("byapps://bannerLink?"));
            // a link without its id part has nothing to report
            if (parts.length > 1) postBannerPoint(parts[1]);
        }else {
            if(url.contains("byapps_mai_retarget")){
                AppUtil.checkActionPoint(url, AppConfig.serverUrl + "/" + "retarget-push", hideAD);
            }else{
                AppUtil.checkActionPoint(url, AppConfig.serverUrl + "/" + "checkActionPoint()", hideAD);
            }
        }
    }
    public void initViews(View view) {
        // Each setting falls back to its default when it is not stored: utf-8 for the encoding,
        // the AppConfig values for the bottom menu flags and an empty menu definition.
        String textEncode = PrefUtils.getStringPreference(getContext(),"txtencode","utf-8");
        Boolean bottomMenuShow = PrefUtils.getBooleanPreference(getContext(), "bottom_menu_show", AppConfig.defaultBottomMenuShow);
        Boolean bottomMenuAni = PrefUtils.getBooleanPreference(getContext(), "bottom_menu_ani", AppConfig.defaultBottomMenuAni);
        String tabMenuSets = PrefUtils.getStringPreference(getContext(),"tab_menu_sets","");
        String homeUrl = PrefUtils.getStringPreference(getContext(),"homeurl","");
        if(homeUrl.equals("")){
            homeUrl = AppUtil.getDefaultHomeUrl(getContext());
        }
        ProgressBar progressBar = view.findViewById(ViewIds.progressBar);
        containerLayout = view.findViewById(ViewIds.container);
        webView = view.findViewById(ViewIds.webView);
        tabMenu = view.findViewById(ViewIds.tabMenu);
        tabMenu.clearItems();
        // tab_menu_sets holds items separated by "{|}", with fields inside an item separated by
        // "{}" in the order name, url, img. For example "Home{}/home{}h.png{|}Cart{}/cart" gives
        // two items, the second with img "". An empty preference splits to [""], which the check
        // below skips, so no tabs are added.
        String[] menuSets = tabMenuSets.split(Pattern.quote("{|}"));
        for(int i=0;i<menuSets.length;i++){
            if(menuSets[i].equals("")) continue;
            HashMap<String,Object> item = new HashMap<String,Object>();
            String[] fields = menuSets[i].split(Pattern.quote("{}"));
            item.put("name",fields[0]);
            item.put("url",fields.length>=2?fields[1]:"");
            item.put("img",fields.length>=3?fields[2]:"");
            // Every item starts with bcnt 0, and the url and img fields are empty when they are
            // missing.
            item.put("bcnt",0);
            tabMenu.addItemMap(item);
        }
        // rebuildTabs runs once, after all items are added, and clearItems above keeps tabs from a
        // previous call from piling up.
        tabMenu.rebuildTabs();
        // The keyboard watcher is added to the activity as a full-screen view, and each call to
        // initViews adds another one.
        KeyboardLayout keyboardLayout = new KeyboardLayout(getActivity());
        getActivity().addContentView(keyboardLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        keyboardLayout.setOnShownKeyboard(new KeyboardLayout.OnShownKeyboardListener() {
            @Override
            public void onShownKeyboard() {
                webView.keyboardShown = true;
                // The tab bar is touched only when the bottom menu setting is on. Hiding checks
                // for VISIBLE and showing checks for GONE, so each listener undoes only the state
                // the other one left.
                if(bottomMenuShow&&tabMenu.getVisibility()==View.VISIBLE) {
                    tabMenu.setVisibility(View.GONE);
                }
            }
        });
        keyboardLayout.setOnHiddenKeyboard(new KeyboardLayout.OnHiddenKeyboardListener() {
            @Override
            public void onHiddenKeyboard() {
                webView.keyboardShown = false;
                if(bottomMenuShow&&tabMenu.getVisibility()==View.GONE) {
                    tabMenu.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setFragmentMain(this);
        // The fragment reference is given to the web view before initialize, which also receives
        // the progress bar, the tab menu and the bottom menu flag.
        webView.initialize("fragmentmain", textEncode,progressBar, 0,true,tabMenu,bottomMenuShow,null,null);
        webView.homeUrl = homeUrl.equals("")?AppUtil.getDefaultHomeUrl(getContext()):homeUrl;
        // The home URL is not loaded here; setUrl only stores it in the activity's intent through
        // AppUtil.setIntentUrl.
        setUrl(homeUrl);
    }
    /**
     * Marks the visit source first, so popidx "12" makes visitSource "pop_12". It then posts a
     * click_pop form to popUrl. Both listeners are empty, so only the cookie saved in
     * parseNetworkResponse outlasts the reply.
     */
    public void requestPopClick(String popidx,String popUrl){
        ByappsApplication application = (ByappsApplication) getActivity().getApplication();
        application.visitSource = "pop_"+popidx;
        String appLang = AppUtil.getLanguageShort(getContext());
        String appUid = PrefUtils.getStringPreference(getContext(),"app_uid","");
        String memId = PrefUtils.getStringPreference(getContext(),"byappsID","");
        String memType = PrefUtils.getStringPreference(getContext(),"mem_type","");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, popUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }
                    public void handleResponse(String response){
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                // The Set-Cookie value is saved before the body is parsed, so it is stored even
                // though the listeners do nothing with the response.
                AppUtil.putPrefWithoutExpiry(MainFragment.this.getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // A Cookie header is sent only when a non-empty cookie was saved by an earlier
                // response.
                if(!AppUtil.getPrefWithoutExpiry(MainFragment.this.getContext(),"cookie").equals("")){
                    headers.put("Cookie",AppUtil.getPrefWithoutExpiry(MainFragment.this.getContext(),"cookie"));
                }
                return headers;
            }
            @Override
            protected Map getParams() {
                // The language, uid and member values were read when requestPopClick ran, so
                // preference changes made after queuing do not reach this body.
                Map params = new HashMap();
                params.put("op","click_pop");
                params.put("app_id","YOUR_APP_ID");
                params.put("app_uid",appUid);
                params.put("app_os","android");
                params.put("app_lang",appLang);
                params.put("idx",popidx);
                params.put("mem_id",memId);
                params.put("mem_type",memType);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(getActivity()).getRequestQueue().add(stringRequest);
    }
    /**
     * Sets visitSource to "push_" plus the message index, then posts it to push_checker.php. A
     * reply may raise the stored point total and show a message.
     */
    public void checkPush(String msgidx){
        String appLang = AppUtil.getLanguageShort(getContext());
        String appUid = PrefUtils.getStringPreference(getContext(),"app_uid","");
        String memId = PrefUtils.getStringPreference(getContext(),"byappsID","");
        String memType = PrefUtils.getStringPreference(getContext(),"mem_type","");
        ByappsApplication application = (ByappsApplication) getActivity().getApplication();
        application.visitSource = "push_"+msgidx;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.serverUrl + "/API6.0/push_checker.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }
                    public void handleResponse(String response){
                        Log.d(logTag,"pushchecker response:"+response);
                        // The plain reply "ok" means there is nothing to apply. Otherwise the body
                        // is read as {"result":[{...}]}, and only the first element is used.
                        if(response!=null&&response.equals("ok")==false){
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                JSONArray results = responseObject.getJSONArray("result");
                                JSONObject item = results.getJSONObject(0);
                                int apppoint = PrefUtils.getIntPreference(MainFragment.this.getContext(), "apppoint", 0);
                                String code = item.getString("code");
                                if (code.equals("1")) {
                                    // Points only go up. With 50 stored, a point of "80" stores
                                    // 80, while "30" leaves 50. A point value that is not a number
                                    // throws NumberFormatException, which is caught below, so its
                                    // message toast is also skipped.
                                    if (apppoint < Integer.parseInt(item.getString("point"))) {
                                        PrefUtils.putIntPreference(MainFragment.this.getContext(), "apppoint", Integer.parseInt(item.getString("point")));
                                    }
                                    if (!item.getString("msg").equals("")) {
                                        Boolean isPop = false;
                                        if (item.has("msg_pop")) {
                                            if (item.getString("msg_pop").equals("1")) {
                                                isPop = true;
                                            }
                                        }
                                        // Uses the context saved in onAttach rather than
                                        // getContext.
                                        Toast.makeText(context, item.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }catch (JSONException | NumberFormatException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag,"pushchecker error:"+error.toString());
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(MainFragment.this.getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppUtil.getPrefWithoutExpiry(MainFragment.this.getContext(),"cookie").equals("")){
                    headers.put("Cookie",AppUtil.getPrefWithoutExpiry(MainFragment.this.getContext(),"cookie"));
                }
                return headers;
            }
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("app_id","YOUR_APP_ID");
                params.put("app_uid",appUid);
                params.put("app_os","android");
                params.put("app_ver", AppUtil.getAppVersion(MainFragment.this.getContext()));
                params.put("app_lang",appLang);
                params.put("msg_idx",msgidx);
                params.put("mem_id",memId);
                params.put("mem_type",memType);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(getActivity()).getRequestQueue().add(stringRequest);
    }
    /**
     * postOp "retarget_click" posts to push_checker.php, and any other op posts to the retarget
     * check endpoint. The same form is sent to either one.
     */
    public void checkRetarget(String url, String postOp, String ridx){
        String appLang = AppUtil.getLanguageShort(getContext());
        String appUid = PrefUtils.getStringPreference(getContext(),"app_uid","");
        String memId = PrefUtils.getStringPreference(getContext(),"byappsID","");
        String memType = PrefUtils.getStringPreference(getContext(),"mem_type","");
        // Stored retarget step number, which is sent only when it is greater than 0.
        int retargetNo = PrefUtils.getIntPreference(getContext(),"no_retarget",0);
        String requestUrl = "";
        if(postOp.equals("retarget_click")){
            requestUrl = AppConfig.serverUrl + "/API6.0/push_checker.php";
        }else{
            requestUrl = AppConfig.serverUrl + "/API6.0/app_retarget_check_new.php";
        }
        // An empty ridx is replaced by the current time in whole seconds; 1234567890123 ms gives
        // "1234567890". A non-empty ridx is used as it is.
        String visitCode = ridx.equals("")?""+(System.currentTimeMillis()/1000):ridx;
        ByappsApplication application = (ByappsApplication) getActivity().getApplication();
        application.visitSource = "retarget_"+(visitCode);
        // The visit code cookie is set on the web view's home domain before the request is queued,
        // so pages loaded afterwards carry it.
        setCookie("bars_vcode="+visitCode,7);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }
                    public void handleResponse(String response){
                        if(response!=null&&response.equals("ok")==false){
                            try {
                                JSONObject item = new JSONObject(response);
                                // A point in this flat reply overwrites apppoint even when it is
                                // lower, whereas checkPush only ever raises it.
                                if(item.has("point"))PrefUtils.putIntPreference(MainFragment.this.getContext(), "apppoint", Integer.parseInt(item.getString("point")));
                                if(item.has("msg")&&item.getString("msg").equals("")==false){
                                    Boolean isPop = false;
                                    if(item.has("msg_pop")){
                                        if(item.getString("msg_pop").equals("1"))isPop = true;
                                    }
                                    // The message becomes a dialog only when msg_pop is "1", and a
                                    // toast otherwise.
                                    showAlert(item.getString("msg"),isPop);
                                }
                            }catch (JSONException | NumberFormatException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtil.putPrefWithoutExpiry(MainFragment.this.getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppUtil.getPrefWithoutExpiry(MainFragment.this.getContext(),"cookie").equals("")){
                    headers.put("Cookie",AppUtil.getPrefWithoutExpiry(MainFragment.this.getContext(),"cookie"));
                }
                return headers;
            }
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("app_op",postOp);
                params.put("app_id","YOUR_APP_ID");
                params.put("app_uid",appUid);
                params.put("app_os","android");
                params.put("app_ver", AppUtil.getAppVersion(MainFragment.this.getContext()));
                params.put("app_lang",appLang);
                params.put("retarget_url",url);
                params.put("mem_id",memId);
                // retarget_no and retarget_idx are left out of the form when they are absent,
                // which means zero for the step and an empty ridx.
                if(retargetNo>0){
                    params.put("retarget_no",""+retargetNo);
                }
                if(!ridx.equals("")){
                    params.put("retarget_idx",""+ridx);
                }
                params.put("mem_type",memType);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(getActivity()).getRequestQueue().add(stringRequest);
    }
    public void setCurrentUrl(String url){
        this.currentUrl = url;
    }
    public void setSwipeEnabled(boolean enabled){
        // The cast requires the hosting activity to be MainActivity; any other activity throws
        // ClassCastException.
        MainActivity activity = (MainActivity)getActivity();
        activity.setSwipeEnabled(enabled);
    }
    public void setUrl(String url) {
        Log.d(logTag,"set_url>>"+url);
        // Stores the URL in the activity's intent instead of loading it into the web view.
        AppUtil.setIntentUrl(getActivity().getIntent(), url);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag,"onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(LayoutIds.fragmentMain, container, false);
        containerLayout = rootView.findViewById(ViewIds.container);
        initViews(rootView);
        return rootView;
    }
}
