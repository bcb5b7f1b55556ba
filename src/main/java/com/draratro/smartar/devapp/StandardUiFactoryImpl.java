/*
 * Creates the AR effect UI fragment for a host activity. It records in a static flag whether the
 * activity's package matches the core context's package. If the window's decor view is already
 * shown, the fragment is told at once that the activity has resumed.
 */
package com.draratro.smartar.devapp;

import android.view.Window;

import com.velnenor.androidapp.cameraaddon.areffect.AREffectUiFragment;
import com.velnenor.areffect.StandardUiApi;
import com.velnenor.areffect.StandardUiFactory;

public final class StandardUiFactoryImpl implements StandardUiFactory {

    /**
     * Stays false until the first createStandardUi call and is overwritten on every later call.
     */
    private static boolean sIsCoreApp = false;

    public static boolean isCoreApp() {
        return sIsCoreApp;
    }

    public StandardUiFactoryImpl() {
    }

    @Override
    public void createStandardUi(StandardUiApi standardUiApi) {
        setIsCoreApp(standardUiApi.getActivity().getPackageName()
                .equals(standardUiApi.getCoreContext().getPackageName()));

        final AREffectUiFragment fragment = new AREffectUiFragment(standardUiApi);
        final Window window = standardUiApi.getActivity().getWindow();
        if (window.getDecorView().isShown()) {
            fragment.onActivityResumed(standardUiApi.getActivity());
        }
    }

    private static void setIsCoreApp(boolean isCoreApp) {
        sIsCoreApp = isCoreApp;
    }
}
