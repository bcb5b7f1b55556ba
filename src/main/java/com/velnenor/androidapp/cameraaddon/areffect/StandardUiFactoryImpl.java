/*
 * Builds the AR effect UI when the host asks for it, and records in a static flag whether the
 * hosting activity's package matches the core context's package; other code reads that flag
 * through isCoreApp. If the window's decor view is already shown, the fragment's resume handling
 * is started immediately.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import com.velnenor.areffect.StandardUiApi;
import com.velnenor.areffect.StandardUiFactory;

final class StandardUiFactoryImpl implements StandardUiFactory {

    /**
     * Static, so the flag is shared by all instances and each createStandardUi call overwrites it.
     */
    private static boolean sIsCoreApp;

    public static boolean isCoreApp() {
        return sIsCoreApp;
    }

    @Override
    public void createStandardUi(final StandardUiApi api) {
        final boolean isCoreApp = api.getActivity().getPackageName().equals(api.getCoreContext().getPackageName());
        setIsCoreApp(isCoreApp);
        AREffectUiFragment uiFragment = new AREffectUiFragment(api);
        boolean decorViewShown = api.getActivity().getWindow().getDecorView().isShown();
        if (decorViewShown) {
            uiFragment.onActivityResumed(api.getActivity());
        }
    }

    private static void setIsCoreApp(boolean isCoreApp) {
        sIsCoreApp = isCoreApp;
    }
}
