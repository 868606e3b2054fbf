/*
 * On a successful thumbnail download, passes the bitmap, the product and the check reply to
 * NotiReceiver.dispatchNotification, reusing the receiver, context and intent of its
 * RetargetCheckListener. ThumbnailErrorListener covers the failure path with no image.
 */
package com.renlavel.ltcsmobile;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

class ThumbnailLoadListener implements Response.Listener<Bitmap> {
    final RetargetCheckListener listener;
    final JSONObject product;
    final JSONObject response;

    public void onResponse(Bitmap bitmap) {

        showThumbnail(bitmap);
    }

    public void showThumbnail(Bitmap bitmap) {
        Log.d(NotiReceiver.getLogTag(listener.receiver), "a-1");
        NotiReceiver.dispatchNotification(listener.receiver, listener.context, listener.intent, product, response, bitmap);


    }
    ThumbnailLoadListener(RetargetCheckListener listener, JSONObject product, JSONObject response){
        this.listener = listener;
        this.product = product;
        this.response = response;
    }
}
