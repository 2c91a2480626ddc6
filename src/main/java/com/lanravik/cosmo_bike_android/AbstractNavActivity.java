package com.lanravik.cosmo_bike_android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.connection.ConnectionHomeActivity;
import com.lanravik.cosmo_bike_android.me.PersonalInfoActivity;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Base of the screens of a connected user: binds the profile service first, then the bike BLE,
 * remote BLE and bike REST services, and calls a hook once each is connected. Sets the toolbar,
 * whose menu leads to the personal info screen and to the log out.
 */
public abstract class AbstractNavActivity extends AppCompatActivity {

    protected ProfileService.LocalBinder profileBinder;
    protected CosmoBikeBleService.LocalBinder cosmoBinder;
    protected CosmoBikeRemoteBleService.LocalBinder cosmoRemoteBinder;
    protected CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    protected UserConnected userConnected;

    private boolean shouldUnbindProfileService = false;
    private boolean shouldUnbindCosmoBikeBleService = false;
    private boolean shouldUnbindCosmoBikeRemoteBleService = false;
    private boolean shouldUnbindCosmoBikeRestService = false;

    private Toast messageToastTop;

    /**
     * @return true to show the back arrow in the toolbar
     */
    protected boolean showNavBack() {
        return true;
    }

    /**
     * Called once the profile service is connected and userConnected is set.
     */
    protected void onUserConnected() {
    }

    protected void onCosmoBikeServiceConnection() {
    }

    protected void onCosmoRemoteServiceConnection() {
    }

    protected void onCosmoBikeRestServiceConnection() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showNavBack());
            getSupportActionBar().setDisplayShowHomeEnabled(showNavBack());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The other services are bound once the profile is known, as they read it.
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        if (shouldUnbindCosmoBikeRestService) {
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }
        if (shouldUnbindCosmoBikeRemoteBleService) {
            unbindService(deviceRemoteBleServiceConnection);
            shouldUnbindCosmoBikeRemoteBleService = false;
        }
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nav, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_personal_info) {
            startActivity(new Intent(this, PersonalInfoActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_logout) {
            if (profileBinder != null) {
                profileBinder.logout();
            }
            Intent intent = new Intent(this, ConnectionHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showMessage(String title, String message) {
        showMessage(title, message, false);
    }

    /**
     * The previous toast is cancelled so messages replace each other instead of queueing. Errors
     * get a red background.
     */
    protected void showMessage(String title, String message, boolean isError) {
        if (messageToastTop != null) {
            messageToastTop.cancel();
        }
        View layout = getLayoutInflater().inflate(R.layout.notification_layout, null);
        if (isError) {
            layout.setBackground(getDrawable(R.drawable.rounded_red_button));
        }
        TextView titleView = (TextView) layout.findViewById(R.id.notification_title);
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) layout.findViewById(R.id.notification_message)).setText(message);
        messageToastTop = new Toast(getApplicationContext());
        messageToastTop.setDuration(Toast.LENGTH_SHORT);
        messageToastTop.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 10);
        messageToastTop.setView(layout);
        messageToastTop.show();
    }

    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            profileBinder = (ProfileService.LocalBinder) iBinder;
            userConnected = profileBinder.getUserConnected();
            onUserConnected();
            if (!shouldUnbindCosmoBikeBleService) {
                shouldUnbindCosmoBikeBleService = bindService(new Intent(AbstractNavActivity.this, CosmoBikeBleService.class), deviceBleServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!shouldUnbindCosmoBikeRemoteBleService) {
                shouldUnbindCosmoBikeRemoteBleService = bindService(new Intent(AbstractNavActivity.this, CosmoBikeRemoteBleService.class), deviceRemoteBleServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!shouldUnbindCosmoBikeRestService) {
                shouldUnbindCosmoBikeRestService = bindService(new Intent(AbstractNavActivity.this, CosmoBikeRestService.class), cosmoBikeRestServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            profileBinder = null;
        }
    };

    private final ServiceConnection deviceBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cosmoBinder = (CosmoBikeBleService.LocalBinder) iBinder;
            onCosmoBikeServiceConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoBinder = null;
        }
    };

    private final ServiceConnection deviceRemoteBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cosmoRemoteBinder = (CosmoBikeRemoteBleService.LocalBinder) iBinder;
            onCosmoRemoteServiceConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoRemoteBinder = null;
        }
    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) iBinder;
            onCosmoBikeRestServiceConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoBikeRestBinder = null;
        }
    };
}
