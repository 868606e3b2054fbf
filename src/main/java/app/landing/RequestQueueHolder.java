/*
 * Lazily creates one shared Volley request queue, whose HTTPS connections come from a TLS socket
 * factory. It also creates one ImageLoader with a bitmap LRU cache over that queue.
 */
package app.landing;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class RequestQueueHolder {

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private static RequestQueueHolder instance;
	
	private RequestQueueHolder(Context context) {
		requestQueue = Volley.newRequestQueue(context, new HurlStack(null, createSocketFactory()));
		imageLoader = new ImageLoader(requestQueue,
				new BitmapLruCache(BitmapLruCache.calculateCacheSize(context)));
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The context of the
	 * first call is the one used; later contexts are ignored.
	 */
	public static synchronized RequestQueueHolder getInstance(Context context) {

		if (instance == null) {
			instance = new RequestQueueHolder(context);
		}

		return instance;
	}	
	
	private SSLSocketFactory createSocketFactory() {
	    try {
	        // null trust managers select the platform default certificate validation
	        final SSLContext sslContext = SSLContext.getInstance("TLS");
	        sslContext.init(null, null, null);
	        return sslContext.getSocketFactory();


	    } catch (Exception e) {
	        // A failure to create the TLS context is rethrown as an AssertionError. The
	        // constructor and getInstance then fail rather than return a holder.
	        throw new AssertionError(e);
	    }
	}
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}	
	
}
