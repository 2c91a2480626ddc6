// Stand-in for the HERE SDK's com.here.android.mpa.mapping.MapMarker: an image at a point.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public class MapMarker extends MapObject {

    private final GeoCoordinate coordinate;
    private final Image icon;

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        this.coordinate = coordinate;
        this.icon = icon;
    }

    @Override
    public Type getType() {
        return Type.MARKER;
    }
}
