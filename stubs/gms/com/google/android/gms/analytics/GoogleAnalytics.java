// Stand-in for Google Play services analytics, which no reachable registry serves: it sends
// nothing, it only logs the screens the app reports.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** configResId names the tracker's settings file (R.xml.global_tracker). */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
