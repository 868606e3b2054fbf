/*
 * Feeds a ViewPager banner. Each page is an image that Glide loads from the image URL list, and
 * tapping it switches the main activity's pager to its third page and loads the matching link in
 * that page's web view. The two lists are matched by index, and the page count comes from the link
 * list.
 */
package app.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlavel.ltcsmobile.MainActivity;

import java.util.ArrayList;

public class LandingBannerAdapter extends androidx.viewpager.widget.PagerAdapter{

    private String tag = "*>LandingBannerAdapter";
    private Context context;
    private ArrayList imageUrls;
    private ArrayList linkUrls;
    private LayoutInflater inflater;
    private int bannerWidth;
    private int bannerHeight;

    /**
     * _imageSize must have the form width x height, for example "640x320": indexOf returns 3, so
     * width parses "640" and height parses "320". A string without "x" gives -1 and substring
     * throws.
     */
    public LandingBannerAdapter(Context _context, ArrayList _imageUrls, ArrayList _linkUrls, String _imageSize){
        context = _context;
        imageUrls = _imageUrls;
        linkUrls = _linkUrls;
        int sizeSplitIndex = _imageSize.indexOf("x");
        bannerWidth = Integer.parseInt(_imageSize.substring(0, sizeSplitIndex));
        bannerHeight = Integer.parseInt(_imageSize.substring(sizeSplitIndex+1));
    }

    @Override
    public int getCount(){
        // The count follows linkUrls, so imageUrls must hold at least as many entries, or
        // instantiateItem throws for the later positions.
        return linkUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        return view == ((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View page = inflater.inflate(LayoutIds.bannerItem, container, false);
        ImageView bannerImageView = page.findViewById(ViewIds.bannerImage);
        final String linkUrl = (String) linkUrls.get(position);

        // Images are decoded at a fixed 235 dp square, converted to pixels for the device density,
        // whatever size string was passed to the constructor.
        int imageWidth = AppUtil.dpToPx(context, 235.0F);
        int imageHeight = AppUtil.dpToPx(context, 235.0F);

        // If the URL fails to load, error shows the default banner drawable instead.
        com.bumptech.glide.Glide
            .with(context)
            .load((String)imageUrls.get(position))
            .override(imageWidth, imageHeight)
            .error(DrawableIds.bannerDefault)
            .into(bannerImageView);

        // Index 2 is the pager page whose fragment owns the web view. The casts require
        // MainActivity.appContext to be a MainActivity with that fragment already created.
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)MainActivity.appContext).viewPager.setCurrentItem(2, true);
                ((MainActivity)MainActivity.appContext).pageFragment.webView.loadUrl(linkUrl);
            }
        });

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object){
        // Returning POSITION_NONE makes the pager destroy and rebuild every page on
        // notifyDataSetChanged, so a changed list never leaves stale pages.
        return POSITION_NONE;
    }
}
