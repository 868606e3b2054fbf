/*
 * Backs the notification settings list, where each row is a HashMap: "type" picks layout and
 * behaviour, "list" holds the HTML title, "desc" an optional HTML description and "on" a "1" or
 * "0" state. getView binds each row and wires its switch so that only a real change reaches
 * applyPreference. That method then stores the choice, reports it through the settings or main
 * activity, or opens a system notification screen.
 */
package app.landing;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renlavel.ltcsmobile.MainActivity;
import com.renlavel.ltcsmobile.NotiSettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class NotiSettingsListAdapter extends BaseAdapter {

	public static class ViewHolder {
		public TextView    title;
		public ImageView   icon;
		public TextView    desc;
		public Switch      toggle;
		public LinearLayout descPanel;
	}
	
	private ArrayList items = new ArrayList();
	/**
	 * Section positions are fixed when rows are added. setItem does not update this set, so a
	 * row's view type is decided at add time.
	 */
	private TreeSet sectionPositions = new TreeSet();
	
	private LayoutInflater inflater;
	private NotiSettingsActivity activity;

	public NotiSettingsListAdapter(NotiSettingsActivity activity) {
		super();
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
	}
	
	/**
	 * Reached only from the switch listener, once the new state differs from "on". When the
	 * channel check reports notifications off, nothing is saved: the row is forced back to "0" and
	 * the app's system notification page is opened instead.
	 */
	private void applyPreference(int position, String type, Boolean isChecked) {

		Boolean notificationsAllowed = true;
		
		// Push rows check the "message" channel. "retarget" and "reminder" check a channel named
		// after their own type.
		String notiTag = type.equals("push") ? "message" : type;
		
		// only these types depend on the system notification permission
		if(type.equals("push") || type.equals("retarget") || type.equals("reminder")) {
			notificationsAllowed = AppUtil.isNotificationChannelEnabled(activity, notiTag);
		}
		
		Intent intent = null;
		if(notificationsAllowed) {
			String pushValue = isChecked ? "1" : "0";
			
			int sdkVersion = Build.VERSION.SDK_INT;

			
			// Before Android O every row records its new state. From O on, rows whose type starts
			// with "ps" (other than ps4) keep their old "on", because ps1 to ps3 open the channel
			// settings screen below instead.
			if(sdkVersion < Build.VERSION_CODES.O || (type.equals("ps4")) || !type.startsWith("ps")) {
				HashMap item = getItem(position);
				item.put("on", pushValue);
				setItem(item, position);
			}
		
			String pushCategory = "";
			
			if(type.equals("push")) {
				PrefUtils.putBooleanPreference(activity, "pushEnable", isChecked);
				((MainActivity)MainActivity.appContext).sendPushStateFrom(pushCategory, pushValue, activity);
			} else if (type.equals("ps1") || type.equals("ps2") || type.equals("ps3") || type.equals("ps4")) {
				// from Android O on, ps1-ps3 are handled by the system channel settings
				if(sdkVersion >= Build.VERSION_CODES.O && !type.equals("ps4")) {
					intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, "message");
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
				} else {
					// ps4 on any version, and ps1 to ps3 before O, are stored as booleans keyed by
					// their own type.
					PrefUtils.putBooleanPreference(activity, type, isChecked);
				}
			} else {
				((NotiSettingsActivity)NotiSettingsActivity.appContext).updateSetting(type, pushValue);
			}
				

		} else {
			// The map is changed in place, then setItem redraws the list so the switch shows off
			// again.
			HashMap item = getItem(position);
			item.put("on", "0");
			setItem(item, position);
			((NotiSettingsActivity)NotiSettingsActivity.appContext).updateSetting(type, "0");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS"); 
				Uri uri = Uri.parse("package:" + activity.getPackageName());
				intent.setData(uri); 
			} else {
				intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			}							
		}
		
		if(intent != null) {
			activity.startActivity(intent);
		}
		
		
	}

	
	public void addItem(HashMap item) {
		items.add(item);
		// Every item needs a "type". A missing one fails here with a NullPointerException.
		if(item.get("type").equals("section")) {
			sectionPositions.add(items.size() - 1);
		}
		notifyDataSetChanged();
	}

	
	public HashMap getItem(int position) {
		return (HashMap) items.get(position);
	}
	
	public void setItem(HashMap item, int position) {
		items.set(position, item);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}
	
	public int getItemViewType(int position) {
		// Section rows use view type 1 and all others 0, matching the two types reported by
		// getViewTypeCount.
		return sectionPositions.contains(position) ? 1 : 0;
	}


	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		final int rowType = getItemViewType(position);

		if (convertView == null) {
			holder = new ViewHolder();
			
			if(rowType ==0) {
				convertView = inflater.inflate(LayoutIds.notiSettingsRow, null);
				holder.icon = convertView.findViewById(ViewIds.rowIcon);			
				holder.title = convertView.findViewById(ViewIds.rowTitle);
				holder.desc = convertView.findViewById(ViewIds.rowSubtitle);	
				holder.toggle = convertView.findViewById(ViewIds.rowSwitch);
				holder.descPanel = convertView.findViewById(ViewIds.rowPanel);
			} else if(rowType == 1) {
				convertView = inflater.inflate(LayoutIds.sectionRow, null);
				holder.title = convertView.findViewById(ViewIds.sectionTitle);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(AppUtil.fromHtml((String) ((HashMap)items.get(position)).get("list")));
		

		if(rowType == 0) {
			
		
			final String type = ((String) ((HashMap)items.get(position)).get("type"));
			final String desc = ((String) ((HashMap)items.get(position)).get("desc"));
			String iconName = "";
			// The drawable is looked up by name: ps1 to ps4 share the circle icon, push has its
			// own, and all other types get the check icon. For example, type ps2 gives
			// icon_settings_circle.
			if(type.equals("ps1") || type.equals("ps2") || type.equals("ps3") || type.equals("ps4")) {
				iconName = "circle";
			} else if(type.equals("push")) {
				iconName = "push";
			} else {
				iconName = "check";
			}
			
			int iconId = activity.getResources().getIdentifier("icon_settings_" + iconName, "drawable", activity.getPackageName());
			holder.icon.setImageResource(iconId);
			
			// The panel is hidden first so a recycled row does not keep the previous row's
			// description. It is shown only for a non-empty "desc".
			holder.descPanel.setVisibility(View.GONE);
			if(!desc.equals("")) {
				holder.descPanel.setVisibility(View.VISIBLE);
				holder.desc.setText(AppUtil.fromHtml(((String) ((HashMap)items.get(position)).get("desc"))));
			}

		
			// The listener is attached before setChecked and acts only when the switch differs
			// from the stored "on". For example, binding a row with "on" = "1" onto a recycled
			// switch that was off fires the listener with true. Because "on" is already "1",
			// applyPreference is not called.
			holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if((((String) ((HashMap)items.get(position)).get("on")).equals("1") && isChecked == false) || (((String) ((HashMap)items.get(position)).get("on")).equals("0") && isChecked == true)) {
						applyPreference(position, type, isChecked);

					}
				}
			});
			
			holder.toggle.setChecked(((String) ((HashMap)items.get(position)).get("on")).equals("1") ? true : false);
			
		}
		convertView.refreshDrawableState();
		return convertView;
	}
}
