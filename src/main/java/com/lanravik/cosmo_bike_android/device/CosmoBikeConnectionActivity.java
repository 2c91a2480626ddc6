package com.lanravik.cosmo_bike_android.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Asks where the Cosmo'Bike to pair is worn, on the helmet or on the seat, then scans for it.
 */
public class CosmoBikeConnectionActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cosmo_bike_connection);

        findViewById(R.id.helmet_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan(true);
            }
        });
        findViewById(R.id.seat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan(false);
            }
        });
    }

    private void scan(boolean helmet) {
        Intent scanIntent = new Intent(this, DeviceScanActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("COSMO_DEVICE_FLAG", DeviceScanActivity.COSMO_DEVICE_COSMO_BIKE);
        extras.putBoolean("COSMO_BIKE_HELMET_FLAG", helmet);
        scanIntent.putExtras(extras);
        startActivity(scanIntent);
    }
}
