/*
 * Drives the bike BLE service through its binder, the way the app's screens do, and checks both
 * what reaches a CosmoBike and what comes back as local broadcasts. Each test builds a CosmoBike
 * at the address BIKE before calling connectCosmoBike1 with that same address. Setup registers one
 * receiver and then binds the service. Every call whose effects are checked is followed by idling
 * the main looper, because binding callbacks and broadcasts are delivered there. Broadcasts pile
 * up in received for the whole test, and last picks the newest one of a given action.
 */
package com.lanravik.cosmo_bike_android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravik.cosmo_bike_android.devices.CosmoBike;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CosmoBikeBleServiceTest {
    /**
     * Every test connects to this address, so the CosmoBike and the connect call must be given the
     * same string.
     */
    private static final String BIKE = "C0:51:00:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each matching broadcast in arrival order and is never cleared. A fresh list comes with
     * each test instance, so nothing carries over between tests.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private CosmoBikeBleService.LocalBinder cosmoBinder;
    private ServiceConnection connection;

    @Before
    public void bindAsTheAppDoes() {
        // Only these seven actions are recorded. A broadcast of any other action never reaches
        // received, so last would fail on it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION,
                CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION, CosmoBikeBleService.MODE_BIKE1_ACTION,
                CosmoBikeBleService.DEVICE_BIKE1_HARDWARE_VERSION, CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION,
                CosmoBikeBleService.STATE_BIKE1_ACTION, CosmoBikeBleService.CRASH_ACTION}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The connection is kept in a field so the destroy test can later unbind this same client.
        app.bindService(new Intent(app, CosmoBikeBleService.class), connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cosmoBinder = (CosmoBikeBleService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected only runs once the main looper is idled, so cosmoBinder stays null
        // until this line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the whole list and keeps the final match, so if two READY broadcasts arrived, the
     * later one is returned. When there is no match, the assertion fails with the action name as
     * its message.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void bikeConnectsAndItsValuesBecomeTheBroadcastsTheScreensRead() {
        CosmoBike bike = new CosmoBike(BIKE, "Cosmo");
        bike.setBattery(87);
        bike.setMode(1);
        bike.setRevisions("H2", "F3");
        bike.setState(1, 0, 1, 1, 2);

        cosmoBinder.connectCosmoBike1(BIKE);
        shadowOf(Looper.getMainLooper()).idle();
        // The return value is ignored; the call only asserts that a READY broadcast arrived after
        // connecting.
        last(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        assertTrue(cosmoBinder.isCosmoBike1Connected());

        // These getters give nothing the test checks directly. Each answer comes back as a
        // broadcast after the next idle, and the assertions below read those broadcasts.
        cosmoBinder.getCosmoBike1BatteryLevel();
        cosmoBinder.getModes();
        cosmoBinder.getCosmoBike1HardwareVersion();
        cosmoBinder.getCosmoBike1FirmwareVersion();
        cosmoBinder.getStates();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(87, last(CosmoBikeBleService.DEVICE_BIKE1_BATTERY_ACTION).getIntExtra(CosmoBikeBleService.BATTERY_DATA, -1));
        assertEquals(1, last(CosmoBikeBleService.MODE_BIKE1_ACTION).getIntExtra(CosmoBikeBleService.DATA, -1));
        assertEquals("H2", last(CosmoBikeBleService.DEVICE_BIKE1_HARDWARE_VERSION).getStringExtra(CosmoBikeBleService.DATA));
        assertEquals("F3", last(CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION).getStringExtra(CosmoBikeBleService.DATA));
        Intent state = last(CosmoBikeBleService.STATE_BIKE1_ACTION);
        // The raw state bytes set on the bike are checked twice: as decoded extras here, and
        // verbatim in BYTE_DATA below.
        assertEquals(1, state.getIntExtra(CosmoBikeBleService.POSITION_LIGHT_DATA, -1));
        assertEquals(2, state.getIntExtra(CosmoBikeBleService.TURN_SIGNAL_DATA, -1));
        assertArrayEquals(new byte[]{1, 0, 1, 1, 2}, state.getByteArrayExtra(CosmoBikeBleService.BYTE_DATA));

        // A crash raised from the bike side must reach the app as a CRASH_ACTION broadcast.
        bike.crash();
        shadowOf(Looper.getMainLooper()).idle();
        last(CosmoBikeBleService.CRASH_ACTION);
    }

    @Test
    public void commandsReachTheBikeAsTheBytesTheServiceBuilds() {
        CosmoBike bike = new CosmoBike(BIKE, "Cosmo");
        cosmoBinder.connectCosmoBike1(BIKE);
        shadowOf(Looper.getMainLooper()).idle();
        // Commands written while connecting are counted first, so that only those caused by the
        // calls below are compared.
        int before = bike.getCommands().size();

        cosmoBinder.turnSignalLeft();
        cosmoBinder.turnSignalRight();
        cosmoBinder.turnSignalOff();
        cosmoBinder.positionLight(true);
        cosmoBinder.lightCycle();
        cosmoBinder.setCosmoBike1Mode(false);
        cosmoBinder.renameCosmoBike1("Seat");
        cosmoBinder.shutdownCosmoBike1();
        shadowOf(Looper.getMainLooper()).idle();

        // Eight binder calls must leave exactly seven new commands, compared one by one in order.
        // So the list must hold neither extra nor missing writes.
        List<byte[]> commands = bike.getCommands().subList(before, bike.getCommands().size());
        byte[][] expected = {{0x12}, {0x11}, {0x10}, {0x15}, {0x17}, {0x50, 1}, {(byte) 0xFE}};
        assertEquals(expected.length, commands.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], commands.get(i));
        }
        // Mode and name are checked by reading the bike's own state, not by looking for a command
        // in the list.
        assertEquals(1, bike.getMode());
        assertEquals("Seat", bike.getName());
    }

    @Test
    public void destroyedOnceNoClientIsBoundTheServiceLetsTheBikeGoForGood() {
        CosmoBike bike = new CosmoBike(BIKE, "Cosmo");
        cosmoBinder.connectCosmoBike1(BIKE);
        shadowOf(Looper.getMainLooper()).idle();
        // The link is dropped while a client is still bound. Then the client unbinds and the bike
        // comes back. Four seconds of looper time let any scheduled reconnect run, yet the bike
        // must stay disconnected.
        bike.dropLink();
        shadowOf(Looper.getMainLooper()).idle();

        app.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
        bike.comeBack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertFalse(bike.isConnected());
    }
}
