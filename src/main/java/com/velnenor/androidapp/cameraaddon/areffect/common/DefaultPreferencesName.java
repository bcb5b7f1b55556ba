package com.velnenor.androidapp.cameraaddon.areffect.common;

/**
 * A class that stores default preference name of the application.
 */
public class DefaultPreferencesName {

    /**
     * A flag of whether tutorial is completed.
     */
    public static final String PARAM_TUTORIAL_COMPLETED = "TutorialCompleted";

    /**
     * A flag of whether privacy policy and EULA are confirmed.
     */
    public static final String PARAM_TERMS_CONFIRMED = "TermsConfirmed";
}
