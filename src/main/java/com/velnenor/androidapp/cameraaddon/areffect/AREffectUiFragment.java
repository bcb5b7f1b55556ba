package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.androidapp.cameraaddon.areffect.notification.GcmRegister;
import com.velnenor.areffect.StandardUiApi;

/**
 * The standard UI the core creates for an activity: it holds the {@link StandardUiApi}, puts the
 * view of {@link MainUi} on the activity and drives it with the activity's lifecycle and the
 * device orientation.
 */
public class AREffectUiFragment implements Application.ActivityLifecycleCallbacks {

    private static StandardUiApi sApi;

    private final StandardUiApi mApi;
    private final LayoutInflater mInflater;
    private final MainUi mMainUi = new AddOnClient();
    private final OrientationEventListener mOrientationListener;

    public AREffectUiFragment(StandardUiApi api) {
        sApi = api;
        mApi = api;
        Activity activity = api.getActivity();
        mInflater = LayoutInflater.from(api.getCoreContext());
        mMainUi.onCreate(activity, mInflater);
        // The first point where the core's context and the screen's activity both exist: the push
        // token is registered with the messaging server (a registration is retried on each start
        // until the server has accepted one).
        GcmRegister.register(activity, api.getCoreContext());
        View view = mMainUi.getView();
        if (view != null) {
            activity.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The screen stays landscape; the controls turn with the device instead.
        mOrientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN || mMainUi.isRotationLock()) {
                    return;
                }
                int orientation = ((degrees + 45) / 90 % 2 == 1)
                        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                if (orientation != mMainUi.mCurrentOrientation) {
                    mMainUi.mCurrentOrientation = orientation;
                    mMainUi.rotateAllControl(Util.getAngle(orientation), orientation);
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * @return the API of the core, or null when no standard UI is alive.
     */
    public static StandardUiApi getApi() {
        return sApi;
    }

    /**
     * True for this UI's activity while MainUi has its view: when the data partition is full,
     * MainUi.onCreate hands over to the error screen and builds nothing, and only onDestroy follows.
     */
    private boolean isOwn(Activity activity) {
        return activity == mApi.getActivity() && mMainUi.getView() != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isOwn(activity)) {
            mMainUi.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isOwn(activity)) {
            mMainUi.onResume();
            mOrientationListener.enable();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isOwn(activity)) {
            mOrientationListener.disable();
            mMainUi.hideSoftKeyBoard();
            mMainUi.onPause(mInflater);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isOwn(activity)) {
            mMainUi.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mApi.getActivity()) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            mMainUi.onDestroy();
            if (sApi == mApi) {
                sApi = null;
            }
        }
    }
}
