/*
 * Shows the user's last trip summary and a tracking-sharing toggle, and links to history, a new
 * trip and contacts. Data arrives through a chain: onResume binds ProfileService, and its
 * connection callback reads the user, the sharing flag and the contacts, then binds
 * CosmoBikeRestService. When that service connects, the activity requests tracking data with the
 * user's token. A local receiver takes LAST_TRACKING_DATA broadcasts and fills the duration,
 * distance and last-trip fields. onPause removes the receiver and both bindings, and the
 * shouldUnbind flags keep each service from being bound more than once per resume.
 */
package com.lanravik.cosmo_bike_android.path;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.contact.ContactHomeActivity;
import com.lanravik.cosmo_bike_android.contact.ContactManageContactActivity;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.path.historical.HistoricalDetailActivity;
import com.lanravik.cosmo_bike_android.path.historical.HistoricalListActivity;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;

/**
 *
 * Path home activity: shows the last trip, tracking sharing, and leads to history, a new path or contacts
 *
 */
public class PathHomeActivity extends AbstractNavActivity {

	/**
	 * used to log by logcat
	 */
	@SuppressWarnings("unused")
	private static final String TAG = PathHomeActivity.class.getSimpleName();

	/**
	 * True while a bindService call for ProfileService has succeeded and has not been undone in
	 * onPause; it stops onResume from binding twice.
	 */
	private boolean shouldUnbindProfileService = false;

	/**
	 * The same guard for CosmoBikeRestService, which is bound from the profile connection
	 * callback.
	 */
	private boolean shouldUnbindCosmoBikeRestService = false;

	/**
	 * Null until ProfileService connects and after its connection is lost; the share toggle checks
	 * it.
	 */
	private ProfileService.LocalBinder profileBinder;

	private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;

	/**
	 * Set from the profile binder; its token is used in REST calls and its distance unit in the
	 * receiver.
	 */
	private UserConnected userConnected;

    /**
     * Set when the profile service connects; until then it is false, so the manage link opens
     * ContactHomeActivity.
     */
    private boolean hasContacts = false;
    private LinearLayout pathContactLayout;
    private TextView pathContactLink;
	private TextView pathHomeLastDuration;
	private TextView pathHomeLastDistance;
    /**
     * Filled only by a LAST_TRACKING_DATA broadcast; while it is null, tapping the last trip does
     * nothing.
     */
    private TrackingWrapper lastTracking;
    private ToggleButton navShareTracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_path_home);
		Typeface.createFromAsset(getAssets(), "fonts/SF-Pro-Text-Light.otf");

		// set up click listeners
		initListeners();


		// The "--" placeholders stay until tracking data arrives.
		pathHomeLastDuration = (TextView) findViewById(R.id.path_home_last_duration);
		pathHomeLastDuration.setText("--");

		pathHomeLastDistance = (TextView) findViewById(R.id.path_home_last_distance);
		pathHomeLastDistance.setText("--");

		pathContactLayout = (LinearLayout) findViewById(R.id.path_contacts);

        pathContactLink = (TextView) findViewById(R.id.path_contact_manage_link);
        pathContactLink.setPaintFlags(pathContactLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        pathContactLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users with contacts go to the management screen, and all others go to
                // ContactHomeActivity.
                if (hasContacts) {
                    Intent intent = new Intent(PathHomeActivity.this,
                            ContactManageContactActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PathHomeActivity.this,
                            ContactHomeActivity.class);
                    startActivity(intent);
                }
            }
        });

        navShareTracking = (ToggleButton) findViewById(R.id.path_home_tracking_share);
        navShareTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the new state to the server and stores it in the profile, so both match
                // the toggle. Before both services are connected, the toggle goes back instead.
                if (cosmoBikeRestBinder == null || profileBinder == null) {
                    navShareTracking.setChecked(!navShareTracking.isChecked());
                } else if (navShareTracking.isChecked()) {
	                cosmoBikeRestBinder.shareUserTracking(userConnected.getToken(), true);
                    profileBinder.setUserSharingTracking(true);
                } else {
	                cosmoBikeRestBinder.shareUserTracking(userConnected.getToken(), false);
                    profileBinder.setUserSharingTracking(false);
                }
            }
        });
	}

    @Override
    protected void onResume() {

        super.onResume();

        // bindService returns true when the binding was started, and the flag records this for
        // onPause.
        if(!shouldUnbindProfileService)
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered on every resume and removed in onPause, so updates are only handled between
        // those two calls.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

	@Override
	protected void onPause() {
		// Undoes onResume in reverse order, the receiver first and then both bindings; resetting
		// the flags lets the next onResume bind again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

		if (shouldUnbindCosmoBikeRestService) {
			unbindService(cosmoBikeRestServiceConnection);
			shouldUnbindCosmoBikeRestService = false;
		}
		if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
			shouldUnbindProfileService = false;
		}


		super.onPause();
	}

    /**
     * Called whenever an item in your options menu is selected.
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initListeners(){
        // listener on last trip detail

        RelativeLayout pathHomeLastTripDetail = (RelativeLayout) findViewById(R.id.path_home_last_trip_detail);

        pathHomeLastTripDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a received last tracking; the same wrapper goes to
                // HistoricalDetailActivity under the "TRIP_DETAIL" extra and to the REST service
                // before the screen starts.
                if(lastTracking != null) {
                    Intent intent = new Intent(PathHomeActivity.this, HistoricalDetailActivity.class);
                    intent.putExtra("TRIP_DETAIL", lastTracking);
                    cosmoBikeRestBinder.selectTrackingDetail(userConnected.getToken(), lastTracking);
                    startActivity(intent);
                }
            }
        });

        LinearLayout historic = (LinearLayout) findViewById(R.id.path_home_historic);

        historic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PathHomeActivity.this, HistoricalListActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout start = (LinearLayout) findViewById(R.id.path_home_start);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PathHomeActivity.this, PathWithNoNavActivity.class);
                startActivity(intent);
            }
        });

		// Hide search
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.path_home_search);

		// Both the search panel and its toolbar icon are hidden, so search cannot be reached from
		// this screen.
		ImageView searchLink = (ImageView) findViewById(R.id.path_home_toolbar_search);

		searchLayout.setVisibility(View.GONE);

		searchLink.setVisibility(View.GONE);

    }

	// Connection to the profile service

	private final ServiceConnection profileServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs on the main thread once ProfileService is bound; the REST service is bound only
			// from here, so userConnected is normally set before the REST callback reads it.
			profileBinder = (ProfileService.LocalBinder) service;
			// Retrieve user connected
			userConnected = profileBinder.getUserConnected();
            // Retrieve tracking sharing settings
            navShareTracking.setChecked(profileBinder.isUserSharingTracking());
			// retrieve user contacts
			hasContacts = profileBinder.getUserContacts().size() > 0;
            // The contacts panel is hidden once the user has at least one contact and shown
            // otherwise.
            if(hasContacts)
                pathContactLayout.setVisibility(View.GONE);
            else
                pathContactLayout.setVisibility(View.VISIBLE);

			// The flag stops a reconnected profile service from binding the REST service a second
			// time.
			if (!shouldUnbindCosmoBikeRestService)
				shouldUnbindCosmoBikeRestService = bindService(new Intent(PathHomeActivity.this, CosmoBikeRestService.class),
 cosmoBikeRestServiceConnection,
					BIND_AUTO_CREATE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared only when the connection is lost; the toggle then reverts clicks.
			profileBinder = null;
		}
	};

	private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) service;
			// Retrieve last tracking data
			if (userConnected != null) {
				// Requests the user's tracking state and last trip with the stored token; this is
				// skipped when no user was loaded.
				cosmoBikeRestBinder.userTracking(userConnected.getToken());
				cosmoBikeRestBinder.lastTracking(userConnected.getToken());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cosmoBikeRestBinder = null;
		}
	};

	/**
	 * Handles only LAST_TRACKING_DATA, the single action in broadcastUpdateIntentFilter.
	 */
	private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (CosmoBikeRestService.LAST_TRACKING_DATA.equals(action)) {
                // Retrieve duration
                long duration = intent.getLongExtra(CosmoBikeRestService.USER_TRACKING_DURATION, -1);
                // A missing duration extra passes -1 to the formatter.
                pathHomeLastDuration.setText(FormatUtils.formatDurationHHMMSS(duration));

                // Retrieve distance
				float distance = intent.getFloatExtra(CosmoBikeRestService.USER_TRACKING_DISTANCE, -1);
                // A missing distance defaults to -1; the unit comes from userConnected, which must
                // already be loaded.
                pathHomeLastDistance.setText(FormatUtils.formatDistanceWithUnit(distance,userConnected.getDistanceUnit()));

                // Retrieve TrackingWrapper
                lastTracking =  (TrackingWrapper) intent.getSerializableExtra(CosmoBikeRestService.TRACKING);
			}
		}
	};
    
	private IntentFilter broadcastUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CosmoBikeRestService.LAST_TRACKING_DATA);
		return intentFilter;
	}

}
