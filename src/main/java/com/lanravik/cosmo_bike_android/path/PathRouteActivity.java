/*
 * Shows a HERE map with the user's position, a marker for a searched destination and the bike
 * routes calculated to it, and lets the user pick one route and start navigation. onCreate reads
 * the destination and starts the asynchronous map engine. The engine callback starts positioning,
 * and the first position fix centres the map, places the marker and asks the bound RouteService
 * for routes. RouteService answers by local broadcast, and the receiver draws the routes and
 * selects the first. The profile and REST services are bound in chain from onResume, and both must
 * be connected before the tracking toggle writes anything.
 */
package com.lanravik.cosmo_bike_android.path;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.map.RouteService;
import com.lanravik.cosmo_bike_android.model.NavPosition;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.LocationDataSourceHERE;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapFragment;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.routing.Route;
import com.here.android.positioning.StatusListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PathRouteActivity extends AbstractNavActivity implements PositioningManager.OnPositionChangedListener,
        Map.OnTransformListener {

    /**
     * Stays null until the first position fix. onPositionUpdated uses that null to detect the
     * first fix, and the route service connection uses it to decide whether it can request routes.
     */
    private GeoPosition currentUserLocation = null;
    private boolean userLocationInit = true;
    private MapMarker destinationMarker = null;

    private NavPosition destinationPosition = null;
    private MapRoute mapRoute;
    /**
     * Holds the route objects currently drawn on the map, in the order RouteService returned them.
     * The first one is selected on arrival, and the list is emptied when navigation starts.
     */
    private List<MapObject> routesToShow = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this screen. It is created in the engine-init
     * callback before positioning starts, so it exists before the first fix reaches initMap.
     */
    private static Image markerImage;
    /**
     * Only the latest position that arrived during a map gesture is kept. Each new one replaces
     * the previous runnable, and onMapTransformEnd replays it once.
     */
    private Runnable pendingUpdate;
    private boolean transforming;
    private RouteService.LocalBinder routeServiceBinder;
    /**
     * Each shouldUnbind flag stores what bindService returned. A service is then bound at most
     * once per resume and unbound only if the bind succeeded.
     */
    private boolean shouldUnbindRouteService = false;
    private TextView dstText;
    private TextView routeDistanceText;
    private TextView routeDistanceUnitText;
    private TextView routeDurationText;

    private RelativeLayout loading;

    private Button navButton;
    private ToggleButton navShareTracking;

    // here maps objects
    private MapFragment mapFragment = null;
    private Map map = null;
    private LocationDataSourceHERE hereLocation;
    private PositioningManager positioningManager;

    private static final String TAG = "PathRouteActivity";

    // Profile Service
    private ProfileService.LocalBinder profileBinder;
    private boolean shouldUnbindProfileService = false;

    // CosmoBike REST Service
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    private boolean shouldUnbindCosmoBikeRestService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_route);

        //creating positioning and maps objects
        initializeMapsAndPositioning();

        // get search result - destination position
        Intent intent = getIntent();
        // The caller must put a NavPosition under "SearchResult". initMap and both route requests
        // dereference it without a null check.
        destinationPosition = (NavPosition) intent.getSerializableExtra("SearchResult");

        //routes
        dstText = (TextView) findViewById(R.id.route_dest);
        routeDistanceText = (TextView) findViewById(R.id.route_dest_distance);
        routeDistanceUnitText = (TextView) findViewById(R.id.route_dest_distance_unit);
        routeDurationText = (TextView) findViewById(R.id.route_dest_duration);

        //setting nav button
        navButton = (Button) findViewById(R.id.nav_button);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The routes are taken off the map and the list is cleared before the route
                // service prepares navigation, so the routes asked again when this screen's route
                // service connects again start from an empty list and map.
                if (routesToShow.size() > 0) {
                    // free the calculated routes
                    map.removeMapObjects(routesToShow);
                    routesToShow.clear();
                    // prepare navigation
                    routeServiceBinder.prepareNavigation();
                    startActivity(new Intent(PathRouteActivity.this, PathNavActivity.class));
                 }
            }
        });

        //setting share tracking
        navShareTracking = (ToggleButton) findViewById(R.id.path_route_tracking_share);
        // Writes the new state to both the REST service and the profile. Both binders connect
        // asynchronously after onResume; until then the toggle goes back instead.
        navShareTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cosmoBikeRestBinder == null || profileBinder == null) {
                    // By the time the click listener runs, the ToggleButton has already flipped
                    // itself. Setting the opposite state undoes the flip while either service is
                    // missing.
                    navShareTracking.setChecked(!navShareTracking.isChecked());
                } else if (navShareTracking.isChecked()) {
                    // The token comes from userConnected, which the profile service connection
                    // sets. The REST binder only exists after that connection, so the token's
                    // owner is loaded here.
                    cosmoBikeRestBinder.shareUserTracking(userConnected.getToken(), true);
                    profileBinder.setUserSharingTracking(true);
                } else {
                    cosmoBikeRestBinder.shareUserTracking(userConnected.getToken(), false);
                    profileBinder.setUserSharingTracking(false);
                }
            }
        });


        // set loading panel
        loading = (RelativeLayout)findViewById(R.id.loadingPanel);
        // The panel stays visible until the receiver gets either the calculated-routes or the
        // error broadcast.
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (positioningManager != null) {
            // On the first resume the engine is usually not initialised yet, so this is skipped.
            // The engine-init callback adds the listener and starts positioning itself.
            positioningManager.addListener(new WeakReference<PositioningManager.OnPositionChangedListener>(this));
            positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
        }

        // The profile connection callback binds the REST service in turn, so it is not bound here.
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, BIND_AUTO_CREATE);
        }

        if (!shouldUnbindRouteService) {
            // If a fix already exists when this connects, the connection callback requests routes.
            // The same happens after returning from navigation, because the list was emptied.
            shouldUnbindRouteService = bindService(new Intent(this, RouteService.class), routeServiceConnection, BIND_AUTO_CREATE);
        }

        // register the receiver for route calculation
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    /**
     * Undoes onResume in reverse. The REST service is unbound here too, even though it was bound
     * from the profile connection and not from onResume.
     */
    @Override
    protected void onPause() {
        // unregister the receiver for route calculation
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        if (positioningManager != null) {
            positioningManager.removeListener(this);
            positioningManager.stop();
        }

        // Unbind services
        if (shouldUnbindRouteService) {
            unbindService(routeServiceConnection);
            shouldUnbindRouteService = false;
        }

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

    // ------------ Lifecycle end ------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------ Listeners, binders, registers ------------

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions this receiver handles come from RouteService through the filter built
            // by broadcastUpdateIntentFilter.
            String action = intent.getAction();
            if (RouteService.CALCULATED_ROUTES_ACTION.equals(action)) {
                // Appends to the list rather than replacing it. It relies on the list being empty
                // when routes are requested, which the connection check and the navigation click
                // keep true.
                routesToShow.addAll(routeServiceBinder.getCalculatedRoutes());
                for (MapObject routeObject : routesToShow) {
                    map.addMapObject(routeObject);
                }

                // Select the first one
                if (routesToShow.size() > 0) {
                    // The first route returned becomes the selected one. selectRoute demotes the
                    // others and hands the selection to the route service.
                    selectRoute((MapRoute) routesToShow.get(0));
                    // Free up the start navigation
                    navButton.setBackground(getDrawable(R.drawable.rounded_red_button));
                } else {
                    // The grey background is only visual. The navigation click does nothing anyway
                    // while routesToShow is empty.
                    navButton.setBackground(getDrawable(R.drawable.rounded_grey_button));
                }

                loading.setVisibility(View.GONE);
            } else if (RouteService.ERROR_ROUTE_CALCULATION_ACTION.equals(action)) {
                navButton.setBackground(getDrawable(R.drawable.rounded_grey_button));
                loading.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Extends the base-class hook so the distance unit label follows the connected user's
     * preference.
     */
    protected void onUserConnected() {
        super.onUserConnected();
        routeDistanceUnitText.setText(userConnected.getDistanceUnit());
    }

    /**
     * Loads the connected user and mirrors the user's tracking-sharing state on the toggle. Only
     * then does it bind the REST service, so the REST binder never exists before userConnected is
     * set.
     */
    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            profileBinder = (ProfileService.LocalBinder) service;

            // Set profile
            userConnected = profileBinder.getUserConnected();
            navShareTracking.setChecked(profileBinder.isUserSharingTracking());

            // Bind CosmoBike REST Service
            if (! shouldUnbindCosmoBikeRestService) {
                // The flag keeps a reconnect of the profile service from binding the REST service
                // twice within one resume.
                shouldUnbindCosmoBikeRestService = bindService(new Intent(PathRouteActivity.this, CosmoBikeRestService.class), cosmoBikeRestServiceConnection, BIND_AUTO_CREATE);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only profileBinder is cleared here. The toggle then reverts its clicks until the
            // service reconnects.
            profileBinder = null;
        }
    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            cosmoBikeRestBinder = null;
        }
    };

    /**
     * Either this callback or the first position fix requests the routes, depending on which
     * happens second. For example, if the fix arrives first, routeServiceBinder is null and
     * onPositionUpdated skips the request. When this connection later arrives, currentUserLocation
     * is set and the list is empty, so the request is made here.
     */
    private final ServiceConnection routeServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            routeServiceBinder = (RouteService.LocalBinder) service;
            // A fix that came before this connection, or routes freed for navigation, ask for the
            // routes now.
            if (currentUserLocation != null && routesToShow.isEmpty()) {
                // Same request and arguments as in onPositionUpdated, built from the stored fix
                // instead of a fresh one.
                routeServiceBinder.createBikeRoutes(currentUserLocation.getCoordinate(), new GeoCoordinate(destinationPosition.getLatitude(), destinationPosition.getLongitude(), destinationPosition.getAltitude()), 2);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            routeServiceBinder = null;
        }
    };

    @Override
    public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched) {
        // transforming is only set by the transform listener that initMap registers, so this
        // deferral applies only after the first fix.
        if (transforming) {
            pendingUpdate = new Runnable() {
                @Override public void run() {
                    // Re-enters this same method with the captured arguments once the gesture
                    // ends. If transforming is false by then, it goes through the normal branch.
                    onPositionUpdated(locationMethod, geoPosition, isMapMatched);
                }
            };
        } else {
            // getting the current user location
            if (currentUserLocation == null) {
                // Only the first fix sets up the map, the marker and the route request. Later
                // fixes just update currentUserLocation and never trigger a new route calculation.
                initMap(geoPosition);
                userLocationInit = false;

                // Create route
                if (routeServiceBinder != null) {
                    routeServiceBinder.createBikeRoutes(geoPosition.getCoordinate(), new GeoCoordinate(destinationPosition.getLatitude(), destinationPosition.getLongitude(), destinationPosition.getAltitude()), 2);
                }
            }
            // Assigned after initMap so the first-fix test above is true exactly once.
            currentUserLocation = geoPosition;
        }
    }

    @Override
    public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus) {

    }

    @Override
    public void onMapTransformStart() {
        // Set while the user pans, zooms or rotates, so that position updates do not act on the
        // map during a gesture.
        transforming = true;
    }

    @Override
    public void onMapTransformEnd(MapState mapState) {
        transforming = false;
        // The pending runnable runs synchronously here, after transforming has been cleared, so it
        // takes the non-deferred path.
        if (pendingUpdate != null) {
            pendingUpdate.run();
            pendingUpdate = null;
        }
    }

    // ------------ View ------------

    private void initializeMapsAndPositioning() {
        // We use the new fragment API to get Map instance
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment);

        // Do not retain the fragment state across configuration changes
        mapFragment.setRetainInstance(false);

        // Initialisation is asynchronous. map and positioningManager stay null until this callback
        // succeeds, which is why onResume checks positioningManager for null.
        mapFragment.init(new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                if (error == OnEngineInitListener.Error.NONE) {
                    // retrieve the positioning manager and the map from the map fragment
                    positioningManager = PositioningManager.getInstance();
                    GeoPosition currPosition = positioningManager.getLastKnownPosition();

                    map = mapFragment.getMap();

                    // Null when the device knows no position yet: the first fix centres the map.
                    if (currPosition != null) {
                        // Only a first centring. initMap re-centres on the first live fix anyway.
                        map.setCenter(currPosition.getCoordinate(), Map.Animation.NONE);
                    }

                    hereLocation = LocationDataSourceHERE.getInstance(
                            new StatusListener() {
                                @Override
                                public void onOfflineModeChanged(boolean offline) {
                                }

                                @Override
                                public void onAirplaneModeEnabled() {

                                }

                                @Override
                                public void onWifiScansDisabled() {

                                }

                                @Override
                                public void onBluetoothDisabled() {

                                }

                                @Override
                                public void onCellDisabled() {

                                }

                                @Override
                                public void onGnssLocationDisabled() {

                                }

                                @Override
                                public void onNetworkLocationDisabled() {

                                }

                                @Override
                                public void onServiceError(ServiceError serviceError) {

                                }

                                @Override
                                public void onPositioningError(PositioningError positioningError) {

                                }

                                @Override
                                public void onWifiIndoorPositioningNotAvailable() {

                                }
                            });

                    // finish() does not return from this method, so the steps below are skipped.
                    if (hereLocation == null) {
                        Toast.makeText(PathRouteActivity.this,
                                "LocationDataSourceHERE.getInstance(): failed, exiting",
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // Positioning is switched to the HERE location data source before any listener
                    // or start call.
                    positioningManager.setDataSource(hereLocation);

                    // register a location listener to receive location updates
                    positioningManager.addListener(
                            new WeakReference<PositioningManager.OnPositionChangedListener>(PathRouteActivity.this));

                    // If loading the drawable throws, the exception is ignored and the marker uses
                    // an Image with no resource loaded.
                    markerImage = new Image();
                    try {
                        markerImage.setImageResource(R.drawable.g_oloc_adresse);
                    } catch (IOException ignored) {
                    }

                    // start returns whether positioning began. The position indicator is shown
                    // only on success; otherwise the screen closes.
                    if (positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK)) {
                        mapFragment.getPositionIndicator().setVisible(true);
                    } else {
                        Toast.makeText(PathRouteActivity.this,
                                "PositioningManager.start: failed, exiting",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }

                } else {
                    // Any engine error closes the screen, because nothing else here can work
                    // without a map.
                    Toast.makeText(PathRouteActivity.this,
                            "onEngineInitializationCompleted: error: " + error + ", exiting",
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    private void initMap(GeoPosition currPosition) {

        // Fetched again from the fragment. The engine callback has already set it, but this keeps
        // the method usable on its own.
        map = mapFragment.getMap();
        map.setCenter(currPosition.getCoordinate(), Map.Animation.NONE);

        final PointF transformCenter = map.getTransformCenter();
        // Halves the transform centre's vertical position. For example, on a 1000-pixel-high map
        // the default centre y of 500 becomes 250, so centring and zooming pivot a quarter of the
        // way down from the top.
        PointF newCenter = new PointF(transformCenter.x, transformCenter.y * 25f / 50f);
        map.setTransformCenter(newCenter);

        // The same latitude, longitude and altitude conversion as the route requests, so the
        // marker sits on the route end point.
        GeoCoordinate dstCoord = new GeoCoordinate(destinationPosition.getLatitude(), destinationPosition.getLongitude(), destinationPosition.getAltitude());

        // set the destination address text
        dstText.setText(destinationPosition.getText());

        // clean map markers from previous location and set destination marker of searched location
        if (destinationMarker != null) {
            map.removeMapObject(destinationMarker);
        }
        destinationMarker = new MapMarker(dstCoord, markerImage);
        map.addMapObject(destinationMarker);

        // Registering here, after the first fix, is what enables the gesture deferral in
        // onPositionUpdated.
        map.addTransformListener(this);

        MapGesture gesture = mapFragment.getMapGesture();

        gesture.addOnGestureListener(new MapGesture.OnGestureListener() {
            @Override
            public boolean onTapEvent(PointF pointF) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(PointF pointF) {
                return false;
            }

            @Override
            public void onPinchLocked() {
            }

            @Override
            public boolean onPinchZoomEvent(float v, PointF pointF) {
                return false;
            }

            @Override
            public void onRotateLocked() {
            }

            @Override
            public boolean onRotateEvent(float v) {
                return false;
            }

            @Override
            public boolean onTiltEvent(float v) {
                return false;
            }

            @Override
            public boolean onLongPressEvent(PointF pointF) {
                return false;
            }

            @Override
            public void onLongPressRelease() {

            }

            @Override
            public boolean onTwoFingerTapEvent(PointF pointF) {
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
            public void onMultiFingerManipulationEnd() {

            }

            // A tap can hit several objects. Only user objects of route type are cast and
            // selected, so the last matching route wins. Returning false lets the SDK handle the
            // tap as well.
            @Override
            public boolean onMapObjectsSelected(List<ViewObject> list) {
                for (ViewObject viewObj : list) {
                    if (viewObj.getBaseType() == ViewObject.Type.USER_OBJECT) {
                        if (((MapObject)viewObj).getType() == MapObject.Type.ROUTE) {
                            selectRoute((MapRoute) viewObj);
                        }
                    }
                }
                return false;
            }
        }, 1, true);
    }

    /**
     * The filter must list both actions. Without the error action, a failed calculation would
     * leave the loading panel visible.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RouteService.CALCULATED_ROUTES_ACTION);
        intentFilter.addAction(RouteService.ERROR_ROUTE_CALCULATION_ACTION);
        return intentFilter;
    }

    /**
     * Demotes every listed route to secondary rendering at z-index 0, then promotes the chosen one
     * to primary at z-index 10 so it draws on top. It also reports the chosen Route to the route
     * service for the coming navigation, updates the distance and duration texts, and fits the map
     * to the route.
     */
    private void selectRoute(MapRoute mapRoute) {
        // first unselect the others
        for (MapObject routeObject : routesToShow) {
            ((MapRoute)routeObject).setRenderType(MapRoute.RenderType.SECONDARY);
            routeObject.setZIndex(0);
        }

        // then set this selected
        this.mapRoute = mapRoute;
        if (routeServiceBinder != null) {
            // The route service receives the selection only while bound. A selection made while
            // unbound changes only the map display.
            routeServiceBinder.selectBikeRoute(this.mapRoute.getRoute());
        }

        // Turn numbers are hidden on the selected route on this overview screen.
        this.mapRoute.setManeuverNumberVisible(false);
        this.mapRoute.setRenderType(MapRoute.RenderType.PRIMARY);
        this.mapRoute.setZIndex(10);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The distance uses the connected user's unit, so userConnected must already be
                // set by the profile connection when a route is selected. The unit label itself is
                // set separately in onUserConnected.
                routeDistanceText.setText(FormatUtils.formatDistanceWithoutUnit(PathRouteActivity.this.mapRoute.getRoute().getLength(), userConnected.getDistanceUnit()));
                // The duration comes from the route's travel time with the OPTIMAL traffic penalty
                // mode and is formatted as hours and minutes.
                routeDurationText.setText(FormatUtils.formatDurationHHMM(PathRouteActivity.this.mapRoute.getRoute().getTta(Route.TrafficPenaltyMode.OPTIMAL, 268435455).getDuration()));
            }
        });

        // zoom to bbox, keeping the current orientation
        GeoBoundingBox geoBoundingBox = this.mapRoute.getRoute().getBoundingBox();
        map.zoomTo(geoBoundingBox, Map.Animation.NONE, -1.0f);
    }
}
