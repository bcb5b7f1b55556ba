// Stand-in for Google Analytics v2's Tracker (not served): keeps the custom dimensions, sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<Integer, String> mDimensions = new HashMap<>();

    public void setCustomDimension(int index, String value) {
        mDimensions.put(index, value);
    }

    public double getSampleRate() {
        return 100.0;
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
