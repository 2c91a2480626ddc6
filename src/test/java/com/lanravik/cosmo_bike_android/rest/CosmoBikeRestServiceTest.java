/*
 * Calls the REST service binder directly against a local ride server and checks the broadcasts it
 * sends back and the data the server keeps. The setup starts the server, adds one user and binds
 * the service, and every call passes that user's token. Results come as broadcasts collected by
 * TestServices.broadcasts in arrival order, so each step waits on the list's size before reading
 * it. The tests cover a ride's start, positions and stop with the totals and detail read
 * afterwards, paged and filtered history, the config load into RestObjects and PhoneValidator, and
 * the firmware download into app storage.
 */
package com.lanravik.cosmo_bike_android.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.model.HistoricalTrackingWrapper;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;
import com.lanravik.cosmo_bike_android.util.PhoneValidator;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CosmoBikeRestServiceTest {

    private Application app;
    private RideApiServer server;
    private RideApiServer.User ann;
    private CosmoBikeRestService.LocalBinder rest;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start(app);
        ann = server.addUser("ann@example.com", "secret12");
        rest = TestServices.bind(CosmoBikeRestService.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void rideIsRecordedThenShownInTotalsLastRideAndItsPositions() {
        // One list for all six actions, filled in arrival order; the indexes used below follow the
        // order of the calls.
        List<Intent> got = TestServices.broadcasts(CosmoBikeRestService.START_TRACKING_DATA,
                CosmoBikeRestService.TRACKING_DATA, CosmoBikeRestService.STOP_TRACKING_DATA,
                CosmoBikeRestService.USER_TRACKING_DATA, CosmoBikeRestService.LAST_TRACKING_DATA,
                CosmoBikeRestService.TRACKING_POSITIONS_ACTION);
        rest.start(ann.token);
        LocalServer.idleUntil(() -> got.size() == 1);
        // The ride id comes from the start broadcast and every later call for this ride needs it.
        String id = got.get(0).getStringExtra(CosmoBikeRestService.TRACKING_ID_DATA);

        rest.track(id, Arrays.asList(position(48.85, 2.35), position(48.86, 2.36)), ann.token);
        LocalServer.idleUntil(() -> got.size() == 2);
        // The status extra defaults to false here, so true means the two positions were reported
        // as sent.
        assertTrue(got.get(1).getBooleanExtra(CosmoBikeRestService.TRACKING_SEND_STATUS_DATA, false));

        Map<String, Object> summary = new HashMap<>();
        summary.put("distanceInMeter", 1500f);
        summary.put("durationInSecond", 300);
        summary.put("avgSpeed", 5f);
        rest.stop(id, ann.token, summary);
        LocalServer.idleUntil(() -> got.size() == 3);
        // The server kept both positions of the ride.
        assertEquals(2, server.rides(ann).get(0).positions.size());

        rest.userTracking(ann.token);
        rest.lastTracking(ann.token);
        LocalServer.idleUntil(() -> got.size() == 5);
        // Both requests are in flight at once, so their broadcasts may arrive in either order;
        // each is picked by its action.
        Intent totals = got.get(3).getAction().equals(CosmoBikeRestService.USER_TRACKING_DATA) ? got.get(3) : got.get(4);
        Intent last = totals == got.get(3) ? got.get(4) : got.get(3);
        // The totals equal the single ride's summary: 1500 m, 300 s and one ride.
        assertEquals(1500f, totals.getFloatExtra(CosmoBikeRestService.USER_CUMULATED_DISTANCE, -1), 0);
        assertEquals(300L, totals.getLongExtra(CosmoBikeRestService.USER_CUMULATED_DURATION, -1));
        assertEquals(1, totals.getIntExtra(CosmoBikeRestService.USER_PATH_COUNT, -1));
        TrackingWrapper lastRide = (TrackingWrapper) last.getSerializableExtra(CosmoBikeRestService.TRACKING);
        assertEquals(id, lastRide.getString("id"));
        assertEquals(5.0, lastRide.getDouble("avgSpeed"), 0);

        // Asking for that ride's detail loads its positions; the second one has latitude 48.86.
        rest.selectTrackingDetail(ann.token, lastRide);
        LocalServer.idleUntil(() -> got.size() == 6);
        List<Map<String, Object>> values = (List<Map<String, Object>>) rest.getCurrentTrackingDetailPositions().getData().get("values");
        assertEquals(48.86, TrackingWrapper.extractDoubleValue(values.get(1), "latitude"), 0);
    }

    @Test
    public void historicalSearchPagesNewestFirstAndFiltersByDistance() {
        OffsetDateTime now = OffsetDateTime.now();
        // Three rides: 1000 m three days ago, 5000 m two days ago and 8000 m yesterday.
        server.addRide(ann, now.minusDays(3), 1000, 400, 2.5);
        server.addRide(ann, now.minusDays(2), 5000, 1000, 5);
        server.addRide(ann, now.minusDays(1), 8000, 1600, 5);
        List<Intent> got = TestServices.broadcasts(CosmoBikeRestService.TRACKING_HISTORICAL_ACTION);

        Map<String, Object> criteria = new HashMap<>();
        criteria.put("page", 0);
        // With 2 per page, page 0 gives the two newest, 8000 then 5000, and page 1 the remaining
        // 1000.
        criteria.put("nbOfElements", 2);
        rest.historical(ann.token, criteria);
        LocalServer.idleUntil(() -> got.size() == 1);
        criteria.put("page", 1);
        rest.historical(ann.token, criteria);
        LocalServer.idleUntil(() -> got.size() == 2);
        criteria.put("page", 0);
        // The map is reused, so this is page 0 with 2 per page again; the 4000 m minimum drops the
        // 1000 m ride.
        criteria.put("minDistanceInMeter", 4000f);
        rest.historical(ann.token, criteria);
        LocalServer.idleUntil(() -> got.size() == 3);

        assertEquals(Arrays.asList(8000.0, 5000.0), distances(got.get(0)));
        assertEquals(Arrays.asList(1000.0), distances(got.get(1)));
        assertEquals(Arrays.asList(8000.0, 5000.0), distances(got.get(2)));
    }

    @Test
    public void configLoadsCountriesIntoRestObjectsAndPhoneValidator() {
        // Emptying the countries first lets the wait below tell when initConfig has filled them.
        RestObjects.getInstance().setCountries(new ArrayList<CountryParam>());
        rest.initConfig(ann.token);
        LocalServer.idleUntil(() -> !RestObjects.getInstance().getCountries().isEmpty());

        List<CountryParam> countries = RestObjects.getInstance().getCountries();
        assertEquals("France", countries.get(countries.indexOf(new CountryParam("FR"))).getName());
        assertTrue(((List<?>) RestObjects.getInstance().getAppBikeConfig().get("languages")).contains("EN"));
        // Once the config is loaded, a +33 number validates and a +7 number does not.
        assertTrue(PhoneValidator.validate("+33 6 12 34 56 78"));
        assertFalse(PhoneValidator.validate("+7 912 345 67 89"));
    }

    @Test
    public void firmwareOfTheLastVersionIsWrittenAsBikeZip() throws Exception {
        List<Intent> got = TestServices.broadcasts(CosmoBikeRestService.LAST_VERSIONS_ACTION,
                CosmoBikeRestService.SOFT_FILE_DOWNLOADED_ACTION);
        rest.lastVersions(ann.token);
        LocalServer.idleUntil(() -> got.size() == 1);
        // The version to download comes from the last-versions broadcast.
        String version = got.get(0).getStringExtra(CosmoBikeRestService.BIKE_LAST_VERSION);

        rest.downloadCosmoBikeSoft(ann.token, version);
        LocalServer.idleUntil(() -> got.size() == 2);

        assertEquals("BIKE_1.2.zip", got.get(1).getStringExtra(CosmoBikeRestService.DOWNLOADED_FILE_NAME));
        // The file is BIKE_ plus the version plus .zip in the app's files directory, byte for byte
        // the server's file for that version.
        assertArrayEquals(server.softFile("BIKE", "1.2"), Files.readAllBytes(new File(app.getFilesDir(), "BIKE_1.2.zip").toPath()));
    }

    private static Map<String, Object> position(double latitude, double longitude) {
        Map<String, Object> position = new HashMap<>();
        position.put("latitude", latitude);
        position.put("longitude", longitude);
        return position;
    }

    private static List<Double> distances(Intent intent) {
        List<Double> distances = new ArrayList<>();
        // Reads distanceInMeter of each ride in the broadcast page, keeping the page's order.
        for (TrackingWrapper ride : ((HistoricalTrackingWrapper) intent.getSerializableExtra(CosmoBikeRestService.TRACKING)).getTrackingWrappers()) {
            distances.add(ride.getDouble("distanceInMeter"));
        }
        return distances;
    }
}
