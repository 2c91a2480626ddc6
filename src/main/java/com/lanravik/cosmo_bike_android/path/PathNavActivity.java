package com.lanravik.cosmo_bike_android.path;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.MapRoute;
import com.lanravik.cosmo_bike_android.map.RouteService;
import com.lanravik.cosmo_bike_android.model.NavManeuver;

/**
 * The ride of PathWithNoNavActivity along the route that RouteService prepared for navigation.
 * With the automatic signal mode, the turn signal of a maneuver's side is on inside its sock, and
 * off once past it.
 */
public class PathNavActivity extends PathWithNoNavActivity {

    private RouteService.LocalBinder routeServiceBinder;
    private boolean shouldUnbindRouteService = false;
    private boolean routeDrawn = false;
    /**
     * The maneuver coming next, null once the route has no more turns.
     */
    private NavManeuver nextManeuver;
    private boolean signalOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldUnbindRouteService = bindService(new Intent(this, RouteService.class), routeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (shouldUnbindRouteService) {
            routeServiceBinder.end();
            unbindService(routeServiceConnection);
            shouldUnbindRouteService = false;
        }
        super.onDestroy();
    }

    @Override
    public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched) {
        super.onPositionUpdated(locationMethod, geoPosition, isMapMatched);
        if (routeServiceBinder == null) {
            return;
        }
        // The map is ready once positions arrive.
        if (!routeDrawn && map != null && routeServiceBinder.getSelectedBikeRoute() != null) {
            map.addMapObject(new MapRoute(routeServiceBinder.getSelectedBikeRoute()));
            routeDrawn = true;
        }
        if (nextManeuver == null) {
            nextManeuver = routeServiceBinder.getManeuverPlace();
        }
        if (nextManeuver == null || cosmoBinder == null || profileBinder == null || !profileBinder.isCosmoSignalLightAuto()) {
            return;
        }
        boolean inSock = nextManeuver.isInSock(geoPosition.getCoordinate());
        if (inSock && !signalOn) {
            if (RouteService.LEFT_TURN.equals(nextManeuver.getTurnDirection())) {
                cosmoBinder.turnSignalLeft();
            } else {
                cosmoBinder.turnSignalRight();
            }
            signalOn = true;
        } else if (!inSock && signalOn) {
            // Past the maneuver: the signal goes off and the next maneuver is awaited.
            cosmoBinder.turnSignalOff();
            signalOn = false;
            nextManeuver = routeServiceBinder.getManeuverPlace();
        }
    }

    private final ServiceConnection routeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            routeServiceBinder = (RouteService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            routeServiceBinder = null;
        }
    };
}
