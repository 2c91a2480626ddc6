package com.lanravik.cosmo_bike_android.rest;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanravik.cosmo_bike_android.R;

import org.json.JSONObject;

/**
 * Asks the server which version of the app is the current one, and tells the user when the
 * installed one differs.
 */
public class VersionCheckerService extends Service {

	private static final String TAG = "VersionCheckerService";
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {

		public void checkVersion() {
			askAppVersion();
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopSelf();
	}

	/**
	 * The answer is {"version": "x.y"}. A version other than the installed versionName is shown in
	 * a long toast; an error or an answer without a version shows nothing.
	 */
	private void askAppVersion() {

		final String url = "https://api.rideapp.example/app/version";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				String version = response.optString("version");
				try {
					String installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					if (!version.isEmpty() && !version.equals(installed)) {
						Toast.makeText(VersionCheckerService.this, getString(R.string.app_new_version, version), Toast.LENGTH_LONG).show();
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "No package info", e);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}
}
