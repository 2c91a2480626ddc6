/*
 * Exercises the remote BLE service together with the bike BLE service, binding both the way the
 * app does and keeping both connections so one test can unbind them. The tests build CosmoRemote
 * and CosmoBike objects at fixed addresses, connect through the binders, and inspect the commands
 * recorded on each device. One test follows how a remote button press is routed, another the byte
 * layout of bike addresses sent to the remote. Others cover connection retries after GATT error
 * 133, disconnect timing, and teardown once no client is bound. The retry test uses real time,
 * because the services schedule retries on Timers.
 */
package com.lanravik.cosmo_bike_android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.lanravik.cosmo_bike_android.devices.CosmoBike;
import com.lanravik.cosmo_bike_android.devices.CosmoRemote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CosmoBikeRemoteBleServiceTest {
    /**
     * Two bike addresses for the address-layout test and one remote address, each differing only
     * in its last byte or its prefix.
     */
    private static final String BIKE1 = "C0:51:00:00:00:01";
    private static final String BIKE2 = "C0:51:00:00:00:02";
    private static final String REMOTE = "C0:52:00:00:00:09";

    private final Application app = RuntimeEnvironment.getApplication();
    private CosmoBikeBleService.LocalBinder cosmoBinder;
    private CosmoBikeRemoteBleService.LocalBinder cosmoRemoteBinder;
    private ServiceConnection bikeConnection;
    private ServiceConnection remoteConnection;

    @Before
    public void bindAsTheAppDoes() {
        app.bindService(new Intent(app, CosmoBikeBleService.class), bikeConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cosmoBinder = (CosmoBikeBleService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        app.bindService(new Intent(app, CosmoBikeRemoteBleService.class), remoteConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cosmoRemoteBinder = (CosmoBikeRemoteBleService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest recorded command. It throws on an empty list, which makes a missing write
     * fail the test.
     */
    private static byte[] last(List<byte[]> commands) {
        return commands.get(commands.size() - 1);
    }

    @Test
    public void remoteActionGoesToTheConnectedBikesOrTheRemoteGets23() {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        CosmoBike bike = new CosmoBike(BIKE1, "Cosmo");
        cosmoRemoteBinder.connect(REMOTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cosmoRemoteBinder.isConnected());

        // With only the remote connected, the press makes the service write the single byte 23
        // back to the remote. After a bike connects, the same 0x12 press is forwarded to the bike
        // unchanged.
        remote.press(0x12);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{23}, last(remote.getCommands()));

        cosmoBinder.connectCosmoBike1(BIKE1);
        shadowOf(Looper.getMainLooper()).idle();
        remote.press(0x12);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{0x12}, last(bike.getCommands()));
    }

    @Test
    public void bikeAddressesReachTheRemoteReversedAfterTheOpcode() {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        cosmoRemoteBinder.connect(REMOTE);
        shadowOf(Looper.getMainLooper()).idle();

        // Each address is written after the opcode 19 as six bytes in reverse order. For example,
        // C0:51:00:00:00:01 becomes 1, 0, 0, 0, 0x51, 0xC0, followed by the second bike's six
        // bytes.
        cosmoRemoteBinder.sendCosmoBikesMacAddress(BIKE1, BIKE2);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[]{19, 1, 0, 0, 0, 0x51, (byte) 0xC0, 2, 0, 0, 0, 0x51, (byte) 0xC0},
                last(remote.getCommands()));
    }

    @Test
    public void gattError133ReconnectsBikeAndRemoteAtMostFiveTimes() throws InterruptedException {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        CosmoBike bike = new CosmoBike(BIKE1, "Cosmo");
        // Every connection attempt by either device now fails with status 133, so each service
        // keeps retrying until its own limit.
        remote.failConnections(133);
        bike.failConnections(133);

        cosmoRemoteBinder.connect(REMOTE);
        cosmoBinder.connectCosmoBike1(BIKE1);
        // The services retry from Timers, 1 s after each error: wait in real time, and 2.5 s more
        // once both have made their sixth attempt.
        long end = System.currentTimeMillis() + 10000;
        // Sleeps 50 ms per turn and idles the looper, so callbacks posted by the Timer threads get
        // delivered. The loop ends at the 10 s cap at the latest.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (remote.getConnectionAttempts() >= 1 + 5 && bike.getConnectionAttempts() >= 1 + 5) {
                // Once both devices reach six attempts, the end is pulled in to 2.5 s from now,
                // long enough for a seventh retry to show. Math.min stops later turns from pushing
                // the end back again.
                end = Math.min(end, System.currentTimeMillis() + 2500);
            }
        }

        // One first attempt plus five retries. A seventh attempt on either device fails here.
        assertEquals(1 + 5, bike.getConnectionAttempts());
        assertEquals(1 + 5, remote.getConnectionAttempts());
    }

    @Test
    public void disconnectThroughTheBinderLeavesTheMainThreadFree() {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        cosmoRemoteBinder.connect(REMOTE);
        shadowOf(Looper.getMainLooper()).idle();

        long start = System.currentTimeMillis();
        cosmoRemoteBinder.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(remote.isConnected());
        // Disconnect must return, and its effects settle, within 5 s of wall time, so a disconnect
        // that blocks the main thread fails.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void destroyedOnceNoClientIsBoundTheServiceLetsTheRemoteAndTheBikeServiceGo() {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        CosmoBike bike = new CosmoBike(BIKE1, "Cosmo");
        cosmoRemoteBinder.connect(REMOTE);
        cosmoBinder.connectCosmoBike1(BIKE1);
        shadowOf(Looper.getMainLooper()).idle();

        // Unbinding both clients destroys both services. After one idle, neither device may still
        // be connected.
        app.unbindService(remoteConnection);
        app.unbindService(bikeConnection);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(remote.isConnected());
        assertFalse(bike.isConnected());
    }
}
