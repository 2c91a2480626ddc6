// Stand-in for the HERE SDK's com.here.android.positioning.StatusListener: told by the HERE
// location source what keeps it from positioning. This stand-in tells only of the GNSS and
// network providers being off.
package com.here.android.positioning;

public interface StatusListener {

    /** Errors of the positioning service; the stand-in has none to report. */
    enum ServiceError {
    }

    /** Positioning errors; the stand-in has none to report. */
    enum PositioningError {
    }

    void onOfflineModeChanged(boolean offline);

    void onAirplaneModeEnabled();

    void onWifiScansDisabled();

    void onBluetoothDisabled();

    void onCellDisabled();

    void onGnssLocationDisabled();

    void onNetworkLocationDisabled();

    void onServiceError(ServiceError serviceError);

    void onPositioningError(PositioningError positioningError);

    void onWifiIndoorPositioningNotAvailable();
}
