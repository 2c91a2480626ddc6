package com.lanravik.cosmo_bike_android.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that updates the firmware of a Cosmo bike or remote. Its notification opens
 * the light detail screen.
 */
public class DfuService extends DfuBaseService {

    /** Named by class name: the light detail screen is looked up when the notification is built. */
    private static final String NOTIFICATION_TARGET = "com.lanravik.cosmo_bike_android.light.LightDetailActivity";

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        try {
            return Class.forName(NOTIFICATION_TARGET).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
