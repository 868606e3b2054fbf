/*
 * Handles broadcast intents according to their "msg_type" extra and shows local notifications.
 * "retarget_check" asks RetargetPush for the current target and posts a fetch request, and
 * RetargetCheckListener decides from the reply whether to notify and when to schedule the next
 * target. Types containing "_reminder" or "popbanner" are shown straight from the intent. Every
 * other type first queues a retarget receipt and is then shown. Every branch requires
 * "pushEnable", and each of the last two also has its own preference switch. The static helpers
 * give the listener classes in this package access to the private log tag and notification
 * builder.
 */
package com.renlavel.ltcsmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;
import app.landing.StringIds;

public class NotiReceiver extends BroadcastReceiver {
    private String logTag = "*>NotiReceiver";

    /**
     * Package-level access to the private log tag for the listener classes.
     */
    static String getLogTag(NotiReceiver receiver) {
        return receiver.logTag;
    }

    /**
     * Entry point for RetargetCheckListener, ThumbnailLoadListener and ThumbnailErrorListener into
     * the private buildNotification.
     */
    static void dispatchNotification(NotiReceiver receiver, Context context, Intent intent, JSONObject product, JSONObject result, Bitmap thumbnail) {
        receiver.buildNotification(context, intent, product, result, thumbnail);
    }


    /**
     * Fills the intent with the retarget message. "#USER#" and "#PRODUCT#" are replaced, e.g. "Hi
     * #USER#" becomes "Hi 회원" when no userName is stored. The replacement text is taken as it is.
     */
    private void buildNotification(Context context, Intent intent, JSONObject product, JSONObject result, Bitmap thumbnail) {
        // If any key is missing from product or result, the extras filled so far are kept, and the
        // notification is still shown below.
        try {
            String message = result.getString("retarget_msg").replace("#USER#", PrefUtils.getStringPreference(context, "userName", "회원"));
            message = message.replace("#PRODUCT#", product.getString("title"));
            Log.d(logTag, "msg:"+message);
            // The extras mirror the fields of a push message: type "retarget", image from the
            // product's "thum", shortcut from its "link", and set_time_count 0.
            intent.putExtra("title", context.getString(StringIds.appTitle));
            intent.putExtra("notice_title", "");
            intent.putExtra("msg", message);
            intent.putExtra("msg_type", "retarget");
            intent.putExtra("popup", "");
            intent.putExtra("image_url", product.getString("thum"));
            intent.putExtra("short_cut", product.getString("link"));
            intent.putExtra("text_color", "");
            intent.putExtra("msg_idx", "");
            intent.putExtra("set_time_count", 0);

        } catch (JSONException e) {
            Log.d(logTag, "efefe:"+e.getMessage());
        }

        // The intent, not a remote message, carries the notification content here.
        AppUtil.showNotification(context, null, intent, thumbnail);
    }

    /**
     * Posts a "retarget_push" receipt carrying sendNo. The reply is only logged, and errors are
     * ignored.
     */
    private void sendRetargetReceipt(final Context context, final int sendNo) {
        final String appUid = PrefUtils.getStringPreference(context, "app_uid", "");
        final String lang = AppUtil.getLanguageShort(context);

        String apiUrl = AppConfig.serverUrl + "/API6.0/push_checker.php";
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                Log.d(logTag, response);

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, apiUrl, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }


            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();


                params.put("app_op", "retarget_push");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_ver", AppUtil.getAppVersion(context));
                params.put("app_lang", lang);
                params.put("send_no", sendNo + "");
                params.put("byapps_core_ver", "6.0.22");

                return params;
            }
        };

        RequestQueueHolder.getInstance(context).getRequestQueue().add(request);

    }

    /**
     * Reads the current retarget number and asks RetargetPush for its target. Only when that
     * target's "result" is true does it post a "fetch" request with the target's "data.code". The
     * reply goes to RetargetCheckListener, which holds this receiver, the intent and the same
     * RetargetPush instance for scheduling.
     */
    private void handleRetargetCheck(final Context context, final Intent intent) {
        final String appUid = PrefUtils.getStringPreference(context, "app_uid", "");
        final String deviceId = PrefUtils.getStringPreference(context, "device_id", "");
        String gaid = PrefUtils.getStringPreference(context, "app_gaid", "");
        final String memId = PrefUtils.getStringPreference(context, "byappsID", "");
        final String memType = PrefUtils.getStringPreference(context, "mem_type", "1");
        final String lang = AppUtil.getLanguageShort(context);
        // "retarget_no" defaults to 0 when it has never been stored.
        final int retargetNo = PrefUtils.getIntPreference(context, "retarget_no", 0);
        final RetargetPush retargetApi = new RetargetPush(context);
        final JSONObject retargetData = retargetApi.getTarget(retargetNo);
        Log.d(logTag, "retargetData:"+retargetData.toString());
        Log.d(logTag, "retarget_no:"+String.valueOf(retargetNo));
        try {
            if (retargetData.getBoolean("result")) {
                final String code = retargetData.getJSONObject("data").getString("code");
                Response.Listener<String> listener = new RetargetCheckListener(this, retargetData, context, intent, retargetApi, retargetNo);


                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                };
                Map<String, String> fetchParams = new HashMap<String, String>();
                fetchParams.put("op", "fetch");
                fetchParams.put("app_id", "YOUR_APP_ID");
                fetchParams.put("app_uid", appUid);
                fetchParams.put("app_gaid", gaid);

                fetchParams.put("device_id", deviceId);
                fetchParams.put("app_os", "android");
                fetchParams.put("app_ver", AppUtil.getAppVersion(context));
                fetchParams.put("app_lang", lang);
                fetchParams.put("mem_id", memId);
                fetchParams.put("mem_type", memType);
                fetchParams.put("send_no", retargetNo + "");
                fetchParams.put("send_code", code + "");


                StringRequest request = new StringRequest(Request.Method.POST, AppConfig.serverUrl + "/API6.0/app_retarget_check_new.php", listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded");

                        return headers;
                    }


                    // Volley calls getParams when the request is sent, so this map is what goes
                    // into the POST body.
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();


                        params.put("op", "fetch");
                        params.put("app_id", "YOUR_APP_ID");
                        params.put("app_uid", appUid);
                        params.put("app_gaid", gaid);
                        params.put("device_id", deviceId);
                        params.put("app_os", "android");
                        params.put("app_ver", AppUtil.getAppVersion(context));
                        params.put("app_lang", lang);
                        params.put("mem_id", memId);
                        params.put("mem_type", memType);
                        params.put("send_no", retargetNo + "");
                        params.put("send_code", code + "");
                        params.put("byapps_core_ver", "6.0.22");

                        return params;
                    }
                };

                RequestQueueHolder.getInstance(context).getRequestQueue().add(request);
            }
        } catch (JSONException e) {
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        int setTimeCount = 0;
        BaseBundle info = intent.getExtras();
        String msgType = info.getString("msg_type");
        Log.d(logTag, "onReceive:" + info.getString("msg_type"));

        boolean pushEnabled = PrefUtils.getBooleanPreference(context, "pushEnable", false);
        boolean pushRetarget = PrefUtils.getBooleanPreference(context, "ps_retarget", true);
        AppUtil.sendDebugReport(null, false, "okik");
        // "retarget_check" needs only "pushEnable". Whether anything is shown is decided later,
        // asynchronously, by the check reply.
        if (msgType.equals("retarget_check")) {
            if (!pushEnabled) {
                return;
            }
            handleRetargetCheck(context, intent);
        } else if (msgType.contains("_reminder") || msgType.contains("popbanner")) {
            boolean reminderOn = PrefUtils.getBooleanPreference(context, "ps_reminder", true);
            if (!pushEnabled) {
                return;
            }
            if (!reminderOn) {
                return;
            }
            // With an image URL, the notification is shown from the download callbacks: with the
            // bitmap on success, without one on failure.
            String image_url = info.getString("image_url");
            if (image_url != null && !image_url.equals("")) {
                Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

                    @Override
                    public void onResponse(Bitmap bm) {
                        showThumbnail(bm);
                    }

                    public void showThumbnail(Bitmap bm) {
                        Log.d(logTag, "1");
                        AppUtil.showNotification(context, null, intent, bm);


                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(logTag, "2");
                        AppUtil.showNotification(context, null, intent, null);
                    }
                };

                ImageRequest request = new ImageRequest(image_url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                RequestQueueHolder.getInstance(context).getRequestQueue().add(request);
            }else {
                Log.d(logTag, "3");
                AppUtil.showNotification(context, null, intent, null);

            }

        } else {
            // Every other type needs both "pushEnable" and "ps_retarget" (default true).
            if (!pushEnabled) {
                return;
            }
            if (!pushRetarget) {
                return;
            }
            // "set_time_count" defaults to 0 and is sent as the receipt's send number. The receipt
            // is queued before the image request, so it does not depend on the download result.
            setTimeCount = intent.getIntExtra("set_time_count", 0);
            final String imageUrl = info.getString("image_url");


            sendRetargetReceipt(context, setTimeCount);


            // Same image handling as the reminder branch: the notification waits for the download
            // and falls back to no picture on error.
            if (imageUrl != null && !imageUrl.equals("")) {


                Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

                    @Override
                    public void onResponse(Bitmap bm) {
                        showThumbnail(bm);

                    }

                    public void showThumbnail(Bitmap bm) {
                        Log.d(logTag, "4");
                        AppUtil.showNotification(context, null, intent, bm);

                    }

                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(logTag, "5");
                        AppUtil.showNotification(context, null, intent, null);
                    }
                };

                ImageRequest request = new ImageRequest(imageUrl, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                RequestQueueHolder.getInstance(context).getRequestQueue().add(request);


            } else {
                Log.d(logTag, "6");
                AppUtil.showNotification(context, null, intent, null);
            }
        }
    }

}
