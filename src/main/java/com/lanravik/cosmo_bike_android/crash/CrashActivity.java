/*
 * Shows a crash alert screen that counts down two minutes, then alerts the rider's contacts by SMS
 * and posts a crash report, unless the rider cancels first. onCreate reads the tracking id and
 * last location from the launching intent, wires the buttons, registers a local receiver for SMS
 * outcomes and starts the timer. onResume binds only the profile service, and its connect callback
 * binds the two REST services and the BLE service, so those binders stay null until the profile
 * connection arrives. Confirming, by button or by the timer running out, shows the confirmed
 * layout and asks the REST service to send the SMS. The resulting broadcast, or having no
 * contacts, then calls crash(), which posts the report with a status chosen from two flags.
 */
package com.lanravik.cosmo_bike_android.crash;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.model.NavPosition;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CrashActivity extends AppCompatActivity {

    private final static String TAG = "CrashActivity";
    /**
     * Matched against the request code in onRequestPermissionsResult to tell this permission
     * request apart.
     */
    private final static int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;

    private ProfileService.LocalBinder profileBinder;
    /**
     * Each of these flags holds the result of bindService, so it is true only after a bind request
     * succeeded; onPause unbinds and clears it, and the binding code checks it so the same service
     * is not bound twice.
     */
    private boolean shouldUnbindProfileService = false;
    private CosmoRestService.LocalBinder cosmoRestBinder;
    private boolean shouldUnbindCosmoRestService = false;
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    private boolean shouldUnbindCosmoBikeRestService = false;
    private CosmoBikeBleService.LocalBinder cosmoBinder;
    private boolean shouldUnbindCosmoBikeBleService = false;
    /**
     * Read from the profile binder on connect; its token authenticates the crash report, and while
     * it is null the report is not sent.
     */
    private UserConnected userConnected;

    private RelativeLayout crashDetectedLayout;
    private RelativeLayout crashConfirmedLayout;
    private TextView crashTitle2;
    private TextView crashDescription;
    private TextView crashCountDown;
    private Button crashCall1;
    private Button crashCall2;
    private Button crashConfirm;
    private Button crashCancel;
    private Button crashClose;
    private CountDownTimer countDownTimer;
    /**
     * Sent as the report's pathId.
     */
    private String trackingId;
    /**
     * These flags pick the report status in crash(): confirmed wins over cancelled, and both false
     * gives AUTOMATIC.
     */
    private boolean isCrashManuallyConfirmed = false;
    private boolean isCrashManuallyCancelled = false;

    /**
     * Null when the intent had no location; the SMS then gets NaN coordinates and the report
     * leaves the coordinates out.
     */
    private NavPosition currentUserLocation;

    /**
     * Set just before the SMS request; once it is set, crash() adds it to the report as
     * alertSentDate.
     */
    private Date smsSentDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crash);

        // Both values come from the launching intent and stay fixed for the life of this screen.
        trackingId = getIntent().getStringExtra("TRACKING_ID");
        currentUserLocation = (NavPosition) getIntent().getSerializableExtra("LAST_LOCATION");

        crashDetectedLayout = findViewById(R.id.crash_detected_layout);
        crashDetectedLayout.setVisibility(View.VISIBLE);

        crashConfirmedLayout = findViewById(R.id.crash_confirmed_layout);
        crashConfirmedLayout.setVisibility(View.GONE);

        crashTitle2 = findViewById(R.id.crash_title2);
        crashTitle2.setText(getString(R.string.crash_tile_detected));

        crashDescription = findViewById(R.id.crash_description);
        crashDescription.setText(getString(R.string.crash_description_detected));

        crashCountDown = findViewById(R.id.crash_countdown);

        crashCall1 = findViewById(R.id.crash_call_button);
        // Both call buttons carry the same label, built from the format string and the number
        // resource that call() dials.
        crashCall1.setText(getString(R.string.crash_call_button, getString(R.string.crash_call_number)));
        crashCall1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });

        crashCall2 = findViewById(R.id.crash_call2_button);
        crashCall2.setText(getString(R.string.crash_call_button, getString(R.string.crash_call_number)));
        crashCall2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });

        // The call buttons stay hidden until CALL_PHONE is granted; onRequestPermissionsResult
        // shows them if the user grants it now.
        if (ContextCompat.checkSelfPermission(CrashActivity.this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            crashCall1.setVisibility(View.VISIBLE);
            crashCall2.setVisibility(View.VISIBLE);
        } else {
            crashCall1.setVisibility(View.GONE);
            crashCall2.setVisibility(View.GONE);

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    MAKE_CALL_PERMISSION_REQUEST_CODE);
        }

        crashCancel = findViewById(R.id.crash_cancel_button);
        crashCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The BLE service is told to stop the crash only when it is bound; before the
                // profile connection chain finishes, this step is skipped.
                if (cosmoBinder != null) {
                    cosmoBinder.stopCrash();
                }

                // Cancelling the timer here keeps onFinish from confirming the crash after the
                // rider has cancelled it.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                // Set before crash() so the report goes out as CANCELLED; no SMS is sent on this
                // path.
                isCrashManuallyCancelled = true;
                isCrashManuallyConfirmed = false;

                crash();

                startActivity(new Intent(CrashActivity.this, Home2Activity.class));
            }
        });

        crashConfirm = findViewById(R.id.crash_confirm_button);
        crashConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                // The CONFIRMED status is used later, when the SMS outcome broadcast or the
                // no-contact path calls crash().
                isCrashManuallyCancelled = false;
                isCrashManuallyConfirmed = true;

                confirmCrash();
            }
        });

        crashClose = findViewById(R.id.crash_close_button);
        crashClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the crash on the BLE service when it is bound and returns home; this
                // button sends no report itself.
                if (cosmoBinder != null) {
                    cosmoBinder.stopCrash();
                }

                startActivity(new Intent(CrashActivity.this, Home2Activity.class));
            }
        });

        // SMS result broadcasts are received for the screen's whole life, so a countdown that ends
        // while the screen is off or left still gets its crash report.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());

        // The countdown starts at once, without waiting for any service to connect.
        startCountDownTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the profile service is bound here; the others are bound from its connection
        // callback.
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(
                    new Intent(this, ProfileService.class),
                    profileServiceConnection,
                    BIND_AUTO_CREATE
            );
        }
    }

    @Override
    protected void onPause() {
        // Each service is unbound only if its bind succeeded, and its flag is cleared so the next
        // onResume binds it again.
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

        if (shouldUnbindCosmoBikeBleService) {
            unbindService(cosmoBikeBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }

        // Because of this reset, a report that crash() sends after a pause, for example from a
        // late SMS broadcast, carries the AUTOMATIC status.
        isCrashManuallyConfirmed = false;
        isCrashManuallyCancelled = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // The screen recreated for a new configuration starts its own countdown.
        if (isChangingConfigurations()) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before the activity uses it, so resources
        // load through the wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MAKE_CALL_PERMISSION_REQUEST_CODE: {
                // Only one permission is requested, so only index 0 is checked; an empty result
                // array, as when the request is interrupted, leaves the buttons hidden.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    crashCall1.setVisibility(View.VISIBLE);
                    crashCall2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on ProfileService returning its LocalBinder from onBind.
            profileBinder = (ProfileService.LocalBinder) service;

            userConnected = profileBinder.getUserConnected();

            // Each chained bind is guarded by its flag, so a repeat of this callback does not bind
            // a service twice.
            if (!shouldUnbindCosmoBikeRestService) {
                shouldUnbindCosmoBikeRestService = bindService(
                        new Intent(CrashActivity.this, CosmoBikeRestService.class),
                        cosmoBikeRestServiceConnection,
                        BIND_AUTO_CREATE
                );
            }

            if (!shouldUnbindCosmoRestService) {
                shouldUnbindCosmoRestService = bindService(
                        new Intent(CrashActivity.this, CosmoRestService.class),
                        cosmoRestServiceConnection,
                        BIND_AUTO_CREATE
                );
            }

            if (!shouldUnbindCosmoBikeBleService) {
                shouldUnbindCosmoBikeBleService = bindService(
                        new Intent(CrashActivity.this, CosmoBikeBleService.class),
                        cosmoBikeBleServiceConnection,
                        BIND_AUTO_CREATE
                );
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the binder is cleared; userConnected keeps the value read at the last
            // connection.
            profileBinder = null;
        }
    };

    private final ServiceConnection cosmoRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cosmoRestBinder = (CosmoRestService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cosmoRestBinder = null;
        }
    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cosmoBikeRestBinder = null;
        }
    };

    private final ServiceConnection cosmoBikeBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cosmoBinder = (CosmoBikeBleService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cosmoBinder = null;
        }
    };

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three SMS outcomes, whether sent, failed or without contacts, lead to the same
            // crash report.
            final String action = intent.getAction();
            if (CosmoRestService.SEND_SMS_ACTION.equals(action)
                    || CosmoRestService.SEND_SMS_ERROR_ACTION.equals(action)
                    || CosmoRestService.SEND_SMS_NO_CONTACT_ACTION.equals(action)) {
                crash();
            } else if ("com.lanravik.cosmo_bike_android.rest.SEND_SMS_DEBUG_ACTION".equals(action)) {
                // The debug data is shown as selectable text in a dialog, and the report is then
                // sent as for the other outcomes.
                TextView textView = new TextView(CrashActivity.this);
                textView.setText(intent.getStringExtra("com.lanravik.cosmo_bike_android.rest.SEND_SMS_DEBUG_DATA"));
                textView.setTextIsSelectable(true);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CrashActivity.this);
                dialogBuilder.setView(textView);
                dialogBuilder.show();

                crash();
            }
        }
    };

    /**
     * Every SMS outcome the receiver checks, so each one ends in a crash report.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoRestService.SEND_SMS_ACTION);
        intentFilter.addAction(CosmoRestService.SEND_SMS_ERROR_ACTION);
        intentFilter.addAction(CosmoRestService.SEND_SMS_NO_CONTACT_ACTION);
        intentFilter.addAction("com.lanravik.cosmo_bike_android.rest.SEND_SMS_DEBUG_ACTION");
        return intentFilter;
    }

    /**
     * Permission is checked again at click time because it can be revoked after the buttons were
     * shown; without it the click does nothing.
     */
    private void call() {
        if (ContextCompat.checkSelfPermission(CrashActivity.this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            String uri = "tel:" + getString(R.string.crash_call_number);
            // ACTION_CALL starts the call directly instead of opening the dialer, which is why
            // CALL_PHONE is needed.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * Shared by the confirm button and the timer's onFinish; both cancel or end the timer first,
     * so the SMS is requested only once per confirmation.
     */
    private void confirmCrash() {
        crashConfirmedLayout.setVisibility(View.VISIBLE);
        crashDetectedLayout.setVisibility(View.GONE);

        crashTitle2.setText(getString(R.string.crash_tile_confirmed));
        crashDescription.setText(getString(R.string.crash_description_confirmed));

        sendSms();
    }

    private void startCountDownTimer() {
        // Runs for 120000 ms and ticks every 1000 ms, so the label counts down from about 2:00 in
        // one-second steps, formatted by FormatUtils.
        countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                crashCountDown.setText(FormatUtils.msTimeFormatter(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Both flags are cleared so a crash confirmed by the timer is reported as
                // AUTOMATIC.
                isCrashManuallyCancelled = false;
                isCrashManuallyConfirmed = false;
                confirmCrash();
            }
        }.start();
    }

    private void sendSms() {
        // The SMS needs a bound profile service and at least one contact; otherwise the report is
        // sent directly without alertSentDate.
        if (profileBinder != null && profileBinder.getUserContacts().size() > 0) {
            // The same timestamp is formatted for the SMS here and again for the report's
            // alertSentDate, so the two match.
            smsSentDate = new Date();

            cosmoRestBinder.crashSms(
                    userConnected,
                    profileBinder.getUserContacts(),
                    FormatUtils.formatDateISO8601WithTZForSMS(smsSentDate),
                    currentUserLocation != null ? currentUserLocation.getLatitude() : Double.NaN,
                    currentUserLocation != null ? currentUserLocation.getLongitude() : Double.NaN);
        } else {
            crash();
        }
    }

    /**
     * Called on SMS outcome broadcasts, on the no-contact path and on cancel, and builds a fresh
     * body on each call.
     */
    private void crash() {
        Map<String, Object> body = new HashMap<>();
        body.put("pathId", trackingId);
        // The creation date is taken at the moment of reporting, not when the crash was detected
        // or the SMS sent.
        body.put("creationDate", FormatUtils.formatDateISO8601WithTZ(new Date()));
        // The TimeZone object itself is put in the body, not its id string.
        body.put("crashTimeZone", TimeZone.getDefault());

        // Example: after confirm the flags are true and false and the status is CONFIRMED; after
        // the timer or a pause both are false and the status is AUTOMATIC.
        if (isCrashManuallyConfirmed) {
            body.put("status", "CONFIRMED");
        } else if (isCrashManuallyCancelled) {
            body.put("status", "CANCELLED");
        } else {
            body.put("status", "AUTOMATIC");
        }

        // The three coordinates go in only when a location was passed in, under attribute names
        // the REST service defines.
        if (currentUserLocation != null) {
            body.put(CosmoBikeRestService.ALTITUDE_ATTRIBUTE_NAME, currentUserLocation.getAltitude());
            body.put(CosmoBikeRestService.LONGITUDE_ATTRIBUTE_NAME, currentUserLocation.getLongitude());
            body.put(CosmoBikeRestService.LATITUDE_ATTRIBUTE_NAME, currentUserLocation.getLatitude());
        }

        if (smsSentDate != null) {
            body.put("alertSentDate", FormatUtils.formatDateISO8601WithTZ(smsSentDate));
        }

        // If the REST service is not bound yet or no user was read, the report is silently
        // skipped.
        if (cosmoBikeRestBinder != null && userConnected != null) {
            cosmoBikeRestBinder.crash(userConnected.getToken(), body);
        }
    }
}
