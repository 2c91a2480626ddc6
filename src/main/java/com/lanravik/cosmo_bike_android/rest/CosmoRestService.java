/*
 * Screens bind to this service and call its LocalBinder. Each call builds a JSON body, wraps it in
 * a Volley JsonObjectRequest and queues it on the app-wide VolleyRequestQueue, which may send it
 * to the server address stored in the preferences. Results never return to the caller: they come
 * back as local broadcasts named by the action constants below, so a screen must register its
 * receivers before it calls. Login and the three registrations share connectUser and carry no
 * token; the contact, profile and SMS requests send the user's token as a bearer header. The two
 * SMS methods pick their recipients from the contact list, then share sendSms.
 */
package com.lanravik.cosmo_bike_android.rest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for the user's account on the server: log in and register, contacts, profile, and the
 * SMS sent to the trusted contacts.
 */
public class CosmoRestService extends Service {

	private static final String TAG = "CosmoRestService";
	/**
	 * The same binder is returned to every client, and clients cast it to LocalBinder, so the
	 * service can only be bound from inside the app's process.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Together with BEARER this gives the header "Authorization: Bearer <token>", used by
	 * saveContacts, saveUser and sendSms.
	 */
	private static final String TOKEN_HEADER_PARAM = "Authorization";
	private static final String BEARER = "Bearer ";

	public class LocalBinder extends Binder {

		/**
		 * Login and the three registrations differ only by endpoint, so a screen gets the same
		 * USER_DATA_ACTION or USER_ERROR_ACTION broadcast whichever one it calls.
		 */
		public void login(String email, String password) {
			connectUser("https://api.rideapp.example/user/login", email, password);
		}

		public void register(String email, String password) {
			connectUser("https://api.rideapp.example/user/register", email, password);
		}

		public void registerFacebook(String email, String password) {
			connectUser("https://api.rideapp.example/user/register/facebook", email, password);
		}

		public void registerGoogle(String email, String password) {
			connectUser("https://api.rideapp.example/user/register/google", email, password);
		}

		/**
		 * The token is passed in here, while updateUser and the SMS methods read it from the
		 * UserConnected.
		 */
		public void pushContacts(List<Contact> contacts, String token) {
			saveContacts(contacts, token);
		}

		public void updateUser(UserConnected userConnected) {
			saveUser(userConnected);
		}

		/**
		 * Sends the crash alert to the contacts whose crash notification is on. With none,
		 * SEND_SMS_NO_CONTACT_ACTION is sent and nothing goes to the server.
		 */
		public void crashSms(UserConnected userConnected, List<Contact> contacts, String date, double latitude, double longitude) {
			// With three contacts of which only the second has crash notification on, the list
			// holds just that one; the order of the input is kept.
			List<Contact> recipients = new ArrayList<>();
			for (Contact contact : contacts) {
				if (contact.isCrashNotificationEnabled()) recipients.add(contact);
			}
			String name = FormatUtils.concat(userConnected.getFirstName(), userConnected.getLastName());
			// NaN: the crash came before the ride's first position
			sendSms(userConnected, recipients, Double.isNaN(latitude) ? getString(R.string.sms_crash_text_no_position, name, date)
					: getString(R.string.sms_crash_text, name, date, String.valueOf(latitude), String.valueOf(longitude)));
		}

		/**
		 * Sends the link to follow the ride to the contacts who share the location. With none,
		 * SEND_SMS_NO_CONTACT_ACTION is sent and nothing goes to the server.
		 */
		public void followSms(UserConnected userConnected, List<Contact> contacts, String trackingToken) {
			// This filter uses only isLocationShared, not the crash flag, so a contact can receive
			// the follow link without receiving crash alerts, and the other way round.
			List<Contact> recipients = new ArrayList<>();
			for (Contact contact : contacts) {
				if (contact.isLocationShared()) recipients.add(contact);
			}
			String name = FormatUtils.concat(userConnected.getFirstName(), userConnected.getLastName());
			sendSms(userConnected, recipients, getString(R.string.sms_follow_text, name, "https://api.rideapp.example/follow/" + trackingToken));
		}
	}

	/**
	 * USER_LOGGUED, USER_ERROR_MESSAGE and USER_CONTACTS are extra keys inside these broadcasts,
	 * not actions to register for.
	 */
	public static final String USER_DATA_ACTION = "com.lanravik.cosmo_bike_android.rest.USER_DATA_ACTION";
	public static final String USER_LOGGUED = "com.lanravik.cosmo_bike_android.rest.USER_LOGGUED";
	public static final String USER_ERROR_ACTION = "com.lanravik.cosmo_bike_android.rest.USER_ERROR_ACTION";
	public static final String USER_ERROR_MESSAGE = "com.lanravik.cosmo_bike_android.rest.USER_ERROR_MESSAGE";
	public static final String USER_CONTACTS_SAVED_ACTION = "com.lanravik.cosmo_bike_android.rest.USER_CONTACTS_SAVED_ACTION";
	public static final String USER_CONTACTS_ERROR_ACTION = "com.lanravik.cosmo_bike_android.rest.USER_CONTACTS_ERROR_ACTION";
	public static final String USER_CONTACTS_ACTION = "com.lanravik.cosmo_bike_android.rest.USER_CONTACTS_ACTION";
	public static final String USER_CONTACTS = "com.lanravik.cosmo_bike_android.rest.USER_CONTACTS";
	public static final String USER_UPDATE_ACTION = "com.lanravik.cosmo_bike_android.rest.USER_UPDATE_ACTION";
	public static final String SEND_SMS_ACTION = "com.lanravik.cosmo_bike_android.rest.SEND_SMS_ACTION";
	public static final String SEND_SMS_ERROR_ACTION = "com.lanravik.cosmo_bike_android.rest.SEND_SMS_ERROR_ACTION";
	public static final String SEND_SMS_NO_CONTACT_ACTION = "com.lanravik.cosmo_bike_android.rest.SEND_SMS_NO_CONTACT_ACTION";

	/**
	 * The system creates the service itself, which needs this public no-argument constructor.
	 */
	public CosmoRestService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Cosmo Rest Service Created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Cosmo Rest Service Destroyed");
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Cosmo Rest Service Binded");
		return binder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Stopping here ends the service when its task is removed; requests already queued are not
		// cancelled, since the queue belongs to the VolleyRequestQueue singleton.
		stopSelf();
	}

	/**
	 * Posts {"email", "password"}. The answer is the user with its id and token: it is kept in
	 * RestObjects and sent as a UserConnected under USER_LOGGUED. An error sends USER_ERROR_ACTION
	 * with the server's text under USER_ERROR_MESSAGE.
	 */
	private void connectUser(final String url, String email, String password) {
		final Map<String, Object> params = new HashMap<>();
		params.put("email", email);
		params.put("password", password);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The user is stored before the broadcast goes out, so a receiver reading
				// RestObjects when USER_DATA_ACTION arrives already finds it.
				RestObjects.getInstance().setUserLoggued(response);
				Intent intent = new Intent(USER_DATA_ACTION);
				// The extra is parsed from the same JSON that was just stored, so RestObjects and
				// the broadcast hold the same user.
				intent.putExtra(USER_LOGGUED, new Gson().fromJson(response.toString(), UserConnected.class));
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(intent);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Intent intent = new Intent(USER_ERROR_ACTION);
				intent.putExtra(USER_ERROR_MESSAGE, VolleyErrorHelper.getMessage(error));
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(intent);
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Only Accept is set: at login or registration there is no token yet.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				return headers;
			}
		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Posts {"contacts": [...]}, which replaces the user's contacts on the server. Success sends
	 * USER_CONTACTS_SAVED_ACTION, then USER_CONTACTS_ACTION with the saved contacts as a Contact[]
	 * under USER_CONTACTS.
	 */
	private void saveContacts(List<Contact> contacts, final String token) {

		final String url = "https://api.rideapp.example/user/contacts";
		final JSONObject jsonObject;
		try {
			// Wrapping the list in a one-entry map gives the body {"contacts":[...]}; an empty
			// list sends {"contacts":[]}. If Gson's output cannot be parsed, the error broadcast
			// goes out and no request is made.
			jsonObject = new JSONObject(new Gson().toJson(Collections.singletonMap("contacts", contacts)));
		} catch (JSONException e) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(USER_CONTACTS_ERROR_ACTION));
			return;
		}

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The saved notice is broadcast before the contact list, so a screen listening for
				// both sees it first.
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(new Intent(USER_CONTACTS_SAVED_ACTION));
				JSONArray saved = response.optJSONArray("contacts");
				Intent intent = new Intent(USER_CONTACTS_ACTION);
				// An answer without a "contacts" array gives an empty Contact[], not null, so
				// receivers need no null check.
				intent.putExtra(USER_CONTACTS, new Gson().fromJson(saved != null ? saved.toString() : "[]", Contact[].class));
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(intent);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(new Intent(USER_CONTACTS_ERROR_ACTION));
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
	 * Posts the user's profile (everything but its password and token). Success sends
	 * USER_UPDATE_ACTION.
	 */
	private void saveUser(final UserConnected userConnected) {

		final String url = "https://api.rideapp.example/user";
		final JSONObject jsonObject;
		try {
			// The profile goes through Gson's tree so the password and token keys can be taken out
			// of the body; the token still travels in the header.
			JsonObject user = new Gson().toJsonTree(userConnected).getAsJsonObject();
			user.remove("password");
			user.remove("token");
			jsonObject = new JSONObject(user.toString());
		} catch (JSONException e) {
			// A serialisation failure ends here with no broadcast, and the error listener below is
			// empty too, so the caller only ever hears of success through USER_UPDATE_ACTION.
			return;
		}

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(new Intent(USER_UPDATE_ACTION));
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
				headers.put("Accept", "application/json");
				headers.put(TOKEN_HEADER_PARAM, BEARER + userConnected.getToken());
				return headers;
			}
		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Posts {"from", "to", "text"}: the sender's name as the SMS service takes it, the phones of
	 * the recipients and the text. Success sends SEND_SMS_ACTION, an error SEND_SMS_ERROR_ACTION.
	 */
	private void sendSms(final UserConnected userConnected, List<Contact> recipients, String text) {
		// The empty check comes first, so no body is built and no request is queued when the
		// filters leave nobody.
		if (recipients.isEmpty()) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SEND_SMS_NO_CONTACT_ACTION));
			return;
		}

		final String url = "https://api.rideapp.example/sms";
		final JSONObject jsonObject = new JSONObject();
		JSONArray to = new JSONArray();
		for (Contact contact : recipients) {
			// Each phone goes through FormatUtils.formatPhone, in the same order as the
			// recipients.
			to.put(FormatUtils.formatPhone(contact.getPhone()));
		}
		// Putting values under non-null keys does not throw; the catch only satisfies the
		// checked exception.
		try {
			// The sender name is built by smsApiNameFormat, separately from the name already
			// written into the text.
			jsonObject.put("from", FormatUtils.smsApiNameFormat(userConnected.getFirstName(), userConnected.getLastName()));
			jsonObject.put("to", to);
			jsonObject.put("text", text);
		} catch (JSONException e) {
		}

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The SMS broadcasts carry no extras; a receiver only learns whether the request
				// succeeded.
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(new Intent(SEND_SMS_ACTION));
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LocalBroadcastManager.getInstance(CosmoRestService.this).sendBroadcast(new Intent(SEND_SMS_ERROR_ACTION));
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				// Volley asks for the headers when it performs the request, so the token used is
				// the one the UserConnected holds at that moment, not at the call.
				headers.put(TOKEN_HEADER_PARAM, BEARER + userConnected.getToken());
				return headers;
			}
		};

		// queue the request
		VolleyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
	}
}
