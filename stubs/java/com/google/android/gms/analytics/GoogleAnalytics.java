// Stand-in for Google Analytics v4 (play-services-analytics-impl, not served): sends nothing. It
// keeps the trackers it made, each with the configuration resource it was made from.
package com.google.android.gms.analytics;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public final List<Tracker> trackers = new ArrayList<>();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker(configResId);
        trackers.add(tracker);
        return tracker;
    }

    public static class Tracker {
        public final int configResId;

        Tracker(int configResId) {
            this.configResId = configResId;
        }
    }
}
