// Stand-in for the HERE SDK's com.here.android.mpa.mapping.MapGesture: the map's touch gestures.
// The stand-in draws nothing to touch, so it only keeps the listeners.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

public class MapGesture {

    public interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        void onPinchLocked();

        boolean onPinchZoomEvent(float scaleFactor, PointF point);

        void onRotateLocked();

        boolean onRotateEvent(float rotateAngle);

        boolean onTiltEvent(float angle);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);
    }

    private final List<OnGestureListener> listeners = new ArrayList<>();

    /**
     * Priority and default handling are ignored, and no listener is ever called in this stub,
     * whereas the SDK passes touch gestures to them by priority.
     */
    public void addOnGestureListener(OnGestureListener listener, int priority, boolean allowDefaultHandling) {
        listeners.add(listener);
    }
}
