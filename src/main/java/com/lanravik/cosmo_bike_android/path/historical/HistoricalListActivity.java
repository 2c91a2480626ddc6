/*
 * Shows a user's recorded trips in pages of ten and lets them filter by date range, minimum
 * average speed and minimum distance, using three panels (home list, search criteria, search
 * results) of which one is visible at a time. Each query is a map of criteria sent through the
 * REST binder with the user's token, and results come back asynchronously as a local broadcast
 * that appends rows to one adapter shared by both list views. The first query waits for the REST
 * service connection after onCreate, and the next-page buttons reuse the stored criteria map with
 * only its page number raised. Tapping a row asks the binder for that trip's detail and opens the
 * detail screen.
 */
package com.lanravik.cosmo_bike_android.path.historical;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.HistoricalTrackingWrapper;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.util.FormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoricalListActivity extends AbstractNavActivity {

    private static final String TAG = HistoricalListActivity.class.getSimpleName();

    /**
     * One adapter backs both the home list and the search-results list, so clearing it empties
     * whichever list is visible and a reply always lands in the shared rows.
     */
    private ResultListAdapter resultListAdapter;

    /**
     * Sent as the number of elements per page with every query built here.
     */
    private static final int RESULTS_SIZE = 10;
    /**
     * Page index sent with the next query; reset to 0 whenever a panel switch starts a new query,
     * and raised by one per next-page tap.
     */
    private int resultPage = 0;

    private ConstraintLayout homeResultsLayout;
    private TextView  goSearch;
    private TextView  homeMoreResults;

    private ConstraintLayout searchCriteriaLayout;
    private TextView goHome;
    private TextView searchLaunchResults;

    private ConstraintLayout searchResultsLayout;
    private TextView         searchMoreResults;

    private RelativeLayout searchCriteriaFromLayout;
    private TextView         fromCriteria;
    private ImageView        fromDatePicker;
    private Calendar         fromDate;

    private RelativeLayout searchCriteriaToLayout;
    private TextView         toCriteria;
    private ImageView        toDatePicker;
    private Calendar         toDate;

    private TextView  avgSpeedCriteria;
    private TextView  avgSpeedCriteriaUnit;

    private TextView  distanceCriteria;
    private TextView  distanceCriteriaUnit;

    /**
     * The criteria of the current query, kept so that next-page taps can resend it with only the
     * page changed; null until the first query is built.
     */
    private Map<String, Object>   searchCriteria;

    /**
     * True from onCreate until the first service connection, so the default home query runs only
     * once for this activity instance rather than on every reconnection.
     */
    private boolean init = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historical_list);

        initView();
        // Set after the views exist so the service-connection callback can safely touch
        // searchCriteria and the adapter.
        init = true;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Results are delivered only while the receiver is registered, that is between onResume
        // and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(
              broadcastUpdateReceiver,
              broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        super.onPause();
    }

    /**
     * Steps back through the panels: search results go back to the criteria panel, criteria go
     * back to the home list, and only from the home list does the activity close.
     */
    @Override
    public void onBackPressed() {

        if (searchResultsLayout != null && searchResultsLayout.getVisibility() == View.VISIBLE) {

            // Returning to the criteria panel resets the page so the next launch starts again at
            // page 0.
            homeResultsLayout.setVisibility(View.GONE);
            searchCriteriaLayout.setVisibility(View.VISIBLE);
            searchResultsLayout.setVisibility(View.GONE);
            resultPage = 0;

        } else if (searchCriteriaLayout != null && searchCriteriaLayout.getVisibility() == View.VISIBLE) {

            // Reuses the home button's handler so going back also clears the rows and reloads the
            // default query.
            goHome.callOnClick();

        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow follows the same panel-by-panel path as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCosmoBikeRestServiceConnection() {
        super.onCosmoBikeRestServiceConnection();

        // The service can connect before or after the views are ready; the flag makes the default
        // query run once, on the first connection after onCreate.
        if (init) {
            initCriteriaAndSearch();
            init = false;
        }
    }

    @Override
    protected void onUserConnected() {
        super.onUserConnected();

        // The speed unit is built by placing the user's distance unit into a formatted string
        // resource, so both criteria units follow the user's setting.
        avgSpeedCriteriaUnit.setText(getString(R.string.speed_unit, userConnected.getDistanceUnit()));
        distanceCriteriaUnit.setText(userConnected.getDistanceUnit());
    }

    /**
     * Finds and wires all views; it must run before any service or user callback because those
     * touch the adapter and unit labels created here.
     */
    private void initView() {

        // Both calendars start at the current moment, so an untouched date field sends the time
        // the screen was created.
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();

        homeResultsLayout = findViewById(R.id.path_historical_home);
        homeResultsLayout.setVisibility(View.VISIBLE);

        searchCriteriaLayout = findViewById(R.id.path_historical_search);
        searchCriteriaLayout.setVisibility(View.GONE);

        searchLaunchResults = searchCriteriaLayout.findViewById(R.id.path_historical_detail_more);

        searchResultsLayout = findViewById(R.id.path_historical_search_results);
        searchResultsLayout.setVisibility(View.GONE);

        resultListAdapter = new ResultListAdapter();
        final ListView resultsListView = findViewById(R.id.path_historical_list_items);
        resultsListView.setAdapter(resultListAdapter);
        // Passes the tapped summary to the detail screen and asks the binder for its full detail
        // with the user's token before starting it.
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TrackingWrapper trackingSummary = resultListAdapter.getItem(position);

                final Intent intent = new Intent(HistoricalListActivity.this, HistoricalDetailActivity.class);
                intent.putExtra("TRIP_DETAIL", trackingSummary);
                cosmoBikeRestBinder.selectTrackingDetail(userConnected.getToken(), trackingSummary);
                startActivity(intent);

            }
        });

        // Uses the same adapter as the home list, so its click handler resolves positions against
        // the same rows.
        final ListView searchListView = findViewById(R.id.path_historical_list_search_items);
        searchListView.setAdapter(resultListAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackingWrapper trackingSummary = resultListAdapter.getItem(position);

                Intent intent = new Intent(HistoricalListActivity.this, HistoricalDetailActivity.class);
                intent.putExtra("TRIP_DETAIL", trackingSummary);
                cosmoBikeRestBinder.selectTrackingDetail(userConnected.getToken(), trackingSummary);
                startActivity(intent);
            }
        });

        searchCriteriaFromLayout = findViewById(R.id.path_historical_search_from);
        fromCriteria = searchCriteriaLayout.findViewById(R.id.path_historical_search_from_value);
        fromCriteria.setText(FormatUtils.formatDayMonthYearDate(fromDate.getTime()));
        fromDatePicker = searchCriteriaLayout.findViewById(R.id.path_historical_search_from_image);

        final DatePickerDialog.OnDateSetListener fromDateListener =  new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                fromDate.set(Calendar.YEAR, year);
                fromDate.set(Calendar.MONTH, monthOfYear);
                fromDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // A picked date is moved to the start of that day (hour, minute and second set to
                // zero) before being shown and later sent.
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 0);
                fromDate.set(Calendar.SECOND, 0);

                fromCriteria.setText(FormatUtils.formatDayMonthYearDate(fromDate.getTime()));
            }

        };

        // The dialog opens on the date currently held, so reopening it shows the last choice.
        searchCriteriaFromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new DatePickerDialog(HistoricalListActivity.this, fromDateListener,
                        fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH),
                        fromDate.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        searchCriteriaToLayout = findViewById(R.id.path_historical_search_to);
        toCriteria = searchCriteriaLayout.findViewById(R.id.path_historical_search_to_value);
        toCriteria.setText(FormatUtils.formatDayMonthYearDate(toDate.getTime()));
        toDatePicker = searchCriteriaLayout.findViewById(R.id.path_historical_search_to_image);

        final DatePickerDialog.OnDateSetListener toDateListener =  new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                toDate.set(Calendar.YEAR, year);
                toDate.set(Calendar.MONTH, monthOfYear);
                toDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                toDate.set(Calendar.HOUR_OF_DAY, 0);
                toDate.set(Calendar.MINUTE, 0);
                toDate.set(Calendar.SECOND, 0);

                toCriteria.setText(FormatUtils.formatDayMonthYearDate(toDate.getTime()));
            }
        };

        searchCriteriaToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new DatePickerDialog(HistoricalListActivity.this, toDateListener,
                        toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH),
                        toDate.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        avgSpeedCriteria = searchCriteriaLayout.findViewById(R.id.path_historical_search_avg_speed);
        avgSpeedCriteriaUnit = searchCriteriaLayout.findViewById(R.id.path_historical_search_avg_speed_unit);

        distanceCriteria = searchCriteriaLayout.findViewById(R.id.path_historical_search_distance);
        distanceCriteriaUnit = searchCriteriaLayout.findViewById(R.id.path_historical_search_distance_unit);

        // Entering the criteria panel empties the shared rows and resets the page, so older
        // results don't stay in the adapter.
        goSearch = homeResultsLayout.findViewById(R.id.path_historical_go_search);
        goSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeResultsLayout.setVisibility(View.GONE);
                searchCriteriaLayout.setVisibility(View.VISIBLE);
                searchResultsLayout.setVisibility(View.GONE);

                resultPage = 0;
                resultListAdapter.clear();
            }
        });

        homeMoreResults = homeResultsLayout.findViewById(R.id.path_historical_list_more);
        // Asks for the next page of whichever query searchCriteria holds, and the new page is
        // appended to the rows shown. Before the first query is built, the tap does nothing.
        homeMoreResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchCriteria == null) {
                    return;
                }
                // The page rises before it is written into the map: after the first query at page
                // 0, one tap sends page 1 with the same ten elements per page.
                resultPage ++;

                searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_PAGE_ATTRIBUTE_NAME, resultPage);

                sendSearchHistorical();
            }
        });

        // Returning home rebuilds the default query from page 0 after clearing, so the home list
        // is reloaded rather than restored.
        goHome = searchCriteriaLayout.findViewById(R.id.path_historical_go_histo);
        goHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeResultsLayout.setVisibility(View.VISIBLE);
                searchCriteriaLayout.setVisibility(View.GONE);
                searchResultsLayout.setVisibility(View.GONE);

                resultPage = 0;
                resultListAdapter.clear();

                initCriteriaAndSearch();
            }
        });

        // Builds a new criteria map from the form each time, replacing any earlier query so
        // next-page taps follow this search.
        searchLaunchResults = searchCriteriaLayout.findViewById(R.id.path_historical_search_go);
        searchLaunchResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeResultsLayout.setVisibility(View.GONE);
                searchCriteriaLayout.setVisibility(View.GONE);
                searchResultsLayout.setVisibility(View.VISIBLE);

                resultPage = 0;
                resultListAdapter.clear();
                searchCriteria = new HashMap<>();

                if (fromDate != null) {
                    searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_DATE_FROM_ATTRIBUTE_NAME, FormatUtils.formatDateISO8601WithTZ(fromDate.getTime()));
                }

                if (toDate != null) {
                    searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_DATE_TO_ATTRIBUTE_NAME, FormatUtils.formatDateISO8601WithTZ(toDate.getTime()));
                }

                // Empty speed or distance fields leave their criterion out; non-empty values are
                // converted through the user's distance unit before sending.
                if (!TextUtils.isEmpty(avgSpeedCriteria.getText().toString())) {
                    searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_MIN_AVG_SPEED_ATTRIBUTE_NAME, FormatUtils.getValueInMeter(avgSpeedCriteria.getText().toString(), userConnected.getDistanceUnit()));
                }

                if (!TextUtils.isEmpty(distanceCriteria.getText().toString())) {
                    searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_MIN_DISTANCE_METER_ATTRIBUTE_NAME, FormatUtils.getValueInMeter(distanceCriteria.getText().toString(), userConnected.getDistanceUnit()));
                }

                // Page 0 here, since resultPage was reset just above; the element count stays
                // RESULTS_SIZE for every later page.
                searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_PAGE_ATTRIBUTE_NAME, resultPage);
                searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_NB_OF_ELEMENTS_ATTRIBUTE_NAME, RESULTS_SIZE);

                sendSearchHistorical();
            }
        });

        searchMoreResults = searchResultsLayout.findViewById(R.id.path_historical_search_list_more);
        // Relies on searchCriteria having been set by the launch button, which is the only shown
        // way to reach the search-results panel.
        searchMoreResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultPage ++;

                searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_PAGE_ATTRIBUTE_NAME, resultPage);

                sendSearchHistorical();
            }
        });
    }

    /**
     * Sends the stored criteria; if the criteria, the REST binder or the connected user is still
     * null, the request is dropped without retry, which is why the first query is also triggered
     * from the service-connection callback.
     */
    private void sendSearchHistorical() {

        if (searchCriteria == null || cosmoBikeRestBinder == null || userConnected == null) {
            return;
        }

        cosmoBikeRestBinder.historical(userConnected.getToken(), searchCriteria);

    }

    /**
     * Default home query: everything up to now, no lower date or speed or distance bound, at the
     * current page with ten elements per page.
     */
    private void initCriteriaAndSearch() {
        searchCriteria = new HashMap<>();

        searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_DATE_TO_ATTRIBUTE_NAME, FormatUtils.formatDateISO8601WithTZ(new Date()));
        // Callers reset resultPage to 0 before this runs, so the default query starts at the first
        // page.
        searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_PAGE_ATTRIBUTE_NAME, resultPage);
        searchCriteria.put(CosmoBikeRestService.SEARCH_HISTO_NB_OF_ELEMENTS_ATTRIBUTE_NAME, RESULTS_SIZE);

        sendSearchHistorical();
    }

    /**
     * Handles replies to every query sent here; results are appended rather than replacing rows,
     * which is what lets next-page taps grow the list.
     */
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (CosmoBikeRestService.TRACKING_HISTORICAL_ACTION.equals(intent.getAction())) {
                HistoricalTrackingWrapper historicalTracking =
                        (HistoricalTrackingWrapper) intent.getSerializableExtra(CosmoBikeRestService.TRACKING);

                // Appends the page of summaries without removing duplicates, then refreshes every
                // list view attached to the adapter.
                resultListAdapter.addResults(historicalTracking.getTrackingWrappers());

                resultListAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Filters the local broadcasts to the historical-tracking reply only.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoBikeRestService.TRACKING_HISTORICAL_ACTION);

        return intentFilter;
    }

    /**
     * Caches a row's two text views in the row's tag so recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView histoDate;
        TextView histoDuration;
    }

    /**
     * Holds the summaries shown in both lists in arrival order; positions from click handlers
     * index directly into this list.
     */
    private class ResultListAdapter extends BaseAdapter {
        private List<TrackingWrapper> items;
        private LayoutInflater mInflator;

        public ResultListAdapter() {
            super();
            items = new ArrayList<>();
            mInflator = HistoricalListActivity.this.getLayoutInflater();
        }

        /**
         * Notifies right away because panel switches call this without any later refresh.
         */
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Skips a summary already held (by equals); unlike addResults it doesn't notify the views,
         * so the caller must refresh them.
         */
        public void addResult(TrackingWrapper trackingSummary) {
            if(!items.contains(trackingSummary)) {
                items.add(trackingSummary);
            }
        }

        /**
         * Appends all given summaries, duplicates included, and leaves the refresh to the caller.
         */
        public void addResults(List<TrackingWrapper> trackingSummaries) {
            items.addAll(trackingSummaries);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrackingWrapper getItem(int i) {
            return items.get(i);
        }

        /**
         * The row position serves as the id, so ids change when rows are cleared and reloaded.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.historical_listitem_search_result, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.histoDate = view.findViewById(R.id.histo_date);
                viewHolder.histoDuration = view.findViewById(R.id.histo_duration);

                view.setTag(viewHolder);
            }
            // Works both for newly inflated rows and recycled ones, since either way the holder is
            // in the tag.
            ViewHolder holder = (ViewHolder) view.getTag();
            final TrackingWrapper trackingSummary = items.get(i);

            // Each row shows the trip's start date and its duration in seconds formatted as hours,
            // minutes and seconds.
            holder.histoDate.setText(trackingSummary.getStringDate(CosmoBikeRestService.START_DATE_ATTRIBUTE_NAME));
            holder.histoDuration.setText(FormatUtils.formatDurationHHMMSS(trackingSummary.getLong(CosmoBikeRestService.DURATION_IN_SECOND_ATTRIBUTE_NAME)));

            return view;
        }
    }
}
