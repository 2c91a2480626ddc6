// Stand-in for the HERE SDK's com.here.android.mpa.common.GeoPolyline: a line through points.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {

    private final List<GeoCoordinate> points = new ArrayList<>();

    public void add(GeoCoordinate point) {
        points.add(point);
    }
}
