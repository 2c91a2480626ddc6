/*
 * Shows a three-page swipeable tutorial about the remote, built page by page by a CarouselView
 * ViewListener. Each page is inflated fresh, and its buttons are wired by position. On pages 0 and
 * 1, "next" scrolls forward one page. Page 2 hides "next" and shows a start button that opens
 * CosmoRemoteConnectionActivity. On every page, the skip text finishes the activity.
 */
package com.lanravik.cosmo_bike_android.light;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.device.CosmoRemoteConnectionActivity;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

public class RemoteTutorialActivity extends AppCompatActivity {

    private CarouselView customCarouselView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_tutorial);
        Log.d("RemoteTutorialActivity", "onCreate");
        customCarouselView = findViewById(R.id.custom_carousel_view);
        // A page count of 3 means positions 0 to 2 are requested, which match cases 0, 1 and 2
        // below.
        customCarouselView.setPageCount(3);
        customCarouselView.setViewListener(viewListener);
    }

    private ViewListener viewListener = new ViewListener() {

        @Override
        public View setViewForPosition(final int position) {
            // The view is inflated with no parent and not attached, because the carousel adds it
            // itself. Each call returns a new view, so the listeners set below belong to that page
            // only.
            final View customView = getLayoutInflater().inflate(R.layout.tutorial_carousel_view, null, false);

            LinearLayout startLayout = customView.findViewById(R.id.tutorial_start_add);
            // The start button is hidden by default, and only position 2 makes it visible.
            startLayout.setVisibility(View.GONE);
            LinearLayout nextLayout = customView.findViewById(R.id.next_carrousel_tutorial);
            TextView skipText = (TextView) customView.findViewById(R.id.custom_carousel_skip_tuto);


            switch (position) {
                case 0:
                    customView.setBackgroundResource(R.drawable.remote_mobile_1_final);
                    startLayout.setVisibility(View.GONE);
                    Log.d("RemoteTutorialTOT", startLayout.getVisibility() + " visible ?");

                    nextLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The true argument animates the scroll to the second page.
                            customCarouselView.setCurrentItem(1, true);
                        }
                    });

                    skipText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    break;

                case 1:
                    customView.setBackgroundResource(R.drawable.remote_mobile_2_final);
                    startLayout.setVisibility(View.GONE);
                    Log.d("RemoteTutorialTOT", startLayout.getVisibility() + " visible ?");

                    // The listener is cleared first, but the next line replaces it anyway.
                    nextLayout.setOnClickListener(null);
                    nextLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customCarouselView.setCurrentItem(2, true);
                        }
                    });

                    skipText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    break;

                case 2:
                    customView.setBackgroundResource(R.drawable.remote_mobile_3_final);
                    startLayout.setVisibility(View.VISIBLE);
                    Log.d("RemoteTutorialTOT", startLayout.getVisibility() + " visible ?");

                    // The last page has no page after it, so "next" is removed and the start
                    // button takes its place.
                    nextLayout.setVisibility(View.GONE);

                    startLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tutorial is not finished here, so pressing back from the
                            // connection screen returns to its last page.
                            startActivity(new Intent(RemoteTutorialActivity.this, CosmoRemoteConnectionActivity.class));
                        }
                    });

                    skipText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    break;

                // Any position outside 0 to 2 gets the same content and behaviour as page 0.
                default:
                    customView.setBackgroundResource(R.drawable.remote_mobile_1_final);
                    startLayout.setVisibility(View.GONE);
                    Log.d("RemoteTutorialTOT", startLayout.getVisibility() + " visible ?");

                    nextLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customCarouselView.setCurrentItem(1, true);
                        }
                    });

                    skipText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    break;
            }
            return customView;
        }
    };

}
