/*
 * Backs the settings screen list. Each row is a HashMap: "type" picks layout, icon and controls,
 * "list" is the HTML title, and "on", "new", "subtxt" and "icon" are read for the types that use
 * them. Only push rows act on their switch: switching on calls updatePushSetting, and switching
 * off opens the notification settings screen through SettingsActivity. Enabled push rows also open
 * that screen when tapped, through ItemClickListener.
 */
package app.landing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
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
import com.renlavel.ltcsmobile.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class SettingsAdapter extends BaseAdapter {

	public static class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public TextView valueText;
		public ImageView icon;
		public ImageView newBadge;
		public ImageView arrow;
		public ImageView checkIcon;
		public Switch toggle;
		public LinearLayout pushPanel;
		public LinearLayout clickArea;
	}
	
	/**
	 * The row position arrives as a string tag on the click area. A click has effect only while
	 * that row's "on" is "1", so a listener left on a recycled view of a disabled push row does
	 * nothing.
	 */
	private class ItemClickListener implements View.OnClickListener {
		public void onClick(View v) {
			String position = (String) v.getTag();
			String state = (String) ((HashMap) items.get(Integer.parseInt(position))).get("on");
			if(state.equals("1")) {
				// The tapped area takes the highlight colour, or the selectedBackground resource
				// when none is set.
				v.setBackgroundColor(highlightColor.equals("") ? activity.getResources().getColor(R.color.selectedBackground) : Color.parseColor(highlightColor) );
				((SettingsActivity) SettingsActivity.appContext).openNotiSettings();
			}
		}
	}

	private ArrayList items = new ArrayList();
	private TreeSet sectionPositions = new TreeSet();
	private int selectedPosition = -1;
	private String highlightColor = "";
	
	private LayoutInflater inflater;
	private SettingsActivity activity;

	public SettingsAdapter(SettingsActivity activity) {
		super();
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
	}

	/**
	 * Push is saved only when the "message" channel is enabled. In that case the stored flag, the
	 * row's "on" and the reported state all change together. Otherwise nothing is stored and the
	 * user is sent to system settings.
	 */
	private void updatePushSetting(int position, Boolean isChecked, Activity activity) {
		String tag = "message";
		
		if(AppUtil.isNotificationChannelEnabled(activity, tag)) {
			PrefUtils.putBooleanPreference(activity, "pushEnable", isChecked);			
			
			String pushValue = isChecked ? "1" : "0";
			
			HashMap item = getItem(position);
			item.put("on", pushValue);
			setItem(item, position);
			
			((MainActivity)MainActivity.appContext).sendPushStateFrom("", pushValue, activity);
		} else {
			// notifications are blocked: send the user to the system settings
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				final Uri uri = Uri.parse("package:" + activity.getPackageName());
				intent.setData(uri);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
				// From Android O the screen is started for a result, so its return reaches the
				// activity under request code 2001.
				activity.startActivityForResult(intent, 2001);
			}
		}

	}
	
	public void addItem(HashMap item) {
		items.add(item);
		// Section positions are recorded as rows are appended and are not changed by setItem.
		if(item.get("type").equals("section")) {
			sectionPositions.add(items.size() - 1);
		}
		notifyDataSetChanged();
	}	
	
	public HashMap getItem(int position) {
		return (HashMap) items.get(position);
	}

	public void setHighlightColor(String color) {
		highlightColor = color;
	}	
	
	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}
	
	public int getItemViewType(int position) {
		if ( sectionPositions.contains(position) ) {
			return 1;
		}
		return 0;
	}


	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		final int rowType = getItemViewType(position);

		// Recycled views come from the same view type, so the tag holds a holder with the fields
		// this layout filled.
		if (convertView == null) {
			holder = new ViewHolder();
			
			if(rowType ==0) {
				convertView = inflater.inflate(LayoutIds.settingsRow, null);
				holder.icon = convertView.findViewById(ViewIds.rowIcon);
				holder.title = convertView.findViewById(ViewIds.rowTitle);
				holder.newBadge = convertView.findViewById(ViewIds.rowNewBadge);
				holder.subtitle = convertView.findViewById(ViewIds.rowSubtitle);
				holder.valueText = convertView.findViewById(ViewIds.rowValueText);
				holder.arrow = convertView.findViewById(ViewIds.rowArrow);
				holder.checkIcon = convertView.findViewById(ViewIds.rowCheckIcon);
				holder.toggle = convertView.findViewById(ViewIds.rowSwitch);
				holder.pushPanel = convertView.findViewById(ViewIds.rowPanel);
				holder.clickArea = convertView.findViewById(ViewIds.rowClickArea);
			} else if(rowType == 1) {
				convertView = inflater.inflate(LayoutIds.sectionRow, null);
				holder.title = convertView.findViewById(ViewIds.sectionTitle);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(Html.fromHtml((String) ((HashMap) items.get(position)).get("list")));
		

		if(rowType == 0) {
			String type = (String) ((HashMap) items.get(position)).get("type");
			// The drawable name is "icon_settings_" plus the type, or plus the row's "icon" for
			// link rows. For example, type "lang" gives icon_settings_lang. getIdentifier returns
			// 0 for an unknown name.
			String imgType = type.equals("link") ? (String) ((HashMap) items.get(position)).get("icon") : type; 
			int iconId = activity.getResources().getIdentifier("icon_settings_" + imgType, "drawable", activity.getPackageName());
			holder.icon.setImageResource(iconId);
			holder.newBadge.setVisibility(View.GONE);
			// The badge appears only for news, coupon and pms rows whose "new" is "1". It is
			// hidden first so recycled rows do not keep it.
			if(type.equals("news") || type.equals("coupon") || type.equals("pms")) {
				if(((String) ((HashMap) items.get(position)).get("new")).equals("1")) {
					holder.newBadge.setVisibility(View.VISIBLE);
				} else {
					holder.newBadge.setVisibility(View.GONE);
				}
			}
			holder.subtitle.setVisibility(View.GONE);
			// Version and language rows show their "subtxt" as an HTML subtitle.
			if(type.equals("version") || type.equals("lang")) {
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(Html.fromHtml((String) ((HashMap) items.get(position)).get("subtxt")));
			}
			if(type.equals("push") || type.equals("lock") || type.equals("version")) {
				holder.arrow.setVisibility(View.GONE);
			} else {
				holder.arrow.setVisibility(View.VISIBLE);
			}
			
			// Only push and lock rows show the switch. For lock, the listener compares states but
			// changes nothing.
			holder.toggle.setVisibility(View.GONE);
			if(type.equals("push") || type.equals("lock")) {
				holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Acts only when the switch differs from the stored "on". The setChecked
						// call during binding, which comes after this listener is attached,
						// therefore does not trigger it.
						if((((String) ((HashMap) items.get(position)).get("on")).equals("1") && isChecked == false) || (((String) ((HashMap) items.get(position)).get("on")).equals("0") && isChecked == true)) {
							if(type.equals("push")) {
								if(isChecked == false) {
									// turning push off is done in the notification settings screen
									if(((String) ((HashMap) items.get(position)).get("on")).equals("1")) {
										// This setChecked re-enters the listener with true while
										// "on" is still "1", so the guard stops it and push stays
										// on here.
										buttonView.setChecked(true);
										((SettingsActivity) SettingsActivity.appContext).openNotiSettings();
									}
								} else {
									updatePushSetting(position, isChecked, activity);
								}
							}
						}
					}
				});
				holder.toggle.setChecked(((String) ((HashMap) items.get(position)).get("on")).equals("1") ? true : false);
				holder.toggle.setVisibility(View.VISIBLE);
			}
			
			holder.pushPanel.setVisibility(View.GONE);
			// Enabled push rows get the check mark, the enabled text colour and a tap handler on
			// the click area. Disabled ones get the disabled colour and no check mark; an earlier
			// handler is not removed but has no effect.
			if(type.equals("push")) {
				holder.pushPanel.setVisibility(View.VISIBLE);
				if(((String) ((HashMap) items.get(position)).get("on")).equals("1")) {
					holder.checkIcon.setVisibility(View.VISIBLE);
					holder.valueText.setTextColor(activity.getResources().getColor(R.color.enabledText));
					holder.clickArea.setTag(position + "");
					holder.clickArea.setOnClickListener(new ItemClickListener());
				} else {
					holder.checkIcon.setVisibility(View.GONE);
					holder.valueText.setTextColor(activity.getResources().getColor(R.color.disabledText));
				}
			}
			
			// Debug rows always show the check mark, the enabled text colour and their "subtxt"
			// subtitle.
			if(type.equals("debug")) {
				holder.checkIcon.setVisibility(View.VISIBLE);
				holder.valueText.setTextColor(activity.getResources().getColor(R.color.enabledText));
				holder.clickArea.setTag(position + "");
				holder.subtitle.setText(Html.fromHtml((String) ((HashMap) items.get(position)).get("subtxt")));
				holder.subtitle.setVisibility(View.VISIBLE);
			}
			int bgColor;
			// Push and lock rows are never highlighted; other rows take the highlight only at
			// selectedPosition. The click area background is reset only in this unhighlighted
			// branch.
			if(type.equals("push") || type.equals("lock") || selectedPosition != position) {
				holder.clickArea.setBackgroundColor(activity.getResources().getColor(R.color.defaultBackground));
				bgColor = activity.getResources().getColor(R.color.defaultBackground);
			} else {
				bgColor = highlightColor.equals("") ? activity.getResources().getColor(R.color.selectedBackground) : Color.parseColor(highlightColor);
			}
			convertView.setBackgroundColor(bgColor);
		}
		convertView.refreshDrawableState();
		
		return convertView;
	}
	
	/**
	 * Redraws so the old row loses the highlight and the new row gains it.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
	/**
	 * Puts the map at the position and redraws; updatePushSetting relies on this after changing
	 * "on".
	 */
	public void setItem(HashMap item, int position) {
		items.set(position, item);
		notifyDataSetChanged();
	}
}
