/*
 * Shows one or more remote images full screen in a swipeable pager where each page can be zoomed.
 * onCreate splits the "imgurl" extra on "|" and may take a leading all-digit part as the zoom
 * limit. It stores the limit and URL list in static fields that the static adapter reads. The
 * adapter builds each page and queues a Volley image request, and either callback closes the
 * shared loading dialog. A page listener keeps the "n / total" counter in step with the pager.
 */
package com.renlavel.ltcsmobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.landing.LayoutIds;
import app.landing.RequestQueueHolder;
import app.landing.ResIdsExtra;
import app.landing.ViewIds;

/**
 * 이미지 전체화면 
 */
public class TouchImageViewActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TextView pageCounter;
    /**
     * Static so the static nested adapter can read them; onCreate assigns all three before the
     * adapter is attached, because getCount and instantiateItem use them.
     */
    public static int maxZoom;
    public static Dialog loadingDialog;
    public static ArrayList imageUrls;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(LayoutIds.touchImageActivity);

        loadingDialog = new Dialog(this, ResIdsExtra.loadingDialogStyle);
        final View loadingView = LayoutInflater.from(this).inflate(LayoutIds.loadingDialog, null);

        loadingDialog.setContentView(loadingView);
        loadingDialog.show();
        String imageUrlStrings = getIntent().getStringExtra("imgurl");
        final String[] parts;
        if (imageUrlStrings.contains("|")) {
            // split takes a regex in which a bare "|" means alternation, so it is quoted to split
            // on the literal bar.
            parts = imageUrlStrings.split(Pattern.quote("|"));
        } else {
            parts = new String[]{imageUrlStrings};
        }
        maxZoom = 4;
        imageUrls = new ArrayList();

        // A leading number sets the max zoom; the remaining parts are image URLs
        if (parts.length > 1 && TextUtils.isDigitsOnly(parts[0])) {
            maxZoom = Integer.parseInt(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                imageUrls.add(parts[i]);
            }
        } else {
            imageUrls.add(parts[0]);
        }

        pageCounter = findViewById(ViewIds.imageCounter);
        // The counter starts at page one, matching the pager's initial position 0.
        pageCounter.setText("1 / " + imageUrls.size());

        viewPager = findViewById(ViewIds.imagePager);

        viewPager.setAdapter(new PhotoPagerAdapter());
        // Keeping every page offscreen means pages are never destroyed and rebuilt on swipe, so
        // each image is requested only once.
        viewPager.setOffscreenPageLimit(imageUrls.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageSelected(final int position) {
                // position is zero-based, so the second page reads "2 / total".
                pageCounter.setText((position + 1) + " / " + imageUrls.size());
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Closes the dialog in case no image callback has fired yet, so its window does not
        // outlive the activity.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    static class PhotoPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            final View view = LayoutInflater.from(container.getContext()).inflate(LayoutIds.touchImagePage, container, false);
            final TouchImageView imageView = view.findViewById(ViewIds.touchImage);
            imageView.setMaxZoom(maxZoom);
            ((ViewPager) container).addView(view);

            Response.Listener listener = new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    showBitmap((Bitmap) response);
                }

                public void showBitmap(Bitmap image) {
                    // One dialog serves all pages; the first finished request closes it, and the
                    // isShowing check makes later callbacks do nothing.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    imageView.setImageBitmap(image);
                    imageView.setVisibility(View.VISIBLE);
                    // Resets zoom so a newly loaded bitmap starts unzoomed.
                    imageView.setZoom(1);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            };
            // Zero for both limits makes Volley decode the image at full size.
            int maxWidth = 0;
            int maxHeight = 0;
            // The cast is needed because imageUrls is a raw list.
            ImageRequest request = new ImageRequest((String) imageUrls.get(position), listener, maxWidth, maxHeight, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);

            RequestQueueHolder.getInstance(container.getContext()).getRequestQueue().add(request);

            return view;
        }
    }
}
