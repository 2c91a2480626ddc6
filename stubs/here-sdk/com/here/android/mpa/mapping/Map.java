// Stand-in for the HERE SDK's com.here.android.mpa.mapping.Map. Nothing is rendered: the map keeps
// its centre, its transform centre and the objects added, and tells its transform listeners of
// each move.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.View;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class Map {

    public enum Animation {
        NONE
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }

    private final View view;
    private final List<MapObject> mapObjects = new ArrayList<>();
    private final List<OnTransformListener> transformListeners = new ArrayList<>();
    private GeoCoordinate center;
    private PointF transformCenter;

    Map(View view) {
        this.view = view;
    }

    /**
     * The animation is ignored here, and each listener hears start and end at once, unlike the
     * SDK, which can animate the move.
     */
    public void setCenter(GeoCoordinate center, Animation animation) {
        this.center = center;
        transformed();
    }

    /** Centres the map on the box. */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        // Orientation is ignored and no zoom level is kept, while the SDK also fits the box into
        // the view.
        GeoCoordinate topLeft = box.getTopLeft();
        GeoCoordinate bottomRight = box.getBottomRight();
        setCenter(new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2), animation);
    }

    /** The centre of the map's view until another is set. */
    public PointF getTransformCenter() {
        if (transformCenter == null) {
            return view == null ? new PointF() : new PointF(view.getWidth() / 2f, view.getHeight() / 2f);
        }
        return new PointF(transformCenter.x, transformCenter.y);
    }

    public void setTransformCenter(PointF transformCenter) {
        this.transformCenter = new PointF(transformCenter.x, transformCenter.y);
    }

    public boolean addMapObject(MapObject mapObject) {
        return mapObjects.add(mapObject);
    }

    public boolean removeMapObject(MapObject mapObject) {
        return mapObjects.remove(mapObject);
    }

    public boolean removeMapObjects(List<MapObject> objects) {
        return mapObjects.removeAll(objects);
    }

    public void addTransformListener(OnTransformListener listener) {
        transformListeners.add(listener);
    }

    private void transformed() {
        for (OnTransformListener listener : new ArrayList<>(transformListeners)) {
            listener.onMapTransformStart();
            listener.onMapTransformEnd(new MapState());
        }
    }
}
