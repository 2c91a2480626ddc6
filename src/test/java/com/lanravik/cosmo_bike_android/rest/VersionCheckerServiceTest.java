/*
 * Checks that a newer version reported by the local server shows up as a toast naming that
 * version. The server is started inside the test rather than in a setup method, so the finally
 * block stops it even when the assertion fails.
 */
package com.lanravik.cosmo_bike_android.rest;

import static org.junit.Assert.assertEquals;

import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerServiceTest {

    @Test
    public void aNewerAppVersionIsToldToTheUser() throws Exception {
        RideApiServer server = LocalServer.start(RuntimeEnvironment.getApplication());
        try {
            // The toast's expected text is built from this value, so the two must change together.
            server.setAppVersion("1.1");
            VersionCheckerService.LocalBinder checker = TestServices.bind(VersionCheckerService.class);
            checker.checkVersion();
            LocalServer.idleUntil(() -> ShadowToast.getLatestToast() != null);

            assertEquals("A new version of Cosmo Bike is available: 1.1", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
