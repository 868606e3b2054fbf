/*
 * List adapter over a flat list of HashMap rows: rows whose "type" is "section" render as headers
 * and all others as checkable item rows. addItem records each section's index in a TreeSet, and
 * getItemViewType maps indexes in that set to type 1 and all others to 0. getView inflates or
 * reuses a layout for each type and caches its views in a ViewHolder tag. Item rows show a check
 * icon when "on" is "1" and get a highlight background at the selected position.
 */
package app.landing;

import android.content.Context;
import android.content.res.Resources;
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

public class SectionListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private TreeSet sectionPositions;
    private String selectedColorHex;
    private int selectedPosition;

    /**
     * context must not be null, because the inflater is fetched from it here. selectedPosition -1
     * matches no row, so nothing is highlighted until setSelectedPosition is called.
     */
    public SectionListAdapter(Context context) {
        this.inflater = null;
        this.sectionPositions = new TreeSet();
        this.selectedPosition = -1;
        this.selectedColorHex = "";
        this.context = null;
        this.items = new ArrayList();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    public static class ViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView checkIcon;
    }

    /**
     * Each map needs a non-null "type", or equals throws. A section's index is the list size minus
     * one at insertion; adding a header, two items, then a header records 0 and 3. Every call
     * notifies, so adding many items refreshes the list once per item.
     */
    public void addItem(HashMap item) {
        this.items.add(item);
        if (item.get("type").equals("section")) {
            this.sectionPositions.add(Integer.valueOf(this.items.size() - 1));
        }
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    public HashMap getItem(int position) {
        return (HashMap) this.items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Section indexes are looked up in the TreeSet, so each lookup costs log n in the number of
     * sections.
     */
    public int getItemViewType(int position) {
        return !this.sectionPositions.contains(position) ? 0 : 1;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        int viewType = this.getItemViewType(position);
        int visibility = View.GONE;
        int backgroundColor = 0;
        ViewHolder viewHolder = null;
        // A new view inflates the layout for its type and keeps its views in a ViewHolder tag. A
        // recycled view reuses that tag, which stays consistent only because getViewTypeCount
        // reports both types and the list recycles views per type.
        if (view == null) {
            viewHolder = new ViewHolder();
            if (viewType != 0) {
                if (viewType == 1) {
                    view = this.inflater.inflate(LayoutIds.sectionHeader, null);
                    viewHolder.title = view.findViewById(ViewIds.sectionTitle);
                }
            } else {
                view = this.inflater.inflate(LayoutIds.listRow, null);
                viewHolder.icon = view.findViewById(ViewIds.rowIcon);
                viewHolder.title = view.findViewById(ViewIds.rowTitle);
                viewHolder.checkIcon = view.findViewById(ViewIds.rowCheck);
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Both row types read the "list" value as HTML through AppUtil.fromHtml.
        viewHolder.title.setText(AppUtil.fromHtml((String) ((HashMap) this.items.get(position)).get("list")));
        if (viewType == 0) {
            ImageView imageView = viewHolder.checkIcon;
            // Every item row needs "on": "1" shows the check icon and any other value hides it.
            if (((String) ((HashMap) this.items.get(position)).get("on")).equals("1")) {
                visibility = View.VISIBLE;
            }
            imageView.setVisibility(visibility);
            // Item rows are repainted on every bind, so a recycled row that was selected before
            // falls back to the default background.
            if (position == this.selectedPosition) {
                // A non-empty hex such as "#FF0000" goes through Color.parseColor; an empty one
                // uses the selectedBackground resource color.
                if (!this.selectedColorHex.equals("")) {
                    backgroundColor = Color.parseColor(this.selectedColorHex);
                } else {
                    Resources resources = this.context.getResources();
                    backgroundColor = resources.getColor(ColorIds.selectedBackground);
                }
            } else {
                Resources resources = this.context.getResources();
                backgroundColor = resources.getColor(ColorIds.defaultBackground);
            }
            view.setBackgroundColor(backgroundColor);
        }
        view.refreshDrawableState();
        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Takes effect on the next getView; this method does not notify by itself.
     */
    public void setSelectedColor(String colorHex) {
        this.selectedColorHex = colorHex;
    }

    /**
     * Notifying redraws the list, so both the old and the new selected rows repaint.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }
}
