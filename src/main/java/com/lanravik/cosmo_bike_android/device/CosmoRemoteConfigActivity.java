package com.lanravik.cosmo_bike_android.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.light.RemoteTutorialActivity;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Remote setup once the bikes are paired: add a Cosmo Remote, see its tutorial, or go home.
 */
public class CosmoRemoteConfigActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cosmo_remote_config);

        findViewById(R.id.add_remote_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CosmoRemoteConfigActivity.this, CosmoRemoteConnectionActivity.class));
            }
        });
        findViewById(R.id.tutorial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CosmoRemoteConfigActivity.this, RemoteTutorialActivity.class));
            }
        });
        findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CosmoRemoteConfigActivity.this, Home2Activity.class));
                finish();
            }
        });
    }
}
