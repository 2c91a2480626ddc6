/*
 * Home screen of the bike app. It shows cumulated ride distance and duration, the registration,
 * connection and mode state of two bike slots and one remote slot, and a notice when a device's
 * firmware differs from the latest published version. onResume runs checkPermissions, which leads
 * through onRequestPermissionsResult and checkBle to init, where the broadcast receiver is
 * registered; onPause unregisters it. The onUserConnected and service-connection callbacks build
 * Device objects from the profile and start BLE connections. Broadcasts then update the labels and
 * firmware fields, and each one ends in checkNewVersion. A popup about a detected bike is built by
 * this activity and reads its texts back through the dialog getters.
 */
package com.lanravik.cosmo_bike_android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.contact.ContactHomeActivity;
import com.lanravik.cosmo_bike_android.contact.ContactManageContactActivity;
import com.lanravik.cosmo_bike_android.control.DeviceControlActivity;
import com.lanravik.cosmo_bike_android.device.CosmoBikeConnectionActivity;
import com.lanravik.cosmo_bike_android.light.LightDetailActivity;
import com.lanravik.cosmo_bike_android.map.RouteService;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.Device;
import com.lanravik.cosmo_bike_android.path.PathHomeActivity;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.lanravik.cosmo_bike_android.view.CosmoDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CosmoDialog is built with this activity as its content source. It reads labels through the
 * getters below and sends button presses back to the onButtonXAction methods.
 */
public class Home2Activity extends AbstractNavActivity implements CosmoActivityDialog {

    private final static String TAG = Home2Activity.class.getSimpleName();

    /**
     * Matched in onRequestPermissionsResult. checkPermissions also passes it when it calls that
     * method directly with a synthetic all-granted result. It shares the value 1 with
     * REQUEST_ENABLE_BT, but the two go to different callbacks.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Every entry is checked one by one in checkPermissions. When nothing is left to ask, the
     * whole array is passed to the synthetic grant result.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.WAKE_LOCK
    };

    /**
     * Request code for the system screen that asks to turn Bluetooth on. Once Bluetooth is on, the
     * next onResume pass reaches init through checkBle.
     */
    private final static int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter bluetoothAdapter;

    private ImageView photoLaunch;
    /**
     * True until the first request is sent. After that, a missing permission is asked again only
     * when the system says a rationale should be shown.
     */
    private boolean firstPermissionAsk = true;

    private TextView homeCumulatedDistance;
    private TextView homeCumulatedDuration;

    private ImageView cosmo1ModeImg;
    private ImageView cosmo1ConnectionImg;
    private TextView cosmo1Label;
    private TextView cosmo1ConnectionLabel;

    private ImageView remoteModeImg;
    private ImageView remoteConnectionImg;
    private TextView remoteLabel;
    private TextView remoteConnectionLabel;

    private ImageView cosmo2ModeImg;
    private ImageView cosmo2ConnectionImg;
    private TextView cosmo2Label;
    private TextView cosmo2ConnectionLabel;

    private TextView cosmoInActionLinkLabel;
    private LinearLayout cosmoInActionLink;

    private TextView newVersionNotfication;

    /**
     * Latest published versions from LAST_VERSIONS_ACTION. They stay null until that broadcast
     * arrives, and also when its extra is absent.
     */
    private String lastCosmoBikeVersion;
    private String lastCosmoRemoteVersion;

    /**
     * Non-null while the detected-device popup is shown. displayPopupDetectedKnownCosmo uses it as
     * a guard so that at most one popup exists, and onPause or button 3 clears it.
     */
    private CosmoDialog cosmoDial;

    /**
     * Texts handed to CosmoDialog through getDialogTitle and getDialogContent;
     * displayPopupDetectedKnownCosmo sets them before building the dialog.
     */
    private CharSequence dialogContent = "", dialogTitle = "";
    private String dialogBtn1, dialogBtn2, dialogBtn3, dialogBtn4 = "";

    /**
     * Built in onUserConnected from the profile's MAC addresses; null means nothing is registered
     * in that slot. Firmware and mode broadcasts for a null slot are ignored.
     */
    private Device cosmoBike1 = null, cosmoBike2 = null, cosmoRemote = null;
    /**
     * Chooses which contact screen the contact button opens. It is set from the profile in
     * onUserConnected and from USER_CONTACTS_ACTION.
     */
    private boolean hasContacts = false;

    /**
     * A single receiver handles every action in broadcastUpdateIntentFilter. Whatever the action,
     * it ends by rerunning checkNewVersion, so the notice follows the latest firmware and version
     * data.
     */
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (CosmoBikeRestService.USER_TRACKING_DATA.equals(action)) {
                // Both values default to -1 when the extra is absent, and they are passed to the
                // formatters unchanged.
                float cumulatedDistance = intent.getFloatExtra(CosmoBikeRestService.USER_CUMULATED_DISTANCE, -1);
                long cumulatedDuration = intent.getLongExtra(CosmoBikeRestService.USER_CUMULATED_DURATION, -1);
                homeCumulatedDistance.setText(FormatUtils.formatDistanceWithUnit(cumulatedDistance, userConnected.getDistanceUnit()));
                homeCumulatedDuration.setText(FormatUtils.formatDurationHHMMSS(cumulatedDuration));
            } else if (CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION.equals(action)) {
                // A bike becoming ready raises the popup, unless one is already open, before the
                // slot is marked connected.
                displayPopupDetectedKnownCosmo();
                cosmo1ConnectionImg.setVisibility(View.VISIBLE);
                cosmo1ConnectionLabel.setText(R.string.device_connected);

                // The reply comes back as DEVICE_BIKE1_FIRMWARE_VERSION and is stored on
                // cosmoBike1 further down.
                cosmoBinder.getCosmoBike1FirmwareVersion();
            } else if (CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action)
                    || CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION.equals(action)) {
                // A plain disconnect and a link loss both show the slot as disconnected; only the
                // icon and label change.
                cosmo1ConnectionImg.setVisibility(View.INVISIBLE);
                cosmo1ConnectionLabel.setText(R.string.device_disconnected);
            } else if (CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION.equals(action)) {
                displayPopupDetectedKnownCosmo();
                cosmo2ConnectionImg.setVisibility(View.VISIBLE);
                cosmo2ConnectionLabel.setText(R.string.device_connected);

                cosmoBinder.getCosmoBike2FirmwareVersion();
            } else if (CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action)
                    || CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION.equals(action)) {
                cosmo2ConnectionImg.setVisibility(View.INVISIBLE);
                cosmo2ConnectionLabel.setText(R.string.device_disconnected);
            } else if (CosmoRestService.USER_CONTACTS_ACTION.equals(action)) {
                Contact[] contacts = (Contact[]) intent.getSerializableExtra(CosmoRestService.USER_CONTACTS);
                // Any non-empty list makes the contact button open the manage screen instead of
                // the contact home screen.
                hasContacts = contacts.length > 0;
            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION.equals(action)) {
                remoteConnectionImg.setVisibility(View.VISIBLE);
                remoteConnectionLabel.setText(R.string.device_connected);

                // The answer arrives as DEVICEREMOTE_FIRMWARE_VERSION_ACTION.
                cosmoRemoteBinder.getCosmoRemoteFirmwareVersion();
            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION.equals(action)
                    || CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION.equals(action)) {
                remoteConnectionImg.setVisibility(View.INVISIBLE);
                remoteConnectionLabel.setText(R.string.device_disconnected);
            } else if (CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION.equals(action)) {
                if (cosmoBike1 != null) {
                    cosmoBike1.setFirmwareVersion(intent.getStringExtra(CosmoBikeBleService.DATA));
                }
            } else if (CosmoBikeBleService.DEVICE_BIKE2_FIRMWARE_VERSION.equals(action)) {
                if (cosmoBike2 != null) {
                    cosmoBike2.setFirmwareVersion(intent.getStringExtra(CosmoBikeBleService.DATA));
                }
            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_FIRMWARE_VERSION_ACTION.equals(action)) {
                if (cosmoRemote != null) {
                    cosmoRemote.setFirmwareVersion(intent.getStringExtra(CosmoBikeRemoteBleService.DATA));
                }
            } else if (CosmoBikeRestService.LAST_VERSIONS_ACTION.equals(action)) {
                // A missing extra leaves the field null. For example, with bike firmware "1.0" and
                // a null latest version, "1.0".equals(null) is false, so checkNewVersion shows the
                // notice.
                lastCosmoBikeVersion = (intent.hasExtra(CosmoBikeRestService.BIKE_LAST_VERSION)) ? intent.getStringExtra(CosmoBikeRestService.BIKE_LAST_VERSION) : null;
                lastCosmoRemoteVersion = (intent.hasExtra(CosmoBikeRestService.REMOTE_LAST_VERSION)) ? intent.getStringExtra(CosmoBikeRestService.REMOTE_LAST_VERSION) : null;
            } else if (CosmoBikeBleService.MODE_BIKE1_ACTION.equals(action)) {
                if (cosmoBike1 != null) {
                    // A missing extra defaults to 0, which reads as helmet mode: mode 0 sets
                    // helmet true, and any other value sets it false.
                    int mode = intent.getIntExtra(CosmoBikeBleService.DATA, 0);
                    cosmoBike1.setHelmetMode(mode == 0);
                    // manageCosmoModes draws icons and labels from the profile's helmet flags, not
                    // from the Device field set just above.
                    manageCosmoModes();
                }
            } else if (CosmoBikeBleService.MODE_BIKE2_ACTION.equals(action)) {
                if (cosmoBike2 != null) {
                    int mode = intent.getIntExtra(CosmoBikeBleService.DATA, 0);
                    cosmoBike2.setHelmetMode(mode == 0);
                    manageCosmoModes();
                }
            }
            // Runs after every action, including those that changed no version data.
            checkNewVersion();
        }
    };

    @Override
    protected boolean showNavBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home2);

        // Start the route service
        Intent intent = new Intent(this, RouteService.class);
        // Started on every creation of the screen. startService on a service that is already
        // running only delivers the intent to it again.
        startService(intent);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // With no adapter the toast is shown, the activity finishes, and the return skips all view
        // setup.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Loads a font from the app assets and applies it only to the greeting text.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SF-Pro-Text-Light.otf");
        TextView textView = (TextView) findViewById(R.id.home_hello);
        textView.setTypeface(typeFace);

        photoLaunch = (ImageView) findViewById(R.id.photo_launch);
        photoLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the camera with startActivity, not for a result, so no photo comes back to
                // this screen.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivity(intent);
            }
        });

        initListeners();

        homeCumulatedDistance = (TextView) findViewById(R.id.home_cumulated_distance);
        // Placeholders until USER_TRACKING_DATA delivers the cumulated figures.
        homeCumulatedDistance.setText("--");
        homeCumulatedDuration = (TextView) findViewById(R.id.home_cumulated_duration);
        homeCumulatedDuration.setText("--");

        cosmo1ModeImg = (ImageView) findViewById(R.id.cosmo1_mode_img);
        cosmo1ConnectionImg = (ImageView) findViewById(R.id.cosmo1_connected_img);
        // Every slot starts with its connection icon hidden and a not-registered label;
        // onUserConnected then sets the real state.
        cosmo1ConnectionImg.setVisibility(View.INVISIBLE);
        cosmo1Label = (TextView) findViewById(R.id.cosmo1_label);
        cosmo1Label.setText(R.string.device_type_bike);
        cosmo1ConnectionLabel = (TextView) findViewById(R.id.cosmo1_connected_label);
        cosmo1ConnectionLabel.setText(R.string.device_not_registered);

        remoteModeImg = (ImageView) findViewById(R.id.remote_mode_img);
        remoteConnectionImg = (ImageView) findViewById(R.id.remote_connected_img);
        remoteConnectionImg.setVisibility(View.INVISIBLE);
        remoteLabel = (TextView) findViewById(R.id.remote_label);
        remoteLabel.setText(R.string.device_type_remote);
        remoteConnectionLabel = (TextView) findViewById(R.id.remote_connected_label);
        remoteConnectionLabel.setText(R.string.device_not_registered);

        cosmo2ModeImg = (ImageView) findViewById(R.id.cosmo2_mode_img);
        cosmo2ConnectionImg = (ImageView) findViewById(R.id.cosmo2_connected_img);
        cosmo2ConnectionImg.setVisibility(View.INVISIBLE);
        cosmo2Label = (TextView) findViewById(R.id.cosmo2_label);
        cosmo2Label.setText(R.string.device_type_bike);
        cosmo2ConnectionLabel = (TextView) findViewById(R.id.cosmo2_connected_label);
        cosmo2ConnectionLabel.setText(R.string.device_not_registered);

        cosmoInActionLinkLabel = (TextView) findViewById(R.id.cosmo_action_link_label);
        // OR-ing the flag keeps the paint flags already set and adds the underline.
        cosmoInActionLinkLabel.setPaintFlags(cosmoInActionLinkLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        cosmoInActionLink = (LinearLayout) findViewById(R.id.home_part_action_link);
        cosmoInActionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link from resources with whichever app handles ACTION_VIEW for that
                // URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cosmo_in_action_link))));
            }
        });

        newVersionNotfication = (TextView) findViewById(R.id.new_version_notification);

        // All device fields are still null here, so this hides the notice until data arrives.
        checkNewVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. It is the only path to init, so the receiver is registered only
        // after this check passes again.
        checkPermissions();

        // If neither GPS nor the network provider is on, the location settings screen opens.
        // Coming back triggers onResume, which checks again, so the screen keeps reopening until a
        // provider is enabled.
        if (!isLocationServiceEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        // Stops broadcasts while the screen is in the background; init registers the receiver
        // again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        // Dismisses the popup so it does not outlive the screen, and clears the field so a later
        // ready broadcast can show a new one.
        if (cosmoDial != null) {
            cosmoDial.dismiss();
            cosmoDial = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If Bluetooth is off it asks the system to enable it and returns without registering the
     * receiver. If Bluetooth is on it goes straight to init.
     */
    private void checkBle() {
        if (!bluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            init();
        }
    }

    private void init() {
        // The receiver is registered only once permissions pass and Bluetooth is on, and onPause
        // unregisters it. Each onResume therefore has to pass checkPermissions again before
        // broadcasts reach the screen. A grant's result and the next onResume both come here, so
        // any earlier registration is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    /**
     * Each lookup is null-checked, so a layout without one of these ids leaves that button unwired
     * instead of failing.
     */
    private void initListeners() {
        ImageView trajetButton = (ImageView) findViewById(R.id.home_trajet_button);
        ImageView controlButton = (ImageView) findViewById(R.id.home_control_button);
        final ImageView contactButton = (ImageView) findViewById(R.id.home_contact_button);
        ImageView feuxButton = (ImageView) findViewById(R.id.home_feux_button);

        // Inside the anonymous listeners, this refers to the listener, so the activity is captured
        // here to build the intents.
        final Home2Activity self = this;

        if (null != trajetButton) {
            trajetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(self, PathHomeActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (null != controlButton) {
            controlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(self, DeviceControlActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (null != contactButton) {
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so a contacts broadcast that arrives later changes the
                    // target without rewiring the listener.
                    if (hasContacts) {
                        Intent intent = new Intent(self, ContactManageContactActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(self, ContactHomeActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        if (null != feuxButton) {
            feuxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(self, LightDetailActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Builds the list of permissions worth requesting. If that list is empty, it fakes an
     * all-granted result so checkBle runs. Example: READ_CONTACTS denied with no rationale and
     * everything else granted. On the second pass it is not added, the list is empty, and
     * Bluetooth setup still goes ahead.
     */
    protected void checkPermissions() {
        List<String> permissionsMissing = new ArrayList<String>();

        for (String perm : REQUIRED_SDK_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                // The first pass asks for every missing permission. Later passes keep only those
                // for which the system would show a rationale.
                boolean ask = firstPermissionAsk;
                if (!ask) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From Android M onward the activity's own method is called; older
                        // versions go through ActivityCompat.
                        ask = shouldShowRequestPermissionRationale(perm);
                    } else {
                        ask = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                    }
                }
                Log.i(TAG, "Perm " + perm + " ask ? " + ask);
                if (ask) {
                    permissionsMissing.add(perm);
                }
            }
        }

        if (permissionsMissing.isEmpty()) {
            // The array is sized to the full list and filled with PERMISSION_GRANTED, so the AND
            // check in onRequestPermissionsResult passes.
            int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
        } else {
            // Cleared before the request is sent, so the next pass relies on rationales instead of
            // asking for everything.
            firstPermissionAsk = false;

            String[] permissionNames = permissionsMissing.toArray(new String[permissionsMissing.size()]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The user's answer arrives in onRequestPermissionsResult with the same request
                // code.
                requestPermissions(permissionNames, REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(this, permissionNames, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays 1 only when every permission was granted
        int permissionCheck = 1;
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                for (int grantResult : grantResults) {
                    // The flags are ANDed one by one. With results [GRANTED, GRANTED, DENIED] the
                    // value goes 1, 1, 0. An empty results array leaves it at 1, so checkBle still
                    // runs.
                    permissionCheck = permissionCheck & (grantResult == PackageManager.PERMISSION_GRANTED ? 1 : 0);
                }

                // Any denial skips checkBle, so the receiver stays unregistered until a later
                // onResume passes the check.
                if (permissionCheck != 0) {
                    checkBle();
                }
                break;
        }
    }

    /**
     * Returns true when at least one of the GPS or network providers is on. A provider whose check
     * throws counts as disabled, because its flag stays false.
     */
    private boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return (gps_enabled || network_enabled);
    }

    /**
     * Dialog getters return the fields that displayPopupDetectedKnownCosmo fills. Description,
     * rename and plus labels return null.
     */
    @Override
    public CharSequence getDialogTitle() {
        return dialogTitle;
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }

    @Override
    public CharSequence getDialogContent() {
        return dialogContent;
    }

    @Override
    public String getButton1Label() {
        return dialogBtn1;
    }

    @Override
    public String getButton2Label() {
        return dialogBtn2;
    }

    @Override
    public String getButton3Label() {
        return dialogBtn3;
    }

    @Override
    public String getRenameLabel() {
        return null;
    }

    @Override
    public String getButtonPlusLabel() {
        return null;
    }

    @Override
    public String getButton4Label() {
        return dialogBtn4;
    }

    @Override
    public void onButton1Action() {

    }

    /**
     * Opens the device connection screen while leaving the popup in place; onPause dismisses it
     * once the new screen covers this one.
     */
    @Override
    public void onButton2Action() {
        Intent intent = new Intent(this, CosmoBikeConnectionActivity.class);
        startActivity(intent);
    }

    /**
     * Paired with the cancel label. Clearing the field lets a later ready broadcast or service
     * connection open the popup again.
     */
    @Override
    public void onButton3Action() {
        cosmoDial.dismiss();
        cosmoDial = null;
    }

    @Override
    public void onButtonRenameAction() {

    }

    @Override
    public void onButtonPlusAction() {

    }

    @Override
    public void onButton4Action() {
        // Paired with the start label and opens the path screen. The popup is then dismissed by
        // onPause.
        Intent intent = new Intent(this, PathHomeActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the notice when any registered device with a known firmware differs from the latest
     * version. Bikes are compared with lastCosmoBikeVersion and the remote with
     * lastCosmoRemoteVersion. This is plain string inequality, not ordering. Example: bike 1 at
     * "1.0" with latest "1.1" shows it; a bike whose firmware has not been read yet is skipped.
     */
    private void checkNewVersion() {
        if ((cosmoBike1 != null && cosmoBike1.getFirmwareVersion() != null && !cosmoBike1.getFirmwareVersion().equals(lastCosmoBikeVersion))
                || (cosmoBike2 != null && cosmoBike2.getFirmwareVersion() != null && !cosmoBike2.getFirmwareVersion().equals(lastCosmoBikeVersion))
                || (cosmoRemote != null && cosmoRemote.getFirmwareVersion() != null && !cosmoRemote.getFirmwareVersion().equals(lastCosmoRemoteVersion))) {
            newVersionNotfication.setVisibility(View.VISIBLE);
        } else {
            newVersionNotfication.setVisibility(View.GONE);
        }
    }

    /**
     * Covers bikes that were already connected when the service bound. A new connection reaches
     * the popup through its ready broadcast.
     */
    private void detectCosmo() {
        if (cosmoBinder.isCosmoBike1Connected()
                || cosmoBinder.isCosmoBike2Connected()) {
            displayPopupDetectedKnownCosmo();
        }
    }

    /**
     * The null check keeps the popup from stacking when both bikes report ready. The content
     * includes the profile's position-light state as on or off.
     */
    private void displayPopupDetectedKnownCosmo() {
        if (cosmoDial == null) {
            dialogTitle = "";
            String positionLight =  getString(R.string.lights_details_global_parameter_positionlight);
            dialogContent = getString(R.string.devicefoundpopup_content,
                    profileBinder.isCosmoPositionLight() ? positionLight + " " + getString(R.string.devicefoundpopup_mode_on):
                            positionLight + " " + getString(R.string.devicefoundpopup_mode_off));
            dialogBtn1 = null;
            dialogBtn2 = null;
            dialogBtn3 = getString(R.string.devicefoundpopup_cancelbutton);
            dialogBtn4 = getString(R.string.devicefoundpopup_startbutton);

            cosmoDial = new CosmoDialog(this, this);
            cosmoDial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable and not closed by touching outside, so only button 3 or onPause
            // closes it.
            cosmoDial.setCancelable(false);
            cosmoDial.setCanceledOnTouchOutside(false);

            cosmoDial.show();
        }
    }

    /**
     * A slot with a Device and a stored MAC shows the profile's mode icon and the device name with
     * a mode suffix. Otherwise it shows a light icon opposite to the other slot's mode. For
     * example, if bike 2 is helmet, slot 1 shows the light seat icon. With no bikes, slot 1 shows
     * light helmet and slot 2 light seat.
     */
    private void manageCosmoModes() {
        if (cosmoBike1 != null
                && profileBinder.getCosmoBike1MacAddress() != null) {
            // Starts with the helmet suffix and is replaced by the seat suffix when the profile
            // says seat.
            String mode = " " + getString(R.string.lights_details_cosmo_helmet_mode);
            if (profileBinder.isCosmo1Helmet()) {
                cosmo1ModeImg.setImageResource(R.drawable.ic_casque);
            } else {
                cosmo1ModeImg.setImageResource(R.drawable.ic_selle);
                mode = " " + getString(R.string.lights_details_cosmo_seat_mode);
            }
            cosmo1Label.setText(cosmoBike1.getName() + mode);
        } else {
            if (profileBinder.getCosmoBike2MacAddress() != null) {
                if (profileBinder.isCosmo2Helmet())
                    cosmo1ModeImg.setImageResource(R.drawable.ic_selle_clair);
                else
                    cosmo1ModeImg.setImageResource(R.drawable.ic_casque_clair);
            } else {
                cosmo1ModeImg.setImageResource(R.drawable.ic_casque_clair);
            }
            cosmo1Label.setText(R.string.device_type_bike);
        }

        if (cosmoBike2 != null
                && profileBinder.getCosmoBike2MacAddress() != null) {
            String mode = " " + getString(R.string.lights_details_cosmo_helmet_mode);
            if (profileBinder.isCosmo2Helmet()) {
                cosmo2ModeImg.setImageResource(R.drawable.ic_casque);
            } else {
                cosmo2ModeImg.setImageResource(R.drawable.ic_selle);
                mode = " " + getString(R.string.lights_details_cosmo_seat_mode);
            }
            cosmo2Label.setText(cosmoBike2.getName() + mode);
        } else {
            if (profileBinder.getCosmoBike1MacAddress() != null) {
                if (profileBinder.isCosmo1Helmet())
                    cosmo2ModeImg.setImageResource(R.drawable.ic_selle_clair);
                else
                    cosmo2ModeImg.setImageResource(R.drawable.ic_casque_clair);
            } else {
                cosmo2ModeImg.setImageResource(R.drawable.ic_selle_clair);
            }
            cosmo2Label.setText(R.string.device_type_bike);
        }
    }

    @Override
    protected void onUserConnected() {
        // hasContacts is refreshed from the profile so the contact button picks the right screen
        // before any contacts broadcast arrives.
        hasContacts = profileBinder.getUserContacts().size() > 0;

        if (profileBinder.getCosmoBike1MacAddress() != null) {
            // The connected flag falls back to false while cosmoBinder is still null. The label
            // below shows disconnected either way until a service connection or ready broadcast
            // marks the slot connected.
            cosmoBike1 = new Device(profileBinder.getCosmoBike1Name(),
                    profileBinder.getCosmoBike1MacAddress(),
                    Device.DeviceType.COSMO_BIKE.name(),
                    cosmoBinder != null
                            && cosmoBinder.isCosmoBike1Connected());
            cosmo1ConnectionImg.setVisibility(View.INVISIBLE);
            cosmo1ConnectionLabel.setText(R.string.device_disconnected);
        } else {
            cosmoBike1 = null;
            cosmo1ConnectionImg.setVisibility(View.INVISIBLE);
            cosmo1ConnectionLabel.setText(R.string.device_not_registered);
        }

        if (profileBinder.getCosmoBike2MacAddress() != null) {
            cosmoBike2 = new Device(profileBinder.getCosmoBike2Name(),
                    profileBinder.getCosmoBike2MacAddress(),
                    Device.DeviceType.COSMO_BIKE.name(),
                    cosmoBinder != null
                            && cosmoBinder.isCosmoBike2Connected());
            cosmo2ConnectionImg.setVisibility(View.INVISIBLE);
            cosmo2ConnectionLabel.setText(R.string.device_disconnected);
        } else {
            cosmoBike2 = null;
            cosmo2ConnectionImg.setVisibility(View.INVISIBLE);
            cosmo2ConnectionLabel.setText(R.string.device_not_registered);
        }

        if (profileBinder.getCosmoRemoteMacAddress() != null) {
            cosmoRemote = new Device(profileBinder.getCosmoRemoteName(),
                    profileBinder.getCosmoRemoteMacAddress(),
                    Device.DeviceType.COSMO_REMOTE.name(),
                    cosmoRemoteBinder != null
                            && cosmoRemoteBinder.isConnected());
            remoteConnectionImg.setVisibility(View.INVISIBLE);
            // A registered remote gets the solid icon and its own name. An empty slot gets the
            // light icon and the generic remote label.
            remoteModeImg.setImageResource(R.drawable.ic_telecommande);
            remoteLabel.setText(cosmoRemote.getName());
            remoteConnectionLabel.setText(R.string.device_disconnected);
        } else {
            cosmoRemote = null;
            remoteConnectionImg.setVisibility(View.INVISIBLE);
            remoteModeImg.setImageResource(R.drawable.ic_telecommande_clair);
            remoteLabel.setText(R.string.device_type_remote);
            remoteConnectionLabel.setText(R.string.device_not_registered);
        }

        // Called last so it sees the Device objects just rebuilt for both bike slots.
        manageCosmoModes();
    }

    @Override
    protected void onCosmoBikeRestServiceConnection() {
        // Without a connected user no token exists, so nothing is requested. The replies come back
        // as broadcasts and reach the screen only while the receiver is registered.
        if (userConnected != null) {
            cosmoBikeRestBinder.userTracking(userConnected.getToken());
            cosmoBikeRestBinder.lastVersions(userConnected.getToken());
        }
    }

    /**
     * For each bike slot: if it is registered and not connected, connect by MAC; if it is already
     * connected, mark it and read its firmware; if it is unregistered and not connected, do
     * nothing. detectCosmo then raises the popup for bikes that were already connected.
     */
    @Override
    protected void onCosmoBikeServiceConnection() {
        if (!cosmoBinder.isCosmoBike1Connected()
                && cosmoBike1 != null) {
            cosmoBinder.connectCosmoBike1(cosmoBike1.getMacAddress());
        } else if (cosmoBinder.isCosmoBike1Connected()) {
            cosmo1ConnectionImg.setVisibility(View.VISIBLE);
            cosmo1ConnectionLabel.setText(R.string.device_connected);

            cosmoBinder.getCosmoBike1FirmwareVersion();
        }
        if (!cosmoBinder.isCosmoBike2Connected()
                && cosmoBike2 != null) {
            cosmoBinder.connectCosmoBike2(cosmoBike2.getMacAddress());
        } else if (cosmoBinder.isCosmoBike2Connected()) {
            cosmo2ConnectionImg.setVisibility(View.VISIBLE);
            cosmo2ConnectionLabel.setText(R.string.device_connected);

            cosmoBinder.getCosmoBike2FirmwareVersion();
        }
        detectCosmo();
    }

    @Override
    protected void onCosmoRemoteServiceConnection() {
        // Same connect-or-mark logic for the remote, but a remote alone never raises the popup.
        if (!cosmoRemoteBinder.isConnected()
                && cosmoRemote != null) {
            cosmoRemoteBinder.connect(cosmoRemote.getMacAddress());
        } else if (cosmoRemoteBinder.isConnected()) {
            remoteConnectionImg.setVisibility(View.VISIBLE);
            remoteConnectionLabel.setText(R.string.device_connected);

            cosmoRemoteBinder.getCosmoRemoteFirmwareVersion();
        }
    }

    /**
     * Every action handled in onReceive must also be added here, or it is never delivered to the
     * receiver.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(CosmoBikeRestService.USER_TRACKING_DATA);

        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE1_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION);

        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE2_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_FIRMWARE_VERSION);

        intentFilter.addAction(CosmoRestService.USER_CONTACTS_ACTION);

        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_FIRMWARE_VERSION_ACTION);

        intentFilter.addAction(CosmoBikeRestService.LAST_VERSIONS_ACTION);

        return intentFilter;
    }


}
