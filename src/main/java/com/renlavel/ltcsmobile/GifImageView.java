package com.renlavel.ltcsmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ImageView that plays a GIF given as bytes. The platform decodes it: ImageDecoder and
 * AnimatedImageDrawable from API 28, android.graphics.Movie below that. setBytes and
 * startAnimation may be called from a background thread; decoding runs on the calling thread and
 * the frames are shown on the UI thread.
 */
public class GifImageView extends ImageView {
    private String logTag = "*>GifImageView";
    /**
     * movie and movieStart are only touched from posts on this main-thread handler and from
     * onDraw.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile byte[] bytes;
    private Movie movie;
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Decodes the bytes given last to setBytes and starts playing them. Bytes that do not decode
     * leave the current image in place.
     */
    public void startAnimation() {
        // Read the volatile field once, so a concurrent setBytes cannot swap the array between the
        // null check and the decode.
        final byte[] data = bytes;
        if (data == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Drawable drawable;
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            } catch (IOException e) {
                Log.e(logTag, "GIF decode failed", e);
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing movie makes onDraw fall back to ImageView drawing the new drawable.
                    movie = null;
                    setImageDrawable(drawable);
                    if (drawable instanceof AnimatedImageDrawable) {
                        ((AnimatedImageDrawable) drawable).start();
                    }
                }
            });
        } else {
            final Movie decoded = Movie.decodeByteArray(data, 0, data.length);
            // A zero width or height would make the scale in onDraw infinite.
            if (decoded == null || decoded.width() <= 0 || decoded.height() <= 0) {
                Log.e(logTag, "GIF decode failed");
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Movie draws only on a software canvas.
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    setImageDrawable(null);
                    movie = decoded;
                    // Zero means "not started", so the next onDraw restarts from the first frame.
                    movieStart = 0;
                    invalidate();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) movieStart = now;
        // Movie reports 0 for a single-frame GIF. The fallback avoids a modulo by zero. For
        // example, 2500 ms elapsed with a 1000 ms duration gives frame time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));

        // Fitted and centred in the view, like the fitCenter scale type.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next frame. This keeps the movie playing for as long as movie is set.
        postInvalidateOnAnimation();
    }
}
