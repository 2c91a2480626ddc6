/*
 * Shows one past trip, with summary figures from the TrackingWrapper passed under the
 * "TRIP_DETAIL" intent extra and a HERE map holding one marker per recorded position from
 * CosmoBikeRestService. onCreate sets a map disk cache path and starts the map engine. Only when
 * the engine is ready does it bind the REST service. Positions reach initializeMapsAndPositioning
 * either directly in onServiceConnected or later through a local TRACKING_POSITIONS_ACTION
 * broadcast, and onResume calls it again. The mapObjects list is shared state: onPause empties it
 * unless the "more" view was tapped, and an empty list is what lets initializeMapsAndPositioning
 * draw the markers again.
 */
package com.lanravik.cosmo_bike_android.path.historical;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.map.RouteService;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.MapSettings;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapFragment;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoricalDetailActivity extends AbstractNavActivity {

    private static final String TAG = HistoricalDetailActivity.class.getSimpleName();

    private TextView tripStartDate;
    private TextView tripDistance;
    private TextView tripDistanceUnit;
    private TextView tripDuration;
    private TextView tripAvgSpeed;
    private TextView tripAvgSpeedUnit;
    private TextView tripMaxSpeed;
    private TextView tripMaxSpeedUnit;
    private TextView tripKcal;

    /**
     * Tapping this view opens HistoricalDataActivity.
     */
    private TextView tripMoreData;

    private RouteService.LocalBinder routeServiceBinder;
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;

    private TrackingWrapper trip;
    /**
     * Null until the service supplies positions; the broadcast receiver loads them only while this
     * is null, and initializeMapsAndPositioning does nothing until it is set.
     */
    private TrackingWrapper positions;
    private Map map;
    /**
     * Static, so all instances share it; each completed map initialization replaces it.
     */
    private static Image markerImage;
    private MapFragment mapFragment;
    /**
     * Markers currently on the map. An empty list is the signal that the map must be populated, so
     * every removal from the map must also clear this list.
     */
    private List<MapObject> mapObjects = new ArrayList<MapObject>();

    private boolean shouldUnbindRouteService = false;
    private boolean shouldUnbindCosmoBikeRestService = false;

    /**
     * Set when the user opens the data screen, so the following onPause keeps the markers;
     * onResume resets it.
     */
    private boolean isMore = false;

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Reacts only to the positions action, only while bound and only when no positions are
            // loaded yet, so a later broadcast never replaces the set being drawn.
            if (CosmoBikeRestService.TRACKING_POSITIONS_ACTION.equals(action)
                    && cosmoBikeRestBinder != null && positions == null) {
                positions = cosmoBikeRestBinder.getCurrentTrackingDetailPositions();
                initializeMapsAndPositioning();
            }
        }
    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) iBinder;
            // May be null when the service has not loaded the positions yet; the broadcast
            // receiver then finishes the job when TRACKING_POSITIONS_ACTION arrives.
            positions = cosmoBikeRestBinder.getCurrentTrackingDetailPositions();
            if (positions != null) {
                initializeMapsAndPositioning();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoBikeRestBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical_detail);

        // Null when the extra is missing; onUserConnected then fills only the speed unit labels.
        trip = (TrackingWrapper) getIntent().getSerializableExtra("TRIP_DETAIL");

        // Initialize View
        initView();

        /*
         read the intent name from the application meta-data
         */
        String intentName = "";
        // If the package lookup throws NameNotFoundException, intentName keeps its initial value
        // and is still passed to MapSettings.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            intentName = bundle.getString("INTENT_NAME");
        } catch (PackageManager.NameNotFoundException e) {
        }
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + ".isolated-here-maps";

        // The cache root sits in the app's own external files directory. If setting it fails, the
        // engine is not started and the service is not bound, so no map or markers appear.
        boolean success = MapSettings.setIsolatedDiskCacheRootPath(this.getApplicationContext().getExternalFilesDir(null)
                + File.separator + ".isolated-here-maps", intentName);
        if (success) {
            MapEngine.getInstance().init(new ApplicationContext(this), new OnEngineInitListener() {
                @Override
                public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                    if (error == OnEngineInitListener.Error.NONE) {
                        // The bind is tied to the engine being ready and is undone in onDestroy
                        // rather than onPause, so the binding lasts for the activity's whole life.
                        if (!shouldUnbindCosmoBikeRestService) {
                            shouldUnbindCosmoBikeRestService = bindService(new Intent(HistoricalDetailActivity.this, CosmoBikeRestService.class),
                                    cosmoBikeRestServiceConnection, BIND_AUTO_CREATE);
                        }
                    } else {
                        Toast.makeText(HistoricalDetailActivity.this, "ERROR: Cannot initialize Map with error " + error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so that a return from the data screen restores normal behaviour: the next pause
        // removes the markers again.
        isMore = false;
        // The receiver is registered only between onResume and onPause, so a positions broadcast
        // that arrives while paused is not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
        // Draws again the markers that onPause removed, once positions are loaded.
        initializeMapsAndPositioning();

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // Example: 120 markers are drawn and the user switches apps. They are removed and the list
        // is emptied. On resume the list is empty and positions are set, so all 120 are drawn
        // again. After a tap on "more", isMore skips this and the markers stay.
        if (!isMore && map!=null && mapObjects.size()>0) {
            map.removeMapObjects(mapObjects);
            mapObjects.clear();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (shouldUnbindCosmoBikeRestService) {
            // Matches the bind made in the engine callback in onCreate.
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onUserConnected() {
        super.onUserConnected();
        // The unit labels are built from string templates that take the user's distance unit as
        // their argument, and they are set even when trip is null.
        tripAvgSpeedUnit.setText(getString(R.string.speed_unit_avg, userConnected.getDistanceUnit()));
        tripMaxSpeedUnit.setText(getString(R.string.speed_unit_max, userConnected.getDistanceUnit()));

        if(trip!=null) {
            tripStartDate.setText(trip.getStringDate(CosmoBikeRestService.START_DATE_ATTRIBUTE_NAME));
            tripDistance.setText(FormatUtils.formatDistanceWithoutUnit((float) trip.getDouble(CosmoBikeRestService.DISTANCE_IN_METER_ATTRIBUTE_NAME), userConnected.getDistanceUnit()));
            tripDistanceUnit.setText(userConnected.getDistanceUnit());
            tripDuration.setText(FormatUtils.formatDurationHHMMSS(trip.getLong(CosmoBikeRestService.DURATION_IN_SECOND_ATTRIBUTE_NAME)));
            // Only the number is written here; the unit sits in tripAvgSpeedUnit, set above.
            tripAvgSpeed.setText(FormatUtils.formatSpeedWithoutUnitByHour((float) trip.getDouble(CosmoBikeRestService.AVG_SPEED_ATTRIBUTE_NAME),userConnected.getDistanceUnit()));
            // Written without a unit, unlike the figures in HistoricalDataActivity.
            tripKcal.setText(FormatUtils.format1Dec((float) trip.getDouble(CosmoBikeRestService.KCAL_ATTRIBUTE_NAME)));
        }
    }

    /**
     * Initialize view references and the "more data" click listener
     */
    private void initView() {

        tripStartDate = (TextView) findViewById(R.id.path_historical_detail_time);
        tripDistance = (TextView) findViewById(R.id.path_historical_detail_dest_distance);
        tripDistanceUnit = (TextView) findViewById(R.id.path_historical_detail_dest_distance_unit);
        tripDuration = (TextView) findViewById(R.id.path_historical_detail_dest_duration);
        tripAvgSpeed = (TextView) findViewById(R.id.path_historical_detail_avg_speed);
        tripAvgSpeedUnit = (TextView) findViewById(R.id.path_historical_detail_avg_speed_unit);
        tripMaxSpeed = (TextView) findViewById(R.id.path_historical_detail_max_speed);
        tripMaxSpeedUnit = (TextView) findViewById(R.id.path_historical_detail_max_speed_unit);
        tripKcal = (TextView) findViewById(R.id.path_historical_detail_kcal);
        tripMoreData = (TextView) findViewById(R.id.path_historical_detail_more);

        tripMoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before startActivity so the onPause that follows keeps the markers.
                isMore=true;
                startActivity(new Intent(HistoricalDetailActivity.this, HistoricalDataActivity.class));
            }
        });
    }

    /**
     * Init Maps And Positioning and add a marker for each tracked position
     */
    private void initializeMapsAndPositioning() {

        // Runs the map setup while no marker is drawn: first, and again after onPause removed
        // them. Positions must already be loaded.
        if (mapObjects.isEmpty() && positions != null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment);

            // The fragment is not kept across configuration changes, so a recreated activity gets
            // a fresh map.
            mapFragment.setRetainInstance(false);
            // Initialization is asynchronous. Both onServiceConnected and onResume can schedule it
            // before any marker exists, because markers are added only inside this callback.
            mapFragment.init(new OnEngineInitListener() {
                @Override
                public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                    if (error == OnEngineInitListener.Error.NONE) {
                        PositioningManager posManager = PositioningManager.getInstance();
                        GeoPosition position = posManager.getLastKnownPosition();

                        map = mapFragment.getMap();
                        // Covers the double call: when two callbacks run, the second removes the
                        // markers of the first before adding its own, so each position appears
                        // only once.
                        if (mapObjects.size() > 0) {
                            map.removeMapObjects(mapObjects);
                            mapObjects.clear();
                        }

                        // Set map center, when the device knows a position
                        if (position != null) {
                            // With no last known position, the map keeps its default center.
                            map.setCenter(position.getCoordinate(), Map.Animation.NONE);
                        }
                        PointF currentMapTansformCenter = map.getTransformCenter();

                        // move the transformation center of the map to half of its current vertical position
                        PointF mapTransformCenter = new PointF(currentMapTansformCenter.x,
                                currentMapTansformCenter.y * 25 / 50);
                        // Example: a transform center y of 800 becomes 800 * 25 / 50 = 400; PointF
                        // holds floats, so the arithmetic is not integer division.
                        map.setTransformCenter(mapTransformCenter);

                        markerImage = new Image();
                        try {
                            // If loading the drawable throws IOException, markers are still
                            // created, using the empty Image.
                            markerImage.setImageResource(R.drawable.g_oloc_adresse);
                        } catch (IOException e) {
                        }

                        // "values" holds one map per recorded position, read by its "latitude" and
                        // "longitude" keys; one without both is skipped. If it is absent, no markers
                        // are added.
                        List<java.util.Map<String, Object>> values = (List<java.util.Map<String, Object>>) positions.getData().get(CosmoBikeRestService.VALUES_WRAPPER_ATTRIBUTE_NAME);
                        if (values != null) {
                            for (java.util.Map<String, Object> trackPos : values) {
                                // Both values are read before the key check, but they are used
                                // only when both keys are present.
                                double lng = TrackingWrapper.extractDoubleValue(trackPos, CosmoBikeRestService.LONGITUDE_ATTRIBUTE_NAME);
                                double lat = TrackingWrapper.extractDoubleValue(trackPos, CosmoBikeRestService.LATITUDE_ATTRIBUTE_NAME);

                                if (trackPos.containsKey(CosmoBikeRestService.LATITUDE_ATTRIBUTE_NAME) && trackPos.containsKey(CosmoBikeRestService.LONGITUDE_ATTRIBUTE_NAME)) {
                                    GeoCoordinate point = new GeoCoordinate(lat, lng);
                                    MapMarker marker = new MapMarker(point, markerImage);
                                    map.addMapObject(marker);
                                    mapObjects.add(marker);
                                }

                            }
                        }
                    } else {
                        Toast.makeText(HistoricalDetailActivity.this, "onEngineInitializationCompleted: error: " + error + ", exiting", Toast.LENGTH_LONG).show();
                        // When the map cannot initialize, the screen is closed rather than left
                        // without a map.
                        finish();
                    }
                }
            });


        }
    }


    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The filter also lists two RouteService actions, but the receiver acts only on
        // TRACKING_POSITIONS_ACTION, so those broadcasts arrive and are ignored.
        intentFilter.addAction(RouteService.DRAW_ROUTE_NAVIGATION_ACTION);
        intentFilter.addAction(RouteService.ERROR_ROUTE_CALCULATION_ACTION);
        intentFilter.addAction(CosmoBikeRestService.TRACKING_POSITIONS_ACTION);
        return intentFilter;
    }

}
