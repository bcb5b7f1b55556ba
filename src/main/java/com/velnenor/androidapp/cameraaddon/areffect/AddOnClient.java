/*
 * Extends MainUi with a ThermalAlertReceiver tied to the add-on lifecycle. The receiver is created
 * after the base onCreate, bound on resume, and unbound on pause before the base pause runs. On
 * destroy it is terminated and dropped.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.view.LayoutInflater;

/**
 * AR Effect addon client
 */
public class AddOnClient extends MainUi {
    private ThermalAlertReceiver mThermalMon;

    @Override
    public void onCreate(final Activity activity, final LayoutInflater inflater) {
        super.onCreate(activity, inflater);
        mThermalMon = new ThermalAlertReceiver(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mThermalMon != null) {
            mThermalMon.bindThermalService();
        }
    }

    @Override
    protected void onPause(final LayoutInflater inflater) {
        if (mThermalMon != null) {
            mThermalMon.unbindThermalService();
        }

        super.onPause( inflater);
    }

    @Override
    protected void onDestroy() {
        if (mThermalMon != null) {
            mThermalMon.terminate();
            // Clearing the field makes any later onResume or onPause skip the receiver instead of
            // binding or unbinding a terminated one.
            mThermalMon = null;
        }

        super.onDestroy();
    }
}
