// Stand-in for the HERE SDK's com.here.android.mpa.mapping.MapRoute: a route as drawn on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {

    public enum RenderType {
        PRIMARY, SECONDARY
    }

    private final Route route;
    private RenderType renderType = RenderType.PRIMARY;
    private boolean maneuverNumberVisible;

    public MapRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Only stored here, since nothing is drawn in this stub.
     */
    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public void setManeuverNumberVisible(boolean visible) {
        this.maneuverNumberVisible = visible;
    }

    @Override
    public Type getType() {
        return Type.ROUTE;
    }
}
