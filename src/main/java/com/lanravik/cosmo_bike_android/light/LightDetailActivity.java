/*
 * Shows the rider's paired bike lights (two slots at most) and one remote, and lets the rider
 * rename, remove, shut down, query and firmware-update them. onResume binds the profile service.
 * Its connection then binds the bike and remote BLE services and runs init. Those connections
 * build Device objects from the profile's stored addresses and draw a block per device. After
 * that, local broadcasts from the BLE and REST services drive all state changes. A firmware update
 * runs as a chain across calls: a tap switches the device to DFU and records dfuDevice; its
 * disconnect broadcast starts the download; the downloaded-file broadcast starts the DFU service;
 * and the DFU listener reconnects the device when it finishes.
 */
package com.lanravik.cosmo_bike_android.light;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.device.CosmoBikeConnectionActivity;
import com.lanravik.cosmo_bike_android.device.CosmoRemoteConnectionActivity;
import com.lanravik.cosmo_bike_android.dfu.DfuService;
import com.lanravik.cosmo_bike_android.model.Device;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.path.PathHomeActivity;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.lanravik.cosmo_bike_android.view.CosmoInfoDialog;
import com.lanravik.cosmo_bike_android.view.CosmoProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class LightDetailActivity extends AbstractNavActivity {

    private final static String TAG = LightDetailActivity.class.getSimpleName();

    /**
     * Mirrors the profile's position-light flag. It is set when the profile service connects, and
     * each tap writes the profile and the bike service together.
     */
    private ToggleButton sidelightToggle;
    /**
     * Each device layout holds at most one inflated block. Its visibility doubles as the "block
     * present" marker: the update helpers only touch a layout that is VISIBLE.
     */
    private LinearLayout cosmoBike1Layout;
    private LinearLayout cosmoBike2Layout;
    private LinearLayout cosmoRemoteLayout;
    /**
     * Both add buttons are looked up in init, so they stay null until the profile service has
     * connected. The canAdd methods then set their colour and listener.
     */
    private LinearLayout addCosmoBike;
    private LinearLayout addCosmoRemote;

    private ImageView infoHelpLight;

    /**
     * A single dialog shared by the firmware-update taps, the ready broadcasts and the DFU
     * listener. onPause dismisses it but keeps the reference, so later callbacks can still reach
     * it.
     */
    private CosmoProgressDialog progressDialog;

    /**
     * Each binder is set by its ServiceConnection and reset to null in onServiceDisconnected. Most
     * click handlers assume it is already set.
     */
    private ProfileService.LocalBinder profileBinder;
    private CosmoBikeBleService.LocalBinder cosmoBinder;
    private CosmoBikeRemoteBleService.LocalBinder cosmoRemoteBinder;

    /**
     * Each flag holds the result of bindService. It stops a second bind while one is active, and
     * tells onPause which connections to unbind.
     */
    private boolean shouldUnbindProfileService = false;
    private boolean shouldUnbindCosmoBikeBleService = false;
    private boolean shouldUnbindCosmoBikeRemoteBleService = false;

    /**
     * Taken from the profile service when it connects. Its token is sent with every REST request
     * made here.
     */
    private UserConnected userConnected;
    /**
     * Set when an update is requested and cleared once the downloaded file is handed to
     * updateFirmware. While it is set, that device's disconnect leads to its firmware download.
     */
    private Device dfuDevice;

    /**
     * A null slot means no device is paired there. canAddCosmo and canAddCosmoRemote read these
     * slots to enable or grey out the add buttons.
     */
    private Device cosmoBike1 = null;
    private Device cosmoBike2 = null;
    private Device cosmoRemote = null;

    private boolean deviceOnEdit = false;
    /**
     * True means helmet mode. The flags live on the activity rather than on the Device, because a
     * READY broadcast replaces the Device object and the rebuilt block reads its radio state from
     * here.
     */
    private boolean cosmoBike1Helmet = false;
    private boolean cosmoBike2Helmet = false;

    /**
     * Shared between a rename tap and the later READY broadcast. newName is the text entered;
     * currentName is the name before the edit. The READY branches clear both. While a remote
     * rename is pending, the remote disconnect message uses currentName.
     */
    private String newName = null;
    private String currentName = null;

    /**
     * Each flag marks which device has a rename waiting to be written to the profile when that
     * device next reports READY.
     */
    private boolean changeCosmoBike1Name = false;
    private boolean changeCosmoBike2Name = false;
    private boolean changeCosmoRemoteName = false;

    /**
     * Latest versions reported by the REST service. They stay null until LAST_VERSIONS_ACTION
     * arrives, and while either is null or empty no update is offered for that device type.
     */
    private String lastCosmoBikeVersion = null;
    private String lastCosmoRemoteVersion = null;

    /**
     * Handlers created with the activity, so delayed runnables posted to them run on the main
     * thread that constructs activities.
     */
    private Handler progressDialogHandler = new Handler();
    /**
     * Used only to end the two-second scan in updateFirmware and then start the DFU service.
     */
    private Handler dfuHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_detail);

        // The toggle's checked state is read after the click has already flipped it. Checked
        // therefore means the rider just switched the position light on.
        sidelightToggle = (ToggleButton) findViewById(R.id.light_detail_sidelight_toggle);
        sidelightToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sidelightToggle.isChecked()) {
                    // Both binders must already be bound. The profile keeps the setting and the
                    // bike service sends the command to the lights.
                    profileBinder.setCosmoPositionLight(true);
                    cosmoBinder.positionLightOn();
                } else {
                    profileBinder.setCosmoPositionLight(false);
                    cosmoBinder.positionLightOff();
                }
            }

        });

        cosmoBike1Layout = (LinearLayout) findViewById(R.id.light_detail_cosmo_bike1);
        // Blocks stay hidden until the service connections have read the paired devices. Hiding
        // them here also gives the update helpers their "no block" state.
        cosmoBike1Layout.setVisibility(View.GONE);

        cosmoBike2Layout = (LinearLayout) findViewById(R.id.light_detail_cosmo_bike2);
        cosmoBike2Layout.setVisibility(View.GONE);

        cosmoRemoteLayout = (LinearLayout) findViewById(R.id.light_detail_cosmo_remote);
        cosmoRemoteLayout.setVisibility(View.GONE);

        infoHelpLight = (ImageView) findViewById(R.id.light_help_info);
        infoHelpLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help dialog takes a list of lines; this one shows a single string.
                List<String> infos = new ArrayList<String>();
                infos.add(getString(R.string.lights_info_help_popup));
                CosmoInfoDialog infoDialog = new CosmoInfoDialog(LightDetailActivity.this, infos);
                infoDialog.show();
            }
        });
    }

    /**
     * Runs each time the profile service connects, because it reads the signal-light mode from
     * profileBinder. It also wires the session button and finds the add buttons that canAddCosmo
     * and canAddCosmoRemote later configure.
     */
    private void init() {
        final RadioButton modeTurnAuto = (RadioButton) findViewById(R.id.light_detail_mode_turn_auto);
        final RadioButton modeRemote = (RadioButton) findViewById(R.id.light_detail_mode_remote);
        boolean signalAutoMode = profileBinder.isCosmoSignalLightAuto();
        modeTurnAuto.setChecked(signalAutoMode);
        // The two radio buttons are set as a pair from one boolean, so exactly one starts checked.
        modeRemote.setChecked(!signalAutoMode);
        modeTurnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener unchecks its partner by hand, and writes the profile only when the
                // tap leaves this button checked.
                if (((RadioButton) v).isChecked()) {
                    modeRemote.setChecked(false);
                    profileBinder.setCosmoSignalLightAuto(true);
                }
            }
        });
        modeRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((RadioButton) v).isChecked()) {
                    modeTurnAuto.setChecked(false);
                    profileBinder.setCosmoSignalLightAuto(false);
                }
            }
        });

        // Starting a session just opens the path screen; nothing on this screen changes.
        LinearLayout startSessionButton = (LinearLayout) findViewById(R.id.light_detail_start_session);
        startSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LightDetailActivity.this, PathHomeActivity.class));
            }
        });
        addCosmoBike = (LinearLayout) findViewById(R.id.light_detail_add_cos);
        addCosmoRemote = (LinearLayout) findViewById(R.id.light_detail_add_rem);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // The receiver is registered before the profile bind starts. READY, battery and version
        // broadcasts triggered by the bind chain therefore reach onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());

        if (!shouldUnbindProfileService) {
            // If bindService returns false, the flag stays false, so the next onResume tries the
            // bind again and onPause does not unbind.
            shouldUnbindProfileService = bindService(new Intent(LightDetailActivity.this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The DFU progress listener is registered only while the screen is resumed. Progress sent
        // while paused does not reach the dialog.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {

        // Every registration made in onResume or by the bind chain is undone here. The three flags
        // are reset so the next onResume repeats the whole bind chain and rebuilds the blocks.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }
        if (shouldUnbindCosmoBikeRemoteBleService) {
            unbindService(deviceRemoteBleServiceConnection);
            shouldUnbindCosmoBikeRemoteBleService = false;
        }

        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);

        // The dialog is dismissed on pause but the field is not cleared, so null checks elsewhere
        // still see the old dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onCosmoBikeRestServiceConnection() {
        // Requests the latest bike and remote versions, and needs userConnected to be set already.
        // The answer is handled in the LAST_VERSIONS_ACTION branch of the receiver, which fills
        // lastCosmoBikeVersion and lastCosmoRemoteVersion.
        cosmoBikeRestBinder.lastVersions(userConnected.getToken());
    }

    /**
     * Inflates one bike block into cosmoBikeLayout, fills it from device, and wires its buttons.
     * Every listener compares the captured device with cosmoBike1 and cosmoBike2 at click time, so
     * the action goes to whichever slot holds an equal device. A device in neither slot makes most
     * buttons do nothing. The caller must pass an empty layout; reinitBikeDevice clears it first.
     */
    private void addCosmoBike(final Device device, final LinearLayout cosmoBikeLayout) {

        // Creation of a new device bloc
        final View view = getLayoutInflater().inflate(R.layout.light_detail_cosmo_bloc, cosmoBikeLayout, false);

        // Battery champ
        TextView battery = (TextView) view.findViewById(R.id.light_detail_cosmo_bloc_batterie);
        // -1 marks an unknown battery level, the same default the battery broadcast uses when its
        // extra is missing. For example, 57 shows as "57%" and -1 shows as "--%".
        if (device.getBattery() != -1) {
            battery.setText(device.getBattery() + "%");
        } else {
            battery.setText("--%");
        }

        // Name champ
        TextView name = (TextView) view.findViewById(R.id.light_detail_cosmo_bloc_name);
        name.setText(device.getName());

        // Connected champ
        TextView connected = (TextView) view.findViewById(R.id.light_detail_device_bloc_connected);
        connected.setText(device.isConnected() ? getString(R.string.device_connected) : getString(R.string.device_disconnected));

        // RadioButton
        final RadioButton helmetButton = (RadioButton) view.findViewById(R.id.light_detail_helmet_mode_button);
        final RadioButton seatButton= (RadioButton) view.findViewById(R.id.light_detail_seat_mode_button);

        // The radio state comes from the activity's helmet flags. A device equal to neither slot
        // leaves both buttons unchecked.
        if (device.equals(cosmoBike1)) {
        	helmetButton.setChecked(cosmoBike1Helmet);
        	seatButton.setChecked(!cosmoBike1Helmet);
        } else if (device.equals(cosmoBike2)) {
        	helmetButton.setChecked(cosmoBike2Helmet);
        	seatButton.setChecked(!cosmoBike2Helmet);
        }
        
        // helmet button click
        helmetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are unchecked in pairs by hand. The mode is sent to the bike and
                // also stored in the slot flag, so a block rebuilt after READY shows the same
                // choice.
                if (((RadioButton) v).isChecked()) {
                	seatButton.setChecked(false);
                	// change mode for right bike
                	if (device.equals(cosmoBike1)) {
                		cosmoBinder.setCosmoBike1Mode(true);
                		cosmoBike1Helmet = true;
                	} else if (device.equals(cosmoBike2)) {
                		cosmoBinder.setCosmoBike2Mode(true);
                		cosmoBike2Helmet = true;
                	}
                }
            }
        });

        // seat button click
        seatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((RadioButton) v).isChecked()) {
                	helmetButton.setChecked(false);
                	// change mode for right bike
                	if (device.equals(cosmoBike1)) {
                		cosmoBinder.setCosmoBike1Mode(false);
                		cosmoBike1Helmet = false;
                	} else if (device.equals(cosmoBike2)) {
                		cosmoBinder.setCosmoBike2Mode(false);
                		cosmoBike2Helmet = false;
                	}
                }
            }
        });
        
        // Name rename actions
        final ImageView renameDevice = (ImageView) view.findViewById(R.id.light_detail_cosmo_bloc_edit);
        renameDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up in this block on every tap. The icon toggles: a visible
                // name means the tap starts editing, otherwise it saves.
                TextView name = (TextView) view.findViewById(R.id.light_detail_cosmo_bloc_name);
                EditText editName = (EditText) view.findViewById(R.id.light_detail_cosmo_bloc_name_edit);

                //start editing the name
                if (name.getVisibility() == View.VISIBLE) {
                    renameDevice.setImageResource(R.drawable.ic_check_black_24dp);
                    name.setVisibility(View.GONE);
                    editName.setVisibility(View.VISIBLE);
                    editName.setText(name.getText());
                    deviceOnEdit = true;
                }

                //save the new name
                else {
                    renameDevice.setImageResource(R.drawable.ic_edit_black_24dp);
                    editName.clearFocus();
                    editName.setVisibility(View.GONE);
                    name.setText(editName.getText());
                    name.setVisibility(View.VISIBLE);
                    // The new name shows at once but reaches the profile only later. For example,
                    // editing "Trail" to "Road" sets currentName "Trail", newName "Road" and
                    // changeCosmoBike1Name true, and sends the rename. The next DEVICE_BIKE1_READY
                    // stores "Road" through profileBinder.connectCosmoBike1 and clears all three.
                    newName = editName.getText().toString();
                    if (device.equals(cosmoBike1)) {
                        currentName = cosmoBike1.getName();
                        changeCosmoBike1Name = true;
                        cosmoBinder.renameCosmoBike1(newName);
                    } else if (device.equals(cosmoBike2)) {
                        currentName = cosmoBike2.getName();
                        changeCosmoBike2Name = true;
                        cosmoBinder.renameCosmoBike2(newName);
                    }
                    deviceOnEdit = false;
                }
            }
        });

        // Remove action
        ImageView remove = (ImageView) view.findViewById(R.id.light_detail_remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freeing the slot lets canAddCosmo enable the add button again. The block goes
                // too, so a bike added to this slot later gets the only block.
                cosmoBikeLayout.removeAllViews();
                cosmoBikeLayout.setVisibility(View.GONE);

                // Removal clears the slot and disconnects the bike in both the profile and the BLE
                // service. The later DEVICE_BIKE1_DISCONNECTED then finds a null slot, which tells
                // the remote to drop that bike.
                if (device.equals(cosmoBike1)) {
                    cosmoBike1 = null;
                    profileBinder.disconnectCosmoBike1();
                    cosmoBinder.disconnectCosmoBike1();
                } else if (device.equals(cosmoBike2)) {
                    cosmoBike2 = null;
                    profileBinder.disconnectCosmoBike2();
                    cosmoBinder.disconnectCosmoBike2();
                }
                canAddCosmo();
            }
        });

        // update firmware actions
        final ImageView updateCosmoImg = view.findViewById(R.id.light_detail_softupdate_device);
        final TextView updateCosmoText = view.findViewById(R.id.light_detail_softupdate_device_text);

        // An update is offered only when both versions are known and differ as strings. For
        // example, firmware "1.2" with latest "1.3" shows the icon. "1.3" against "1.3" hides it,
        // and so does an empty firmware version. Because the test is plain string equality, "1.3"
        // and "1.3.0" count as different.
        if (TextUtils.isEmpty(device.getFirmwareVersion()) || TextUtils.isEmpty(lastCosmoBikeVersion) || device.getFirmwareVersion().equals(lastCosmoBikeVersion)) {
            updateCosmoImg.setVisibility(View.GONE);
            updateCosmoText.setText(R.string.lights_details_cosmo_soft_update_ok);
        } else {
            updateCosmoImg.setVisibility(View.VISIBLE);
            updateCosmoText.setText(R.string.lights_details_cosmo_soft_update);
        }
        updateCosmoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Works only while the bike is connected. The dialog is tied to the bike's MAC
                // address, which lets reinitBikeDevice close only its own dialog. The bike is
                // switched to DFU and disconnected, and dfuDevice makes the receiver turn that
                // disconnect into the firmware download.
                if (device.equals(cosmoBike1) && cosmoBinder.isCosmoBike1Connected()) {
                    progressDialog = new CosmoProgressDialog(LightDetailActivity.this, device.getMacAddress(), R.string.lights_details_popup_update_title, 0);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    cosmoBinder.switchCosmoBike1ToDfu();
                    cosmoBinder.disconnectCosmoBike1();
                    dfuDevice = device;
                } else if (device.equals(cosmoBike2) && cosmoBinder.isCosmoBike2Connected()) {
                    progressDialog = new CosmoProgressDialog(LightDetailActivity.this, device.getMacAddress(), R.string.lights_details_popup_update_title, 0);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    cosmoBinder.switchCosmoBike2ToDfu();
                    cosmoBinder.disconnectCosmoBike2();
                    dfuDevice = device;
                }
            }
        });

        // Shutdown actions
        ImageView shutDownDevice = (ImageView) view.findViewById(R.id.light_detail_shutdown_device);
        shutDownDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the bike in the matching slot is shut down; a device in neither slot does
                // nothing.
                if (device.equals(cosmoBike1)) {
                    cosmoBinder.shutdownCosmoBike1();
                } else if (device.equals(cosmoBike2)) {
                    cosmoBinder.shutdownCosmoBike2();
                }
            }
        });

        // Info actions
        ImageView infoDevice = (ImageView) view.findViewById(R.id.light_detail_info);
        infoDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the firmware version is unknown, both versions are requested. The answers
                // arrive later by broadcast, so this dialog still shows the old values and a
                // second tap shows the new ones.
                if (TextUtils.isEmpty(device.getFirmwareVersion())) {
                    if (device.equals(cosmoBike1)) {
                        cosmoBinder.getCosmoBike1HardwareVersion();
                        cosmoBinder.getCosmoBike1FirmwareVersion();
                    } else if (device.equals(cosmoBike2)) {
                        cosmoBinder.getCosmoBike2HardwareVersion();
                        cosmoBinder.getCosmoBike2FirmwareVersion();
                    }
                }

                List<String> infos = new ArrayList<String>();
                infos.add(getString(R.string.lights_details_popup_device_info_fw) + FormatUtils.formatPossibleNullStringValueWithSpace(device.getFirmwareVersion()));
                infos.add(getString(R.string.lights_details_popup_device_info_hw) + FormatUtils.formatPossibleNullStringValueWithSpace(device.getHardwareVersion()));
                infos.add(getString(R.string.lights_details_popup_device_info_manufacturer));
                infos.add(getString(R.string.lights_details_popup_device_info_mac_address) + FormatUtils.formatPossibleNullStringValueWithSpace(device.getMacAddress()));

                CosmoInfoDialog infoDialog = new CosmoInfoDialog(LightDetailActivity.this, 0, infos);
                infoDialog.show();
            }
        });
        // Add the new block
        cosmoBikeLayout.addView(view);
        cosmoBikeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the remote's block the same way addCosmoBike builds a bike block, reading the
     * cosmoRemote field instead of a parameter.
     */
    private void addCosmoRemote() {

        // Builds only when a remote is paired and no block is shown. Repeated calls therefore
        // never stack two blocks; reinitRemoteDevice clears and hides the layout before calling.
        if (cosmoRemote != null && cosmoRemoteLayout.getVisibility() == View.GONE) {
            // Creation of a new Remote
            final View view = getLayoutInflater().inflate(R.layout.light_detail_remote_bloc, cosmoRemoteLayout, false);

            // Name champ
            TextView name = (TextView) view.findViewById(R.id.light_detail_remote_bloc_name);
            name.setText(cosmoRemote.getName());

            // Connected champ
            TextView connected = (TextView) view.findViewById(R.id.light_detail_device_bloc_connected);
            connected.setText(cosmoRemote.isConnected() ? getString(R.string.device_connected) : getString(R.string.device_disconnected));

            // Name rename actions
            final ImageView renameDevice = (ImageView) view.findViewById(R.id.light_detail_remote_bloc_edit);
            renameDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView name = (TextView) view.findViewById(R.id.light_detail_remote_bloc_name);
                    EditText editName = (EditText) view.findViewById(R.id.light_detail_remote_bloc_name_edit);
                    // start editing the name
                    if (name.getVisibility() == View.VISIBLE) {
                        renameDevice.setImageResource(R.drawable.ic_check_black_24dp);
                        name.setVisibility(View.GONE);
                        editName.setVisibility(View.VISIBLE);
                        editName.setText(name.getText());
                        deviceOnEdit = true;
                    }

                    //save the new name
                    else {
                        renameDevice.setImageResource(R.drawable.ic_edit_black_24dp);
                        editName.clearFocus();
                        editName.setVisibility(View.GONE);
                        name.setText(editName.getText());
                        name.setVisibility(View.VISIBLE);
                        // Saving a remote name works like a bike rename, but also sets cosmoRemote
                        // to null. DEVICEREMOTE_READY recreates it from the profile with the
                        // stored name. Until then, the update and info buttons check for null and
                        // do nothing.
                        changeCosmoRemoteName = true;
                        currentName = cosmoRemote.getName();
                        newName = editName.getText().toString();
                        cosmoRemoteBinder.renameCosmoRemote(newName);
                        cosmoRemote = null;
                        deviceOnEdit = false;
                    }
                }
            });

            // Remove action
            ImageView remove = (ImageView) view.findViewById(R.id.light_detail_remove);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the remote also marks both bikes as unregistered in the profile. A
                    // remote paired later then receives the bike addresses again through
                    // registerCosmoBikeInRemote.
                    cosmoRemote = null;
                    cosmoRemoteLayout.removeAllViews();
                    cosmoRemoteLayout.setVisibility(View.GONE);
                    profileBinder.unregisterCosmoBike1();
                    profileBinder.unregisterCosmoBike2();
                    profileBinder.disconnectCosmoRemote();
                    cosmoRemoteBinder.removeCosmoRemote();
                    canAddCosmoRemote();
                }
            });

            // update firmware actions
            final ImageView updateRemoteImg = view.findViewById(R.id.light_detail_softupdate_device);
            final TextView updateRemoteText = view.findViewById(R.id.light_detail_softupdate_device_text);

            // Same offer rule as the bike block, compared against lastCosmoRemoteVersion.
            if (TextUtils.isEmpty(cosmoRemote.getFirmwareVersion()) || TextUtils.isEmpty(lastCosmoRemoteVersion) || cosmoRemote.getFirmwareVersion().equals(lastCosmoRemoteVersion)) {
                updateRemoteImg.setVisibility(View.GONE);
                updateRemoteText.setText(R.string.lights_details_remote_soft_update_ok);
            } else {
                updateRemoteImg.setVisibility(View.VISIBLE);
                updateRemoteText.setText(R.string.lights_details_remote_soft_update);
            }
            updateRemoteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // dfuDevice remembers the remote, so its disconnect leads to the remote
                    // firmware download. While a rename is pending cosmoRemote is null, and the
                    // tap does nothing.
                    if (cosmoRemote != null && cosmoRemoteBinder.isConnected()) {
                        progressDialog = new CosmoProgressDialog(LightDetailActivity.this, cosmoRemote.getMacAddress(), R.string.lights_details_popup_update_title, 0);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        // Unlike the bike path, no explicit disconnect is called here. The
                        // download waits for the remote's own disconnect or link-loss broadcast,
                        // which the receiver routes by dfuDevice.
                        cosmoRemoteBinder.switchToDfuMode();
                        dfuDevice = cosmoRemote;
                    }
                }
            });

            // Shutdown actions
            ImageView shutDownDevice = (ImageView) view.findViewById(R.id.light_detail_shutdown_device);
            shutDownDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shutdown needs cosmoRemoteBinder to be bound. It does not check cosmoRemote.
                    cosmoRemoteBinder.shutdownCosmoRemote();
                }
            });

            // Info actions
            ImageView infoDevice = (ImageView) view.findViewById(R.id.light_detail_info);
            infoDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // cosmoRemote is null while a rename waits for the remote's ready event.
                    if (cosmoRemote == null) {
                        return;
                    }
                    // A firmware version still unknown triggers both version queries. Their
                    // answers show only on a later tap, as in the bike info dialog.
                    if (TextUtils.isEmpty(cosmoRemote.getFirmwareVersion())) {
                        cosmoRemoteBinder.getCosmoRemoteHardwareVersion();
                        cosmoRemoteBinder.getCosmoRemoteFirmwareVersion();
                    }

                    List<String> infos = new ArrayList<String>();
                    infos.add(getString(R.string.lights_details_popup_device_info_fw) + FormatUtils.formatPossibleNullStringValueWithSpace(cosmoRemote.getFirmwareVersion()));
                    infos.add(getString(R.string.lights_details_popup_device_info_hw) + FormatUtils.formatPossibleNullStringValueWithSpace(cosmoRemote.getHardwareVersion()));
                    infos.add(getString(R.string.lights_details_popup_device_info_manufacturer));
                    infos.add(getString(R.string.lights_details_popup_device_info_mac_address) + FormatUtils.formatPossibleNullStringValueWithSpace(cosmoRemote.getMacAddress()));

                    CosmoInfoDialog infoDialog = new CosmoInfoDialog(LightDetailActivity.this, 0, infos);
                    infoDialog.show();
                }
            });

            // add the new bloc
            cosmoRemoteLayout.addView(view);
            cosmoRemoteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * At most two bikes are allowed. The add button is greyed and loses its listener only when
     * both slots are filled, so freeing either slot enables it again.
     */
    private void canAddCosmo() {
        // condition to have two cosmo bikes maximum
        if (cosmoBike1 != null && cosmoBike2 != null) {
            deactivateAddCosmoButton();
        } else {
            activateAddCosmoButton();
        }
    }

    private void activateAddCosmoButton() {
        // Each call sets a fresh listener, replacing any earlier one. Repeated calls from the
        // receiver therefore leave a single listener.
        addCosmoBike.setBackgroundColor(Color.WHITE);
        addCosmoBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LightDetailActivity.this, CosmoBikeConnectionActivity.class));
            }
        });
    }

    private void deactivateAddCosmoButton() {
        addCosmoBike.setBackgroundColor(Color.GRAY);
        addCosmoBike.setOnClickListener(null);
    }

    /**
     * At most one remote is allowed. Any non-null cosmoRemote greys the button, and a null one
     * enables it.
     */
    private void canAddCosmoRemote() {
        // condition to have one cosmo remote maximum
        if (cosmoRemote != null) {
            deactivateAddCosmoRemoteButton();
        } else {
            activateAddCosmoRemoteButton();
        }
    }

    private void activateAddCosmoRemoteButton() {
        addCosmoRemote.setBackgroundColor(Color.WHITE);
        addCosmoRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LightDetailActivity.this, CosmoRemoteConnectionActivity.class));
            }
        });
    }

    private void deactivateAddCosmoRemoteButton() {
        addCosmoRemote.setBackgroundColor(Color.GRAY);
        addCosmoRemote.setOnClickListener(null);
    }

    /**
     * Writes the level into an existing block and does nothing when the block is hidden.
     * runOnUiThread runs at once when already on the main thread and otherwise posts, so callers
     * may be on any thread.
     */
    private void updateBatteryDevice(final LinearLayout deviceLayout, final int batteryValue) {

        // Received battery level for the device
        if (deviceLayout.getVisibility() == View.VISIBLE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The block is found by its root id inside the slot layout. This relies on the
                    // slot holding exactly one bike block.
                    View view = deviceLayout.findViewById(R.id.light_detail_cosmo_bloc);
                    // Battery champ
                    TextView battery = (TextView) view.findViewById(R.id.light_detail_cosmo_bloc_batterie);
                    battery.setText(batteryValue + "%");
                }
            });
        }
    }

    /**
     * mode true checks the helmet button, false the seat button. The stored flags are not touched
     * here; the receiver sets them before calling.
     */
    private void updateModeDevice(final LinearLayout deviceLayout, final boolean mode) {

        // Received mode for the device
        if (deviceLayout.getVisibility() == View.VISIBLE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = deviceLayout.findViewById(R.id.light_detail_cosmo_bloc);
                    // RadioButton
                    RadioButton helmetButton = (RadioButton) view.findViewById(R.id.light_detail_helmet_mode_button);
                    RadioButton seatButton = (RadioButton) view.findViewById(R.id.light_detail_seat_mode_button);

                    helmetButton.setChecked(mode);
                    seatButton.setChecked(!mode);
                }
            });
        }
    }

    /**
     * Refreshes the update offer on every visible block. The receiver calls it when a device's
     * firmware version or the latest versions arrive, because either can change the comparison.
     */
    private void updateFirmwareUpdate() {
        // compare firmware version and cloud version
        if (cosmoBike1 != null && cosmoBike1Layout.getVisibility() == View.VISIBLE) {
            updateLayoutFirmwareUpdate(cosmoBike1Layout, cosmoBike1, true, lastCosmoBikeVersion);
        }
        if (cosmoBike2 != null && cosmoBike2Layout.getVisibility() == View.VISIBLE) {
            updateLayoutFirmwareUpdate(cosmoBike2Layout, cosmoBike2, true, lastCosmoBikeVersion);
        }
        if (cosmoRemote != null && cosmoRemoteLayout.getVisibility() == View.VISIBLE) {
            updateLayoutFirmwareUpdate(cosmoRemoteLayout, cosmoRemote, false, lastCosmoRemoteVersion);
        }
    }

    /**
     * The offer rule is the same as in addCosmoBike. isBike picks the bike or remote wording. For
     * example, remote firmware "2.0" with lastVersion "2.1" shows the icon with the remote update
     * text.
     */
    private void updateLayoutFirmwareUpdate(LinearLayout layout, Device device, boolean isBike, String lastVersion) {
        final ImageView update = layout.findViewById(R.id.light_detail_softupdate_device);
        final TextView updateText = layout.findViewById(R.id.light_detail_softupdate_device_text);
        if (TextUtils.isEmpty(device.getFirmwareVersion()) || TextUtils.isEmpty(lastVersion) || device.getFirmwareVersion().equals(lastVersion)) {
            update.setVisibility(View.GONE);
            if (isBike) {
                updateText.setText(R.string.lights_details_cosmo_soft_update_ok);
            } else {
                updateText.setText(R.string.lights_details_remote_soft_update_ok);
            }
        } else {
            update.setVisibility(View.VISIBLE);
            if (isBike) {
                updateText.setText(R.string.lights_details_cosmo_soft_update);
            } else {
                updateText.setText(R.string.lights_details_remote_soft_update);
            }
        }
    }

    /**
     * Changes only the connected label of a shown bike block. Battery, name and mode stay as they
     * are.
     */
    private void updateConnectionStateDevice(final LinearLayout deviceLayout, final boolean state) {
        // Received connection state for the device
        if (deviceLayout.getVisibility() == View.VISIBLE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = deviceLayout.findViewById(R.id.light_detail_cosmo_bloc);
                    // Connected champ
                    TextView connected = (TextView) view.findViewById(R.id.light_detail_device_bloc_connected);
                    connected.setText(state ? getString(R.string.device_connected) : getString(R.string.device_disconnected));
                }
            });
        }
    }

    /**
     * The remote's block has its own root id, so it needs this separate variant of the label
     * update.
     */
    private void updateConnectionStateRemote(final boolean state) {
        // Received connection state for the device
        if (cosmoRemoteLayout.getVisibility() == View.VISIBLE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = cosmoRemoteLayout.findViewById(R.id.light_detail_remote_bloc);
                    // Connected champ
                    TextView connected = (TextView) view.findViewById(R.id.light_detail_device_bloc_connected);
                    connected.setText(state ? getString(R.string.device_connected) : getString(R.string.device_disconnected));
                }
            });
        }
    }

    /**
     * Rebuilds a bike block from scratch so every field, including the update offer, reflects the
     * given device. A hidden layout just gets the new block. The dialog is dismissed only if it
     * was opened for this device's MAC, so a DFU dialog for another device stays up.
     */
    private void reinitBikeDevice(final LinearLayout deviceLayout, final Device device) {
        if (deviceLayout.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceLayout.removeAllViews();
                    deviceLayout.setVisibility(View.GONE);
                    addCosmoBike(device, deviceLayout);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addCosmoBike(device, deviceLayout);
                }
            });
        }
        // This check runs right away, while the rebuild itself may still be waiting on the UI
        // thread.
        if (progressDialog != null && progressDialog.isProgressIdentified(device.getMacAddress())) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds the remote block from the cosmoRemote field. Both callers set cosmoRemote before
     * calling, which the MAC address check below needs.
     */
    private void reinitRemoteDevice() {
        if (cosmoRemoteLayout.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cosmoRemoteLayout.removeAllViews();
                    cosmoRemoteLayout.setVisibility(View.GONE);
                    addCosmoRemote();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addCosmoRemote();
                }
            });
        }
        if (progressDialog != null && progressDialog.isProgressIdentified(cosmoRemote.getMacAddress())) {
            progressDialog.dismiss();
        }
    }

    /**
     * When the remote is connected, sends it the MAC address of each paired bike the profile has
     * not yet marked registered, and marks it. Returns true if anything was sent. For example, if
     * bike 1 was registered earlier and bike 2 is new, only bike 2's address is sent and the
     * result is true. When both are already registered, or the remote is not connected, it returns
     * false.
     */
    private boolean registerCosmoBikeInRemote() {
        // Register cosmo bikes in cosmo remote
        if (cosmoRemoteBinder != null && cosmoRemoteBinder.isConnected()) {

            boolean cosmo1Registered = false;
            boolean cosmo2Registered = false;

            if (cosmoBike1 != null && !profileBinder.isCosmoBike1Registered()) {
                // The profile flag is set before the address is sent. Each bike is therefore sent
                // at most once until the remote is removed, which clears the flags.
                profileBinder.registerCosmoBike1();
                cosmo1Registered = true;
            }
            if (cosmoBike2 != null && !profileBinder.isCosmoBike2Registered()) {
                profileBinder.registerCosmoBike2();
                cosmo2Registered = true;
            }

            // One bike yields a single-address message, two bikes a combined one. With no new bike
            // nothing is sent.
            if (cosmo1Registered && !cosmo2Registered) {
                cosmoRemoteBinder.sendCosmoBike1MacAddress(cosmoBike1.getMacAddress());
                return true;
            } else if (!cosmo1Registered && cosmo2Registered) {
                cosmoRemoteBinder.sendCosmoBike2MacAddress(cosmoBike2.getMacAddress());
                return true;
            } else if (cosmo1Registered && cosmo2Registered) {
                cosmoRemoteBinder.sendCosmoBikesMacAddress(cosmoBike1.getMacAddress(), cosmoBike2.getMacAddress());
                return true;
            }
        }
        return false;
    }

    // Rest soft download
    private void downloadSoftCosmoBike(Device device) {

        if (!TextUtils.isEmpty(device.getFirmwareVersion()) && !TextUtils.isEmpty(lastCosmoBikeVersion) && !device.getFirmwareVersion().equals(lastCosmoBikeVersion)) {
            cosmoBikeRestBinder.downloadCosmoBikeSoft(userConnected.getToken(), lastCosmoBikeVersion);
        }
    }

    /**
     * Same rule as downloadSoftCosmoBike, using the remote's latest version and download call.
     */
    private void downloadSoftCosmoRemote(Device device) {

        if (!TextUtils.isEmpty(device.getFirmwareVersion()) && !TextUtils.isEmpty(lastCosmoRemoteVersion) && !device.getFirmwareVersion().equals(lastCosmoRemoteVersion)) {
            cosmoBikeRestBinder.downloadCosmoRemoteSoft(userConnected.getToken(), lastCosmoRemoteVersion);
        }
    }

    /**
     * Starts a DFU transfer of the downloaded zip to device's DFU address. A null device, or no
     * file with that name in the app's private files directory, makes this a no-op.
     */
    private void updateFirmware(Device device, String softwareName) {

        File softWareFile = getFileStreamPath(softwareName);
        if (softWareFile != null) {
            if (softWareFile.exists() && device != null) {

                // The bond is kept, DFU is not forced, and packet receipt notifications are on
                // only below Android M, one every 10 packets. Buttonless switching into secure DFU
                // is allowed.
                final DfuServiceInitiator starter = new DfuServiceInitiator(device.getDfuAddress())
                        .setKeepBond(true)
                        .setForceDfu(false)
                        .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        .setPacketsReceiptNotificationsValue(10)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

                // On Android O and later, the DFU service's notification needs its channel to
                // exist before the service starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DfuServiceInitiator.createDfuNotificationChannel(LightDetailActivity.this);
                }

                starter.setZip(Uri.fromFile(softWareFile), softWareFile.getPath());

                final BluetoothLeScanner scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
                // A scan runs for two seconds with results ignored. Only when it stops does the
                // DFU service start, on the main-thread handler.
                scanner.startScan(leScanCallback);

                // scan briefly before starting the dfu service
                dfuHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanner.stopScan(leScanCallback);
                        starter.start(LightDetailActivity.this, DfuService.class);
                    }
                }, 2000);
            }
        }
    }

    /**
     * The scan callback ignores every result: the scan runs only for the window updateFirmware
     * sets.
     */
    private ScanCallback leScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    // Ble binder bike devices
    private final ServiceConnection deviceBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cosmoBinder = (CosmoBikeBleService.LocalBinder) binder;

            if (profileBinder.getCosmoBike1MacAddress() != null) {
                cosmoBike1 = new Device(profileBinder.getCosmoBike1Name(), profileBinder.getCosmoBike1MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike1Connected());
            }
            if (profileBinder.getCosmoBike2MacAddress() != null) {
                cosmoBike2 = new Device(profileBinder.getCosmoBike2Name(), profileBinder.getCosmoBike2MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike2Connected());
            }

            // A disconnected bike gets a connect request, whose READY broadcast later redraws it.
            // An already connected one is only asked for its mode.
            if (!cosmoBinder.isCosmoBike1Connected() && cosmoBike1 != null) {
                cosmoBinder.connectCosmoBike1(cosmoBike1.getMacAddress());
            } else if (cosmoBinder.isCosmoBike1Connected()) {
                cosmoBinder.getCosmoBike1Mode();
            }
            if (!cosmoBinder.isCosmoBike2Connected() && cosmoBike2 != null) {
                cosmoBinder.connectCosmoBike2(cosmoBike2.getMacAddress());
            } else if (cosmoBinder.isCosmoBike2Connected()) {
                cosmoBinder.getCosmoBike2Mode();
            }

            // A bike without a stored name gets no block until its READY broadcast.
            if (cosmoBike1 != null && cosmoBike1.getName() != null) {
                reinitBikeDevice(cosmoBike1Layout, cosmoBike1);
            }
            if (cosmoBike2 != null && cosmoBike2.getName() != null) {
                reinitBikeDevice(cosmoBike2Layout, cosmoBike2);
            }

            registerCosmoBikeInRemote();
            canAddCosmo();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoBinder = null;
        }
    };

    // Profile binder
    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        // Everything else hangs off this callback. Both BLE services are bound only after
        // profileBinder is set, because their callbacks read it at once. init also needs it.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            profileBinder = (ProfileService.LocalBinder) binder;

            if (!shouldUnbindCosmoBikeBleService) {
                shouldUnbindCosmoBikeBleService = bindService(new Intent(LightDetailActivity.this, CosmoBikeBleService.class), deviceBleServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Ble binder remote device
            if (!shouldUnbindCosmoBikeRemoteBleService) {
                shouldUnbindCosmoBikeRemoteBleService = bindService(new Intent(LightDetailActivity.this, CosmoBikeRemoteBleService.class), deviceRemoteBleServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // userConnected is taken before the REST version request needs its token.
            userConnected = profileBinder.getUserConnected();

            sidelightToggle.setChecked(profileBinder.isCosmoPositionLight());
            init();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            profileBinder = null;
        }
    };

    // Ble binder remote device
    private final ServiceConnection deviceRemoteBleServiceConnection = new ServiceConnection() {
        // Builds the remote slot from the profile and connects if needed. When the remote is
        // already connected, it either registers new bikes with it or, if nothing was sent, asks
        // for its versions.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cosmoRemoteBinder = (CosmoBikeRemoteBleService.LocalBinder) binder;

            if (profileBinder.getCosmoRemoteMacAddress() != null) {
                cosmoRemote = new Device(profileBinder.getCosmoRemoteName(), profileBinder.getCosmoRemoteMacAddress(), Device.DeviceType.COSMO_REMOTE.name(), cosmoRemoteBinder.isConnected());
            }

            if (!cosmoRemoteBinder.isConnected() && cosmoRemote != null) {
                cosmoRemoteBinder.connect(cosmoRemote.getMacAddress());
            }

            if (cosmoRemote != null) {
                reinitRemoteDevice();
            }
            // The button is greyed and then recomputed by canAddCosmoRemote, so the final state
            // follows whether cosmoRemote was set.
            deactivateAddCosmoRemoteButton();
            if (cosmoRemoteBinder.isConnected()) {
                if (!registerCosmoBikeInRemote()) {
                    cosmoRemoteBinder.getCosmoRemoteHardwareVersion();
                    cosmoRemoteBinder.getCosmoRemoteFirmwareVersion();
                }
            }
            canAddCosmoRemote();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoRemoteBinder = null;
        }
    };

    private IntentFilter broadcastUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE1_ACTION);

        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE2_ACTION);

        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION);

        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_HARDWARE_VERSION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_HARDWARE_VERSION);

        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_FIRMWARE_VERSION);

        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_HARDWARE_VERSION_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_FIRMWARE_VERSION_ACTION);

        intentFilter.addAction(CosmoBikeRestService.SOFT_FILE_DOWNLOADED_ACTION);
        intentFilter.addAction(CosmoBikeRestService.LAST_VERSIONS_ACTION);

        return intentFilter;
    }

    // Manage ble receive
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION.equals(action)) {

                // A pending rename is written to the profile here by reconnecting the stored
                // address with the new name. The Device built next then reads that new name.
                if (changeCosmoBike1Name) {
                    profileBinder.connectCosmoBike1(profileBinder.getCosmoBike1MacAddress(), newName);
                    newName = null;
                    currentName = null;
                    changeCosmoBike1Name = false;
                }
                // The slot gets a new Device on every READY. It carries over the helmet flag and
                // then asks the bike for its real mode, which arrives as MODE_BIKE1_ACTION.
                cosmoBike1 = new Device(profileBinder.getCosmoBike1Name(), profileBinder.getCosmoBike1MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike1Connected());
                cosmoBike1.setHelmetMode(cosmoBike1Helmet);
                cosmoBinder.getCosmoBike1Mode();
                reinitBikeDevice(cosmoBike1Layout, cosmoBike1);

                // Any dialog is closed, including one left from a DFU. After DFU completes, the
                // listener reconnects the bike and this READY ends the update screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (cosmoBike1 != null && cosmoBike1.getName() != null) {
                    showMessage(getString(R.string.lights_details_notif_title_connected), getString(R.string.lights_details_notif_text_connected, cosmoBike1.getName()));
                }

                registerCosmoBikeInRemote();
            } else if (CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action) || CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION.equals(action)) {

                // While dfuDevice is this bike, the disconnect that follows the switch to DFU starts
                // the firmware download instead of showing a disconnect message.
                if (dfuDevice != null && dfuDevice.equals(cosmoBike1)) {
                    downloadSoftCosmoBike(dfuDevice);
                } else if (cosmoBike1 != null && cosmoBike1.isConnected() && cosmoBike1.getName() != null) {
                    showMessage(getString(R.string.lights_details_notif_title_disconnected), getString(R.string.lights_details_notif_text_disconnected, cosmoBike1.getName()));
                    cosmoBike1.setConnected(false);
                    updateConnectionStateDevice(cosmoBike1Layout, false);
                } else if (CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action)) {
                    cosmoRemoteBinder.removeCosmoBike1();
                }

            } else if (CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION.equals(action)) {

                if (cosmoBike1 != null) {
                    // A missing extra gives -1, the unknown-level marker used by addCosmoBike.
                    cosmoBike1.setBattery(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1));
                    updateBatteryDevice(cosmoBike1Layout, cosmoBike1.getBattery());
                }

            } else if (CosmoBikeBleService.MODE_BIKE1_ACTION.equals(action)) {

                if (cosmoBike1 != null) {
                    // The mode answer also triggers the version queries, so versions are refreshed
                    // after every mode report.
                    cosmoBinder.getCosmoBike1FirmwareVersion();
                    cosmoBinder.getCosmoBike1HardwareVersion();
                    // A DATA value of 0 means helmet and any other value means seat. For example,
                    // 0 sets helmet true and 1 sets it false; a missing extra also counts as 0.
                    cosmoBike1.setHelmetMode(intent.getIntExtra(CosmoBikeBleService.DATA, 0) == 0);
                    cosmoBike1Helmet = cosmoBike1.getHelmetMode();
                    updateModeDevice(cosmoBike1Layout, cosmoBike1Helmet);
                }

            } else if (CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION.equals(action)) {

                // Same handling as bike 1: store the pending rename, rebuild the slot, query the
                // mode, redraw, close the dialog and register with the remote.
                if (changeCosmoBike2Name) {
                    profileBinder.connectCosmoBike2(profileBinder.getCosmoBike2MacAddress(), newName);
                    newName = null;
                    currentName = null;
                    changeCosmoBike2Name = false;
                }
                cosmoBike2 = new Device(profileBinder.getCosmoBike2Name(), profileBinder.getCosmoBike2MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike2Connected());
                cosmoBike2.setHelmetMode(cosmoBike2Helmet);
                cosmoBinder.getCosmoBike2Mode();
                reinitBikeDevice(cosmoBike2Layout, cosmoBike2);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (cosmoBike2 != null && cosmoBike2.getName() != null) {
                    showMessage(getString(R.string.lights_details_notif_title_connected), getString(R.string.lights_details_notif_text_connected, cosmoBike2.getName()));
                }

                registerCosmoBikeInRemote();
            } else if (CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action) || CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION.equals(action)) {

                // Same routing as bike 1: a pending update of this bike turns this disconnect into
                // the firmware download.
                if (dfuDevice != null && dfuDevice.equals(cosmoBike2)) {
                    downloadSoftCosmoBike(dfuDevice);
                } else if (cosmoBike2 != null && cosmoBike2.isConnected() && cosmoBike2.getName() != null) {
                    showMessage(getString(R.string.lights_details_notif_title_disconnected), getString(R.string.lights_details_notif_text_disconnected, cosmoBike2.getName()));
                    cosmoBike2.setConnected(false);
                    updateConnectionStateDevice(cosmoBike2Layout, false);
                } else if (CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action)) {
                    cosmoRemoteBinder.removeCosmoBike2();
                }

            } else if (CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION.equals(action)) {

                if (cosmoBike2 != null) {
                    cosmoBike2.setBattery(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1));
                    updateBatteryDevice(cosmoBike2Layout, cosmoBike2.getBattery());
                }

            } else if (CosmoBikeBleService.MODE_BIKE2_ACTION.equals(action)) {

                if (cosmoBike2 != null) {
                    cosmoBinder.getCosmoBike2FirmwareVersion();
                    cosmoBinder.getCosmoBike2HardwareVersion();
                    // Same decoding as bike 1: 0 means helmet.
                    cosmoBike2.setHelmetMode(intent.getIntExtra(CosmoBikeBleService.DATA, 0) == 0);
                    cosmoBike2Helmet = cosmoBike2.getHelmetMode();
                    updateModeDevice(cosmoBike2Layout, cosmoBike2Helmet);
                }

            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION.equals(action)) {

                // Stores a pending remote rename and recreates cosmoRemote from the profile, which
                // ends the null state set by the rename tap.
                if (changeCosmoRemoteName) {
                    profileBinder.connectCosmoRemote(profileBinder.getCosmoRemoteMacAddress(), newName);
                    newName = null;
                    currentName = null;
                    changeCosmoRemoteName = false;
                }
                cosmoRemote = new Device(profileBinder.getCosmoRemoteName(), profileBinder.getCosmoRemoteMacAddress(), Device.DeviceType.COSMO_REMOTE.name(), cosmoRemoteBinder.isConnected());
                // When new bike addresses were sent, this branch skips the version queries, the
                // redraw, the dialog dismissal and the connect message.
                if (!registerCosmoBikeInRemote()) {
                    cosmoRemoteBinder.getCosmoRemoteHardwareVersion();
                    cosmoRemoteBinder.getCosmoRemoteFirmwareVersion();
                    reinitRemoteDevice();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (cosmoRemote != null && cosmoRemote.getName() != null) {
                        showMessage(getString(R.string.lights_details_notif_title_connected), getString(R.string.lights_details_notif_text_connected, cosmoRemote.getName()));
                    }
                }
            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION.equals(action) || CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION.equals(action)) {

                // A pending remote update turns this disconnect into the remote firmware download.
                if (dfuDevice != null && dfuDevice.equals(cosmoRemote)) {
                    downloadSoftCosmoRemote(dfuDevice);
                } else if (cosmoRemote != null && cosmoRemote.isConnected() || newName != null) {
                    if (cosmoRemote != null && cosmoRemote.getName() != null) {
                        showMessage(getString(R.string.lights_details_notif_title_disconnected), getString(R.string.lights_details_notif_text_disconnected, cosmoRemote.getName()));
                        cosmoRemote.setConnected(false);
                    } else if (currentName != null) {
                        showMessage(getString(R.string.lights_details_notif_title_disconnected), getString(R.string.lights_details_notif_text_disconnected, currentName));
                    }
                    updateConnectionStateRemote(false);
                }
            } else if (CosmoBikeBleService.DEVICE_BIKE1_HARDWARE_VERSION.equals(action)) {

                if (cosmoBike1 != null) {
                    // Hardware versions are only stored; they appear the next time the info dialog
                    // opens.
                    cosmoBike1.setHardwareVersion(intent.getStringExtra(CosmoBikeBleService.DATA));
                }

            } else if (CosmoBikeBleService.DEVICE_BIKE2_HARDWARE_VERSION.equals(action)) {

                if (cosmoBike2 != null) {
                    cosmoBike2.setHardwareVersion(intent.getStringExtra(CosmoBikeBleService.DATA));
                }

            } else if (CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION.equals(action)) {

                // A new firmware version can change the update offer, so the blocks are refreshed.
                if (cosmoBike1 != null) {
                    cosmoBike1.setFirmwareVersion(intent.getStringExtra(CosmoBikeBleService.DATA));
                    updateFirmwareUpdate();
                }

            } else if (CosmoBikeBleService.DEVICE_BIKE2_FIRMWARE_VERSION.equals(action)) {

                if (cosmoBike2 != null) {
                    cosmoBike2.setFirmwareVersion(intent.getStringExtra(CosmoBikeBleService.DATA));
                    updateFirmwareUpdate();
                }

            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_HARDWARE_VERSION_ACTION.equals(action)) {

                if (cosmoRemote != null) {
                    cosmoRemote.setHardwareVersion(intent.getStringExtra(CosmoBikeRemoteBleService.DATA));
                }

            } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_FIRMWARE_VERSION_ACTION.equals(action)) {

                if (cosmoRemote != null) {
                    cosmoRemote.setFirmwareVersion(intent.getStringExtra(CosmoBikeRemoteBleService.DATA));
                    updateFirmwareUpdate();
                }

            } else if (CosmoBikeRestService.LAST_VERSIONS_ACTION.equals(action)) {

                // A missing extra resets the stored version to null, which hides every offer for
                // that device type.
                lastCosmoBikeVersion = intent.hasExtra(CosmoBikeRestService.BIKE_LAST_VERSION) ? intent.getStringExtra(CosmoBikeRestService.BIKE_LAST_VERSION) : null;
                lastCosmoRemoteVersion = intent.hasExtra(CosmoBikeRestService.REMOTE_LAST_VERSION) ? intent.getStringExtra(CosmoBikeRestService.REMOTE_LAST_VERSION) : null;
                // Refreshing here redraws the update offer on every visible block, not just one
                // device's.
                updateFirmwareUpdate();

            } else if (CosmoBikeRestService.SOFT_FILE_DOWNLOADED_ACTION.equals(action)) {

                // The file is flashed to the device recorded at the update tap. dfuDevice is then
                // cleared so later disconnects are handled normally. A null dfuDevice makes
                // updateFirmware do nothing.
                updateFirmware(dfuDevice, intent.getStringExtra(CosmoBikeRestService.DOWNLOADED_FILE_NAME));
                dfuDevice = null;
            }


            canAddCosmo();
            canAddCosmoRemote();
        }
    };

    // Dfu Listener. A screen recreated while an update runs (a rotation) has no dialog, so each
    // callback checks for one.
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            if (progressDialog != null) {
                // The connecting, starting, enabling and validating stages all show the same
                // preparing status.
                progressDialog.changeStatus(R.string.lights_details_popup_update_preparing, false);
            }
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            if (progressDialog != null) {
                progressDialog.changeStatus(R.string.lights_details_popup_update_preparing, false);
            }
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            if (progressDialog != null) {
                progressDialog.changeStatus(R.string.lights_details_popup_update_preparing, false);
            }
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            if (progressDialog != null) {
                // percent is passed straight through to the dialog's progress.
                progressDialog.setProgress(percent);
            }
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            if (progressDialog != null) {
                progressDialog.changeStatus(R.string.lights_details_popup_update_preparing, false);
            }
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            if (progressDialog != null) {
                progressDialog.changeStatus(R.string.lights_details_popup_update_completed, false);
            }
            // The dialog first shows completion. Thirty-five seconds later, if still showing, it
            // gets the completed status again with true.
            progressDialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.changeStatus(R.string.lights_details_popup_update_completed, true);
                    }
                }
            }, 35000);

            // The finished device is matched by DFU address, remote first, and reconnected by its
            // MAC. Its READY broadcast then redraws the block and closes the dialog.
            if (cosmoRemote != null && cosmoRemote.getDfuAddress().equals(deviceAddress)) {
                cosmoRemoteBinder.connect(cosmoRemote.getMacAddress());
            } else if (cosmoBike1 != null && cosmoBike1.getDfuAddress().equals(deviceAddress)) {
                cosmoBinder.connectCosmoBike1(cosmoBike1.getMacAddress());
            } else if (cosmoBike2 != null && cosmoBike2.getDfuAddress().equals(deviceAddress)) {
                cosmoBinder.connectCosmoBike2(cosmoBike2.getMacAddress());
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            if (progressDialog != null) {
                // The error code and message stay visible for four seconds before the dialog
                // closes.
                progressDialog.setError(error + " " + message);
            }
            progressDialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 4000);

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // An aborted transfer closes the dialog at once. Nothing is reconnected here, and
            // dfuDevice was already cleared when the download arrived.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
}
