/*
 * Holds a serializable list of TrackingWrapper entries for a user's trip history.
 */
package com.lanravik.cosmo_bike_android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Historical pojo that wraps list of TrackingWrapper
 * 
 */
public class HistoricalTrackingWrapper implements Serializable {

	private List<TrackingWrapper> trackingWrappers = new ArrayList<>();

	public void add(TrackingWrapper w) {
		// contains uses equals, and TrackingWrapper keeps Object's identity equals, so only the
		// same instance is skipped; setTrackingWrappers bypasses this check.
		if (!trackingWrappers.contains(w)) {
			trackingWrappers.add(w);
		}
	}

	public List<TrackingWrapper> getTrackingWrappers() {
		return trackingWrappers;
	}

	public void setTrackingWrappers(List<TrackingWrapper> trackingWrappers) {
		this.trackingWrappers = trackingWrappers;
	}
}
