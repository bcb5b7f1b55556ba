package com.velnenor.androidapp.cameraaddon.areffect.arclient;

/**
 * Class used to store constants used to identify controls for the debugging menu.
 */
public class DebugPreferencesName {

  public static final String SHARED_PREFERENCES_NAME = "debug_menu_preferences";

  /**
   * Renaming any key here leaves values already saved under the old string unread.
   */
  public static final String EDITTEXT_PREFERENCE_KEY = "edittext_preference";
  public static final String CHECKBOX_PREFERENCE_KEY = "checkbox_preference";
  public static final String LIST_PREFERENCE_KEY = "list_preference";

}
