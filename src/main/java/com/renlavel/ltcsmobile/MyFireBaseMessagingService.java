/*
 * Receives Firebase data messages and, while the "pushEnable" preference is on, turns them into
 * notifications through AppUtil.showNotification. A message with "push_back" = "Y" first queues a
 * receipt POST. That POST goes to a push checker URL taken from the message only when the URL's
 * host matches the configured server. When "image_url" is present, the image is fetched with
 * Volley, and the notification is shown from the success or error callback, with or without the
 * bitmap. Otherwise the notification is shown at once. New tokens are forwarded to MainActivity.
 */
package com.renlavel.ltcsmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import app.landing.AppConfig;
import app.landing.AppUtil;
import app.landing.PrefUtils;
import app.landing.RequestQueueHolder;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    String logTag = "*>MyFireBaseMessagingService";
    private void sendNotification(final RemoteMessage remoteMessage, final Context context) {
        Log.d(logTag, "sendNotification:"+remoteMessage.toString());

        String msgType = remoteMessage.getData().get("msg_type");
        String msgIdx = remoteMessage.getData().get("msg_idx");
        String imageUrl = remoteMessage.getData().get("image_url");

        String pushCheck = remoteMessage.getData().get("push_back");
        // The receipt request is added to the shared Volley queue before any image request, so it
        // does not depend on the image download.
        if ("Y".equals(pushCheck)) {
            String defaultUrl = AppConfig.serverUrl + "/API6.0/push_checker.php";
            // An "api_url" from the message replaces the default only when isApiHostUrl accepts
            // it. A URL on any other host, or with another scheme, falls back to the default
            // push_checker endpoint.
            String apiUrl = remoteMessage.getData().containsKey("api_url") ? remoteMessage.getData().get("api_url") : defaultUrl;
            if (!isApiHostUrl(apiUrl)) {
                apiUrl = defaultUrl;
            }
            sendPushCheck(context, msgIdx, msgType, apiUrl);

        }

        // With an image URL, the notification waits for the download. A failed download still
        // shows it, just without a picture.
        if (imageUrl != null && !imageUrl.equals("")) {



            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {

                    showThumbnail(bitmap);
                }

                public void showThumbnail(Bitmap bitmap) {

                    AppUtil.showNotification(context, remoteMessage, null, bitmap);


                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    AppUtil.showNotification(context, remoteMessage, null, null);

                }
            };

            // Passing 0 for maximum width and height tells Volley not to scale the decoded bitmap
            // down.
            ImageRequest request = new ImageRequest(imageUrl, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            RequestQueueHolder.getInstance(context).getRequestQueue().add(request);


        } else {
            AppUtil.showNotification(context, remoteMessage, null, null);

        }


    }

    /**
     * Returns true only for http or https URLs whose host equals the configured server's host,
     * ignoring case. Null, empty, schemeless or other-scheme URLs give false, as does a server URL
     * with no host.
     */
    private static boolean isApiHostUrl(String url) {
        if (url == null || url.equals("")) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppConfig.serverUrl);
        String scheme = target.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
            return false;
        }
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost());
    }

    /**
     * Posts a receipt form naming the message index and type, together with the device and app
     * identifiers. The reply and any error are ignored.
     */
    private void sendPushCheck(Context context, String msgIdx, String msgType, String apiUrl) {
        final String lang = AppUtil.getLanguageShort(context);


        final String appUid = PrefUtils.getStringPreference(context, "app_uid", "");
        final String gaid = PrefUtils.getStringPreference(context, "app_gaid", "");
        long nowSeconds = System.currentTimeMillis() / 1000;
        // "leaveTime" falls back to the current time in epoch seconds when nothing is stored.
        final long leaveTime = PrefUtils.getLongPreference(context, "leaveTime", nowSeconds);

        // An empty apiUrl is replaced by the default endpoint here as well.
        if (apiUrl.equals("")) {
            apiUrl = AppConfig.serverUrl + "/API6.0/push_checker.php";
        }


        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {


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


            // Volley form-encodes these values as the POST body, which matches the Content-Type
            // header set above.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_gaid", gaid);
                params.put("app_op", "rvc");
                params.put("app_os", "android");
                params.put("app_ver", AppUtil.getAppVersion(context));
                params.put("app_lang", lang);
                params.put("msg_type", msgType);
                params.put("msg_idx", msgIdx);
                params.put("leave_time", leaveTime + "");
                params.put("byapps_core_ver", "6.0.22");


                return params;
            }

        };

        RequestQueueHolder.getInstance(context).getRequestQueue().add(request);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a data payload are handled. With "pushEnable" off, nothing is shown.
        if (remoteMessage.getData().size() > 0) {

            if (PrefUtils.getBooleanPreference(this, "pushEnable", false)) {
                sendNotification(remoteMessage, this);


            } else {

                String msgType = remoteMessage.getData().get("msg_type");


            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(logTag, "onNewToken:"+token);
        // Non-empty tokens are handed to MainActivity.appContext, cast to MainActivity, so this
        // relies on that field holding a MainActivity instance.
        if (token != null && !token.equals("")) {
            ((MainActivity) MainActivity.appContext).sendPushToken(token);

        }

    }
}
