// Stand-in for the vendor GA/Tag Manager helper (not served): keeps the data layer, sends no hits.
package com.velnenor.gagtmhelper;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class GaGtmUtils {
    private static final GaGtmUtils INSTANCE = new GaGtmUtils();
    private final Map<String, Object> mDataLayer = new HashMap<>();

    public static GaGtmUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String containerId, int defaultContainerResId, int mode) {
    }

    public void pushToDataLayer(Map<String, Object> values) {
        mDataLayer.putAll(values);
    }

    public void pushAppView(String screenName) {
    }

    public void pushEvent(String category, String action, String label, long value) {
    }

    public void pushTiming(String category, long interval, String name, String label) {
    }
}
