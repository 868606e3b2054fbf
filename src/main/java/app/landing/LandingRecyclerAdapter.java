/*
 * Shows products in a RecyclerView, each built from a HashMap with the keys thum (thumbnail URL),
 * title, price and link. Callers change the public items list through addItem or clearItems and
 * must then notify the adapter themselves, because neither method does. Binding loads the
 * thumbnail with Glide, sets the two texts, and makes the row open its link in the main activity's
 * web view on pager page 2.
 */
package app.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renlavel.ltcsmobile.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class LandingRecyclerAdapter extends RecyclerView.Adapter {
    private Context context;
    private String tag = "*>LandingRecylerViewAdapter";
    /**
     * Raw list. Every element must be a HashMap, or the casts in bindProduct throw.
     */
    public ArrayList items = new ArrayList();
    private int lastPosition = -1;

    public LandingRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Caches the four child views, looked up once per inflated row. Its own onClick does nothing,
     * because clicks are set on container during binding.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView priceView;
        public TextView titleView;
        public ImageView thumbnailView;
        public LinearLayout container;

        public ProductViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.itemContainer);
            priceView = itemView.findViewById(ViewIds.itemPrice);
            titleView = itemView.findViewById(ViewIds.itemTitle);
            thumbnailView = itemView.findViewById(ViewIds.itemThumbnail);
        }

        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every type inflates the same product layout.
        View view = LayoutInflater.from(context).inflate(LayoutIds.productItem, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProduct((ProductViewHolder) holder, position);
    }

    public void bindProduct(ProductViewHolder holder, int position) {
        // Glide is bound to the application context, so the request is not tied to the screen's
        // lifecycle. The image is resized to 400 by 500 pixels.
        com.bumptech.glide.Glide
                .with(context.getApplicationContext())
                .load((String) ((HashMap)items.get(position)).get("thum"))
                .override(400, 500)
                .into(holder.thumbnailView);

        // title and price must be stored as CharSequence values such as String, or the cast
        // throws.
        holder.titleView.setText((CharSequence) ((HashMap)items.get(position)).get("title"));

        holder.priceView.setText((CharSequence) ((HashMap)items.get(position)).get("price"));

        // link is copied into a final local so the listener keeps this row's URL. Rebinding a row
        // replaces its listener.
        final String link = (String) ((HashMap)items.get(position)).get("link");
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)MainActivity.appContext).viewPager.setCurrentItem(2, true);
                ((MainActivity)MainActivity.appContext).pageFragment.webView.loadUrl(link);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type gives every row its own type, so a holder is never
        // reused for a different position and onCreateViewHolder runs for each new position.
        return position;
    }

    /**
     * Always appends at the end. index plays no part in placement and is returned unchanged:
     * addItem(map, 3) on a list of 7 stores the map at 7 and returns 3.
     */
    public int addItem(HashMap item, int index) {
        items.add(item);
        return index;
    }

    public void clearItems() {
        // A new list replaces the old one instead of clearing it, so any other reference to the
        // previous list keeps its contents.
        items = new ArrayList();
        lastPosition = -1;
    }
}
