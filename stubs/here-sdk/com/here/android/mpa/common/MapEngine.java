// Stand-in for the HERE SDK's com.here.android.mpa.common.MapEngine. There is no map data to load:
// init keeps the application context, which PositioningManager uses, and answers NONE on the
// main thread.
package com.here.android.mpa.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MapEngine {

    private static final MapEngine INSTANCE = new MapEngine();

    private Context context;

    public static MapEngine getInstance() {
        return INSTANCE;
    }

    public void init(ApplicationContext applicationContext, final OnEngineInitListener listener) {
        context = applicationContext.context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
            }
        });
    }

    Context getContext() {
        return context;
    }
}
