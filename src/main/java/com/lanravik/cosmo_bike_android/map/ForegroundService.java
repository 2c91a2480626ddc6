package com.lanravik.cosmo_bike_android.map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.path.PathWithNoNavActivity;

/**
 * Started service that keeps the app in the foreground, with its notification, while a ride is
 * recorded: START_ACTION shows the notification, STOP_ACTION removes it and stops the service.
 */
public class ForegroundService extends Service {

    private final static String TAG = ForegroundService.class.getSimpleName();

    public final static String START_ACTION = "com.lanravik.cosmo_bike_android.map.START_ACTION";
    public final static String STOP_ACTION = "com.lanravik.cosmo_bike_android.map.STOP_ACTION";

    public final static int NOTIFICATION_ID = 101;
    private final static String CHANNEL_ID = "com.lanravik.cosmo_bike_android.map.RIDE_CHANNEL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (START_ACTION.equals(action)) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (STOP_ACTION.equals(action)) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.foreground_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Tapping the notification brings the ride screen back to the front.
        Intent rideIntent = new Intent(this, PathWithNoNavActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, rideIntent, pendingFlags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_notification_text))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
