package com.lanravik.cosmo_bike_android.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Tells the user to wake the Cosmo Remote up, then scans for it.
 */
public class CosmoRemoteConnectionActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cosmo_remote_connection);

        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new Intent(CosmoRemoteConnectionActivity.this, DeviceScanActivity.class);
                scanIntent.putExtra("COSMO_DEVICE_FLAG", DeviceScanActivity.COSMO_DEVICE_COSMO_REMOTE);
                startActivity(scanIntent);
            }
        });
    }
}
