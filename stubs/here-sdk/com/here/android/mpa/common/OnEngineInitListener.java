// Stand-in for the HERE SDK's com.here.android.mpa.common.OnEngineInitListener: told when the map
// engine has started.
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error {
        NONE
    }

    void onEngineInitializationCompleted(Error error);
}
