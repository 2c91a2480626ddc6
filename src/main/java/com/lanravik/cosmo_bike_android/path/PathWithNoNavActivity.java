/*
 * Runs a ride screen without route guidance: it shows the rider on a map, times the ride, computes
 * distance, average speed and calories, and records the ride as a track sent to a REST service in
 * batches. Service binding is chained. onResume binds the profile and rest services, and the
 * profile connection then binds the bike rest service and the two BLE services. The bike rest
 * connection starts the track through onStartTrack. Each position update runs computePathMetrics,
 * then onTrack buffers the point and posts it when no send is pending. A local broadcast receiver
 * closes the loop: it stores the tracking id, releases the send flag, clears state on stop and
 * mirrors bike signal, light, battery and mode states onto the screen.
 */
package com.lanravik.cosmo_bike_android.path;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.crash.CrashActivity;
import com.lanravik.cosmo_bike_android.map.ForegroundService;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.Device;
import com.lanravik.cosmo_bike_android.model.NavPosition;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.util.CaloriesCalculator;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;
import com.lanravik.cosmo_bike_android.view.PausableChronometer;
import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.MapSettings;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapFragment;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapState;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Receives position updates itself and registers as a map transform listener, but the transform
 * and fix-change callbacks are empty, so only onPositionUpdated does work. The lifecycle methods
 * own every binding, the broadcast receiver and the positioning manager, and onTrack decides
 * whether they survive onPause.
 */
public class PathWithNoNavActivity extends AppCompatActivity implements PositioningManager.OnPositionChangedListener, Map.OnTransformListener {
    private static final String TAG = "PathWithNoNavActivity";
    // Maps
    private MapFragment mapFragment;
    protected Map map;

    private static Image markerImage;
    private PositioningManager positioningManager;
    private Location currentLocation = null;
    /**
     * Last coordinate passed to onPositionUpdated. It is written after metrics and recording, so
     * computePathMetrics still sees the previous fix and can measure the step between the two. It
     * is null until the first fix, which therefore adds no distance.
     */
    private GeoCoordinate currentUserLocation = null;

    /**
     * Ride clock whose base is elapsed realtime. computePathMetrics reads elapsed time as now
     * minus base, while the stop dialog and the stop summary read getCurrentTime.
     */
    private PausableChronometer pathChronometer;
    private TextView pathNoNavAvgSpeed;
    private TextView pathNoNavKCal;
    private TextView pathNoNavDistance;
    private TextView pathNavDistanceUnit;
    private TextView pathNavSpeedUnit;

    private ToggleButton navShareTracking;

    // Device commands infos
    private ToggleButton pathNoNavLeftSignal;
    private ToggleButton pathNoNavRightSignal;
    private ImageView pathNoNavDeviceMode;
    private ImageView cosmoBike1Battery;
    private TextView cosmoBike1BatteryValue;
    private ImageView cosmoBike2Battery;
    private TextView cosmoBike2BatteryValue;
    private TextView deviceControlLightMode;

    /**
     * Guards the foreground service so that a start or stop intent is sent only on a change of
     * state; repeated starts or repeated stops do nothing.
     */
    private boolean foregroundServiceStarted = false;
    private android.support.v7.app.AlertDialog alertDialog = null;

    /**
     * Each flag holds the result of its bindService call. unbindService is then called only for
     * bindings that succeeded, and a service is not bound a second time while its flag is still
     * true.
     */
    private boolean shouldUnbindProfileService = false;
    private boolean shouldUnbindCosmoBikeBleService = false;
    private boolean shouldUnbindCosmoBikeRemoteBleService = false;
    private boolean shouldUnbindCosmoBikeRestService = false;
    private boolean shouldUnbindCosmoRestService = false;
    /**
     * Binders are null until their connection reports in, and again after a disconnect. The signal
     * and light click handlers call cosmoBinder directly, so they expect that binding to have
     * connected before the rider taps.
     */
    protected ProfileService.LocalBinder profileBinder;
    protected CosmoBikeBleService.LocalBinder cosmoBinder;
    private CosmoBikeRemoteBleService.LocalBinder cosmoRemoteBinder;
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    private CosmoRestService.LocalBinder cosmoRestBinder;
    /**
     * Taken from the profile binder on connect. Unit labels, calorie computing and every REST call
     * use it, and onStartTrack will not mark a track active while it is null.
     */
    private UserConnected userConnected;
    /**
     * A device record is built only when the profile holds a MAC address for that device.
     * Otherwise it stays null, and the broadcast branches skip updating it.
     */
    private Device cosmoBike1 = null;
    private Device cosmoBike2 = null;
    private Device cosmoRemote = null;

    // Tracking informations
    private String trackingId;
    private String trackingToken;
    private double minAltitude = 0;
    private double maxAltitude = 0;
    /**
     * Tells computePathMetrics whether min and max already hold a real altitude. Zero is a valid
     * altitude, so it cannot mark an empty range.
     */
    private boolean altitudeKnown = false;
    /**
     * Metres summed from the steps between consecutive fixes that report a known speed above 0.1.
     */
    private double distance = 0;
    private double distanceTest = 0;
    /**
     * Distance per elapsed second, rounded to one decimal. It is recomputed only on every 30th fix
     * and once more at stop, so the displayed speed changes in steps.
     */
    private float avgSpeed = 0;
    private float kCal = 0;
    /**
     * Counts fixes from 1 up to 30. Reaching 30 triggers an average-speed update and resets the
     * count to 1, so the update runs on every 30th fix.
     */
    private int avgSpeedValues = 1;
    private int nbInitVal = 0;
    private int maxInitVal = 10;
    /**
     * True between a successful start call and the stop summary. It gates point recording and
     * keeps the services, receiver and positioning alive through onPause.
     */
    private boolean onTrack = false;
    /**
     * Points waiting to be sent. They collect while a batch is in flight or before the server has
     * returned a tracking id.
     */
    private List<java.util.Map<String, Object>> trackingPositions = new ArrayList<>();
    /**
     * The batch handed to the REST service. It is cleared only when a TRACKING_DATA broadcast
     * reports success, so after a failure its points stay and are sent again with the next ones.
     * Example: a failed batch of 5 points followed by 2 new points sends all 7.
     */
    private List<java.util.Map<String, Object>> currentSendingPositions = new ArrayList<>();
    /**
     * True while a batch is out, so at most one batch is outstanding at a time.
     */
    private boolean sendingPositions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_with_no_nav);

        // Read from the INTENT_NAME manifest meta-data and passed to the map settings together
        // with the cache folder. It stays empty if the package lookup fails.
        String intentName = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            intentName = bundle.getString("INTENT_NAME");
        } catch (PackageManager.NameNotFoundException e) {}
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + ".isolated-here-maps";
        // The map engine starts only when the isolated disk cache path is accepted. Otherwise the
        // map and positioning are never set up and positioningManager stays null; every later use
        // of it is behind a null check.
        if (MapSettings.setIsolatedDiskCacheRootPath(
                getApplicationContext().getExternalFilesDir(null) + File.separator
                        + ".isolated-here-maps", intentName)){
            // Engine start-up completes asynchronously. Only on success does
            // initializeMapsAndPositioning run, and that method then initialises the map fragment.
            MapEngine.getInstance().init(new ApplicationContext(this), new OnEngineInitListener() {
                @Override
                public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                    if (error == OnEngineInitListener.Error.NONE) {
                        initializeMapsAndPositioning();
                    } else {
                        Toast.makeText(PathWithNoNavActivity.this, "ERROR: Cannot initialize Map with error " + error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow is routed through onOptionsItemSelected into the same stop flow as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        navShareTracking = (ToggleButton) findViewById(R.id.nav_tracking_share);
        // Clicks, not checked changes, drive sharing, so restoring the toggle from the profile on
        // connect calls nothing. Each click sends the new value to the server and also stores it
        // in the local profile. Both binders and userConnected must exist by the time the rider
        // taps.
        navShareTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navShareTracking.isChecked()) {
                    cosmoBikeRestBinder.shareUserTracking(userConnected.getToken(), true);
                    profileBinder.setUserSharingTracking(true);
                } else {
                    cosmoBikeRestBinder.shareUserTracking(userConnected.getToken(), false);
                    profileBinder.setUserSharingTracking(false);
                }
            }
        });

        // The statistics overlay starts hidden; the slider button set up in initListeners shows
        // and hides it.
        LinearLayout upperContent = ((LinearLayout) findViewById(R.id.path_no_nav_upperoverlay));
        upperContent.setVisibility(View.GONE);

        initListeners();

        pathChronometer = ((PausableChronometer) findViewById(R.id.path_no_nav_chrono));
        // The base is set to now, so the clock starts at zero. The tick listener replaces the
        // default text with a duration built from whole elapsed seconds.
        pathChronometer.setBase(SystemClock.elapsedRealtime());
        pathChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed milliseconds are divided as longs, so the seconds are truncated before
                // rounding. Example: 3725900 ms gives 3725 seconds.
                chronometer.setText(FormatUtils.formatDurationHHMMSS(Math.round((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000)));
            }
        });
        // Runs from screen creation; onStartTrack calls start again when the track begins.
        pathChronometer.start();

        pathNoNavAvgSpeed = (TextView) findViewById(R.id.path_no_nav_avgspeed);
        pathNoNavKCal = (TextView) findViewById(R.id.path_no_nav_kcal);
        pathNoNavDistance = (TextView) findViewById(R.id.path_no_nav_distance);
        pathNavDistanceUnit = (TextView) findViewById(R.id.path_no_nav_distance_unit);
        pathNavSpeedUnit = (TextView) findViewById(R.id.path_no_nav_speed_unit);
        pathNoNavAvgSpeed.setText("0");
        pathNoNavKCal.setText("0");
        pathNoNavDistance.setText("0");

        pathNoNavLeftSignal = (ToggleButton) findViewById(R.id.path_no_nav_left_signal);
        pathNoNavDeviceMode = (ImageView) findViewById(R.id.path_no_nav_device_mode);
        pathNoNavRightSignal = (ToggleButton) findViewById(R.id.path_no_nav_right_signal);

        // Checking one signal unchecks the other, so at most one shows as on; unchecking does
        // nothing here. This also runs when state broadcasts set the toggles.
        pathNoNavLeftSignal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean turnOnLeftSignal) {
                if (turnOnLeftSignal) {
                    pathNoNavLeftSignal.setChecked(true);
                    pathNoNavRightSignal.setChecked(false);
                }
            }
        });
        // Only a click sends a command: checked asks the bike for the left signal, unchecked turns
        // both signals off. State broadcasts change the checked state without a click, so they
        // send no command back.
        pathNoNavLeftSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pathNoNavLeftSignal.isChecked()) {
                    cosmoBinder.turnSignalLeft();
                } else {
                    cosmoBinder.turnSignalOff();
                }
            }
        });
        // Mirror of the left-signal rule: checking right unchecks left.
        pathNoNavRightSignal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean turnOnRightSignal) {
                if (turnOnRightSignal) {
                    pathNoNavLeftSignal.setChecked(false);
                    pathNoNavRightSignal.setChecked(true);
                }
            }
        });
        pathNoNavRightSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pathNoNavRightSignal.isChecked()) {
                    cosmoBinder.turnSignalRight();
                } else {
                    cosmoBinder.turnSignalOff();
                }
            }
        });
        // The icon starts on light mode 1 until a state broadcast reports the real mode. Each tap
        // asks the bike to cycle its light, and the icon and label change only when the resulting
        // state comes back.
        pathNoNavDeviceMode.setImageResource(R.drawable.ic_feu_1);
        pathNoNavDeviceMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cosmoBinder.lightCycle();
            }
        });

        // Battery icons stay hidden until the first battery broadcast for that bike arrives.
        cosmoBike1Battery = (ImageView) findViewById(R.id.path_cosmo_1_batt);
        cosmoBike1Battery.setVisibility(View.GONE);
        cosmoBike1BatteryValue = (TextView) findViewById(R.id.path_cosmo_1_batt_value);
        cosmoBike2Battery = (ImageView) findViewById(R.id.path_cosmo_2_batt);
        cosmoBike2Battery.setVisibility(View.GONE);
        cosmoBike2BatteryValue = (TextView) findViewById(R.id.path_cosmo_2_batt_value);
        deviceControlLightMode = (TextView) findViewById(R.id.device_control_light_mode);
        deviceControlLightMode.setText(R.string.device_control_light_mode_1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is skipped while a flag is still true. That happens when onPause ran during an
        // active track and kept every binding.
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), this.profileServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!shouldUnbindCosmoRestService) {
            shouldUnbindCosmoRestService = bindService(new Intent(this, CosmoRestService.class), this.cosmoRestServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onPause unregisters the receiver only when no track is active, so it is unregistered
        // first: registered twice, it would handle each broadcast twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
        // The listener and positioning are restarted only when not tracking, mirroring onPause,
        // which removes and stops them only in that case.
        if (!onTrack && positioningManager != null) {
            positioningManager.addListener(new WeakReference<PositioningManager.OnPositionChangedListener>(this));
            positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
        }
    }

    @Override
    protected void onPause() {
        // During an active track nothing is released, so the receiver, services and positioning
        // keep recording while the screen is in the background.
        if (!onTrack) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
            // Clearing each flag after unbinding lets onResume bind that service again. The three
            // services bound from the profile connection are bound again when the profile
            // reconnects.
            if (shouldUnbindCosmoBikeRestService) {
                unbindService(cosmoBikeRestServiceConnection);
                shouldUnbindCosmoBikeRestService = false;
            }
            if (shouldUnbindProfileService) {
                unbindService(profileServiceConnection);
                shouldUnbindProfileService = false;
            }
            if (shouldUnbindCosmoBikeBleService) {
                unbindService(deviceBleServiceConnection);
                shouldUnbindCosmoBikeBleService = false;
            }
            if (shouldUnbindCosmoBikeRemoteBleService) {
                unbindService(deviceRemoteBleServiceConnection);
                shouldUnbindCosmoBikeRemoteBleService = false;
            }
            if (shouldUnbindCosmoRestService) {
                unbindService(cosmoRestServiceConnection);
                shouldUnbindCosmoRestService = false;
            }
            if (positioningManager != null) {
                positioningManager.removeListener(this);
                positioningManager.stop();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first, so broadcasts that answer the stop call below are not handled
        // by a screen that is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // No dialog: the screen is going, so an active track is stopped and its summary sent.
        manageStopActions(false, false);
        // A stop dialog that is still showing is dismissed so that it does not outlive its window.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (shouldUnbindCosmoBikeRestService) {
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }
        if (shouldUnbindCosmoBikeRemoteBleService) {
            unbindService(deviceRemoteBleServiceConnection);
            shouldUnbindCosmoBikeRemoteBleService = false;
        }
        if (shouldUnbindCosmoRestService) {
            unbindService(cosmoRestServiceConnection);
            shouldUnbindCosmoRestService = false;
        }
        if (positioningManager != null) {
            positioningManager.removeListener(this);
            positioningManager.stop();
        }
        // Also stopped here in case no stop path ran; the flag turns a second stop into a no-op.
        stopForegroundService();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this screen are resolved through the context that LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back never leaves at once. It pauses the ride and asks for confirmation, and a confirmed
        // stop returns to the previous screen rather than opening the home screen.
        manageStopActions(true, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like back, stop dialog included.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wires the overlay slider and the stop button; called from onCreate before the views they
     * change are used.
     */
    private void initListeners() {
        final ImageView upperContent_slide = ((ImageView) findViewById(R.id.path_no_nav_slider_button_chevron));
        final ImageView btn_slide = ((ImageView) findViewById(R.id.path_no_nav_slider_button));
        btn_slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout upperContent = ((LinearLayout) findViewById(R.id.path_no_nav_upperoverlay));
                if (upperContent.getVisibility() == View.GONE) {
                    upperContent.setVisibility(View.VISIBLE);
                    upperContent_slide.setRotation(180); // since up chevron used by default, turn it to 180°
                } else {
                    upperContent_slide.setRotation(0); // back to original rotate
                    upperContent.setVisibility(View.GONE);
                }
            }
        });
        ImageView btn_stop = ((ImageView) findViewById(R.id.path_no_nav_stop_button));
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button confirms with a dialog and then opens Home2Activity instead of
                // going back.
                manageStopActions(false, true);
            }
        });
    }

    /**
     * First link of the binding chain. The three remaining services are bound only after the
     * profile arrives, because their connections read the user and the device addresses from
     * profileBinder.
     */
    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            profileBinder = (ProfileService.LocalBinder) iBinder;
            userConnected = profileBinder.getUserConnected();
            // Unit labels follow the user's distance unit; the speed label formats a string
            // resource with that unit.
            runOnUiThread(new Runnable() {
                public void run() {
                    pathNavDistanceUnit.setText(userConnected.getDistanceUnit());
                    pathNavSpeedUnit.setText(getString(R.string.speed_unit, userConnected.getDistanceUnit()));
                }
            });
            // setChecked fires no click listener, so restoring the share state sends no share
            // request.
            navShareTracking.setChecked(profileBinder.isUserSharingTracking());
            if (!shouldUnbindCosmoBikeRestService) {
                shouldUnbindCosmoBikeRestService = bindService(new Intent(PathWithNoNavActivity.this, CosmoBikeRestService.class), cosmoBikeRestServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!shouldUnbindCosmoBikeBleService) {
                shouldUnbindCosmoBikeBleService = bindService(new Intent(PathWithNoNavActivity.this, CosmoBikeBleService.class), deviceBleServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!shouldUnbindCosmoBikeRemoteBleService) {
                shouldUnbindCosmoBikeRemoteBleService = bindService(new Intent(PathWithNoNavActivity.this, CosmoBikeRemoteBleService.class), deviceRemoteBleServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            profileBinder = null;
        }
    };

    /**
     * Starting the track waits for this binding because onStartTrack needs cosmoBikeRestBinder.
     * userConnected is already set, since this binding is requested only from the profile
     * connection. A reconnect during an active track does not start a second track.
     */
    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) iBinder;
            if (!onTrack) {
                onStartTrack();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cosmoBikeRestBinder = null;
        }
    };

    /**
     * Builds a record for each bike whose MAC address is saved, connects any that are not yet
     * connected, then asks for the current states so the signal and light controls can show the
     * real state. profileBinder must already be set, which the binding order guarantees.
     */
    private final ServiceConnection deviceBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cosmoBinder = (CosmoBikeBleService.LocalBinder) iBinder;
            // Set and connect to the Bike1 device
            if (profileBinder.getCosmoBike1MacAddress() != null) {
                cosmoBike1 = new Device(profileBinder.getCosmoBike1Name(), profileBinder.getCosmoBike1MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike1Connected());
            }
            // Set and connect to the Bike2 device
            if (profileBinder.getCosmoBike2MacAddress() != null) {
                cosmoBike2 = new Device(profileBinder.getCosmoBike2Name(), profileBinder.getCosmoBike2MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike2Connected());
            }
            // Connect bike1 and bike2
            if (!cosmoBinder.isCosmoBike1Connected() && cosmoBike1 != null) {
                cosmoBinder.connectCosmoBike1(cosmoBike1.getMacAddress());
            }
            if (!cosmoBinder.isCosmoBike2Connected() && cosmoBike2 != null) {
                cosmoBinder.connectCosmoBike2(cosmoBike2.getMacAddress());
            }
            // Try to get initial values
            cosmoBinder.getStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoBinder = null;
        }
    };

    private final ServiceConnection deviceRemoteBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Same pattern for the remote: a record only when its address is saved, and a connect
            // only when it is not already connected.
            cosmoRemoteBinder = (CosmoBikeRemoteBleService.LocalBinder) iBinder;
            // Set and connect to the Remote device
            if (profileBinder.getCosmoRemoteMacAddress() != null) {
                cosmoRemote = new Device(profileBinder.getCosmoRemoteName(), profileBinder.getCosmoRemoteMacAddress(), Device.DeviceType.COSMO_REMOTE.name(), cosmoRemoteBinder.isConnected());
            }
            // Connect remote
            if (!cosmoRemoteBinder.isConnected() && cosmoRemote != null) {
                cosmoRemoteBinder.connect(cosmoRemote.getMacAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoRemoteBinder = null;
        }
    };

    /**
     * This binder is used only to send the follow SMS when a track starts and the user shares
     * tracking.
     */
    private final ServiceConnection cosmoRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            cosmoRestBinder = (CosmoRestService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cosmoRestBinder = null;
        }
    };

    /** Centers the map on the current location. **/
    public void localizeMe(View view) {
        // Does nothing before the map is ready or before the first fix sets currentUserLocation.
        if (map != null && currentUserLocation !=null) {
            map.setCenter(currentUserLocation, Map.Animation.NONE);
        }
    }
    /**
     * Second stage of map start-up: after the engine, the fragment initialises, and only then are
     * the positioning manager and map fetched. A failure of the fragment or of starting
     * positioning shows a toast and finishes the screen.
     */
    private void initializeMapsAndPositioning() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment);
        mapFragment.setRetainInstance(false);

        /* Initialize the MapFragment, results will be given via the called back. */
        mapFragment.init(new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(final OnEngineInitListener.Error error) {
                if (error == OnEngineInitListener.Error.NONE) {
                    positioningManager = PositioningManager.getInstance();
                    GeoPosition userStartPos = positioningManager.getLastKnownPosition();
                    map = mapFragment.getMap();
                    // Null when the device knows no position yet: the first fix centres the map.
                    if (userStartPos != null) {
                        map.setCenter(userStartPos.getCoordinate(), Map.Animation.NONE);
                    }

                    // Held through a WeakReference, so the manager does not keep the activity
                    // alive. removeListener in onPause, onStopTrack and onDestroy detaches it.
                    positioningManager.addListener(new WeakReference<>(PathWithNoNavActivity.this));
                    markerImage = new Image();
                    try {
                        markerImage.setImageResource(R.drawable.g_oloc_adresse);
                    } catch (IOException e) {}
                    // GPS and network positions both feed updates; onResume and the resume button
                    // restart with the same method.
                    boolean positionStarted = positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
                    if (positionStarted) {
                        mapFragment.getPositionIndicator().setVisible(true);
                        // initMap fetches the map and centres it again, then adds the transform
                        // and gesture listeners.
                        initMap(userStartPos);
                    } else {
                        Toast.makeText(PathWithNoNavActivity.this,"PositioningManager.start: failed, exiting", Toast.LENGTH_LONG).show();
                        PathWithNoNavActivity.this.finish();
                    }
                } else {
                    Toast.makeText(PathWithNoNavActivity.this,"onEngineInitializationCompleted: error: "+error+", exiting", Toast.LENGTH_LONG).show();
                    PathWithNoNavActivity.this.finish();
                }
            }
        });
    }
    private void initMap(GeoPosition userStartPos) {
        this.map = this.mapFragment.getMap();
        if (userStartPos != null) {
            this.map.setCenter(userStartPos.getCoordinate(), Map.Animation.NONE);
        }
        this.map.addTransformListener(this);
        // Each gesture handler returns false or is empty, so no gesture is claimed here.
        this.mapFragment.getMapGesture().addOnGestureListener(
                new MapGesture.OnGestureListener() {
                    @Override
                    public void onPinchLocked() {
                    }
                    @Override
                    public boolean onTiltEvent(float v) {
                        return false;
                    }
                    @Override
                    public boolean onTapEvent(PointF pointF) {
                        return false;
                    }
                    @Override
                    public void onPanStart() {

                    }
                    @Override
                    public void onPanEnd() {
                    }
                    @Override
                    public void onMultiFingerManipulationStart() {
                    }
                    @Override
                    public boolean onMapObjectsSelected(List<ViewObject> list) {
                        return false;
                    }
                    @Override
                    public void onMultiFingerManipulationEnd() {

                    }
                    @Override
                    public boolean onLongPressEvent(PointF pointF) {
                        return false;
                    }
                    @Override
                    public void onLongPressRelease() {

                    }
                    @Override
                    public boolean onDoubleTapEvent(PointF pointF) {
                        return false;
                    }
                    @Override
                    public boolean onRotateEvent(float v) {
                        return false;
                    }
                    @Override
                    public boolean onPinchZoomEvent(float v, PointF pointF) {
                        return false;
                    }
                    @Override
                    public void onRotateLocked() {

                    }
                    @Override
                    public boolean onTwoFingerTapEvent(PointF pointF) {
                        return false;
                    }
                }, 1, true);
    }

    @Override
    public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched) {
        // Order matters: metrics and recording run before currentUserLocation is updated, because
        // both the distance step and the track point need the previous fix. The map then follows
        // the rider on each fix with no animation.
        computePathMetrics(geoPosition);
        if (map != null) {
            map.setCenter(geoPosition.getCoordinate(), Map.Animation.NONE);
        }
        // Records the point only while a track is active; fixes before the start or after the stop
        // update metrics and the map only.
        onTrack(geoPosition.getCoordinate());
        currentUserLocation = geoPosition.getCoordinate();
    }

    @Override
    public void onMapTransformStart() {

    }

    @Override
    public void onMapTransformEnd(MapState mapState) {

    }

    @Override
    public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus) {

    }

    /**
     * Updates the altitude range, distance, average speed and calories from one fix, then writes
     * them to the screen.
     */
    private void computePathMetrics(GeoPosition geoPosition) {
        GeoCoordinate currentLoc = geoPosition.getCoordinate();
        // The first known altitude of a track seeds min and max, which are then only widened.
        // Example: fixes at 120 m and 150 m give a min of 120 and a max of 150.
        if (currentLoc.getAltitude() != GeoCoordinate.UNKNOWN_ALTITUDE) {
            minAltitude = altitudeKnown ? Math.min(currentLoc.getAltitude(), minAltitude) : currentLoc.getAltitude();
            maxAltitude = altitudeKnown ? Math.max(currentLoc.getAltitude(), maxAltitude) : currentLoc.getAltitude();
            altitudeKnown = true;
        }
        // Milliseconds on the ride clock, derived the same way as in the tick listener.
        long currentChronoTime = SystemClock.elapsedRealtime() - pathChronometer.getBase();
        // Distance grows only while moving. A fix with unknown speed or a speed of 0.1 or less
        // adds nothing, and so does the first fix, which has no previous point. Example: two fixes
        // 8 m apart at speed 2 add 8 to the distance.
        if (geoPosition.getSpeed() != GeoPosition.UNKNOWN && geoPosition.getSpeed() > 0.1 && currentUserLocation != null) {
            distance += this.currentUserLocation.distanceTo(geoPosition.getCoordinate());
        }
        if (nbInitVal < maxInitVal) {
            nbInitVal++;
        } else if (currentUserLocation != null) {
            distanceTest += this.currentUserLocation.distanceTo(geoPosition.getCoordinate());
        }
        // Do average speed each 30 values
        if (avgSpeedValues == 30) {
            // Metres are divided by whole elapsed seconds (a long division), then rounded to one
            // decimal. Example: 450 m after 90000 ms gives 450 / 90 = 5.0, times 10 is 50, rounded
            // and divided by 10 gives 5.0.
            avgSpeed = Math.round(distance / (currentChronoTime / 1000) * 10.0) / 10f;
            avgSpeedValues = 1;
        } else {
            avgSpeedValues++;
        }

        if (geoPosition.getSpeed() != GeoPosition.UNKNOWN && geoPosition.getSpeed() > 0.1  && userConnected != null && userConnected.getWeight() != null) {
            // Calories are recomputed only on moving fixes and only when a weight is known. The
            // calculator gets the latest average speed, the weight, the elapsed seconds and the
            // weight unit.
            kCal = CaloriesCalculator.getKcal(avgSpeed, userConnected.getWeight(), currentChronoTime / 1000, userConnected.getWeightUnit());
        }

        if (userConnected != null) {
            // Speed and distance are shown only once the user is known, because they need the
            // distance unit; calories are shown on every fix.
            pathNoNavAvgSpeed.setText(FormatUtils.formatSpeedWithoutUnitByHour(avgSpeed, userConnected.getDistanceUnit()));
        }
        pathNoNavKCal.setText(FormatUtils.format1Dec(kCal));
        if (userConnected != null) {
            pathNoNavDistance.setText(FormatUtils.formatDistanceWithoutUnit((float) distance, userConnected.getDistanceUnit()));
        }
    }

    /**
     * Sends START_ACTION to ForegroundService once per track. The flag is set first, so a second
     * call while it runs does nothing.
     */
    private void startForegroundService() {
        if (!this.foregroundServiceStarted) {
            this.foregroundServiceStarted = true;
            Intent startIntent = new Intent(this, ForegroundService.class);
            startIntent.setAction(ForegroundService.START_ACTION);
            startService(startIntent);
        }
    }

    /**
     * The stop is also delivered through startService, with STOP_ACTION carried as the intent
     * action.
     */
    private void stopForegroundService() {
        if (this.foregroundServiceStarted) {
            this.foregroundServiceStarted = false;

            Intent stopIntent = new Intent(this, ForegroundService.class);
            stopIntent.setAction(ForegroundService.STOP_ACTION);
            startService(stopIntent);
        }
    }

    /**
     * Pauses the clock and positioning first, then either asks the rider or stops at once.
     * backAfterRedirect chooses where a confirmed stop goes: back to the previous screen or on to
     * Home2Activity. A showDialog of false is used on destroy and on crash, where no answer can be
     * waited for.
     */
    private void manageStopActions(final boolean backAfterRedirect, boolean showDialog) {
        pathChronometer.stop();
        if (positioningManager != null) {
            positioningManager.stop();
        }
        if (showDialog) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            // The dialog title shows the ride time so far; it is read before any reset.
            builder.setTitle(FormatUtils.formatDurationHHMMSS(Math.round(pathChronometer.getCurrentTime() / 1000)));
            builder.setMessage(getString(R.string.stop_nonav_description));
            builder.setPositiveButton(getString(R.string.stop_all_nav_stop_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming sends the summary before resetting the clock, because onStopTrack
                    // reads the duration from it.
                    onStopTrack();
                    pathChronometer.reset();
                    dialog.dismiss();
                    manageRedirectAfterStop(backAfterRedirect);
                }
            });
            // Resuming restarts the clock and positioning. The position listener is still
            // attached, since only the stop path removes it.
            builder.setNegativeButton(getString(R.string.stop_all_nav_resume_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    pathChronometer.start();
                    // Null while the map engine is still starting; it starts positioning then.
                    if (positioningManager != null) {
                        positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
                    }
                    dialog.cancel();
                }
            });

            alertDialog = builder.show();
        } else {
            // Without a dialog the stop takes effect at once and the screen stays where it is; the
            // callers handle navigation themselves.
            onStopTrack();
            pathChronometer.reset();
        }
    }

    private void manageRedirectAfterStop(boolean backAfterRedirect) {
        if (backAfterRedirect) {
            // super.onBackPressed bypasses this class's override, which would otherwise show the
            // stop dialog again.
            super.onBackPressed();
        } else {
            startActivity(new Intent(this, Home2Activity.class));
        }
    }

    private void manageDeviceStates(Intent intent) {
        // A state with machine value 2 is ignored and leaves the controls as they are. Any other
        // value, including the 0 default when the extra is missing, updates the signal and light
        // controls.
        int machineState = intent.getIntExtra(CosmoBikeBleService.MACHINE_STATE_DATA, 0);

        if (machineState != 2) {
            manageSecondaryStates(intent);
        }
    }

    private void manageSecondaryStates(Intent intent) {
        int warning = intent.getIntExtra(CosmoBikeBleService.WARNING_DATA, 0);
        int positionLight = intent.getIntExtra(CosmoBikeBleService.POSITION_LIGHT_DATA, 0);
        int turnSignal = intent.getIntExtra(CosmoBikeBleService.TURN_SIGNAL_DATA, 0);

        // Switch turn signals
        switch (turnSignal) {
            default:
                pathNoNavLeftSignal.setChecked(false);
                pathNoNavRightSignal.setChecked(false);
                break;
            case 1:
                pathNoNavLeftSignal.setChecked(false);
                pathNoNavRightSignal.setChecked(true);
                break;
            case 2:
                pathNoNavLeftSignal.setChecked(true);
                pathNoNavRightSignal.setChecked(false);
                break;
        }
        // Switch path light mode : 1=OFF, 2=Position Light, 3=Warning&Position Light, 4=Warning
        boolean isWarning = warning == 1 ? true : false;
        boolean isLight = positionLight == 1 ? true : false;

        if (isWarning) { // Warning
            if (isLight) { // Warning & position light
                pathNoNavDeviceMode.setImageResource(R.drawable.ic_feu_3);
                deviceControlLightMode.setText(R.string.device_control_light_mode_3);
            } else {
                pathNoNavDeviceMode.setImageResource(R.drawable.ic_feu_4);
                deviceControlLightMode.setText(R.string.device_control_light_mode_4);
            }
        } else {
            if (isLight) { // position light
                pathNoNavDeviceMode.setImageResource(R.drawable.ic_feu_2);
                deviceControlLightMode.setText(R.string.device_control_light_mode_2);
            } else {
                pathNoNavDeviceMode.setImageResource(R.drawable.ic_feu_1);
                deviceControlLightMode.setText(R.string.device_control_light_mode_1);
            }
        }
    }

    /*
     * Start Tracking infos if not already started.
     */
    private void onStartTrack() {
        // Start foreground service
        startForegroundService();
        // Clearing first means a restarted track never inherits distance, altitude or pending
        // points from a previous one. onTrack becomes true only when both the binder and the user
        // exist; the chronometer, reset by a previous stop, then counts this track.
        clearTracking();
        if (cosmoBikeRestBinder != null && userConnected != null) {
            // The start call answers later with a START_TRACKING_DATA broadcast carrying the
            // tracking id. Points recorded before that wait in trackingPositions.
            cosmoBikeRestBinder.start(userConnected.getToken());
            onTrack = true;
            pathChronometer.start();
        }
    }

    /*
     * Save current position of the bike and send it to server if not already in progress.
     */
    private void onTrack(GeoCoordinate trackPoint) {
        if (onTrack) {
            // Each point carries longitude, latitude, an ISO 8601 time with its zone and, when
            // known, altitude.
            final java.util.Map<String, Object> trackPos = new HashMap<String, Object>();
            if (trackPoint.getAltitude() != GeoCoordinate.UNKNOWN_ALTITUDE) {
                trackPos.put(CosmoBikeRestService.ALTITUDE_ATTRIBUTE_NAME, trackPoint.getAltitude());
            }
            trackPos.put(CosmoBikeRestService.LONGITUDE_ATTRIBUTE_NAME, trackPoint.getLongitude());
            trackPos.put(CosmoBikeRestService.LATITUDE_ATTRIBUTE_NAME, trackPoint.getLatitude());
            trackPos.put(CosmoBikeRestService.DATE_ATTRIBUTE_NAME, FormatUtils.formatDateISO8601WithTZ(new Date()));
            // add the position to the current list
            this.trackingPositions.add(trackPos);
            // A batch goes out only when none is pending and the server has given a tracking id.
            // Points move into the sending list, the buffer is emptied, and the flag blocks
            // further sends until TRACKING_DATA arrives. Example: points that arrive during a send
            // collect and go out together on the first fix after the reply.
            if (!sendingPositions && cosmoBikeRestBinder != null && trackingId != null) {
                // copy all values to the current  sending list
                currentSendingPositions.addAll(trackingPositions);
                cosmoBikeRestBinder.track(trackingId, currentSendingPositions, userConnected.getToken());
                trackingPositions.clear();
                sendingPositions = true;
            }
        }
    }

    /*
     * Stop Tracking infos if already started.
     */
    private void onStopTrack() {
        // Stop track
        if (cosmoBikeRestBinder != null && trackingId != null && onTrack) {
            // Recomputed from the whole ride, so the summary uses the final distance and time
            // rather than the last 30-fix value. Example: 3000 m over 600000 ms gives 5.0.
            avgSpeed = Math.round(distance / (pathChronometer.getCurrentTime() / 1000) * 10.0) / 10f;
            java.util.Map<String, Object> body = new HashMap<>();
            body.put(CosmoBikeRestService.END_DATE_ATTRIBUTE_NAME, FormatUtils.formatDateISO8601WithTZ(new Date()));
            body.put(CosmoBikeRestService.DISTANCE_IN_METER_ATTRIBUTE_NAME, distance);
            body.put(CosmoBikeRestService.DURATION_IN_SECOND_ATTRIBUTE_NAME, (Math.round(pathChronometer.getCurrentTime() / 1000)));
            body.put(CosmoBikeRestService.MIN_ALTITUDE_ATTRIBUTE_NAME, minAltitude);
            body.put(CosmoBikeRestService.MAX_ALTITUDE_ATTRIBUTE_NAME, maxAltitude);
            body.put(CosmoBikeRestService.AVG_SPEED_ATTRIBUTE_NAME, avgSpeed);
            body.put(CosmoBikeRestService.KCAL_ATTRIBUTE_NAME, kCal);
            // The summary is sent only for a started track that has an id. onTrack is cleared
            // here, while the other tracking fields wait for STOP_TRACKING_DATA to call
            // clearTracking.
            cosmoBikeRestBinder.stop(trackingId, userConnected.getToken(), body);
            onTrack = false;
        }
        // Stop path tracking locally
        if (positioningManager != null) {
            // Removing the listener ends metric and point updates even when no summary was sent.
            positioningManager.removeListener(this);
        }
        // Stop foreground service
        stopForegroundService();
    }

    /**
     * Resets the per-track values; called at track start and when the server confirms the stop.
     * The average-speed counter and the ride clock are not touched here.
     */
    private void clearTracking() {
        trackingPositions.clear();
        currentSendingPositions.clear();
        sendingPositions = false;
        trackingId = null;
        onTrack = false;
        distance = 0;
        avgSpeed = 0;
        kCal = 0;
        minAltitude = 0;
        maxAltitude = 0;
        altitudeKnown = false;
    }

    /**
     * One receiver handles tracking replies, crash alerts, SMS debug text and BLE device events;
     * the actions it gets are those listed in broadcastUpdateIntentFilter.
     */
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On a crash the track is stopped without a dialog, then CrashActivity gets the
            // tracking id and, when known, the last position.
            if (CosmoBikeBleService.CRASH_ACTION.equals(action)) {
                Intent crashIntent = new Intent(PathWithNoNavActivity.this, CrashActivity.class);
                crashIntent.putExtra("TRACKING_ID", trackingId);
                if (currentUserLocation != null) {
                    crashIntent.putExtra("LAST_LOCATION", new NavPosition(currentUserLocation));
                }
                manageStopActions(false, false);
                startActivity(crashIntent);
            } else if (CosmoBikeRestService.START_TRACKING_DATA.equals(action)) {
                // A missing extra leaves the id or token null. A null id keeps points buffered and
                // blocks the stop summary.
                trackingId = intent.hasExtra(CosmoBikeRestService.TRACKING_ID_DATA) ? intent.getStringExtra(CosmoBikeRestService.TRACKING_ID_DATA) : null;
                trackingToken = intent.hasExtra(CosmoBikeRestService.TRACKING_TOKEN_DATA) ? intent.getStringExtra(CosmoBikeRestService.TRACKING_TOKEN_DATA) : null;
                List<Contact> trustedContacts = profileBinder.getUserContacts();
                // With sharing on, the tracking token is passed with the user's contacts to
                // followSms; this expects cosmoRestBinder to have connected.
                if (profileBinder.isUserSharingTracking()) {
                    cosmoRestBinder.followSms(userConnected, trustedContacts, trackingToken);
                }
            } else if (CosmoBikeRestService.TRACKING_DATA.equals(action)) {
                // Only a successful send empties the batch. The flag is released either way, so
                // the next fix can send.
                if (intent.getBooleanExtra(CosmoBikeRestService.TRACKING_SEND_STATUS_DATA, false)) {
                    currentSendingPositions.clear();
                }
                sendingPositions = false;
            } else if (CosmoBikeRestService.STOP_TRACKING_DATA.equals(action)) {
                // The server has confirmed the stop, so all per-track state is reset.
                clearTracking();
            } else if (CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION.equals(action)) {
                if (cosmoBike1 != null) { cosmoBike1.setConnected(true); }
                // Once bike 1 is ready its battery level is requested; the answer arrives as
                // DEVICE_BIKE1_BATTERY_ACTION.
                cosmoBinder.getCosmoBike1BatteryLevel();
            } else if (CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action) ||
                    CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION.equals(action)) {
                if (cosmoBike1 != null) { cosmoBike1.setConnected(false); }
            } else if (CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION.equals(action)) {
                if (cosmoBike2 != null) { cosmoBike2.setConnected(true); }
                cosmoBinder.getCosmoBike2BatteryLevel();
            } else if (CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action) ||
                    CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION.equals(action)) {
                if (cosmoBike2 != null) { cosmoBike2.setConnected(false); }
            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION.equals(action)) {
                if (cosmoRemote != null) { cosmoRemote.setConnected(true); }
            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION.equals(action) ||
                    CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION.equals(action)) {
                if (cosmoRemote != null) { cosmoRemote.setConnected(false); }
            } else if (CosmoBikeBleService.STATE_BIKE1_ACTION.equals(action)) {
                manageDeviceStates(intent);
            } else if (CosmoBikeBleService.STATE_BIKE2_ACTION.equals(action)) {
                // Bike 2 states drive the controls only while bike 1 is not connected, so bike 1
                // wins when both report.
                if (!cosmoBinder.isCosmoBike1Connected()) { manageDeviceStates(intent); }
            } else if (CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION.equals(action)) {
                // A missing battery extra shows as -1%.
                if (cosmoBike1 != null) { cosmoBike1.setBattery(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1)); }
                cosmoBike1Battery.setVisibility(View.VISIBLE);
                cosmoBike1Battery.setImageResource(R.drawable.ic_batterie);
                cosmoBike1BatteryValue.setText(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1) + "%");
                // The icon colour needs the helmet mode. If the mode is unknown it is requested,
                // and MODE_BIKE1_ACTION repaints the icon; that is why the mode branch requires
                // the icon to be visible.
                if (cosmoBike1 != null && cosmoBike1.getHelmetMode() != null) {
                    cosmoBike1Battery.setImageResource(cosmoBike1.getHelmetMode() ? R.drawable.ic_batterie_red : R.drawable.ic_batterie_orange);
                } else {
                    cosmoBinder.getCosmoBike1Mode();
                }
            } else if (CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION.equals(action)) {
                if (cosmoBike2 != null) { cosmoBike2.setBattery(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1)); }
                cosmoBike2Battery.setVisibility(View.VISIBLE);
                cosmoBike2Battery.setImageResource(R.drawable.ic_batterie);
                cosmoBike2BatteryValue.setText(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1) + "%");
                // Same colour rule as bike 1, with the mode requested through getCosmoBike2Mode
                // when it is unknown.
                if (cosmoBike2 != null && cosmoBike2.getHelmetMode() != null) {
                    cosmoBike2Battery.setImageResource(cosmoBike2.getHelmetMode() ? R.drawable.ic_batterie_red : R.drawable.ic_batterie_orange);
                } else {
                    cosmoBinder.getCosmoBike2Mode();
                }
            } else if (CosmoBikeBleService.MODE_BIKE1_ACTION.equals(action)) {
                if (cosmoBike1 != null && cosmoBike1Battery.getVisibility() == View.VISIBLE) {
                    // A value of 0 means helmet mode, shown with the red icon, and anything else
                    // gives orange. It is applied only to a saved bike, after a battery reading has
                    // made the icon visible.
                    cosmoBike1.setHelmetMode(intent.getIntExtra(CosmoBikeBleService.DATA, 0) == 0 ? true : false);
                    cosmoBike1Battery.setImageResource(cosmoBike1.getHelmetMode() ? R.drawable.ic_batterie_red : R.drawable.ic_batterie_orange);
                }
            } else if (CosmoBikeBleService.MODE_BIKE2_ACTION.equals(action)) {
                if (cosmoBike2 != null && cosmoBike2Battery.getVisibility() == View.VISIBLE) {
                    // Same rule as bike 1: a mode value of 0 means helmet mode and gives the red
                    // icon.
                    cosmoBike2.setHelmetMode(intent.getIntExtra(CosmoBikeBleService.DATA, 0) == 0 ? true : false);
                    cosmoBike2Battery.setImageResource(cosmoBike2.getHelmetMode() ? R.drawable.ic_batterie_red : R.drawable.ic_batterie_orange);

                }
            } else if ("com.lanravik.cosmo_bike_android.rest.SEND_SMS_DEBUG_ACTION".equals(action)) {
                // Shows the SMS debug text in a dialog with selectable text, so it can be copied.
                TextView textView = new TextView(PathWithNoNavActivity.this);
                textView.setText(intent.getStringExtra("com.lanravik.cosmo_bike_android.rest.SEND_SMS_DEBUG_DATA"));
                textView.setTextIsSelectable(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(PathWithNoNavActivity.this);
                builder.setView(textView);
                builder.show();
            }
        }
    };

    private Toast messageToastTop = null;

    private void showMessage(String msg, boolean isError) {
        if (messageToastTop != null) {
            messageToastTop.cancel();
        }
        View layout = getLayoutInflater().inflate(R.layout.notification_layout, null);
        if (isError) {
            layout.setBackground(getDrawable(R.drawable.rounded_red_button));
        }
        ((TextView) layout.findViewById(R.id.notification_message)).setText(msg);
        messageToastTop = new Toast(getApplicationContext());
        messageToastTop.setDuration(Toast.LENGTH_SHORT);
        messageToastTop.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 10);
        messageToastTop.setView(layout);
        messageToastTop.show();
    }

    /**
     * Each action the receiver branches on is registered here. An action handled in onReceive but
     * missing from this list would never arrive.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoBikeRestService.START_TRACKING_DATA);
        intentFilter.addAction(CosmoBikeRestService.TRACKING_DATA);
        intentFilter.addAction(CosmoBikeBleService.CRASH_ACTION);
        intentFilter.addAction(CosmoBikeRestService.STOP_TRACKING_DATA);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.STATE_BIKE1_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE1_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.STATE_BIKE2_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE2_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction("com.lanravik.cosmo_bike_android.rest.SEND_SMS_DEBUG_ACTION");
        return intentFilter;
    }

}
