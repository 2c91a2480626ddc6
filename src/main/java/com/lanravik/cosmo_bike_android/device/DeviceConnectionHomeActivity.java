package com.lanravik.cosmo_bike_android.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * First device setup: pair a Cosmo'Bike, or go home without one.
 */
public class DeviceConnectionHomeActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connection_home);

        findViewById(R.id.pair_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DeviceConnectionHomeActivity.this, CosmoBikeConnectionActivity.class));
            }
        });
        findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DeviceConnectionHomeActivity.this, Home2Activity.class));
                finish();
            }
        });
    }
}
