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
		int no = AppUtil.generateRequestCode();
		Log.d(tag, "no:" + no);
		activities.put(no, activity);
		return no;
	}
	
	public void unregister(Activity activity) {
		activities.values().remove(activity);
	}
	
	public void finishAll() {
		if(activities.size() > 0) {
			for(Object _no: activities.keySet()) {
				int no = (int) _no;
				Activity activity = (Activity) activities.get(no);
				activity.finish();
			}
		}
	}

}
