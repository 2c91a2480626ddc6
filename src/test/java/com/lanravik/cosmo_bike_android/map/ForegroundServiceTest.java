package com.lanravik.cosmo_bike_android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    /** The intents PathWithNoNavActivity sends when a ride starts and stops. */
    @Test
    public void startsAndStopsWithItsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class).setAction(ForegroundService.START_ACTION)).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());

        Notification notification = service.getLastForegroundNotification();
        assertEquals("Your ride is being recorded", shadowOf(notification).getContentText());
        assertEquals(1, shadowOf(notifications).size());
        assertFalse(service.isStoppedBySelf());

        controller.withIntent(new Intent(app, ForegroundService.class).setAction(ForegroundService.STOP_ACTION)).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }
}
