/*
 * Bound service that runs the app's HTTP JSON calls through Volley and reports their results to
 * the rest of the app. Clients bind, get a LocalBinder, and call its methods with a user token;
 * each request sends that token as a Bearer Authorization header. Responses are mostly flattened
 * by getData into nested maps and then either broadcast through LocalBroadcastManager under the
 * action constants below or cached in fields that the binder's getters return. The config map,
 * country list, selected tracking detail and its positions, and one image live on the service
 * instance, so a getter returns null or stale data until its matching request has answered. In
 * most requests a failed call does nothing: no broadcast is sent, and only processTracking reports
 * failure.
 */
package com.lanravik.cosmo_bike_android.rest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.HistoricalTrackingWrapper;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.util.Constants;
import com.lanravik.cosmo_bike_android.util.PhoneValidator;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle is bind-only: onBind hands out the same LocalBinder to every client, and onTaskRemoved
 * stops the service when the app's task is removed.
 */
public class CosmoBikeRestService extends Service {

	private static final String TAG = "CosmoBikeRestService";
	/**
	 * One binder per service instance, so every bound client shares the cached config, countries,
	 * tracking detail and image below.
	 */
	private final IBinder binder = new LocalBinder();

	private static final String TOKEN_HEADER_PARAM = "Authorization";
	private static final String BEARER = "Bearer ";

	/**
	 * In-process binder whose methods forward to the private request methods. The void methods
	 * return at once; their outcome arrives later as a local broadcast or appears in a cached
	 * field.
	 */
	public class LocalBinder extends Binder {

		public void start(String token) {
			startTracking(token);
		}

		public void stop(String trackingId, String token, Map<String, Object> summary) {
			stopTracking(trackingId, token, summary);
		}

		public void track(String trackingId, List<Map<String, Object>> positions, String token) {
			processTracking(trackingId, positions, token);
		}

		public void userTracking(String token) {
			getUserTracking(token);
		}

		public void crash(String token, Map<String, Object> infos) {
			processCrashLog(token, infos);
		}

		public void lastTracking(String token) {
			lastTrackingForUser(token);
		}

		public void shareUserTracking(String token, boolean share) {
			shareTracking(token, share);
		}

		/**
		 * Clears the cached positions before the request, so getCurrentTrackingDetailPositions
		 * returns null until the TRACKING_POSITIONS_ACTION broadcast says the new positions are
		 * stored. The tracking passed in must hold an "id" entry, which is used in the positions
		 * URL.
		 */
		public void selectTrackingDetail(String token, TrackingWrapper tracking){
			currentTrackingDetail = tracking;
			currentTrackingDetailPositions = null;
			getTrackingPositionsDetail(token, currentTrackingDetail.getString(TRACKING_ID_ATTRIBUTE_NAME));
		}
		public TrackingWrapper getCurrentTrackingDetail(){return currentTrackingDetail;}
		public TrackingWrapper getCurrentTrackingDetailPositions(){return currentTrackingDetailPositions;}

		/**
		 * Must run before getAppBikeConfig or getCountries can return server data; the response
		 * fills appBikeConfig and rebuilds the countries list.
		 */
		public void initConfig(String token){
			Log.d(TAG,"init Config");
			getConfig(token);
		}
		public Map<String, Object> getAppBikeConfig(){
			return appBikeConfig;
		}
		/**
		 * Reads the config last saved by getConfig, letting a client work with the previous config
		 * before initConfig has answered.
		 */
		public Map<String, Object> getAppBikeConfigFromSharedPref() { return getConfigFromSharedPref();}

		public List<CountryParam> getCountriesFromSharedPref(){ return getCountriesFromShPref();}
		/**
		 * Returns the shared list itself, not a copy. When no config has filled it yet and a user
		 * is given, one entry is built from the user's country code, with "--" as its phone code
		 * and with the country also set to "--" on the user when it was empty. PhoneValidator is
		 * then initialised with that single entry. Once the list holds anything, later calls
		 * return it unchanged.
		 */
		public List<CountryParam> getCountries(UserConnected userConnected){
			Log.d(TAG,"getCountries "+countries.size());
		 	if(countries.size()==0){
		 		if(userConnected!=null){
					if(TextUtils.isEmpty(userConnected.getCountry())) userConnected.setCountry("--");
					countries.add(new CountryParam(userConnected.getCountry(), "--", userConnected.getCountry()));
					PhoneValidator.init(PhoneNumberUtil.createInstance(CosmoBikeRestService.this), countries);
				}
			}
			return countries;
		}

		public void historical(String token, Map<String, Object> searchFilter){
			searchHistorical(token,searchFilter);
		}

		/**
		 * Both download methods differ only in the device type placed in the URL and in the saved
		 * file name.
		 */
		public void downloadCosmoBikeSoft(String token, String vers){
			downloadSoftVersionFile(token,BIKE_DEVICE_TYPE,vers);
		}
		public void downloadCosmoRemoteSoft(String token, String vers){
			downloadSoftVersionFile(token,REMOTE_DEVICE_TYPE,vers);
		}
		public void lastVersions(String token){
			lastVersionForDevices(token);
		}

		/**
		 * Returns the cached bitmap only when it was loaded from this exact URL. Otherwise it
		 * starts a load and returns null; the caller should call again after IMAGE_LOADED_ACTION.
		 * Because currentImage1Url is set only on success, each call made while a load for a new
		 * URL is pending queues another request.
		 */
		public Bitmap getBurgerImage1(String baseUrl){
			if(currentImage1Url==null || !currentImage1Url.equals(baseUrl)) {
				loadBurgerImage1(baseUrl);
				return null;
			}
			return burgerImage1;
		}
	}

	private static final String BIKE_DEVICE_TYPE = "BIKE";
	private static final String REMOTE_DEVICE_TYPE = "REMOTE";

	/**
	 * Shared-preference keys under which the raw config JSON and the Gson-encoded country list are
	 * stored.
	 */
	private static final String APP_BIKE_CONFIG ="APP_BIKE_CONFIG";
	private static final String COUNTRIES_CONFIG ="COUNTRIES_CONFIG";
	/**
	 * Flattened config from the last config response; null until getConfig succeeds.
	 */
	private Map<String,Object> appBikeConfig;
	/**
	 * Rebuilt by processCountries on each config response and grown by getCountries when empty;
	 * callers receive this same list.
	 */
	private List<CountryParam> countries =new ArrayList<>();

	private Bitmap burgerImage1;
	/**
	 * URL of the bitmap held in burgerImage1, used by getBurgerImage1 to decide whether the cache
	 * matches.
	 */
	private String currentImage1Url;

	/**
	 * Broadcast actions and intent extra keys that clients register for and read; the two values
	 * that end in ACTION or DATA name actions, the rest name extras.
	 */
	public static final String DOWNLOADED_FILE_NAME = "com.lanravik.cosmo_bike_android.rest.DOWNLOADED_FILE_NAME";
	public static final String BIKE_LAST_VERSION = "com.lanravik.cosmo_bike_android.rest.BIKE_LAST_VERSION";
	public static final String REMOTE_LAST_VERSION = "com.lanravik.cosmo_bike_android.rest.REMOTE_LAST_VERSION";
	public static final String LAST_VERSIONS_ACTION = "com.lanravik.cosmo_bike_android.rest.LAST_VERSIONS_ACTION";
	public static final String SOFT_FILE_DOWNLOADED_ACTION = "com.lanravik.cosmo_bike_android.rest.SOFT_FILE_DOWNLOADED_ACTION";
	public static final String IMAGE_LOADED_ACTION = "com.lanravik.cosmo_bike_android.rest.IMAGE_LOADED_ACTION";
	public static final String TRACKING_DATA = "com.lanravik.cosmo_bike_android.rest.TRACKING_DATA";
	public static final String TRACKING_SEND_STATUS_DATA = "com.lanravik.cosmo_bike_android.rest.TRACKING_SEND_STATUS_DATA";
	public static final String TRACKING_ID_DATA = "com.lanravik.cosmo_bike_android.rest.TRACKING_ID_DATA";
	public static final String TRACKING_TOKEN_DATA = "com.lanravik.cosmo_bike_android.rest.TRACKING_TOKEN_DATA";
	public static final String START_TRACKING_DATA = "com.lanravik.cosmo_bike_android.rest.START_TRACKING_DATA";
	public static final String STOP_TRACKING_DATA = "com.lanravik.cosmo_bike_android.rest.STOP_TRACKING_DATA";
	public static final String USER_TRACKING_DATA = "com.lanravik.cosmo_bike_android.rest.USER_TRACKING_DATA";
	public static final String USER_CUMULATED_DISTANCE = "com.lanravik.cosmo_bike_android.rest.USER_CUMULATED_DISTANCE";
	public static final String USER_CUMULATED_DURATION = "com.lanravik.cosmo_bike_android.rest.USER_CUMULATED_DURATION";
	public static final String USER_PATH_COUNT = "com.lanravik.cosmo_bike_android.rest.USER_PATH_COUNT";
	public static final String LAST_TRACKING_DATA = "com.lanravik.cosmo_bike_android.rest.LAST_TRACKING_DATA";
	public static final String USER_TRACKING_DISTANCE = "com.lanravik.cosmo_bike_android.rest.USER_TRACKING_DISTANCE";
	public static final String USER_TRACKING_DURATION = "com.lanravik.cosmo_bike_android.rest.USER_TRACKING_DURATION";
	public static final String TRACKING = "com.lanravik.cosmo_bike_android.rest.TRACKING";
	public static final String TRACKING_HISTORICAL_ACTION = "com.lanravik.cosmo_bike_android.rest.TRACKING_HISTORICAL_ACTION";
	public static final String TRACKING_POSITIONS_ACTION = "com.lanravik.cosmo_bike_android.rest.TRACKING_POSITIONS_ACTION";


	/**
	 * Filled by manageTrackingPositionsResponse for the tracking last chosen through
	 * selectTrackingDetail.
	 */
	private TrackingWrapper currentTrackingDetailPositions;
	private TrackingWrapper currentTrackingDetail;

	/**
	 * JSON attribute names read from server responses; the same names are also the keys of the
	 * maps built by getData.
	 */
	public static final String COUNTRY_ID_ATTRIBUTE_NAME = "id";
	public static final String COUNTRY_PHONE_CODE_ATTRIBUTE_NAME = "phoneCode";
	public static final String VALUES_WRAPPER_ATTRIBUTE_NAME = "values";

	public static final String BIKE_LAST_VERSION_ATTRIBUTE_NAME = "cosmoBikeVersion";
	public static final String REMOTE_LAST_VERSION_ATTRIBUTE_NAME = "cosmoRemoteVersion";
	public static final String TRACKING_ID_ATTRIBUTE_NAME = "id";
	public static final String TRACKING_TOKEN_ATTRIBUTE_NAME = "trackingToken";
	public static final String TRACKING_TRACK_ID_ATTRIBUTE_NAME = "trackingId";
	public static final String CUMULATED_DISTANCE_IN_METER_ATTRIBUTE_NAME = "cumulatedDistanceInMeter";
	public static final String CUMULATED_DURATION_IN_SECOND_ATTRIBUTE_NAME = "cumulatedDurationInSeconds";
	public static final String NB_TRACKING_ATTRIBUTE_NAME = "nbTracking";
	public static final String DISTANCE_IN_METER_ATTRIBUTE_NAME = "distanceInMeter";
	public static final String DURATION_IN_SECOND_ATTRIBUTE_NAME = "durationInSecond";
	public static final String LONGITUDE_ATTRIBUTE_NAME = "longitude";
	public static final String LATITUDE_ATTRIBUTE_NAME = "latitude";
	public static final String ALTITUDE_ATTRIBUTE_NAME = "altitude";
	public static final String DATE_ATTRIBUTE_NAME = "date";
	public static final String KCAL_ATTRIBUTE_NAME = "kCal";
	public static final String AVG_SPEED_ATTRIBUTE_NAME = "avgSpeed";
	public static final String START_DATE_ATTRIBUTE_NAME = "startDate";
	public static final String END_DATE_ATTRIBUTE_NAME = "endDate";
	public static final String MIN_ALTITUDE_ATTRIBUTE_NAME = "minAltitude";
	public static final String MAX_ALTITUDE_ATTRIBUTE_NAME = "maxAltitude";

	public static final String POSITIONS_ATTRIBUTE_NAME = "positions";

	/**
	 * Keys callers use in the search filter map given to historical; that map is sent unchanged as
	 * the JSON body.
	 */
	public static final String SEARCH_HISTO_PAGE_ATTRIBUTE_NAME = "page";
	public static final String SEARCH_HISTO_NB_OF_ELEMENTS_ATTRIBUTE_NAME = "nbOfElements";
	public static final String SEARCH_HISTO_DATE_FROM_ATTRIBUTE_NAME = "dateFrom";
	public static final String SEARCH_HISTO_DATE_TO_ATTRIBUTE_NAME = "dateTo";
	public static final String SEARCH_HISTO_MIN_AVG_SPEED_ATTRIBUTE_NAME = "minAvgSpeed";
	public static final String SEARCH_HISTO_MIN_MAX_SPEED_ATTRIBUTE_NAME = "minMaxSpeed";
	public static final String SEARCH_HISTO_MIN_DISTANCE_METER_ATTRIBUTE_NAME = "minDistanceInMeter";

	public static final String LANGUAGES_ATTRIBUTE_NAME = "languages";
	public static final String COUNTRIES_ATTRIBUTE_NAME = "countries";


	public CosmoBikeRestService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Cosmo Bike Rest Service Created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Cosmo Bike Rest Service Destroyed");
	}


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Cosmo Bike Rest Service Binded");
		return binder;
	}

	/**
	 * This is called if the service is currently running and the user has
	 * removed a task that comes from the service's application.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Ends the service together with the app's task, so the cached state here does not outlive
		// the task.
		stopSelf();
	}


	/**
	 * On success the response must hold trackingId and trackingToken; sendStartTrackResponse
	 * broadcasts both under START_TRACKING_DATA.
	 */
	private void startTracking(final String token){

		final String url = "https://api.rideapp.example/tracking/start";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sendStartTrackResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				// The token is captured from the call, so each request carries the token given
				// when it was queued.
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * The summary map becomes the POST body as is. Success broadcasts STOP_TRACKING_DATA with no
	 * extras; the response body is ignored.
	 */
	private void stopTracking(final String trackId,final String token, Map<String,Object> params) {

		// trackId is concatenated into the path without encoding, so it must already be URL-safe.
		final String url = "https://api.rideapp.example/tracking/" + trackId + "/stop";
		final JSONObject jsonObject = new JSONObject(params);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Intent intent = new Intent(STOP_TRACKING_DATA);
				LocalBroadcastManager.getInstance(CosmoBikeRestService.this).sendBroadcast(intent);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Posts a batch of positions as {"positions":[...]}, each map becoming one JSON object. An
	 * empty list still posts an empty array. Unlike the other calls, both outcomes broadcast
	 * TRACKING_DATA, with a boolean success flag.
	 */
	private void processTracking(String trackId, List<Map<String,Object>> positions, final String token) {

		final String url = "https://api.rideapp.example/tracking/"+trackId;
		final JSONObject jsonObject = new JSONObject();
		JSONArray jsar = new JSONArray();
		for(Map<String,Object> map : positions ){
			jsar.put(new JSONObject(map));
		}


		// Putting a JSONArray under a fixed non-null key does not fail in practice, so the empty
		// catch only satisfies the checked exception.
		try {
			jsonObject.put(POSITIONS_ATTRIBUTE_NAME,jsar);
		} catch (JSONException e) {
		}

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sendTrackResponse(true);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				sendTrackResponse(false);
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}
		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Result goes through sendUserTrackingResponse, which needs the duration and count fields to
	 * broadcast anything.
	 */
	private void getUserTracking(final String token){

		final String url = "https://api.rideapp.example/tracking/user";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sendUserTrackingResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Sends crash data as the POST body and ignores both success and failure.
	 */
	private void processCrashLog(String token, Map<String, Object> params){

		final String url = "https://api.rideapp.example/crashLog";
		final JSONObject jsonObject = new JSONObject(params);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put( "Accept", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Result goes through sendLastTrackingResponse, which broadcasts the flattened tracking as
	 * well as its distance and duration.
	 */
	private void lastTrackingForUser(final String token){

		final String url = "https://api.rideapp.example/tracking/last";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sendLastTrackingResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * The body is {"share": true} or {"share": false}. The request is built inside the try only
	 * because JSONObject.put declares JSONException; no response is reported.
	 */
	private void shareTracking(final String token, boolean shareStatus){

		final String url = "https://api.rideapp.example/share";
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("share",shareStatus);
			final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}) {

				/**
				 * Passing some request headers
				 * */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(TOKEN_HEADER_PARAM, BEARER + token);
					return headers;
				}

			};

			// queue the request
			VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);

		} catch (JSONException e) {
		}
	}

	/**
	 * Called only through selectTrackingDetail, which has already reset the cached positions.
	 */
	private void getTrackingPositionsDetail(final String token, String trackingId){
		final String url = "https://api.rideapp.example/tracking/"+trackingId+"/positions";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				manageTrackingPositionsResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Results are broadcast as a HistoricalTrackingWrapper by sendHistoricalTrackingResponse.
	 */
	private void searchHistorical(final String token, Map<String,Object> params) {

		final String url = "https://api.rideapp.example/tracking/historical";
		final JSONObject jsonObject = new JSONObject(params);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sendHistoricalTrackingResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put( "Accept", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * The response is flattened and kept in memory, handed to RestObjects and saved as raw JSON
	 * text; countries are then rebuilt from it. The order matters because processCountries reads
	 * appBikeConfig, so it must run after the assignment. Saving the raw text lets
	 * getConfigFromSharedPref rebuild the same map later through getData.
	 */
	private void getConfig(String token){
		Log.d(TAG,"getConfig");
		final String url = "https://api.rideapp.example/config";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					appBikeConfig = getData(response);
					RestObjects.getInstance().setAppBikeConfig(appBikeConfig);
					saveAppBikeConfig(response.toString());
					processCountries();
				} catch (JSONException e) {}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Publishes the list to RestObjects and stores it as Gson JSON; commit writes synchronously
	 * before returning.
	 */
	private void saveCountries(List<CountryParam>countries){
		Log.d(TAG,"COUNTRIES, saving "+countries.size());
		RestObjects.getInstance().setCountries(countries);
		SharedPreferences sPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(COUNTRIES_CONFIG, new Gson().toJson(countries) );
		editor.commit();
	}
	/**
	 * Decodes the Gson JSON written by saveCountries back into CountryParam objects; the TypeToken
	 * keeps the element type so entries are not left as generic maps.
	 */
	private List<CountryParam> getCountriesFromShPref(){
		SharedPreferences sPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), MODE_PRIVATE);
		String countriesAsString =sPref.getString(COUNTRIES_CONFIG,"");
		return new Gson().fromJson(countriesAsString,new TypeToken<List<CountryParam>>(){}.getType());
	}

	private void saveAppBikeConfig(String config){
		SharedPreferences sPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(APP_BIKE_CONFIG, config );
		editor.commit();
	}
	/**
	 * Rebuilds the map from the saved raw config with the same flattening as a live response. A
	 * parse failure is logged and null is returned.
	 */
	private Map<String,Object> getConfigFromSharedPref(){

		SharedPreferences sPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), MODE_PRIVATE);
		String configAsString =sPref.getString(APP_BIKE_CONFIG,"");

		try {
			return getData(new JSONObject(configAsString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Downloads a binary file and stores it in app-private storage. For example, device type BIKE
	 * and version 1.2 give "BIKE_1.2.zip"; MODE_PRIVATE replaces any earlier file of that name.
	 */
	private void downloadSoftVersionFile(final String token, final String deviceType, final String version){

		final String url = "https://api.rideapp.example/devicesoft/downloadFile/"+deviceType+"/"+version;

		final InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {
						if (response!=null) {
							try {
								String fileName = deviceType + "_" + version + ".zip";

								// The completion broadcast is sent only after the bytes are
								// written and the stream is closed; any exception on the way skips
								// it, so the file name is never announced for a failed write.
								FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
								try {
									outputStream.write(response);
								} finally {
									outputStream.close();
								}
								sendDownloadedFileCompleted(fileName);
							} catch (Exception e) {
							}
						}
					}
				} ,new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, null) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}
		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(request);
	}

	/**
	 * The response goes through sendLastVersionsResponse; any exception there is swallowed, so no
	 * LAST_VERSIONS_ACTION is sent in that case.
	 */
	private void lastVersionForDevices(final String token){

		final String url = "https://api.rideapp.example/devicesoft/lastVersions";

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					sendLastVersionsResponse(response);
				} catch (Exception e) {
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + token);
				return headers;
			}

		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	private void loadBurgerImage1(final String baseUrl){

		// Zero width and height ask Volley to decode the image at full size, and a null config
		// keeps the default bitmap config.
		final ImageRequest request = new ImageRequest(baseUrl,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						// The bitmap is stored before the broadcast, and LocalBroadcastManager
						// delivers later on the main thread, after currentImage1Url is set too. A
						// receiver that calls getBurgerImage1 with the same URL therefore gets the
						// bitmap.
						burgerImage1 = response;
						Intent intent = new Intent(IMAGE_LOADED_ACTION);
						LocalBroadcastManager.getInstance(CosmoBikeRestService.this).sendBroadcast(intent);
						currentImage1Url = baseUrl;
					}
				}, 0, 0, ImageView.ScaleType.CENTER, null,
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
					}
				});
		VolleyRequestQueue.getInstance(this).addToRequestQueue(request);

	}

	/**
	 * Both fields are required; if either is missing the JSONException is swallowed and no
	 * START_TRACKING_DATA broadcast is sent.
	 */
	private void sendStartTrackResponse(JSONObject response){

		final Intent intent = new Intent(START_TRACKING_DATA);

		try {
			intent.putExtra(TRACKING_ID_DATA,response.getString(TRACKING_TRACK_ID_ATTRIBUTE_NAME));
			intent.putExtra(TRACKING_TOKEN_DATA,response.getString(TRACKING_TOKEN_ATTRIBUTE_NAME));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} catch (JSONException e) {
		}
	}
	/**
	 * Distance is optional and sent as a float when present. Duration (long) and tracking count
	 * (int) are required, and if either is missing nothing is broadcast. For example,
	 * {"cumulatedDurationInSeconds":3600,"nbTracking":4} broadcasts duration 3600 and count 4 with
	 * no distance extra.
	 */
	private void sendUserTrackingResponse(JSONObject response){

		final Intent intent = new Intent(USER_TRACKING_DATA);
		try {
			if(response.has(CUMULATED_DISTANCE_IN_METER_ATTRIBUTE_NAME))
				intent.putExtra(USER_CUMULATED_DISTANCE, (float) response.getDouble(CUMULATED_DISTANCE_IN_METER_ATTRIBUTE_NAME));
			intent.putExtra(USER_CUMULATED_DURATION, response.getLong(CUMULATED_DURATION_IN_SECOND_ATTRIBUTE_NAME) );
			intent.putExtra(USER_PATH_COUNT, response.getInt(NB_TRACKING_ATTRIBUTE_NAME) );
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} catch (JSONException e) {
		}

	}

	private void sendTrackResponse(boolean success){
		final Intent intent = new Intent(TRACKING_DATA);
		intent.putExtra(TRACKING_SEND_STATUS_DATA,success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	}

	/**
	 * Same optional-distance and required-duration rule as above. The whole response is also
	 * flattened into a TrackingWrapper and attached under TRACKING, so receivers get every field,
	 * not just the two values.
	 */
	private void sendLastTrackingResponse(JSONObject response){

		final Intent intent = new Intent(LAST_TRACKING_DATA);
		try {
			if(response.has(DISTANCE_IN_METER_ATTRIBUTE_NAME))
				intent.putExtra(USER_TRACKING_DISTANCE, (float)response.getDouble(DISTANCE_IN_METER_ATTRIBUTE_NAME) );
			intent.putExtra(USER_TRACKING_DURATION, response.getLong(DURATION_IN_SECOND_ATTRIBUTE_NAME) );

			TrackingWrapper tracking = new TrackingWrapper(getData(response));
			intent.putExtra(TRACKING,tracking);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} catch (JSONException e) {
		}

	}

	/**
	 * Stores the positions before broadcasting, so a receiver can read them at once through
	 * getCurrentTrackingDetailPositions. A parse failure leaves the field null and sends no
	 * broadcast.
	 */
	private void manageTrackingPositionsResponse(JSONObject response){
		try {
			currentTrackingDetailPositions = new TrackingWrapper(getData(response));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TRACKING_POSITIONS_ACTION));

		} catch (JSONException e) {
		}
	}

	/**
	 * Expects "values" to be an array of tracking objects; each one is flattened and wrapped in
	 * the same order. A response without "values" throws JSONException, which is swallowed, so
	 * nothing is broadcast.
	 */
	private void sendHistoricalTrackingResponse(JSONObject response){

		final Intent intent = new Intent(TRACKING_HISTORICAL_ACTION);

		try {
			JSONArray jsonValues = (JSONArray) response.get(VALUES_WRAPPER_ATTRIBUTE_NAME);
			HistoricalTrackingWrapper histo = new HistoricalTrackingWrapper();
			for(int i=0 ; i<jsonValues.length() ; i++){
				TrackingWrapper tracking = new TrackingWrapper(getData((JSONObject)jsonValues.get(i)));
				histo.add(tracking);

			}
			intent.putExtra(TRACKING,histo);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} catch (JSONException e) {}
	}

	private void sendDownloadedFileCompleted(String fileName){
		final Intent intent = new Intent(SOFT_FILE_DOWNLOADED_ACTION);
		intent.putExtra(DOWNLOADED_FILE_NAME,fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Each version extra is added only when the server returned that key, so receivers must handle
	 * either one being absent.
	 */
	private void sendLastVersionsResponse(JSONObject response) throws JSONException {

		final Intent intent = new Intent(LAST_VERSIONS_ACTION);

		if(response.has(BIKE_LAST_VERSION_ATTRIBUTE_NAME))
			intent.putExtra(BIKE_LAST_VERSION,response.getString(BIKE_LAST_VERSION_ATTRIBUTE_NAME));
		if(response.has(REMOTE_LAST_VERSION_ATTRIBUTE_NAME))
			intent.putExtra(REMOTE_LAST_VERSION,response.getString(REMOTE_LAST_VERSION_ATTRIBUTE_NAME));

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * Converts a JSON object recursively into HashMaps. Keys whose value is JSON null are left
	 * out. Nested objects become nested maps. In arrays, object elements become a list of maps and
	 * string elements a list of strings; other element types are dropped. If an array holds both
	 * kinds, only the maps are kept, and an array that yields neither kind leaves its key out. For
	 * example, {"a":[1,2],"b":["x",{"c":true}],"d":null} gives {"b":[{"c":true}]}.
	 */
	private Map<String,Object> getData(JSONObject response) throws JSONException {

		Map<String,Object> map = new HashMap<>();

		// names() returns null for an object with no keys, which yields an empty map.
		JSONArray jsonArray = response.names();
		if(jsonArray!=null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				String key = jsonArray.getString(i);
				Object value = response.get(key);
				if (value!=null && !value.equals(JSONObject.NULL)) {
					if (value instanceof JSONArray) {
						List<Map> subValues = new ArrayList<>();
						List<String> subValuesString = new ArrayList<>();
						for (int j = 0; j < ((JSONArray) value).length(); j++) {
							if (((JSONArray) value).get(j) instanceof JSONObject)
								subValues.add(getData(((JSONArray) value).getJSONObject(j)));
							else if( ((JSONArray) value).get(j) instanceof String){
								subValuesString.add(((JSONArray) value).getString(j));
							}
						}
						if(subValues.size()>0)
							map.put(key,subValues);
						else if(subValuesString.size()>0)
							map.put(key,subValuesString);
					} else if (value instanceof JSONObject) {
						map.put(key, getData((JSONObject) value));
					} else {
						map.put(key, value);
					}
				}
			}
		}
		return map;
	}
	/**
	 * Requires appBikeConfig to be set, since it is read without a null check. Each entry under
	 * "countries" must be a map holding "id" and "phoneCode". Its display name comes from the
	 * string resource named by the country prefix plus the id; that resource must exist, because
	 * getIdentifier returns 0 otherwise and getString then throws. The list is saved even when the
	 * config has no countries, which then stores an empty list.
	 */
	private void processCountries() {
		countries.clear();
		List countriesFromServer = ((List) appBikeConfig.get(COUNTRIES_ATTRIBUTE_NAME));
		if(countriesFromServer!=null) {
			for (Object obj : countriesFromServer) {
				Map map = (Map) obj;
				String id = map.get(COUNTRY_ID_ATTRIBUTE_NAME).toString();
				int resId = getResources().getIdentifier(Constants.COUNTRY_PREFIX_STRINGS + id,"string",getPackageName());
                countries.add(new CountryParam(id, map.get(COUNTRY_PHONE_CODE_ATTRIBUTE_NAME).toString(), getString(resId)));
			}

			// The validator is initialised only when the server sent countries; with none, the
			// earlier validator state is left as is.
			PhoneValidator.init(PhoneNumberUtil.createInstance(CosmoBikeRestService.this), countries);
		}
		saveCountries(countries);
	}
}
