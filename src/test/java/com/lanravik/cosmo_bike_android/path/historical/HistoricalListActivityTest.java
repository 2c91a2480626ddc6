/*
 * Exercises the ride history screens under Robolectric against a local server filled with rides
 * made by addRide: the paged list, the detail with one map marker per recorded position, the data
 * screen, the search by day and the switch to it. Each test starts its own server, signs in, binds
 * the REST service so it stays up across screens, and stops the server at its end. List contents
 * arrive asynchronously, so every step waits with LocalServer.idleUntil on an adapter or list
 * count, or on the detail's mapObjects list read by reflection.
 */
package com.lanravik.cosmo_bike_android.path.historical;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.path.PathHomeActivity;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.OffsetDateTime;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoricalListActivityTest {

    @Test
    public void pagesOfRidesAndADetailWithItsPositions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RideApiServer server = LocalServer.start(app);
        TestServices.signIn(server, "rider@example.com", "secret1");
        RideApiServer.User user = server.user("rider@example.com");
        RideApiServer.Ride oldest = null;
        // Rides 12 days old down to 1 day old are added, with 1000 m and 60 s per day of age, so
        // the 12-day ride is 12000 m and 720 s.
        for (int day = 12; day >= 1; day--) {
            RideApiServer.Ride ride = server.addRide(user, OffsetDateTime.now().minusDays(day), 1000 * day, 60 * day, 4.2);
            // Only the first ride added is kept, so oldest is the 12-day-old one.
            oldest = oldest == null ? ride : oldest;
        }
        // Three positions 0.001° of latitude apart, stored on that oldest ride only.
        for (double latitude : new double[]{48.85, 48.851, 48.852}) {
            JsonObject position = new JsonObject();
            position.addProperty("latitude", latitude);
            position.addProperty("longitude", 2.35);
            oldest.positions.add(position);
        }

        // stands in for the splash screen's startService, which keeps the service between screens
        TestServices.bind(CosmoBikeRestService.class);
        // The list is reached from the home screen's history button, each screen pausing before
        // the next is built.
        ActivityController<PathHomeActivity> homeController = Robolectric.buildActivity(PathHomeActivity.class).setup();
        PathHomeActivity home = homeController.get();
        home.findViewById(R.id.path_home_historic).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        homeController.pause();
        ActivityController<HistoricalListActivity> listController = Robolectric.buildActivity(HistoricalListActivity.class, next).setup();
        HistoricalListActivity list = listController.get();
        ListView rides = list.findViewById(R.id.path_historical_list_items);
        // The first page holds 10 rides; the more button brings the other 2.
        LocalServer.idleUntil(() -> rides.getAdapter().getCount() == 10);
        list.findViewById(R.id.path_historical_list_more).performClick();
        LocalServer.idleUntil(() -> rides.getAdapter().getCount() == 12);
        // Row 11 is the last; its 00:12:00, which is 720 s, shows the oldest ride sits there, so
        // rows run newest first.
        TextView duration = rides.getAdapter().getView(11, null, rides).findViewById(R.id.histo_duration);
        assertEquals("00:12:00", duration.getText().toString());

        // Clicking that last row opens the detail of the 12-day ride, the only one with positions.
        rides.performItemClick(null, 11, 11);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(HistoricalDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        listController.pause();
        ActivityController<HistoricalDetailActivity> detailController = Robolectric.buildActivity(HistoricalDetailActivity.class, detailIntent).setup();
        HistoricalDetailActivity detail = detailController.get();
        // a marker for each recorded position
        LocalServer.idleUntil(() -> ((List<?>) ReflectionHelpers.getField(detail, "mapObjects")).size() == 3);
        // The detail shows the same 720 s as the row.
        assertEquals("00:12:00", ((TextView) detail.findViewById(R.id.path_historical_detail_dest_duration)).getText().toString());

        detail.findViewById(R.id.path_historical_detail_more).performClick();
        Intent dataIntent = shadowOf(detail).getNextStartedActivity();
        detailController.pause();
        HistoricalDataActivity data = Robolectric.buildActivity(HistoricalDataActivity.class, dataIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The data screen shows the ride's 12000 m as 12.
        assertEquals("12", ((TextView) data.findViewById(R.id.path_historical_detail_dest_distance)).getText().toString());
        server.stop();
    }

    @Test
    public void searchByDayListsTheRidesOfBothEndDaysAndToday() throws Exception {
        RideApiServer server = LocalServer.start(RuntimeEnvironment.getApplication());
        TestServices.signIn(server, "rider@example.com", "secret1");
        OffsetDateTime now = OffsetDateTime.now();
        // Rides made today and 2, 3, 4 and 6 days ago, all of the same length.
        for (int day : new int[]{0, 2, 3, 4, 6}) {
            server.addRide(server.user("rider@example.com"), now.minusDays(day), 1000, 60, 4.2);
        }
        TestServices.bind(CosmoBikeRestService.class);
        // The list screen is built directly here, without the home screen.
        HistoricalListActivity list = Robolectric.buildActivity(HistoricalListActivity.class).setup().get();
        ListView rides = list.findViewById(R.id.path_historical_list_search_items);
        // Before any search, the search list already holds all 5 rides.
        LocalServer.idleUntil(() -> rides.getAdapter().getCount() == 5);

        // the form starts from today to today
        list.findViewById(R.id.path_historical_go_search).performClick();
        list.findViewById(R.id.path_historical_search_go).performClick();
        // The form's default range, today to today, finds only the ride made today.
        LocalServer.idleUntil(() -> rides.getAdapter().getCount() == 1);
        list.onBackPressed();
        // A range from 4 days ago to 2 days ago returns the rides 2, 3 and 4 days old, so both end
        // days count, while the 6-day-old ride is left out.
        pickDay(list, R.id.path_historical_search_from, now.minusDays(4));
        pickDay(list, R.id.path_historical_search_to, now.minusDays(2));
        list.findViewById(R.id.path_historical_search_go).performClick();
        LocalServer.idleUntil(() -> rides.getAdapter().getCount() == 3);
        server.stop();
    }

    private static void pickDay(HistoricalListActivity list, int field, OffsetDateTime day) {
        list.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 while getMonthValue counts from 1, hence the minus
        // one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the chosen date reach the field before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDetailDrawsAWestAndSouthTripAgainAfterAPause() throws Exception {
        RideApiServer server = LocalServer.start(RuntimeEnvironment.getApplication());
        TestServices.signIn(server, "rider@example.com", "secret1");
        RideApiServer.Ride ride = server.addRide(server.user("rider@example.com"), OffsetDateTime.now().minusDays(1), 1000, 60, 4.2);
        // Three positions at -34.6° latitude, each 0.001° further west, so the trip lies south of
        // the equator and west of the prime meridian.
        for (double longitude : new double[]{-58.38, -58.381, -58.382}) {
            JsonObject position = new JsonObject();
            position.addProperty("latitude", -34.6);
            position.addProperty("longitude", longitude);
            ride.positions.add(position);
        }
        TestServices.bind(CosmoBikeRestService.class);
        ActivityController<HistoricalListActivity> listController = Robolectric.buildActivity(HistoricalListActivity.class).setup();
        ListView rides = listController.get().findViewById(R.id.path_historical_list_items);
        LocalServer.idleUntil(() -> rides.getAdapter().getCount() == 1);
        rides.performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(listController.get()).getNextStartedActivity();
        listController.pause();
        ActivityController<HistoricalDetailActivity> detailController = Robolectric.buildActivity(HistoricalDetailActivity.class, detailIntent).setup();
        // The list object is read once and kept, so the size checked after pause and resume is of
        // the same list.
        List<?> markers = ReflectionHelpers.getField(detailController.get(), "mapObjects");
        LocalServer.idleUntil(() -> markers.size() == 3);
        // Pausing and resuming the detail must not draw the markers again: the count stays 3.
        detailController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, markers.size());
        server.stop();
    }

    @Test
    public void leavingTheListForTheSearchTellsBothListsTheirRowsAreGone() throws Exception {
        RideApiServer server = LocalServer.start(RuntimeEnvironment.getApplication());
        TestServices.signIn(server, "rider@example.com", "secret1");
        server.addRide(server.user("rider@example.com"), OffsetDateTime.now().minusDays(1), 1000, 60, 4.2);
        TestServices.bind(CosmoBikeRestService.class);
        HistoricalListActivity list = Robolectric.buildActivity(HistoricalListActivity.class).setup().get();
        ListView rides = list.findViewById(R.id.path_historical_list_items);
        // The count is taken from the ListView itself, which is what the assertions below compare.
        LocalServer.idleUntil(() -> rides.getCount() == 1);
        // Switching to the search empties both the main list and the search list.
        list.findViewById(R.id.path_historical_go_search).performClick();
        assertEquals(0, rides.getCount());
        assertEquals(0, ((ListView) list.findViewById(R.id.path_historical_list_search_items)).getCount());
        server.stop();
    }
}
