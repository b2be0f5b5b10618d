// Stand-in for the analytics SDK, which no registry here serves: only the members this project
// calls. It reports nothing to a server.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	/**
	 * The context is ignored here; the real SDK keeps its application context.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
