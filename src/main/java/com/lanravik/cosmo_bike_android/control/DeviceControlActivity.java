/*
 * Shows the two registered Cosmo'Bikes and lets the user drive their turn signals and light mode
 * from one screen. onCreate binds the views and hides every per-bike row. Once the service binders
 * are available, onCosmoBikeServiceConnection builds a Device for each bike whose MAC address is
 * stored in the profile, starts any connections that are missing, and asks the service for modes
 * and states. Answers come back as local broadcasts, which the receiver handles only between
 * onResume and onPause. It folds them into the two Device objects and the controls, then redraws
 * the bike rows with manageCosmoBike. The cosmoBike1 and cosmoBike2 fields are the shared state:
 * null means no bike is registered in that slot, and the handlers then leave that slot's Device
 * alone.
 */
package com.lanravik.cosmo_bike_android.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.model.Device;

/**
 * Cosmo'Bike control and information.
 */
public class DeviceControlActivity extends AbstractNavActivity {

    /**
     * Cosmo'Bike 1
     */
    private Device cosmoBike1 = null;
    /**
     * Cosmo'Bike 2
     */
    private Device cosmoBike2 = null;

    /**
     * Turn signal toggles
     */
    private ToggleButton navLeftSignal, navRightSignal;

    /**
     * Light state button
     */
    private ImageView navDeviceMode;

    /**
     * Cosmo'Bike 1 label
     */
    private TextView cosmo1Label;
    /**
     * Cosmo'Bike 1 connection status
     */
    private TextView cosmo1Status;
    /**
     * Cosmo'Bike 1 battery icon
     */
    private ImageView cosmoBike1Battery;
    /**
     * Text view for battery value
     */
    private TextView cosmoBike1BatteryValue;
    /**
     * Cosmo'Bike 1 shutdown button
     */
    private ImageView cosmoBike1Connect;
    /**
     * Cosmo'Bike 2 label
     */
    private TextView cosmo2Label;
    /**
     * Cosmo'Bike 2 connection status
     */
    private TextView cosmo2Status;
    /**
     * Cosmo'Bike 2 battery icon
     */
    private ImageView cosmoBike2Battery;
    /**
     * Text view for battery value
     */
    private TextView cosmoBike2BatteryValue;
    /**
     * Cosmo'Bike 2 shutdown button
     */
    private ImageView cosmoBike2Connect;
    /**
     * Cosmo'Bike separator
     */
    private TextView cosmoSep;
    /**
     * No Cosmo'Bike registered
     */
    private TextView cosmoNone;

    /**
     * Light mode information
     */
    private TextView deviceControlLightMode;

    /**
     * Activity creation information.
     *
     * @param savedInstanceState previous state for recreation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        // get turn signal and light controls
        navLeftSignal = (ToggleButton) findViewById(R.id.nav_left_signal);
        navDeviceMode = (ImageView) findViewById(R.id.nav_device_mode);
        navRightSignal = (ToggleButton) findViewById(R.id.nav_right_signal);

        // turn left control
        navLeftSignal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Keeps the two toggles mutually exclusive: checking left unchecks right.
                // Unchecking right fires the right listener with isChecked false, which does
                // nothing, so the pair never loops.
                if (isChecked) {
                    // update state
                    navLeftSignal.setChecked(true);
                    navRightSignal.setChecked(false);
                }
            }
        });
        // A ToggleButton toggles itself before its click listener runs, so isChecked here is
        // already the new state. A click that checks it sends left, and a click that unchecks it
        // sends off. setChecked calls made from manageSecondaryStates never reach this listener,
        // so reflecting a bike's state on screen never sends a command back to the bike.
        navLeftSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // signal toggle
                if (navLeftSignal.isChecked()) {
                    // Until the service binder exists the command is dropped, though the toggle
                    // still changes state on screen.
                    if (cosmoBinder != null) {
                        cosmoBinder.turnSignalLeft();
                    }
                } else {
                    if (cosmoBinder != null) {
                        cosmoBinder.turnSignalOff();
                    }
                }
            }
        });

        // turn right control
        navRightSignal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Mirror of the left listener: checking right unchecks left, and an unchecked
                // event does nothing.
                if (isChecked) {
                    // update state
                    navLeftSignal.setChecked(false);
                    navRightSignal.setChecked(true);
                }
            }
        });
        // Same toggle-then-click order as the left signal; unchecking either side sends the same
        // off command.
        navRightSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // signal toggle
                if (navRightSignal.isChecked()) {
                    if (cosmoBinder != null) {
                        cosmoBinder.turnSignalRight();
                    }
                } else {
                    if (cosmoBinder != null) {
                        cosmoBinder.turnSignalOff();
                    }
                }
            }
        });

        // light mode control
        navDeviceMode.setImageResource(R.drawable.ic_feu_1);
        // A tap only asks the service to step to the next light mode. The icon and its text are
        // not changed here; they change only when a state broadcast reaches manageSecondaryStates.
        navDeviceMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cycle light mode
                if (cosmoBinder != null) {
                    cosmoBinder.lightCycle();
                }
            }
        });

        // All per-bike views start hidden; manageCosmoBike decides what to show once the Device
        // objects exist.
        cosmo1Label = (TextView) findViewById(R.id.cosmo1_label);
        cosmo1Label.setVisibility(View.GONE);
        cosmo1Status = (TextView) findViewById(R.id.cosmo1_status);
        cosmo1Status.setVisibility(View.GONE);
        cosmoBike1Battery = (ImageView) findViewById(R.id.cosmo_1_batt);
        cosmoBike1Battery.setVisibility(View.GONE);
        cosmoBike1BatteryValue = (TextView) findViewById(R.id.cosmo_1_batt_value);
        cosmoBike1BatteryValue.setVisibility(View.GONE);
        cosmoBike1Connect = (ImageView) findViewById(R.id.cosmo_1_connect);
        cosmoBike1Connect.setVisibility(View.GONE);
        // This button is made visible only by manageCosmoBike, in the branch for a connected
        // Cosmo'Bike 1.
        cosmoBike1Connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // shutdown Cosmo'Bike 1
                cosmoBinder.shutdownCosmoBike1();
            }
        });
        cosmoSep = (TextView) findViewById(R.id.cosmo_sep);
        // The separator and the empty-state message are not hidden here; manageCosmoBike sets
        // their visibility on each redraw.
        cosmoNone = (TextView) findViewById(R.id.cosmo_none);
        cosmo2Label = (TextView) findViewById(R.id.cosmo2_label);
        cosmo2Label.setVisibility(View.GONE);
        cosmo2Status = (TextView) findViewById(R.id.cosmo2_status);
        cosmo2Status.setVisibility(View.GONE);
        cosmoBike2Battery = (ImageView) findViewById(R.id.cosmo_2_batt);
        cosmoBike2Battery.setVisibility(View.GONE);
        cosmoBike2BatteryValue = (TextView) findViewById(R.id.cosmo_2_batt_value);
        cosmoBike2BatteryValue.setVisibility(View.GONE);
        cosmoBike2Connect = (ImageView) findViewById(R.id.cosmo_2_connect);
        cosmoBike2Connect.setVisibility(View.GONE);
        // This button is made visible only by manageCosmoBike, in the branch for a connected
        // Cosmo'Bike 2.
        cosmoBike2Connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // shutdown Cosmo'Bike 2
                cosmoBinder.shutdownCosmoBike2();
            }
        });
        deviceControlLightMode = (TextView) findViewById(R.id.device_control_light_mode);
        // Matches the mode 1 icon set above. manageSecondaryStates keeps the icon and this text in
        // step.
        deviceControlLightMode.setText(R.string.device_control_light_mode_1);

    }

    /**
     * Activity resume operations.
     */
    @Override
    protected void onResume() {
        // The receiver is registered here and removed in onPause, so bike updates reach this
        // screen only while it is in the foreground. Broadcasts sent while it is paused are not
        // received.
        super.onResume();

        // set a broadcast receiver to receive Cosmo'Bike updates
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    /**
     * Activity pause operations.
     */
    @Override
    protected void onPause() {

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        super.onPause();
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item The selected item
     * @return Return false to allow normal menu processing to proceed,
     * true to consume it here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home arrow behaves like the back button and the event is consumed.
            case android.R.id.home:
                // home navigation
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After Cosmo'Bike service connection information.
     */
    @Override
    protected void onCosmoBikeServiceConnection() {
        // A bike slot gets a Device only when the profile stores a MAC address for it. Its initial
        // connected flag is read from the service, and its device type is stored as the name of
        // the COSMO_BIKE enum constant.
        super.onCosmoBikeServiceConnection();

        // get Cosmo'Bike 1 if required
        if (profileBinder.getCosmoBike1MacAddress() != null) {

            // set Cosmo'Bike 1 state
            cosmoBike1 = new Device(profileBinder.getCosmoBike1Name(), profileBinder.getCosmoBike1MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike1Connected());

        }

        // get Cosmo'Bike 2 if required
        if (profileBinder.getCosmoBike2MacAddress() != null) {

            // set Cosmo'Bike 2 state
            cosmoBike2 = new Device(profileBinder.getCosmoBike2Name(), profileBinder.getCosmoBike2MacAddress(), Device.DeviceType.COSMO_BIKE.name(), cosmoBinder.isCosmoBike2Connected());

        }

        // start Cosmo'Bike 1 connection
        if (!cosmoBinder.isCosmoBike1Connected() && cosmoBike1 != null) {

            // A connection is requested only for a registered bike that the service reports as not
            // connected. That Device stays disconnected until a READY broadcast marks it
            // connected.
            cosmoBinder.connectCosmoBike1(cosmoBike1.getMacAddress());
        }

        // start Cosmo'Bike 2 connection
        if (!cosmoBinder.isCosmoBike2Connected() && cosmoBike2 != null) {

            // Same rule for the second slot, so both connections can be started in one pass.
            cosmoBinder.connectCosmoBike2(cosmoBike2.getMacAddress());
        }

        // get Cosmo'Bike modes
        cosmoBinder.getCosmoBike1Mode();
        // Modes, and states just below, are requested for both slots even when a slot is empty.
        // The receiver handles the answers when they arrive as broadcasts, while manageCosmoBike
        // first draws the rows from what is known now.
        cosmoBinder.getCosmoBike2Mode();

        //get Cosmo'Bike states
        cosmoBinder.getStates();

        // manage Cosmo'Bike presence
        manageCosmoBike();
    }


    /**
     * Manage Cosmo'Bikes presence and status.
     */
    private void manageCosmoBike() {

        // manage separation
        if (cosmoBike1 != null && cosmoBike2 != null) {
            // The separator appears only when both slots are registered, whether or not they are
            // connected.
            cosmoSep.setVisibility(View.VISIBLE);
        } else {
            cosmoSep.setVisibility(View.GONE);
        }

        // add Cosmo'Bike 1 information if required
        if (cosmoBike1 != null && cosmoBike1.isConnected()) {
            // Connected branch. The label is the name plus the helmet text when the helmet mode is
            // known to be true, and the seat text otherwise, so an unknown (null) mode reads as
            // seat. For example, a bike in helmet mode is labelled with its name, one space and
            // the helmet text. The status shows the connected text in a fixed colour, and the
            // battery, value and shutdown views are shown.
            String mode = getString(R.string.lights_details_cosmo_seat_mode);
            if (cosmoBike1.getHelmetMode() != null && cosmoBike1.getHelmetMode()) {
                mode = getString(R.string.lights_details_cosmo_helmet_mode);
            }
            cosmo1Label.setVisibility(View.VISIBLE);
            cosmo1Label.setText(cosmoBike1.getName() + " " + mode);
            cosmo1Status.setVisibility(View.VISIBLE);
            cosmo1Status.setText(R.string.device_connected);
            cosmo1Status.setTextColor(Color.parseColor("#b3f6df"));
            cosmoBike1Battery.setVisibility(View.VISIBLE);
            cosmoBike1BatteryValue.setVisibility(View.VISIBLE);
            cosmoBike1Connect.setVisibility(View.VISIBLE);
        } else {

            // Registered but not connected: the label stays visible, with a disconnected status in
            // black. The battery and shutdown views are hidden below.
            if (cosmoBike1 != null) {
                String mode = getString(R.string.lights_details_cosmo_seat_mode);
                if (cosmoBike1.getHelmetMode() != null && cosmoBike1.getHelmetMode()) {
                    mode = getString(R.string.lights_details_cosmo_helmet_mode);
                }
                cosmo1Label.setVisibility(View.VISIBLE);
                cosmo1Label.setText(cosmoBike1.getName() + " " + mode);
                cosmo1Status.setVisibility(View.VISIBLE);
                cosmo1Status.setText(R.string.device_disconnected);
                cosmo1Status.setTextColor(Color.BLACK);
            } else {
                // Empty slot: the label and status are hidden along with the rest of the row.
                cosmo1Label.setVisibility(View.GONE);
                cosmo1Status.setVisibility(View.GONE);

            }

            // These three views are hidden in both the disconnected and the empty case. This also
            // undoes a battery icon that the receiver showed just before this redraw for a bike
            // that is not connected.
            cosmoBike1Battery.setVisibility(View.GONE);
            cosmoBike1BatteryValue.setVisibility(View.GONE);
            cosmoBike1Connect.setVisibility(View.GONE);
        }

        // add Cosmo'Bike 2 information if required
        if (cosmoBike2 != null && cosmoBike2.isConnected()) {
            // Same three cases as Cosmo'Bike 1, applied to the second slot's views.
            String mode = getString(R.string.lights_details_cosmo_seat_mode);
            if (cosmoBike2.getHelmetMode() != null && cosmoBike2.getHelmetMode()) {
                mode = getString(R.string.lights_details_cosmo_helmet_mode);
            }
            cosmo2Label.setVisibility(View.VISIBLE);
            cosmo2Label.setText(cosmoBike2.getName() + " " + mode);
            cosmo2Status.setVisibility(View.VISIBLE);
            cosmo2Status.setText(R.string.device_connected);
            cosmo2Status.setTextColor(Color.parseColor("#b3f6df"));
            cosmoBike2Battery.setVisibility(View.VISIBLE);
            cosmoBike2BatteryValue.setVisibility(View.VISIBLE);
            cosmoBike2Connect.setVisibility(View.VISIBLE);
        } else {

            if (cosmoBike2 != null) {
                String mode = getString(R.string.lights_details_cosmo_seat_mode);
                if (cosmoBike2.getHelmetMode() != null && cosmoBike2.getHelmetMode()) {
                    mode = getString(R.string.lights_details_cosmo_helmet_mode);
                }
                cosmo2Label.setVisibility(View.VISIBLE);
                cosmo2Label.setText(cosmoBike2.getName() + " " + mode);
                cosmo2Status.setVisibility(View.VISIBLE);
                cosmo2Status.setText(R.string.device_disconnected);
                cosmo2Status.setTextColor(Color.BLACK);
            } else {
                cosmo2Label.setVisibility(View.GONE);
                cosmo2Status.setVisibility(View.GONE);

            }
            cosmoBike2Battery.setVisibility(View.GONE);
            cosmoBike2BatteryValue.setVisibility(View.GONE);
            cosmoBike2Connect.setVisibility(View.GONE);
        }

        // add message if no Cosmo'Bike registered
        if (cosmoBike1 == null && cosmoBike2 == null) {
            // The empty-state message shows only when neither slot has a registered bike.
            cosmoNone.setVisibility(View.VISIBLE);
        } else {
            cosmoNone.setVisibility(View.GONE);
        }

    }

    /**
     * Manage Cosmo'Bike states received from data.
     *
     * @param intent the intent containing the information
     */
    private void manageDeviceStates(Intent intent) {

        // get machine state
        int machineState = intent.getIntExtra(CosmoBikeBleService.MACHINE_STATE_DATA, 0);

        // all but machine state 2
        if (machineState != 2) {
            // manage other states
            manageSecondaryStates(intent);
        }
    }

    /**
     * Manage secondary Cosmo'Bike states received from data.
     *
     * @param intent the intent containing the information
     */
    private void manageSecondaryStates(Intent intent) {

        // get states
        int warning = intent.getIntExtra(CosmoBikeBleService.WARNING_DATA, 0);
        // Extras missing from the intent read as 0, which counts as off for both lights and for
        // the signal.
        int position = intent.getIntExtra(CosmoBikeBleService.POSITION_LIGHT_DATA, 0);
        int signal = intent.getIntExtra(CosmoBikeBleService.TURN_SIGNAL_DATA, 0);

        // handle turn signal values (2 = left, 1 = right)
        switch (signal) {
            // Signal 2 checks left and 1 checks right; any other value, including 0, clears both.
            // setChecked here fires the mutual-exclusion listeners but not the click listeners, so
            // nothing is sent back to the bike.
            case 2:
                navLeftSignal.setChecked(true);
                navRightSignal.setChecked(false);
                break;
            case 1:
                navLeftSignal.setChecked(false);
                navRightSignal.setChecked(true);
                break;
            default:
                navLeftSignal.setChecked(false);
                navRightSignal.setChecked(false);
                break;
        }

        // Only the exact value 1 turns a light flag on; every other value counts as off.
        boolean warningState = false, positionState = false;

        // handle light states values
        if (warning == 1) {
            warningState = true;
        }
        if (position == 1) {
            positionState = true;
        }

        // The two flags pick one of four modes. Neither flag gives mode 1, position only gives 2,
        // warning with position gives 3, and warning only gives 4. For example, warning 1 with
        // position 0 shows ic_feu_4 with the mode 4 text.
        if (warningState) {

            // warning state
            if (positionState) {

                // position state
                navDeviceMode.setImageResource(R.drawable.ic_feu_3);
                deviceControlLightMode.setText(R.string.device_control_light_mode_3);
            } else {
                navDeviceMode.setImageResource(R.drawable.ic_feu_4);
                deviceControlLightMode.setText(R.string.device_control_light_mode_4);

            }
        } else {

            // no warning state
            if (positionState) {

                // position state
                navDeviceMode.setImageResource(R.drawable.ic_feu_2);
                deviceControlLightMode.setText(R.string.device_control_light_mode_2);
            } else {
                navDeviceMode.setImageResource(R.drawable.ic_feu_1);
                deviceControlLightMode.setText(R.string.device_control_light_mode_1);

            }
        }

    }

    /**
     * Broadcast receiver handling Cosmo'Bike updates and failures.
     */
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        // Each branch updates one bike's Device or the shared controls. manageCosmoBike then
        // redraws after every action, matched or not, so visibility set inside a branch can be
        // overridden by that redraw.
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action from intent
            final String action = intent.getAction();

            // handle connection actions
            if (CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION.equals(action)) {
                // READY marks the bike connected, and the redraw at the end of onReceive then
                // shows its battery and shutdown views.
                if (cosmoBike1 != null) {
                    cosmoBike1.setConnected(true);
                }
            } else if (CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action) || CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION.equals(action)) {
                // A disconnect and a link loss are handled the same way: the bike is marked not
                // connected.
                if (cosmoBike1 != null) {
                    cosmoBike1.setConnected(false);
                }


            } else if (CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION.equals(action)) {
                if (cosmoBike2 != null) {
                    cosmoBike2.setConnected(true);
                }
            } else if (CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action) || CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION.equals(action)) {
                if (cosmoBike2 != null) {
                    cosmoBike2.setConnected(false);
                }

            }

            // handle state actions
            else if (CosmoBikeBleService.STATE_BIKE1_ACTION.equals(action)) {

                // States from Cosmo'Bike 1 drive the shared signal and light controls.
                // manageDeviceStates skips an intent whose machine state is 2; a missing machine
                // state reads as 0 and is applied.
                manageDeviceStates(intent);

            } else if (CosmoBikeBleService.STATE_BIKE2_ACTION.equals(action)) {

                // manage this state only if Cosmo'Bike 1 is not connected
                if (!cosmoBinder.isCosmoBike1Connected()) {
                    // Cosmo'Bike 2 states are used only while the service reports Cosmo'Bike 1 as
                    // not connected, so the first bike's states win when both are connected.
                    manageDeviceStates(intent);
                }
            }

            // handle battery actions
            else if (CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION.equals(action)) {
                if (cosmoBike1 != null) {
                    // A missing battery extra is stored as -1, which is then displayed as "-1%".
                    cosmoBike1.setBattery(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1));
                }
                // The generic battery icon is shown first. Just below, it is replaced by a
                // coloured one only if the helmet mode is already known.
                cosmoBike1Battery.setVisibility(View.VISIBLE);
                cosmoBike1Battery.setImageResource(R.drawable.ic_batterie);
                if (cosmoBike1 != null) {
                    cosmoBike1BatteryValue.setText(cosmoBike1.getBattery() + "%");
                }

                // update battery and mode
                if (cosmoBike1 != null && cosmoBike1.getHelmetMode() != null) {
                    // Helmet mode gives the red icon and seat mode the orange one.
                    cosmoBike1Battery.setImageResource((cosmoBike1.getHelmetMode()) ? (R.drawable.ic_batterie_red) : (R.drawable.ic_batterie_orange));
                } else {
                    // When the mode is unknown, or no Device exists, the mode is requested so that
                    // a later MODE broadcast can colour the icon.
                    cosmoBinder.getCosmoBike1Mode();
                }
            } else if (CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION.equals(action)) {
                // Same battery handling as Cosmo'Bike 1, applied to the second slot.
                if (cosmoBike2 != null) {
                    cosmoBike2.setBattery(intent.getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1));
                }
                cosmoBike2Battery.setVisibility(View.VISIBLE);
                cosmoBike2Battery.setImageResource(R.drawable.ic_batterie);
                if (cosmoBike2 != null) {
                    cosmoBike2BatteryValue.setText(cosmoBike2.getBattery() + "%");
                }

                // update battery and mode
                if (cosmoBike2 != null && cosmoBike2.getHelmetMode() != null) {
                    cosmoBike2Battery.setImageResource((cosmoBike2.getHelmetMode()) ? (R.drawable.ic_batterie_red) : (R.drawable.ic_batterie_orange));
                } else {
                    cosmoBinder.getCosmoBike2Mode();
                }
            }

            // handle mode actions
            else if (CosmoBikeBleService.MODE_BIKE1_ACTION.equals(action)) {

                // update mode
                if (cosmoBike1 != null && cosmoBike1Battery.getVisibility() == View.VISIBLE) {
                    // The mode is taken only while the battery icon is visible, which after the
                    // last redraw means the bike is connected. A DATA value of 0, which is also
                    // the default when the extra is missing, means helmet mode and a red icon; any
                    // other value means seat mode and orange.
                    cosmoBike1.setHelmetMode(intent.getIntExtra(CosmoBikeBleService.DATA, 0) == 0);

                    // update battery
                    cosmoBike1Battery.setImageResource((cosmoBike1.getHelmetMode()) ? (R.drawable.ic_batterie_red) : (R.drawable.ic_batterie_orange));
                }
            } else if (CosmoBikeBleService.MODE_BIKE2_ACTION.equals(action)) {

                // update mode
                if (cosmoBike2 != null && cosmoBike2Battery.getVisibility() == View.VISIBLE) {
                    // Same mode rule and visibility condition for Cosmo'Bike 2.
                    cosmoBike2.setHelmetMode(intent.getIntExtra(CosmoBikeBleService.DATA, 0) == 0);

                    // update battery
                    cosmoBike2Battery.setImageResource((cosmoBike2.getHelmetMode()) ? (R.drawable.ic_batterie_red) : (R.drawable.ic_batterie_orange));
                }
            }

            // manage Cosmo'Bike presence
            manageCosmoBike();
        }
    };

    /**
     * The intent filter for device action.
     *
     * @return the device intent filter
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        // Registers the six actions per bike that onReceive handles. An action left out here would
        // never reach the receiver, even though a branch exists for it.
        final IntentFilter intentFilter = new IntentFilter();

        // Cosmo'Bike 1 actions
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.STATE_BIKE1_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE1_ACTION);

        // Cosmo'Bike 2 actions
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.STATE_BIKE2_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.MODE_BIKE2_ACTION);

        return intentFilter;
    }

}
