// Stand-in for the analytics SDK's tracker: sendView writes the view and the tracking id to the
// log instead of sending them.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void sendView(String appScreen) {
		Log.i("Tracker", "sendView " + appScreen + " (" + mTrackingId + ")");
	}
}
