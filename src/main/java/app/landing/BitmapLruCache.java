/*
 * Volley image cache backed by an Android LruCache that counts both its capacity and each entry in
 * bytes, so eviction starts once the decoded bitmaps go over the byte budget.
 */
package app.landing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache implements ImageLoader.ImageCache {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * For example, a 1080x1920 screen gives 1080*1920*4*3 = 24,883,200. Pass this to the
     * constructor, since sizeOf measures entries in bytes.
     */
    public static int calculateCacheSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // room for three full screens of 4-byte pixels
        return displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 3;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return (Bitmap) super.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        super.put(url, bitmap);
    }

    /**
     * Row stride times height, so any padding at the end of each row is counted too.
     */
    protected int bitmapSize(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return this.bitmapSize((String) key, (Bitmap) value);
    }
}
