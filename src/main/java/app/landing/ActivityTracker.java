package app.landing;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

/**
 * Keeps activities keyed by a generated request code so that finishAll can finish every registered
 * one; a destroyed activity is unregistered.
 */
public class ActivityTracker {
	String tag = "*>FunActivityList";

	HashMap activities    = new HashMap();
	
	public int register(Activity activity) {
		int requestCode = AppUtil.generateRequestCode();
		Log.d(tag, "no:" + requestCode);
		activities.put(requestCode, activity);
		return requestCode;
	}
	
	public void unregister(Activity activity) {
		activities.values().remove(activity);
	}
	
	public void finishAll() {
		if(activities.size() > 0) {
			for(Object key: activities.keySet()) {
				int requestCode = (int) key;
				Activity activity = (Activity) activities.get(requestCode);
				activity.finish();
			}
		}
	}

}
