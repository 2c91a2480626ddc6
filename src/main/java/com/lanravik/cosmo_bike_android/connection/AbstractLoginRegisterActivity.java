package com.lanravik.cosmo_bike_android.connection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.device.DeviceConnectionHomeActivity;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Login and registration forms: e-mail and password checks, then the server call. Once the server
 * answers with the user, the user is stored, the contacts pushed and the config loaded, as the
 * splash screen does for a stored user.
 */
public abstract class AbstractLoginRegisterActivity extends AppCompatActivity {

    // UI references.
    private TextInputEditText emailView;
    private TextInputEditText passwordView;

    protected String email = null;
    protected String password = null;

    private ProfileService.LocalBinder profileBinder;
    private CosmoRestService.LocalBinder cosmoRestBinder;
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    private UserConnected userConnected;

    private boolean shouldUnbindProfileService = false;
    private boolean shouldUnbindCosmoRestService = false;
    private boolean shouldUnbindCosmoBikeRestService = false;

    /**
     * @return true when every field of the form is valid
     */
    protected abstract boolean validate();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Finds the e-mail and password fields and the submit button of the layout.
     */
    protected void initView() {
        emailView = (TextInputEditText) findViewById(R.id.email);
        passwordView = (TextInputEditText) findViewById(R.id.password);
        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate() && cosmoRestBinder != null) {
                    // The register screen creates the account, the login screen signs in.
                    if (AbstractLoginRegisterActivity.this instanceof ConnectionRegisterActivity) {
                        cosmoRestBinder.register(email, password);
                    } else {
                        cosmoRestBinder.login(email, password);
                    }
                }
            }
        });
    }

    protected boolean validateLogin() {
        emailView.setError(null);
        email = emailView.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            emailView.requestFocus();
            return false;
        } else if (!email.contains("@")) {
            emailView.setError(getString(R.string.error_invalid_email));
            emailView.requestFocus();
            return false;
        }
        return true;
    }

    protected boolean validatePassword() {
        passwordView.setError(null);
        password = passwordView.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
            return false;
        } else if (!isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_invalid_password));
            passwordView.requestFocus();
            return false;
        }
        return true;
    }

    protected boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!shouldUnbindCosmoRestService) {
            shouldUnbindCosmoRestService = bindService(new Intent(this, CosmoRestService.class), cosmoRestServiceConnection, Context.BIND_AUTO_CREATE);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        if (shouldUnbindCosmoRestService) {
            unbindService(cosmoRestServiceConnection);
            shouldUnbindCosmoRestService = false;
        }
        if (shouldUnbindCosmoBikeRestService) {
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        super.onPause();
    }

    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            profileBinder = (ProfileService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            profileBinder = null;
        }
    };

    private final ServiceConnection cosmoRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cosmoRestBinder = (CosmoRestService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoRestBinder = null;
        }
    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) iBinder;
            cosmoBikeRestBinder.initConfig(userConnected.getToken());
            // A user without a paired bike goes to the device setup, as from the splash screen.
            if (profileBinder.getCosmoBike1MacAddress() == null && profileBinder.getCosmoBike2MacAddress() == null) {
                startActivity(new Intent(AbstractLoginRegisterActivity.this, DeviceConnectionHomeActivity.class));
            } else {
                startActivity(new Intent(AbstractLoginRegisterActivity.this, Home2Activity.class));
            }
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoBikeRestBinder = null;
        }
    };

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (CosmoRestService.USER_DATA_ACTION.equals(action)) {
                // The server's answer holds the user's id, under which the profile is stored.
                userConnected = (UserConnected) intent.getSerializableExtra(CosmoRestService.USER_LOGGUED);
                profileBinder.login(userConnected, password, ProfileService.USER_TYPE_EMAIL);
                profileBinder.refreshUserConnected(userConnected, false);
                cosmoRestBinder.pushContacts(profileBinder.getUserContacts(), userConnected.getToken());
            } else if (CosmoRestService.USER_ERROR_ACTION.equals(action)) {
                Toast.makeText(AbstractLoginRegisterActivity.this, intent.getStringExtra(CosmoRestService.USER_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
            } else if (CosmoRestService.USER_CONTACTS_SAVED_ACTION.equals(action) || CosmoRestService.USER_CONTACTS_ERROR_ACTION.equals(action)) {
                if (!shouldUnbindCosmoBikeRestService) {
                    shouldUnbindCosmoBikeRestService = bindService(new Intent(AbstractLoginRegisterActivity.this, CosmoBikeRestService.class), cosmoBikeRestServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    };

    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoRestService.USER_DATA_ACTION);
        intentFilter.addAction(CosmoRestService.USER_ERROR_ACTION);
        intentFilter.addAction(CosmoRestService.USER_CONTACTS_SAVED_ACTION);
        intentFilter.addAction(CosmoRestService.USER_CONTACTS_ERROR_ACTION);
        return intentFilter;
    }
}
