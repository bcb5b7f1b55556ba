// Stand-in for the vendor GA/Tag Manager helper (not served): sends no hits. It keeps what it is
// given: the container it was started with, the data layer, and the app views, events and timings
// pushed, in the order they came.
package com.velnenor.gagtmhelper;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GaGtmUtils {
    private static final GaGtmUtils INSTANCE = new GaGtmUtils();

    public String containerId;
    public int defaultContainerResId;
    public final Map<String, Object> dataLayer = new HashMap<>();
    public final List<String> appViews = new ArrayList<>();
    /** Each event as [category, action, label, value]. */
    public final List<List<Object>> events = new ArrayList<>();
    /** Each timing as [category, interval, name, label]. */
    public final List<List<Object>> timings = new ArrayList<>();

    public static GaGtmUtils getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String containerId, int defaultContainerResId, int mode) {
        this.containerId = containerId;
        this.defaultContainerResId = defaultContainerResId;
    }

    public synchronized void pushToDataLayer(Map<String, Object> values) {
        dataLayer.putAll(values);
    }

    public synchronized void pushAppView(String screenName) {
        appViews.add(screenName);
    }

    public synchronized void pushEvent(String category, String action, String label, long value) {
        events.add(Arrays.asList(category, action, label, value));
    }

    public synchronized void pushTiming(String category, long interval, String name, String label) {
        timings.add(Arrays.asList(category, interval, name, label));
    }
}
