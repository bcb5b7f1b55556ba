/*
 * Watches the camera's thermal state and closes the app's activity when the camera overheats.
 * bindThermalService binds to the sysmon service and registers this receiver for five thermal
 * broadcasts, and unbindThermalService undoes both and cancels pending timers. Once connected, the
 * service callback reads the current thermal level and the remaining burn timeout. Critical
 * broadcasts, startup levels and expiring low-temperature-burn timers all lead to finishOnStartup
 * or finishOnThermalEvent, which set a one-way finishing flag, show a toast and post work to
 * MainUi's handler. Timers and finishers live on that handler, so they are only armed or removed
 * while MainUi.getSelf() returns an instance.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.psm.sysmonservice.ISysmonService;

/**
 * This class receives Thermal events [ACTION_CAMERA_HEATED_OVER_CRITICAL]
 */
public class ThermalAlertReceiver extends BroadcastReceiver {
    /**
     * Action strings that register() adds to the filter and that onReceive() dispatches on.
     */
    private final static class ACTION {
        static final String CAMERA_HEATED_OVER_CRITICAL =
                "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";
        static final String CAMERA_COOLED_DOWN_NORMAL =
                "com.sonyericsson.psm.action.CAMERA_COOLED_DOWN_NORMAL";
        static final String CAMERA_HEATED_OVER_LOW_TEMP_BURN =
                "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_LOW_TEMP_BURN";
        static final String CAMERA_LOW_TEMP_BURN_TIMER_SET =
                "com.sonyericsson.psm.action.CAMERA_LOW_TEMP_BURN_TIMER_SET";
        static final String CAMERA_LOW_TEMP_BURN_TIMER_RESET =
                "com.sonyericsson.psm.action.CAMERA_LOW_TEMP_BURN_TIMER_RESET";
    }
    private static final String SYSMON_SERVICE = "com.sonyericsson.psm.sysmonservice.ISysmonService";
    private static final String EXPLICIT_INTENT_SYSMON_SERVICE_PACKAGE_NAME =
            "com.sonyericsson.psm.sysmonservice";
    private static final String EXPLICIT_INTENT_SYSMON_SERVICE_CLASS_NAME =
            "com.sonyericsson.psm.sysmonservice.SysmonService";
    /**
     * Extra that carries the variable timer's duration in seconds for the TIMER_SET action.
     */
    private static final String EXTRA_STRING_TIMEOUT_SEC =
            "com.sonyericsson.psm.extra.TIMEOUT_SEC";
    /**
     * Values compared against getThermalLevelForCamera() in checkStartupStatus: the first two end
     * the session, and the third selects the fixed timer when no remaining time is reported.
     */
    private static final int CAMERA_CRITICAL = 604;
    private static final int CAMERA_WARNING = 603;
    private static final int CAMERA_WARNING_LOW_TEMP_BURN = 610;

    /* Delay before finishing the activity. */
    private static final long DELAY_FINISH_MS = 4000;
    private final Context mContext;
    private final ServiceConnection mServiceConnectionSysmon;
    /**
     * Set by either finish method and never cleared, so after the first finish every later finish
     * request or timer expiry on this instance does nothing.
     */
    private boolean mIsFinishing;
    /**
     * Guards registerReceiver/unregisterReceiver so repeated bind or unbind calls do not register
     * twice or unregister a receiver that is not registered.
     */
    private boolean mIsRegistered;
    /**
     * Null until onServiceConnected, and null again after a disconnect or unbindThermalService.
     */
    private ISysmonService mSysmonService;
    private boolean mIsBindSysmonService;
    /**
     * Two independent timers: the fixed one runs 600 s after a low-temp-burn broadcast or startup
     * level, the variable one uses a duration from the service. A cool-down broadcast cancels only
     * the fixed timer, and a timer reset cancels only the variable one.
     */
    private final LowTempBurnTimer mLowTempBurnFixedTimer;
    private final LowTempBurnTimer mLowTempBurnVariableTimer;
    private static final int INVALID_LOW_TEMP_BURN_TIMEOUT_DURATION = -1; // sec
    private static final int FIXED_LOW_BURN_TIMEOUT_SEC = 10 * 60; // sec

    /**
     * mFinished makes activity.finish() run at most once for this runnable, even when both finish
     * paths post it.
     */
    private final Runnable mFinisher = new Runnable() {
        private boolean mFinished;
        @Override
        public void run() {
            Activity activity = Util.getActivity();
            if (activity != null) {
                if (!mFinished) {
                    mFinished = true;
                    activity.finish();
                }
            }
        }
    };

    /**
     * While recording, this marks the overheat on MainUi and stops recording instead of finishing;
     * otherwise it schedules mFinisher 4000 ms later.
     */
    private final Runnable mThermalFinisher = () -> {
        MainUi ui = MainUi.getSelf();
        if (ui != null) {
            if (ui.isRecording()) {
                ui.setIsHeatedOverCritical();
                ui.stopRecording();
            } else {
                ui.mHandler.postDelayed(mFinisher, DELAY_FINISH_MS);
            }
        }
    };

    /**
     * Fires finishOnThermalEvent at a deadline; mExpiredTime holds that wall-clock deadline, or
     * UNSET_TIME while idle.
     */
    private class LowTempBurnTimer implements Runnable {
        private static final long UNSET_TIME = -1;

        // System.currentTimeMillis()
        private long mExpiredTime = UNSET_TIME;

        /**
         * A non-positive timeout cancels. An earlier deadline wins: with 300 s left, set(600)
         * returns unchanged, while set(120) cancels and reposts for 120 s. If MainUi is gone after
         * cancelling, the timer stays unset.
         */
        public void set(int timeout) {
            if (timeout <= 0) {
                cancel();
                return;
            }

            // The long multiplier keeps large second counts from overflowing int arithmetic.
            long timeoutMs = timeout * 1000L; // Second to millisecond.

            if (mExpiredTime != UNSET_TIME) {
                // Keep the existing timer if it expires earlier.
                if (timeoutMs > (mExpiredTime - System.currentTimeMillis())) {
                    return;
                }
            }

            cancel();
            MainUi ui = MainUi.getSelf();
            if (ui == null) {
                return;
            }

            ui.mHandler.postDelayed(this, timeoutMs);
            mExpiredTime = System.currentTimeMillis() + timeoutMs;
        }

        /**
         * Clears the deadline first, so set() sees the timer as idle even when no MainUi handler
         * exists to remove the callback from.
         */
        public void cancel() {
            mExpiredTime = UNSET_TIME;

            MainUi ui = MainUi.getSelf();
            if (ui == null) {
                return;
            }

            ui.mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // finishOnThermalEvent already cancels both timers, including this one; the deadline
            // is reset afterwards as well.
            finishOnThermalEvent(mContext);
            mExpiredTime = UNSET_TIME;
        }
    }

    public ThermalAlertReceiver(Context context) {
        mContext = context;
        mServiceConnectionSysmon = new ServiceConnectionSysmon();
        mLowTempBurnFixedTimer = new LowTempBurnTimer();
        mLowTempBurnVariableTimer = new LowTempBurnTimer();
    }

    /**
     * The connect callback catches and logs any exception from the startup check, so a failing
     * remote call only produces a debug log.
     */
    private class ServiceConnectionSysmon implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
            mSysmonService = ISysmonService.Stub.asInterface(binder);
            if (mSysmonService != null) {
                try {
                    checkStartupStatus();
                } catch (Exception e) {
                    Util.debugLog("AR_effect", "sysmon ServiceConnection failed.", e);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mSysmonService = null;
        }
    }

    /**
     * Requires mSysmonService to be set. If the level matches neither finish level, a positive
     * remaining time (for example 45) arms the variable timer for 45 s. A zero with the
     * low-temp-burn level arms the fixed 600 s timer, and a negative value arms nothing.
     */
    private void checkStartupStatus() throws RemoteException {
        int thermalLevel = mSysmonService.getThermalLevelForCamera();
        Util.debugLog("Startup status of service[sysmon] is " + thermalLevel);

        if (thermalLevel == CAMERA_CRITICAL || thermalLevel == CAMERA_WARNING) {
            finishOnStartup();
        } else {
            int remainSec = mSysmonService.getCameraLowTempBurnTimeoutSec();
            if (remainSec > 0) {
                mLowTempBurnVariableTimer.set(remainSec);
            } else if (remainSec == 0 && thermalLevel == CAMERA_WARNING_LOW_TEMP_BURN) {
                mLowTempBurnFixedTimer.set(FIXED_LOW_BURN_TIMEOUT_SEC);
            }
        }
    }

    /**
     * From Lollipop on, binds with an explicit component and BIND_AUTO_CREATE; earlier versions
     * use an action intent with no flags. The receiver is registered whether or not binding
     * succeeded.
     */
    public void bindThermalService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent explicitIntent = new Intent();
            explicitIntent.setClassName(
                    EXPLICIT_INTENT_SYSMON_SERVICE_PACKAGE_NAME,
                    EXPLICIT_INTENT_SYSMON_SERVICE_CLASS_NAME
            );
            mIsBindSysmonService = mContext.bindService(
                    explicitIntent,
                    mServiceConnectionSysmon,
                    Context.BIND_AUTO_CREATE);
        } else {
            mIsBindSysmonService = mContext.bindService(
                    new Intent(SYSMON_SERVICE),
                    mServiceConnectionSysmon,
                    0);
        }

        if (mIsBindSysmonService) {
            Util.debugLog("bind sysmon service");
        } else {
            mContext.unbindService(mServiceConnectionSysmon);
        }
        register();
    }

    /**
     * Unbinds only after a successful bind; unregister() always runs and cancels both timers.
     */
    public void unbindThermalService() {
        if (mIsBindSysmonService) {
            mIsBindSysmonService = false;
            mContext.unbindService(mServiceConnectionSysmon);
            mSysmonService = null;
        }
        unregister();
    }

    /**
     * Removes only the pending finish runnables; the timers and the receiver registration are left
     * as they are.
     */
    public void terminate() {
        MainUi ui = MainUi.getSelf();
        if (ui == null) {
            return;
        }

        ui.mHandler.removeCallbacks(mThermalFinisher);
        ui.mHandler.removeCallbacks(mFinisher);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // On "user" builds the warning logs below are skipped.
        boolean isUserBuild = Build.TYPE.equals("user");

        if (ACTION.CAMERA_HEATED_OVER_CRITICAL.equals(action)) {
            if (!isUserBuild) {
                Log.w("AR_effect", "Overheated!");
            }
            finishOnThermalEvent(context);

        } else if (ACTION.CAMERA_COOLED_DOWN_NORMAL.equals(action)) {
            if (!isUserBuild) {
                Log.w("AR_effect", "Cool down");
            }
            mLowTempBurnFixedTimer.cancel();

        } else if (ACTION.CAMERA_HEATED_OVER_LOW_TEMP_BURN.equals(action)) {
            if (!isUserBuild) {
                Log.w("AR_effect", "Low temp burn");
            }
            mLowTempBurnFixedTimer.set(FIXED_LOW_BURN_TIMEOUT_SEC);

        } else if (ACTION.CAMERA_LOW_TEMP_BURN_TIMER_SET.equals(action)) {
            // A missing extra gives -1, which set() treats as a cancel.
            int timeout = intent.getIntExtra(EXTRA_STRING_TIMEOUT_SEC,
                    INVALID_LOW_TEMP_BURN_TIMEOUT_DURATION);
            if (!isUserBuild) {
                Log.w("AR_effect", "Low temp burn timer set: " + timeout);
            }
            mLowTempBurnVariableTimer.set(timeout);

        } else if (ACTION.CAMERA_LOW_TEMP_BURN_TIMER_RESET.equals(action)) {
            if (!isUserBuild) {
                Log.w("AR_effect", "Low temp burn timer reset");
            }
            mLowTempBurnVariableTimer.cancel();
        }
    }

    private void register() {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION.CAMERA_HEATED_OVER_CRITICAL);
            intentFilter.addAction(ACTION.CAMERA_COOLED_DOWN_NORMAL);
            intentFilter.addAction(ACTION.CAMERA_HEATED_OVER_LOW_TEMP_BURN);
            intentFilter.addAction(ACTION.CAMERA_LOW_TEMP_BURN_TIMER_SET);
            intentFilter.addAction(ACTION.CAMERA_LOW_TEMP_BURN_TIMER_RESET);
            mContext.registerReceiver(this, intentFilter);
            mIsRegistered = true;
        }
    }

    private void unregister() {
        if (mIsRegistered) {
            mLowTempBurnFixedTimer.cancel();
            mLowTempBurnVariableTimer.cancel();
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    /**
     * The flag is set before MainUi is checked, so without MainUi no toast appears and this
     * instance never finishes later. Unlike the event path, this path shows the toast on the
     * activity and finishes after 4000 ms without checking for recording.
     */
    private void finishOnStartup() {
        if (mIsFinishing) {
            return; // Given top priority to thermal status.
        }
        
        mLowTempBurnFixedTimer.cancel();
        mLowTempBurnVariableTimer.cancel();
        mIsFinishing = true;

        MainUi ui = MainUi.getSelf();
        if (ui == null) {
            return;
        }
        Activity activity = Util.getActivity();
        Context context = Util.getCoreContext();
        if (activity != null && context != null) {
            // Use the activity as Toast context.
            Toast.makeText(activity, context.getResources().getString(R.string.error_thermal_toast_text),
                    Toast.LENGTH_LONG).show();
            ui.mHandler.postDelayed(mFinisher, DELAY_FINISH_MS);
        }
    }

    /**
     * The toast uses the caller's context, and mThermalFinisher is posted at once, so an active
     * recording is stopped instead of the activity being finished.
     */
    private void finishOnThermalEvent(Context context) {
        if (mIsFinishing) {
            return; // Given top priority to thermal status.
        }

        mLowTempBurnFixedTimer.cancel();
        mLowTempBurnVariableTimer.cancel();
        mIsFinishing = true;
        
        MainUi ui = MainUi.getSelf();
        Context coreContext = Util.getCoreContext();
        if (ui != null && coreContext != null) {
            Toast.makeText(context, coreContext.getResources().getString(R.string.error_thermal_text),
                    Toast.LENGTH_LONG).show();
            ui.mHandler.post(mThermalFinisher);
        }
    }
}
