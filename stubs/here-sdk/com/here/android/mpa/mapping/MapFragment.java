// Stand-in for the HERE SDK's com.here.android.mpa.mapping.MapFragment: a platform Fragment (the
// screens find it with getFragmentManager) whose view is empty. init starts the MapEngine.
package com.here.android.mpa.mapping;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;

public class MapFragment extends Fragment {

    private Map map;
    private final MapGesture mapGesture = new MapGesture();
    private final PositionIndicator positionIndicator = new PositionIndicator();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map exists once the engine has answered the listener. */
    public void init(final OnEngineInitListener listener) {
        MapEngine.getInstance().init(new ApplicationContext(getActivity()), new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(Error error) {
                if (error == Error.NONE && map == null) {
                    map = new Map(getView());
                }
                listener.onEngineInitializationCompleted(error);
            }
        });
    }

    public Map getMap() {
        return map;
    }

    public MapGesture getMapGesture() {
        return mapGesture;
    }

    public PositionIndicator getPositionIndicator() {
        return positionIndicator;
    }
}
