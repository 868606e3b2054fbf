/*
 * Handles the reply to the retarget check request built in NotiReceiver. It parses the reply as
 * JSON and branches on "result". With 1, it shows a notification for the product in the target's
 * "data" object, loading the "thum" image first when it is non-empty, and schedules the next
 * retarget number with a delay of next_retarget_time × 3600. With 2, it only schedules the next
 * number with a delay of 10. Any other value logs the reply's "message". All fields are captured
 * once by the constructor and read by the thumbnail listeners it creates.
 */
package com.renlavel.ltcsmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.landing.RequestQueueHolder;

class RetargetCheckListener implements Response.Listener<String> {

    /**
     * The RetargetPush result. Its "data" object holds the product fields "thum", "title", "link"
     * and "code".
     */
    final JSONObject target;
    final Context context;
    /**
     * The RetargetPush instance that produced target, reused to schedule the next retarget number.
     */
    final RetargetPush scheduler;
    final int retargetNo;
    final NotiReceiver receiver;
    final Intent intent;

    public void onResponse(String response) {
        handleResponse(response);
    }

    public void handleResponse(String response) {
        Log.d(NotiReceiver.getLogTag(receiver), "response:" + response);
        try {
            JSONObject res = new JSONObject(response);
            Log.d(NotiReceiver.getLogTag(receiver), "result:" + res.getInt("result"));
            // For example, a reply with next_retarget_time 24 leads to setNextTarget(retargetNo +
            // 1, 86400).
            if (res.getInt("result") == 1) {
                Log.d(NotiReceiver.getLogTag(receiver), target.toString());
                JSONObject product = target.getJSONObject("data");
                // With a non-empty "thum", the notification is shown from the image callbacks, so
                // the scheduling below runs before the notification appears.
                if (!product.getString("thum").equals("")) {
                    Response.Listener<Bitmap> listener = new ThumbnailLoadListener(this, product, res);
                    Response.ErrorListener errorListener = new ThumbnailErrorListener(this, product, res);
                    ImageRequest request = new ImageRequest(product.getString("thum"), listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
                    RequestQueueHolder.getInstance(context).getRequestQueue().add(request);
                } else {
                    NotiReceiver.dispatchNotification(receiver, context, intent, product, res, null);
                }
                if (res.getInt("next_retarget_time")>0) {
                    scheduler.setNextTarget(retargetNo + 1, res.getInt("next_retarget_time") * 3600);
                }
            } else if(res.getInt("result")==2){
                if (res.getInt("next_retarget_time") > 0) {
                    scheduler.setNextTarget(retargetNo + 1,  10);
                }
            } else  {
                Log.d(NotiReceiver.getLogTag(receiver), res.getString("message"));
            }
        } catch (JSONException e) {
            Log.d(NotiReceiver.getLogTag(receiver), "jsonexception:" + e.getMessage());
        }
    }

    RetargetCheckListener(NotiReceiver receiver, JSONObject target, Context context, Intent intent, RetargetPush scheduler, int  retargetNo) {
        this.receiver = receiver;
        this.target = target;
        this.context = context;
        this.scheduler = scheduler;
        this.intent = intent;
        this.retargetNo = retargetNo;
    }
}
