package com.renlavel.ltcsmobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import app.landing.DrawableIds;
import app.landing.PopItem;

/**
 * Pages of the rolling popup, one banner image per PopItem. Glide loads each image, GIF ones
 * included (they play as animated drawables). A tap on a banner is handed to the listener.
 */
public class PopBannerPagerAdapter extends RecyclerView.Adapter<PopBannerPagerAdapter.BannerViewHolder> {
    private String logTag = "*>PopBannerPagerAdapter";
    private Context context;
    private List<PopItem> items;
    private OnItemActionListener listener;

    public interface OnItemActionListener {
        void onItemAction(PopItem item);
    }

    public PopBannerPagerAdapter(Context context, List<PopItem> items, OnItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        BannerViewHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewPager2 requires every page to fill the pager.
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new BannerViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        final PopItem item = items.get(position);
        Glide.with(context)
                .load(item.getImageUrl())
                .placeholder(DrawableIds.bannerPlaceholder)
                .into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAction(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
