/*
 * Rows are only appended through addItem, never removed. Each row is a HashMap whose "type" of
 * "section" marks a header and whose "list" value is HTML title text. setSelectedPosition and
 * setHighlightColor only change state read by getView, and only the former redraws the list.
 */
package app.landing;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * List of rows with section headers. A row shows a check mark when its "on" is "1", and the
 * selected row gets the highlight background. It reuses SectionListAdapter.ViewHolder for both
 * layouts.
 */
public class SelectableListAdapter extends BaseAdapter {

	private ArrayList items = new ArrayList();
	private TreeSet sectionPositions = new TreeSet();
	/**
	 * -1 means no row is selected, since positions start at 0.
	 */
	private int selectedPosition = -1;
	/**
	 * Empty means the selectedBackground resource is used. Otherwise it holds a string that
	 * Color.parseColor accepts, such as "#RRGGBB".
	 */
	private String highlightColor = "";
	
	private LayoutInflater inflater;
	private Context context;

	public SelectableListAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
	}

	public void addItem(HashMap item) {
		items.add(item);
		if(item.get("type").equals("section")) {
			sectionPositions.add(items.size() - 1);
		}
		notifyDataSetChanged();
	}	
	
	public HashMap getItem(int position) {
		return (HashMap) items.get(position);
	}
	
	/**
	 * Does not redraw; the colour takes effect the next time rows are bound.
	 */
	public void setHighlightColor(String color) {
		highlightColor = color;
	}	
	
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
	
	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}
	
	public int getItemViewType(int position) {
		if(sectionPositions.contains(position) ) {
			return 1;
		}
		return 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		SectionListAdapter.ViewHolder holder;
		
		final int rowType = getItemViewType(position);

		// Views are recycled per view type, so a reused view's tag already holds a holder filled
		// for this layout.
		if (convertView == null) {
			holder = new SectionListAdapter.ViewHolder();
			
			if(rowType ==0) {
				convertView = inflater.inflate(LayoutIds.selectableRow, null);
				holder.icon = convertView.findViewById(ViewIds.rowIcon);
				holder.title = convertView.findViewById(ViewIds.rowTitle);
				holder.checkIcon = convertView.findViewById(ViewIds.rowCheckMark);
			} else if(rowType == 1) {
				convertView = inflater.inflate(LayoutIds.sectionRow, null);
				holder.title = convertView.findViewById(ViewIds.sectionTitle);
			}

			convertView.setTag(holder);
		} else {
			holder = (SectionListAdapter.ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(AppUtil.fromHtml((String) ((HashMap)items.get(position)).get("list")));
		

		if(rowType == 0) {
			
		
			// Visibility is set both ways because a recycled row keeps the previous row's check
			// mark.
			if(((String) ((HashMap)items.get(position)).get("on")).equals("1")) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			} else {
				holder.checkIcon.setVisibility(View.GONE);
			}
			
			int bgColor;
			// Unselected rows get the default colour, so a recycled view does not keep the
			// highlight. Section rows get no background change at all.
			if(selectedPosition == position) {
				bgColor = highlightColor.equals("") ? context.getResources().getColor(R.color.selectedBackground) : Color.parseColor(highlightColor);
			} else {
				bgColor = context.getResources().getColor(R.color.defaultBackground);
			}
			convertView.setBackgroundColor(bgColor);
		}
		convertView.refreshDrawableState();
		return convertView;
	}
}
