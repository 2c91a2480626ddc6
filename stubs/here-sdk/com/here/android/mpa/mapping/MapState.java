// Stand-in for the HERE SDK's com.here.android.mpa.mapping.MapState: the view of the map after a
// move, handed to Map.OnTransformListener.
package com.here.android.mpa.mapping;

public class MapState {

    MapState() {
    }
}
