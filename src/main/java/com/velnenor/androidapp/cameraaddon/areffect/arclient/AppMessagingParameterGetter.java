package com.velnenor.androidapp.cameraaddon.areffect.arclient;

/**
 * This interface is used to get the callback for information from theme application.
 */
public interface AppMessagingParameterGetter {

    /**
     * Called when the core application requests the theme application to return
     * the theme name.
     *
     * @return The name of the theme application.
     */
    String onGetThemeName();

    /**
     * Called when the core application requests the theme application to return
     * a list of installed theme applications.
     *
     * @return Returns a CSV of package names.
     */
    String onGetMyThemes();

    /**
     * Called when the core application requests the theme application to return
     * the camera type.
     *
     * @return A value of camera type.
     */
    String onGetCameraType();

    /**
     * Called when the core application requests the theme application to return
     * the number of installed theme applications.
     *
     * @return The number of installed themes.
     */
    int onGetThemesNumber();

    /**
     * Called when the core application requests the theme application to return.
     *
     * @return The availability of hand area detection.
     */
    boolean onIsAvailableHandAreaDetection();


    /**
     *  Called when the core application requests the theme application to return.
     *
     * @return The number of detected faces.
     */
    int onGetFaceCount();
}
