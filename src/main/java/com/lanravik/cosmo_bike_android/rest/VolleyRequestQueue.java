package com.lanravik.cosmo_bike_android.rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.lanravik.cosmo_bike_android.R;

/**
 * Singleton holding the Volley RequestQueue that every request of the app goes through. A URL
 * beginning with API_ADDRESS is sent to the address stored under SERVER_URL in the global
 * preferences, when one is stored; otherwise it goes out unchanged.
 */
public class VolleyRequestQueue {

	public static final String SERVER_URL = "server.url";
	private static final String API_ADDRESS = "https://api.rideapp.example";

	private static VolleyRequestQueue mInstance;
	private final Context mCtx;
	private final RequestQueue mRequestQueue;

	private VolleyRequestQueue(Context context) {
		mCtx = context.getApplicationContext();
		mRequestQueue = Volley.newRequestQueue(mCtx, new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				// Read on each request, so a new address takes effect at once.
				String serverUrl = mCtx.getSharedPreferences(mCtx.getString(R.string.preference_global_key), Context.MODE_PRIVATE)
						.getString(SERVER_URL, null);
				if (serverUrl != null && originalUrl.startsWith(API_ADDRESS)) {
					return serverUrl + originalUrl.substring(API_ADDRESS.length());
				}
				return originalUrl;
			}
		}));
	}

	/**
	 * One queue per application: a new application context (a new process) gets a new queue and
	 * the previous one is stopped.
	 */
	public static synchronized VolleyRequestQueue getInstance(Context context) {
		if (mInstance == null || mInstance.mCtx != context.getApplicationContext()) {
			if (mInstance != null) {
				mInstance.mRequestQueue.stop();
			}
			mInstance = new VolleyRequestQueue(context);
		}
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		mRequestQueue.add(req);
	}
}
