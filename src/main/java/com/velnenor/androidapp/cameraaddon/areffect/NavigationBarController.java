/*
 * Switches the activity's navigation bar between a hidden, transparent state and a shown, opaque
 * state, using a different mechanism per platform level. The content view and the activity are
 * held weakly, so calls made after either has been collected do nothing. mIsHidden records the
 * last state applied and lets hide() and show() skip the system UI calls when the bar is already
 * in the requested state.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.lang.ref.WeakReference;

/**
 * NavigationBarController helps managing the availability of the navigation bar.
 */
public class NavigationBarController {
    /**
     * Weak references keep this controller from holding the activity and its views in memory.
     */
    private final WeakReference<View> mView;
    private final WeakReference<Activity> mActivity;
    private final SystemUiVisibilityWrapper mSysUiWrapper;

    /**
     * Changes only when both the activity and the content view are still reachable.
     */
    private boolean mIsHidden = false;

    /**
     * Constructor for NavigationBarController.
     *
     * @param activity The activity that the resources will be fetched from.
     */
    public NavigationBarController(Activity activity) {
        mView = new WeakReference<>(activity.findViewById(android.R.id.content));
        mSysUiWrapper = SystemUiVisibilityWrapper.newInstance(mView.get());
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Hides the navigation bar.
     */
    @SuppressLint("InlinedApi")
    public void hide() {
        final Activity activity = mActivity.get();
        final View view = mView.get();
        if (activity != null && view != null) {
            if (!mIsHidden) {
                // setSystemUiVisibility replaces the view's whole visibility flag set, so any
                // other flags set earlier are cleared.
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);

                // On N_MR1 and later the bar is made transparent by color; the window must draw
                // system bar backgrounds for setNavigationBarColor to take effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    int colorTransparent = activity.getColor(android.R.color.transparent);
                    activity.getWindow().setNavigationBarColor(colorTransparent);
                    activity.getWindow().addFlags(WindowManager.LayoutParams
                            .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat up to N_MR1, the low-profile look goes through the wrapper,
                    // which takes effect on apply(), and translucency is set with window flags.
                    mSysUiWrapper.setTranslucentBackgroundOpacity(PixelFormat.TRANSPARENT);
                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE,
                            true);
                    mSysUiWrapper.apply();

                    // Make both the status bar and the navigation bar translucent.
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    // OR-ing keeps the existing window flags and adds both translucent flags.
                    attrs.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    activity.getWindow().setAttributes(attrs);
                } else {
                    // Below KitKat the wrapper alone sets layout, translucency and low-profile,
                    // all taking effect on the apply() call.
                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                            true)
                            .setTranslucentBackground(true)
                            .setTranslucentBackgroundOpacity(PixelFormat.TRANSPARENT);
                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE,
                            true);
                    mSysUiWrapper.apply();
                }
            }
            // Set even when the bar was already hidden, so repeated calls do no further system UI
            // work.
            mIsHidden = true;
        }
    }

    /**
     * Shows the navigation bar.
     */
    @SuppressLint("InlinedApi")
    public void show() {
        final Activity activity = mActivity.get();
        final View view = mView.get();
        if (activity != null && view != null) {
            if (mIsHidden) {
                // Keeps layout-hide-navigation, so the content layout does not shift, while
                // low-profile is dropped.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    int colorBlack = activity.getColor(android.R.color.black);
                    activity.getWindow().setNavigationBarColor(colorBlack);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mSysUiWrapper.setTranslucentBackgroundOpacity(PixelFormat.OPAQUE);
                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE,
                            false);
                    mSysUiWrapper.apply();

                    // Keep the translucent status bar and drop the translucent navigation bar.
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    // The status flag stays set while the navigation flag is masked out with its
                    // complement, leaving other window flags unchanged.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    activity.getWindow().setAttributes(attrs);
                } else {
                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                            false)
                            .setTranslucentBackground(false)
                            .setTranslucentBackgroundOpacity(PixelFormat.OPAQUE);
                    mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE,
                            false);
                    mSysUiWrapper.apply();
                }
            }
            // Cleared only when both references are still alive, matching hide().
            mIsHidden = false;
        }
    }

    /**
     * Query if the navigation bar is hidden.
     *
     * @return {@code true} if the navigation bar is hidden, else {@code false}
     */
    boolean isHidden() {
        // Returns the state last applied by this controller, not a query of the actual system UI.
        return mIsHidden;
    }
}
