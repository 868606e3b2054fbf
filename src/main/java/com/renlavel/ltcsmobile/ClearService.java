/*
 * Receives retargeting settings as start-intent extras and may schedule a single exact alarm that
 * broadcasts "retarget_check" to NotiReceiver after a given number of hours. The alarm is set only
 * when retarget_yn is "Y", the target JSON object is non-empty, the hour count is positive and the
 * "retarget" notification channel is enabled. With etiquette on, the fire time is adjusted first.
 * The service does not support binding and stops itself when its task is removed.
 */
package com.renlavel.ltcsmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppUtil;

public class ClearService extends Service {
    String logTag = "*>ClearService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag,"Service Destroyed");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag,"Service Started");
        // Requires a non-null intent that carries extras.
        BaseBundle extras = intent.getExtras();
        String retarget_yn = extras.getString("retarget_yn");
        String targetsJson = extras.getString("retarget_mlist");
        int hours = AppUtil.parseRetargetTime(extras.getString("retarget_time"));
        // Defaults to true when the extra is absent.
        boolean useEtiquette = extras.getBoolean("ps_etiquette", true);

        Log.d(logTag,"retarget_yn:"+retarget_yn);
        if(retarget_yn != null && targetsJson != null) {
            // Scheduling needs "Y", a non-empty target list and a positive hour count.
            if(retarget_yn.equals("Y") && !targetsJson.equals("") && hours > 0) {
                scheduleRetarget(targetsJson, hours, useEtiquette);
            }
        }
        // The system does not recreate the service after killing it, so onStartCommand never sees
        // a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    private void scheduleRetarget(String targetsJson, int hours, boolean useEtiquette) {
        try {
            Log.d(logTag,"retarget set");
            // targetsJson must be a JSON object. An array or malformed text throws JSONException,
            // which is caught below, and then no alarm is set.
            JSONObject targets = new JSONObject(targetsJson);
            // An empty object "{}" schedules nothing.
            if(targets.length() > 0) {
                long currentTime = System.currentTimeMillis();
                Context ctx = getApplicationContext();
                AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ctx, NotiReceiver.class);
                intent.putExtra("msg_type","retarget_check");
                // Uses a fixed request code and an equal intent, so each call matches the same
                // PendingIntent and setting the alarm replaces any earlier retarget alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 1001, intent,PendingIntent.FLAG_IMMUTABLE);
                if(hours > 0) {
                    // Computed in long: 1 hour gives 3,600,000 ms.
                    long retargetTime = currentTime + (hours * 60 * 60 * 1000L);
                    if (useEtiquette) {
                        // With etiquette on, the fire time goes through adjustForEtiquette before
                        // the alarm is set.
                        retargetTime = AppUtil.adjustForEtiquette(retargetTime);
                    }
                    if(AppUtil.isNotificationChannelEnabled(ctx, "retarget")) {
                        // Wall-clock time that wakes the device and can fire during Doze.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, retargetTime, pendingIntent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
