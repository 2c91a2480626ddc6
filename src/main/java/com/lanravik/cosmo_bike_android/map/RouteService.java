/*
 * Bound service that plans bike routes and then a walking route with the HERE CoreRouter, and
 * queues the turns of the chosen bike route. Clients drive it through LocalBinder in this order:
 * createBikeRoutes, which broadcasts CALCULATED_ROUTES_ACTION when done, then selectBikeRoute,
 * then createPedestrianRoute, which broadcasts ROUTE_NAVIGATION_ACTION, then prepareNavigation and
 * repeated getManeuverPlace calls. Routing is asynchronous, so results are reported by local
 * broadcasts and then read through the binder getters. All state lives in service fields, and
 * end() resets it.
 */
package com.lanravik.cosmo_bike_android.map;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravik.cosmo_bike_android.model.NavManeuver;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RoutingError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class RouteService extends Service {


    private final static String TAG = RouteService.class.getSimpleName();


    public final static String CALCULATED_ROUTES_ACTION = "com.lanravik.cosmo_bike_android.map.CALCULATED_ROUTES_ACTION";
    public final static String ERROR_ROUTE_CALCULATION_ACTION = "com.lanravik.cosmo_bike_android.map.ERROR_ROUTE_CALCULATION_ACTION";
    public final static String ROUTE_NAVIGATION_ACTION = "com.lanravik.cosmo_bike_android.map.ROUTE_NAVIGATION_ACTION";
    public final static String DRAW_ROUTE_NAVIGATION_ACTION = "com.lanravik.cosmo_bike_android.map.DRAW_ROUTE_NAVIGATION_ACTION";


    public final static String RIGHT_TURN = "RIGHT";
    public final static String LEFT_TURN = "LEFT";


    private GeoCoordinate geoStartPoint;
    private GeoCoordinate geoEndPoint;

    /**
     * Set only by selectBikeRoute. Both createPedestrianRoute and prepareNavigation need it.
     */
    private Route currentBikeRoute;
    private Route currentPedestrianRoute;
    /**
     * A first-in, first-out queue. prepareNavigation fills it and getManeuverPlace removes one
     * entry per call.
     */
    private Queue<NavManeuver> maneuvers = new LinkedList<>();

    /**
     * The getter returns this same collection, not a copy. Every createRoute clears it, so after a
     * walking-route calculation it holds the walking MapRoute rather than the bike alternatives.
     */
    private Collection<MapObject> calculatedRoutes  = new ArrayList<>();

    private final IBinder binder = new RouteService.LocalBinder();


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stop service
        stopSelf();
    }


    /**
     * Resets endpoints, both routes, the route list and the turn queue. LocalBinder.end calls it.
     */
    private void clear(){
        geoEndPoint = null;
        geoStartPoint = null;
        currentBikeRoute = null;
        currentPedestrianRoute = null;
        calculatedRoutes.clear();
        maneuvers.clear();
    }


    private void initPoints(GeoCoordinate startPoint, GeoCoordinate endPoint){
            geoStartPoint = startPoint;
            geoEndPoint = endPoint;
    }

    private void createRoute(GeoCoordinate startPoint, GeoCoordinate endPoint, int routeNumber,
                             final RouteOptions.TransportMode transportMode,
                             Route waypointRoute){

        // Clearing here means each calculation replaces the previous list instead of adding to it.
        calculatedRoutes.clear();
        currentPedestrianRoute = null;
        CoreRouter coreRouter = new CoreRouter();

        // calculate routes
        RoutePlan routePlan = new RoutePlan();

        RouteOptions routeOptions = new RouteOptions();
        routeOptions.setTransportMode(transportMode);
        // This is the number of alternative routes requested: the caller's value for bike routes,
        // and 1 for the walking route.
        routeOptions.setRouteCount(routeNumber);
        routePlan.setRouteOptions(routeOptions);

        RouteWaypoint startWaypoint = new RouteWaypoint(startPoint);
        RouteWaypoint endWaypoint = new RouteWaypoint(endPoint);

        routePlan.addWaypoint(startWaypoint);

        // Each maneuver coordinate of the chosen bike route becomes a via point, so the walking
        // route follows it. For example, a bike route with 5 maneuvers gives a plan of start, 5
        // vias and end, which is 7 waypoints.
        if(waypointRoute != null){
            for (Maneuver maneuver:
                    waypointRoute.getManeuvers()) {
                RouteWaypoint waypoint = new RouteWaypoint(maneuver.getCoordinate(), RouteWaypoint.Type.VIA_WAYPOINT);
                routePlan.addWaypoint(waypoint);
            }
        }

        routePlan.addWaypoint(endWaypoint);

        // The calculation runs asynchronously. The listener fills the fields later and announces
        // the outcome by broadcast.
        coreRouter.calculateRoute(routePlan,
                new Router.Listener<List<RouteResult>, RoutingError>() {
                    @Override
                    public void onProgress(int percent) {}

                    @Override
                    public void onCalculateRouteFinished(List<RouteResult> routeResults, RoutingError routingError) {
                        // Any error other than NONE broadcasts the error action. Success with an
                        // empty result list broadcasts nothing.
                        if (routingError == RoutingError.NONE) {
                            if (routeResults.size()>0) {
                                // Collect calculated routes
                                for (RouteResult item :
                                        routeResults) {
                                    MapRoute mapRoute = new MapRoute(item.getRoute());
                                    calculatedRoutes.add(mapRoute);
                                }


                                if(RouteOptions.TransportMode.PEDESTRIAN.equals(transportMode)){
                                    // The first walking result becomes the navigation route that
                                    // getNavigationRoute returns.
                                    currentPedestrianRoute = routeResults.get(0).getRoute();
                                    sendRouteNavigationNotif();
                                }
                                else {
                                    sendCaclulatedRoutesNotif();
                                }
                            }
                        }
                        else {
                            // send error notification
                            sendErrorRouteCalculationNotif();
                        }
                    }
                }

        );
    }

    private void sendRouteNavigationNotif(){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ROUTE_NAVIGATION_ACTION));
    }
    private void sendCaclulatedRoutesNotif(){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CALCULATED_ROUTES_ACTION));
    }
    private void sendErrorRouteCalculationNotif(){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR_ROUTE_CALCULATION_ACTION));
    }
    private void sendDrawRouteNavigationNotif(){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DRAW_ROUTE_NAVIGATION_ACTION));
    }


    /**
     * Returns null unless both latitude and longitude are strictly greater than 0. For example,
     * latitude 48.8 with longitude -1.5 gives null.
     */
    private RouteWaypoint createRouteWaypoint(Map<String, Object> itemFeatures, boolean isVia){
        double longitude = TrackingWrapper.extractDoubleValue(itemFeatures, CosmoBikeRestService.LONGITUDE_ATTRIBUTE_NAME);
        double latitude = TrackingWrapper.extractDoubleValue(itemFeatures, CosmoBikeRestService.LATITUDE_ATTRIBUTE_NAME);

        if(latitude > 0 && longitude > 0){
            GeoCoordinate point = new GeoCoordinate(latitude, longitude);

            if(isVia)
                return new RouteWaypoint(point, RouteWaypoint.Type.VIA_WAYPOINT);
            else
                return new RouteWaypoint(point);
        }
        else return null;
    }


    /**
     * The three left turn variants map to LEFT and the three right turn variants map to RIGHT. Any
     * other Turn value gives null, and callers skip it.
     */
    private String computeTurnDirection(Maneuver.Turn turn){

        switch (turn){
            case HEAVY_LEFT:
            case LIGHT_LEFT:
            case QUITE_LEFT:
                    return LEFT_TURN;
            case HEAVY_RIGHT:
            case LIGHT_RIGHT:
            case QUITE_RIGHT:
                    return RIGHT_TURN;
            default: return null;
        }

    }


    public class LocalBinder extends Binder {

        public void end(){
            clear();
        }

        public void createBikeRoutes(GeoCoordinate startPoint, GeoCoordinate endPoint, int routeNumber){
            // The endpoints are stored so that createPedestrianRoute can reuse them later.
            initPoints(startPoint,endPoint);
            createRoute(startPoint, endPoint, routeNumber, RouteOptions.TransportMode.BICYCLE, null);

        }

        public Collection<MapObject> getCalculatedRoutes(){
            return calculatedRoutes;
        }

        public void selectBikeRoute(Route route){
            currentBikeRoute = route;
        }

        public GeoCoordinate getGeoStartPoint() {
            return geoStartPoint;
        }

        public GeoCoordinate getGeoEndPoint() {
            return geoEndPoint;
        }

        public void createPedestrianRoute(){
            // Does nothing unless createBikeRoutes and selectBikeRoute have both run first.
            if(geoStartPoint != null && geoEndPoint != null && currentBikeRoute != null)
                createRoute(geoStartPoint, geoEndPoint, 1, RouteOptions.TransportMode.PEDESTRIAN, currentBikeRoute);
        }

        public Route getNavigationRoute(){
            return currentPedestrianRoute;
        }

        public Route getSelectedBikeRoute(){
            return currentBikeRoute;
        }

        /**
         * New entries are added after whatever is already queued, and only end() empties the
         * queue. A turn with no direction is not queued, but previousManeuver still advances past
         * it, so each NavManeuver gets the maneuver directly before it on the route.
         */
        public void prepareNavigation(){

            if(currentBikeRoute != null){
                // no previous maneuver for the first one
                Maneuver previousManeuver = null;
                for (Maneuver maneuver:
                        currentBikeRoute.getManeuvers()) {
                    String direction = computeTurnDirection(maneuver.getTurn());
                    if(direction != null)
                        maneuvers.add(new NavManeuver(maneuver,previousManeuver, direction));

                    previousManeuver = maneuver;
                }
            }
        }

        public NavManeuver getManeuverPlace(){
            // poll returns null once the queue is empty.
            return maneuvers.poll();
        }

    }
}
