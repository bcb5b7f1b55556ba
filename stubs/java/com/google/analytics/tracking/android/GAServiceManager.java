// Stand-in for Google Analytics v2's dispatcher (not served): there is nothing to dispatch.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setDispatchPeriod(int seconds) {
    }

    public void dispatch() {
    }
}
