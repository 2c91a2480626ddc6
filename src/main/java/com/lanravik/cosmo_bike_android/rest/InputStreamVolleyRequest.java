package com.lanravik.cosmo_bike_android.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Request whose answer is the raw body, for file downloads.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> mListener;
	private final Map<String, String> mParams;

	/**
	 * params are sent as the form body of a POST or PUT; null sends none.
	 */
	public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
			Response.ErrorListener errorListener, HashMap<String, String> params) {
		super(method, url, errorListener);
		// A file is not kept in Volley's cache.
		setShouldCache(false);
		mListener = listener;
		mParams = params;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
}
