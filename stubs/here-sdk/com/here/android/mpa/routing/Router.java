// Stand-in for the HERE SDK's com.here.android.mpa.routing.Router: its listener hears how a route
// calculation goes.
package com.here.android.mpa.routing;

public interface Router {

    interface Listener<T, E> {
        void onProgress(int percent);

        void onCalculateRouteFinished(T result, E error);
    }
}
