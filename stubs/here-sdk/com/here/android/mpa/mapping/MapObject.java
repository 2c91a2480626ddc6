// Stand-in for the HERE SDK's com.here.android.mpa.mapping.MapObject: an object the app adds to the
// map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {

    public enum Type {
        MARKER, ROUTE
    }

    private int zIndex;

    public abstract Type getType();

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
