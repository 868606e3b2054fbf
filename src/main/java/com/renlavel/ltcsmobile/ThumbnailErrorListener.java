/*
 * When the product thumbnail fails to load, still shows the retarget notification without an
 * image, through NotiReceiver.dispatchNotification, using the receiver, context and intent held by
 * the RetargetCheckListener that created it.
 */
package com.renlavel.ltcsmobile;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

class ThumbnailErrorListener implements Response.ErrorListener {

    final RetargetCheckListener listener;
    final JSONObject product;
    final JSONObject response;

    @Override
    public void onErrorResponse(VolleyError error) {

        NotiReceiver.dispatchNotification(listener.receiver, listener.context, listener.intent, product, response, null);
    }

    ThumbnailErrorListener(RetargetCheckListener listener, JSONObject product, JSONObject response){
        this.listener = listener;
        this.product = product;
        this.response = response;
    }
}
