/*
 * Keeps a ranked set of retarget targets keyed by their code and saves it in preferences as JSON,
 * along with the current step number. It also schedules one exact alarm that sends NotiReceiver a
 * "retarget_check" broadcast. The constructor loads the enabled flag, the per-step delays and the
 * saved targets. addTarget merges each new event into its code's entry and builds a sort key,
 * getTarget picks a target by rank, and setNextTarget moves to a step, stores its delay and
 * reschedules. Adding targets and scheduling do nothing unless the "retarget" preference is "Y".
 */
package com.renlavel.ltcsmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.landing.AppUtil;
import app.landing.PrefUtils;

public class RetargetPush {
    String tag = "*>FunRetargetPush";
    /**
     * Creation time in seconds; addTarget measures each target's tm from here.
     */
    Long startTime;
    Context context;
    String enabled = "N";
    /**
     * 1-based retarget step, saved as retarget_no. It chooses which delay scheduleAlarm uses and
     * how many targets it needs.
     */
    int retargetIndex = 1;
    JSONObject targets;
    /**
     * Delay in seconds for each step, TM1 to TM3. TM1 is loaded as hours and multiplied by 3600,
     * while TM2 and TM3 are used as parsed.
     */
    HashMap<String,Integer> timeMap = new HashMap<String,Integer>();
    public RetargetPush(Context context){
        Log.d(tag,"RetargetPush:"+context.toString());
        this.context = context;
        this.startTime = System.currentTimeMillis()/1000;
        targets = new JSONObject();
        // If parseRetargetTime yields 2 for TM1, the delay is 7200 seconds.
        timeMap.put("TM1", AppUtil.parseRetargetTime(PrefUtils.getStringPreference(this.context,"retarget_time","0"))*3600);
        timeMap.put("TM2",AppUtil.parseRetargetTime(PrefUtils.getStringPreference(this.context,"retarget_time2","0")));
        timeMap.put("TM3",AppUtil.parseRetargetTime(PrefUtils.getStringPreference(this.context,"retarget_time3","0")));
        enabled = PrefUtils.getStringPreference(this.context,"retarget","N");
        Log.d(tag,"myn:"+ enabled);
        // loadState also restores retargetIndex. Saved JSON that does not parse is logged, and
        // targets stays empty.
        String savedJSON = loadState();
        if(savedJSON.equals("")==false){
            try {
                targets = new JSONObject(savedJSON);
            } catch (JSONException e) {
                Log.d(tag,e.getMessage());
            }
        }
    }
    private String loadState(){
        retargetIndex = PrefUtils.getIntPreference(context,"retarget_no",1);
        return PrefUtils.getStringPreference(context,"RetargetData","");
    }
    private void saveState(){
        PrefUtils.putStringPreference(context,"RetargetData", targets.toString());
        PrefUtils.putIntPreference(context,"retarget_no",retargetIndex);
    }
    private void scheduleAlarm() {
        Log.d(tag,"리타겟 알람 설정:"+retargetIndex);
        try {
            if(enabled.equals("Y")==false)return;
            if(targets==null) return;
            // At least retargetIndex targets must exist; at step 3 with two targets nothing is
            // scheduled. These checks come before cancelAlarm, so an early return leaves any
            // earlier alarm in place.
            if(targets.length()<retargetIndex) return;
            Log.d(tag,"mlist:"+targets.toString());
            cancelAlarm();
            Boolean useEtiquette = PrefUtils.getBooleanPreference(context, "ps_etiquette", true);
            long now = System.currentTimeMillis();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, NotiReceiver.class);
            intent.putExtra("msg_type", "retarget_check");
            // cancelAlarm builds the same component and request code 1001. Intent matching ignores
            // extras, so it finds this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_IMMUTABLE);
            int delaySeconds = 0;
            if(retargetIndex==1){
                delaySeconds = timeMap.get("TM1");
            }else if(retargetIndex==2){
                delaySeconds = timeMap.get("TM2");
            }else{
                delaySeconds = timeMap.get("TM3");
            }
            // No alarm is set when the delay is zero or less, or when exact alarms are not
            // allowed. The earlier alarm has already been cancelled by then.
            if(delaySeconds>0) {
                long triggerAt = now + (delaySeconds) * 1000;
                if (useEtiquette) triggerAt = AppUtil.adjustForEtiquette(triggerAt);
                if(AppUtil.canScheduleExactAlarms(context)){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void cancelAlarm() {
        Log.d(tag,"리타겟 알람 제거");
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, NotiReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }catch (Exception e){}
    }
    public JSONObject addTarget(String jsonStr){
        Log.d(tag,"Add:"+jsonStr);
        JSONObject newTarget = new JSONObject();
        // When retargeting is off, an empty object is returned and nothing is saved.
        if(enabled.equals("Y")==false)return newTarget;
        if(jsonStr.equals("")==false){
            try {
                long now = System.currentTimeMillis() / 1000;
                newTarget = new JSONObject(jsonStr);
                // gtype keeps this event's own weight, while weight below adds up across events.
                // An entry with weight 2 plus a new weight 3 becomes weight 5 with gtype 3.
                newTarget.put("gtype", newTarget.getInt("weight"));
                // The 10000 offset keeps tm at five digits until 90000 seconds have passed: 25
                // seconds after creation gives 10025.
                newTarget.put("tm", now - startTime + 10000);

                String pcode = newTarget.getString("code");
                if (targets.has(pcode)) {
                    JSONObject cur = targets.getJSONObject(pcode);
                    newTarget.put("weight", cur.getInt("weight") + newTarget.getInt("weight"));
                }
                // The sort key joins 100+total weight, gtype and tm as digits. For example, weight
                // 3, gtype 3 and tm 10025 give 103310025. It is kept as a long, as the joined
                // digits can exceed the int range.
                newTarget.put("key", Long.valueOf((100 + newTarget.getInt("weight")) + "" + newTarget.getInt("gtype") + "" + newTarget.getInt("tm")));
                // Replaces the code's earlier entry, so its tm moves to the latest event.
                targets.put(pcode, newTarget);
            }catch (JSONException e){
                Log.d(tag,e.getMessage());
            }
        }
        // Saves even when jsonStr was empty or failed to parse, writing the unchanged state.
        saveState();
        return newTarget;
    }
    public void clearAll(){
        resetState(true);
    }
    /**
     * With isClear false, only the step is reset in memory and the alarm is cancelled. The targets
     * and the saved step number stay as they were.
     */
    public void resetState(boolean isClear){
        retargetIndex = 1;
        if(isClear){
            targets = new JSONObject();
            saveState();
        }
        cancelAlarm();
    }
    public void removeTarget(String code){
        if(targets.length()>0) {
            try {
                // Iterates over a copy, so removing entries from targets does not disturb the
                // iterator.
                JSONObject old = new JSONObject(targets.toString());
                Iterator<String> keys = old.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals(code)) {
                        targets.remove(key);
                    }
                }
                saveState();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    public JSONObject getTarget(int retargetNo){
        JSONObject found = new JSONObject();
        Log.d(tag,targets.toString());
        try {
            // The result always has the form {"result":bool,"data":object}, and a failed lookup
            // returns false with an empty data object.
            found.put("result", false);
            found.put("data", new JSONObject());
            // Asking for a rank beyond the number of targets returns the not-found result.
            if (targets.length() >= retargetNo) {
                List<String> sortingKeys = new ArrayList<>();
                JSONObject sortingTargets = new JSONObject();
                Iterator<String> iter = targets.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject target =(JSONObject) targets.get(key);
                    long sortKey = target.getLong("key");
                    sortingKeys.add(key);
                    sortingTargets.put(key, sortKey);
                }
                // Targets (their codes) are ranked by key from highest to lowest, equal keys in the
                // order they were added. retargetNo is a 1-based rank, so 1 returns the target with
                // the highest key.
                sortingKeys.sort((a, b) -> Long.compare(sortingTargets.optLong(b), sortingTargets.optLong(a)));
                for (int i = 0; i < sortingKeys.size(); i++) {
                    if ((i + 1) == retargetNo) {
                        found.put("result", true);
                        found.put("data", targets.getJSONObject(sortingKeys.get(i)));
                        break;
                    }
                }
            }
        }catch (JSONException e){

        }
        return found;
    }
    public void enableRetarget(String state, int firstDelayHours){
        Log.d(tag,"retargetReset:"+ (firstDelayHours));
        // Only "Y" enables retargeting. Nothing is saved or rescheduled here; reschedule must be
        // called afterwards.
        enabled = state;
        // firstDelayHours is given in hours, matching how TM1 is loaded.
        timeMap.put("TM1",firstDelayHours*3600);
    }
    public void reschedule(){
        scheduleAlarm();
    }
    public void setNextTarget(int retargetNo,int time){
        Log.d(tag,"setNextTarget:"+ (retargetNo));
        retargetIndex = retargetNo;
        // time is stored as-is for the step; steps 3 and later share TM3, which scheduleAlarm
        // reads for them. For step 1 this is in seconds here, but it is read back as hours when
        // the object is next created.
        timeMap.put("TM"+Math.min(retargetNo, 3), time);
        // The key is retarget_time followed by the capped step, so step 2 writes retarget_time2,
        // which the constructor reads for TM2.
        PrefUtils.putStringPreference(context,"retarget_time"+Math.min(retargetNo, 3),String.valueOf(time));
        saveState();
        scheduleAlarm();
    }
}
