package com.velnenor.androidapp.cameraaddon.areffect;

import com.velnenor.androidapp.cameraaddon.areffect.arclient.AppMessagingParameterGetter;
import com.velnenor.areffect.StandardUiApi;

/**
 * Callback implementation for getting device information to define options of In-app message.
 */
public class AppMessagingParameterGetterImpl implements AppMessagingParameterGetter {
    /**
     * Stateless singleton. Every callback reads the current state through MainUi.getSelf(), which
     * may be null.
     */
    private static final AppMessagingParameterGetterImpl INSTANCE = new
            AppMessagingParameterGetterImpl();

    private AppMessagingParameterGetterImpl() {
    }

    /**
     * Get the instance of AppMessagingParameterGetterImpl.
     *
     * @return The instance of AppMessagingParameterGetterImpl.
     */
    public static AppMessagingParameterGetter getInstance() {
        return INSTANCE;
    }

    /**
     * Notify to get the name of the theme applying.
     *
     * @return name of theme applying.
     */
    @Override
    public String onGetThemeName() {
        MainUi mainUi = MainUi.getSelf();

        // An empty string is returned when no MainUi exists.
        return mainUi != null ? mainUi.getThemeNameEn() : "";
    }

    /**
     * Notify to get the list of additional themes.
     *
     * @return string of the list of additional themes.
     */
    @Override
    public String onGetMyThemes() {
        String myThemes = "";
        MainUi mainUi = MainUi.getSelf();

        if (mainUi != null) {
            myThemes = mainUi.getAdditionalThemes();
        }

        return myThemes;
    }

    /**
     * Notify to get the number of total theme.
     *
     * @return number of total theme.
     */
    @Override
    public int onGetThemesNumber() {
        // 0 is reported when no MainUi exists, as for the face count.
        int numberOfThemes = 0;
        MainUi mainUi = MainUi.getSelf();

        if (mainUi != null) {
            numberOfThemes = mainUi.getThemesNumber();
        }

        return numberOfThemes;
    }

    /**
     * Notify to get the type of camera currently used.
     *
     * @return string of camera type.
     */
    @Override
    public String onGetCameraType() {
        // Defaults to "rear" when the API is unavailable. Camera id 0 counts as rear and any other
        // id as front.
        String type = "rear";

        StandardUiApi api = AREffectUiFragment.getApi();
        if (api != null) {
            if (api.getCameraId() == 0) {
                type = "rear";
            } else {
                type = "front";
            }
        }

        return type;
    }

    /**
     * Notify to get the number of faces detected.
     *
     * @return number of faces detected.
     */
    @Override
    public int onGetFaceCount() {
        int faceCount = 0;
        MainUi mainUi = MainUi.getSelf();

        if (mainUi != null) {
            faceCount = mainUi.getFaceCount();
        }

        return faceCount;
    }

    /**
     * Notify to get whether the hand area detector is available.
     *
     * @return whether the hand area detector is available.
     */
    @Override
    public boolean onIsAvailableHandAreaDetection() {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            return mainUi.isAvailableHandAreaDetection();
        } else {
            // Without a MainUi, hand area detection is reported as unavailable.
            return false;
        }
    }
}
