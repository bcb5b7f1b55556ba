package com.velnenor.androidapp.cameraaddon.areffect.debug;

/**
 * A class that stores preference name of debug menu.
 */
public class DebugPreferencesName {
    /**
     * Name of shared preferences to store debug menu parameters.
     */
    public static final String SHARED_PREFERENCES_NAME = "debug_menu_preferences";
    /**
     * These keys are read from the SHARED_PREFERENCES_NAME file. Renaming a key loses any value
     * saved under the old name.
     */
    public static final String RESOURCE_PREFERENCE_KEY = "resource_preference";
    public static final String LIST_PREFERENCE_KEY = "list_preference";
    public static final String EDITTEXT_PREFERENCE_KEY = "edittext_preference";
    public static final String CHECKBOX_PREFERENCE_KEY = "checkbox_preference";
    public static final String SHOW_FPS_PREFERENCE_KEY = "show_fps_preference";
    public static final String PUT_NATIVE_LOADING_TIME_KEY = "put_native_loading_time";
    public static final String MASK_DEBUG_PREFERENCE_KEY = "mask_debug_preference";
}
