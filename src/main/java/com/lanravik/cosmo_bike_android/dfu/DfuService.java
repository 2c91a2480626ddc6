package com.lanravik.cosmo_bike_android.dfu;

import android.app.Activity;

import com.lanravik.cosmo_bike_android.light.LightDetailActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that updates the firmware of a Cosmo bike or remote. Its notification opens
 * the light detail screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return LightDetailActivity.class;
    }
}
