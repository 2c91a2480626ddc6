/*
 * Shows the summary figures of one trip, taking the trip from CosmoBikeRestService through its
 * local binder rather than from the launching intent. onResume binds the service. The connection
 * callback then fetches the current tracking detail and calls initView, which looks up the text
 * views and fills them. onPause unbinds, so each return to the foreground binds again and
 * refreshes the figures from the service. Distance and average speed use the distance unit of
 * userConnected, elevations use the meter_unit string and energy uses the calories_unit string.
 */
package com.lanravik.cosmo_bike_android.path.historical;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;

public class HistoricalDataActivity extends AbstractNavActivity {

    private static final String TAG = HistoricalDataActivity.class.getSimpleName();

    /**
     * True only while a successful bind has not yet been undone; it stops onResume from binding
     * twice and onPause from unbinding a service that was never bound.
     */
    private boolean shouldUnbindCosmoBikeRestService = false;

    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;

    /**
     * Replaced on every connection by whatever the binder holds; when it is null, initView leaves
     * the text views as the layout defines them.
     */
    private TrackingWrapper trip;

    private TextView tripStartDate;
    private TextView tripDistance;
    private TextView tripDistanceUnit;
    private TextView tripDuration;
    private TextView tripAvgSpeed;
    private TextView tripMaxSpeed;
    private TextView tripElevationDiffPos;
    private TextView tripElevationDiffNeg;
    private TextView tripMinElevation;
    private TextView tripMaxElevation;
    private TextView tripKcal;

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only when the service returns its LocalBinder, which means it runs in
            // this process.
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) iBinder;
            trip = cosmoBikeRestBinder.getCurrentTrackingDetail();
            initView();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the binder is dropped; trip and the text already shown stay in place.
            cosmoBikeRestBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!shouldUnbindCosmoBikeRestService) {
            // bindService returns false when binding fails, so the flag stays false, onPause skips
            // unbindService and the next onResume tries again.
            shouldUnbindCosmoBikeRestService = bindService(
                    new Intent(this, CosmoBikeRestService.class),
                    cosmoBikeRestServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        if (shouldUnbindCosmoBikeRestService) {
            // Unbinding on every pause pairs this with the bind in onResume and keeps the binding
            // limited to the visible period.
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow acts like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs from onServiceConnected, so the views are looked up again on each reconnection; only
     * the views set inside the trip check below receive text.
     */
    private void initView(){
        tripStartDate = (TextView) findViewById(R.id.path_historical_detail_time);
        tripDistance = (TextView) findViewById(R.id.path_historical_detail_dest_distance);
        tripDistanceUnit = (TextView) findViewById(R.id.path_historical_detail_dest_distance_unit);
        tripDuration = (TextView) findViewById(R.id.path_historical_detail_dest_duration);
        tripAvgSpeed = (TextView) findViewById(R.id.path_historical_detail_data_speed_avg);
        tripMaxSpeed = (TextView) findViewById(R.id.path_historical_detail_data_speed_max);
        tripElevationDiffPos = (TextView) findViewById(R.id.path_historical_detail_data_elevation_pos);
        tripElevationDiffNeg = (TextView) findViewById(R.id.path_historical_detail_data_elevation_neg);
        tripMinElevation = (TextView) findViewById(R.id.path_historical_detail_data_elevation_min);
        tripMaxElevation = (TextView) findViewById(R.id.path_historical_detail_data_elevation_max);
        tripKcal = (TextView) findViewById(R.id.path_historical_detail_data_calories);

        // With no trip from the service, nothing is written and the layout's default text stays.
        if(trip!=null) {
            tripStartDate.setText(trip.getStringDate(CosmoBikeRestService.START_DATE_ATTRIBUTE_NAME));
            // The distance is narrowed to float and formatted for the user's unit; the unit label
            // itself goes into the separate tripDistanceUnit view.
            tripDistance.setText(FormatUtils.formatDistanceWithoutUnit((float) trip.getDouble(CosmoBikeRestService.DISTANCE_IN_METER_ATTRIBUTE_NAME), userConnected.getDistanceUnit()));
            tripDistanceUnit.setText(userConnected.getDistanceUnit());
            tripDuration.setText(FormatUtils.formatDurationHHMMSS(trip.getLong(CosmoBikeRestService.DURATION_IN_SECOND_ATTRIBUTE_NAME)));
            tripAvgSpeed.setText(FormatUtils.formatSpeedWithUnitByHour((float) trip.getDouble(CosmoBikeRestService.AVG_SPEED_ATTRIBUTE_NAME),userConnected.getDistanceUnit()));
            // Number and unit are joined with one space: if format1Dec returns "312.5", the text
            // becomes "312.5 " followed by the meter_unit string.
            tripMinElevation.setText(FormatUtils.format1Dec((float) trip.getDouble(CosmoBikeRestService.MIN_ALTITUDE_ATTRIBUTE_NAME)) + " " + getString(R.string.meter_unit));
            tripMaxElevation.setText(FormatUtils.format1Dec((float) trip.getDouble(CosmoBikeRestService.MAX_ALTITUDE_ATTRIBUTE_NAME)) + " " + getString(R.string.meter_unit));
            tripKcal.setText(FormatUtils.format1Dec((float) trip.getDouble(CosmoBikeRestService.KCAL_ATTRIBUTE_NAME)) + " " + getString(R.string.calories_unit));
        }
    }

}
