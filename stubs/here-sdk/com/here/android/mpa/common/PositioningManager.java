// Stand-in for the HERE SDK's com.here.android.mpa.common.PositioningManager: reports the fixes of
// Android's LocationManager (GPS and network providers) as GeoPositions to its listeners, on the
// main thread. It needs the context that MapEngine was started with.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PositioningManager {

    public enum LocationMethod {
        GPS, NETWORK, GPS_NETWORK
    }

    public enum LocationStatus {
        AVAILABLE, OUT_OF_SERVICE
    }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod locationMethod, LocationStatus locationStatus);
    }

    /** Fixes are asked for at most this often, in ms. */
    private static final long MIN_TIME = 1000;

    private static PositioningManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final List<WeakReference<OnPositionChangedListener>> listeners = new ArrayList<>();
    private LocationDataSourceHERE dataSource;
    private Location lastLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            GeoPosition position = new GeoPosition(location);
            for (OnPositionChangedListener listener : liveListeners()) {
                // The map-matched flag is always false in this stub, whereas the SDK sets it when
                // a position has been snapped to a road.
                listener.onPositionUpdated(methodOf(location.getProvider()), position, false);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            for (OnPositionChangedListener listener : liveListeners()) {
                listener.onPositionFixChanged(methodOf(provider), LocationStatus.AVAILABLE);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (OnPositionChangedListener listener : liveListeners()) {
                listener.onPositionFixChanged(methodOf(provider), LocationStatus.OUT_OF_SERVICE);
            }
        }
    };

    private PositioningManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Null until MapEngine has been started; one for the application it was started with. */
    public static synchronized PositioningManager getInstance() {
        Context context = MapEngine.getInstance().getContext();
        if (context != null && (instance == null || instance.context != context)) {
            instance = new PositioningManager(context);
        }
        return instance;
    }

    /**
     * The source set here is only used by start to report a disabled GPS or network provider; the
     * fixes still come from Android's LocationManager, whereas in the SDK the set source supplies
     * the positions.
     */
    public void setDataSource(LocationDataSourceHERE dataSource) {
        this.dataSource = dataSource;
    }

    public void addListener(WeakReference<OnPositionChangedListener> listener) {
        listeners.add(listener);
    }

    /** Also drops the listeners that are gone. */
    public void removeListener(OnPositionChangedListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            OnPositionChangedListener held = listeners.get(i).get();
            if (held == null || held == listener) {
                listeners.remove(i);
            }
        }
    }

    /** Asks the providers that the method names for fixes; false when none could be asked. */
    public boolean start(LocationMethod method) {
        if (dataSource != null) {
            dataSource.checkProviders(locationManager);
        }
        boolean started = false;
        for (String provider : providersOf(method)) {
            if (locationManager.getAllProviders().contains(provider)) {
                try {
                    // Updates come only from the Android providers, at most once a second, with no
                    // HERE positioning behind them.
                    locationManager.requestLocationUpdates(provider, MIN_TIME, 0f, locationListener, Looper.getMainLooper());
                    started = true;
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // no permission for, or no such, provider
                }
            }
        }
        return started;
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
    }

    /** The last fix received, else the newest one the providers know, else a position without a fix. */
    public GeoPosition getLastKnownPosition() {
        Location best = lastLocation;
        if (best == null) {
            for (String provider : providersOf(LocationMethod.GPS_NETWORK)) {
                try {
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (best == null || known.getTime() > best.getTime())) {
                        best = known;
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // no permission for, or no such, provider
                }
            }
        }
        return best != null ? new GeoPosition(best) : new GeoPosition();
    }

    private List<OnPositionChangedListener> liveListeners() {
        List<OnPositionChangedListener> live = new ArrayList<>();
        for (WeakReference<OnPositionChangedListener> reference : listeners) {
            if (reference.get() != null) {
                live.add(reference.get());
            }
        }
        return live;
    }

    private static String[] providersOf(LocationMethod method) {
        switch (method) {
            case GPS:
                return new String[]{LocationManager.GPS_PROVIDER};
            case NETWORK:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }

    private static LocationMethod methodOf(String provider) {
        return LocationManager.GPS_PROVIDER.equals(provider) ? LocationMethod.GPS : LocationMethod.NETWORK;
    }
}
