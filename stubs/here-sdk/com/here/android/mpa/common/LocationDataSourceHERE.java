// Stand-in for the HERE SDK's com.here.android.mpa.common.LocationDataSourceHERE: HERE's own
// location source. Here the fixes still come from Android's LocationManager; the source tells its
// StatusListener when the GPS or network provider is off as positioning starts.
package com.here.android.mpa.common;

import android.location.LocationManager;

import com.here.android.positioning.StatusListener;

public class LocationDataSourceHERE {

    private final StatusListener statusListener;

    private LocationDataSourceHERE(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public static LocationDataSourceHERE getInstance(StatusListener statusListener) {
        return new LocationDataSourceHERE(statusListener);
    }

    void checkProviders(LocationManager locationManager) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            statusListener.onGnssLocationDisabled();
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            statusListener.onNetworkLocationDisabled();
        }
    }
}
