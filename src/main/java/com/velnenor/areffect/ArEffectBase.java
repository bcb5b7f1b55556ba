package com.velnenor.areffect;

import android.graphics.Rect;

/**
 * FEATURE_ values are distinct bits, so getSupportedFeatures can report both at once, e.g. 1 | 2 =
 * 3.
 */
public interface ArEffectBase {
    int FEATURE_IMAGE_EDIT = 1;
    int FEATURE_HAND_RECOGNITION = 2;
    /**
     * ERROR_CODE_NONE (0) means no error; 1 to 6 identify the kind of failure.
     */
    int ERROR_CODE_NONE = 0;
    int ERROR_CODE_UNKNOWN = 1;
    int ERROR_CODE_INITIALIZATION_FAILED = 2;
    int ERROR_CODE_DICTIONARY_UNAVAILABLE = 3;
    int ERROR_CODE_DICTIONARY_CORRUPTED = 4;
    int ERROR_CODE_DICTIONARY_INCOMPATIBLE = 5;
    int ERROR_CODE_OUT_OF_MEMORY = 6;
    /**
     * Facing values: 0 is back and 1 is front.
     */
    int CAMERA_FACING_BACK = 0;
    int CAMERA_FACING_FRONT = 1;
    /**
     * Parameter name to pass to setParameter.
     */
    String PARAM_NAME_HASHTAG = "hashtag";

    /** 
     * Getting usable features.
     * @return supported feature flags.
     */
    int getSupportedFeatures();

    /** 
     * Getting surface view size.
     * @return size of surface view.
     */
    Rect getSurfaceViewSize();

    /** 
      * Getting surface view size excluded right area.
      * @return size of surface view that excludes right area. 
      */
     Rect getSurfaceViewSizeExcludeRightArea(); 

    /** 
     * Getting standard UI status.
     * @return true when standard UI is enabled, false otherwise.
     */
    boolean isStandardUIEnabled();

    /** 
     * Setting standard UI status.
     * @param standardUIEnabled true when standard UI is enabled, false otherwise.
     */
    void setStandardUIEnabled(boolean standardUIEnabled);

    /** 
     * Getting the current status.
     */
    void getStatus(int layout);

    /** 
     * Getting the current status.
     */
    void getStatus(long layout);

    /** 
     * Setting a named parameter.
     * @param characteristicName parameter name.
     * @param value parameter value. 
     */
    void setParameter(String characteristicName, String value);

    /** 
     * Called before a new frame is drawn.
     */
     void onUpdate();

    /** 
      * Called when the surface is created.
      */
     void onSurfaceCreated();

    /** 
     * Called when the surface size changes.
     * @param width surface width
     * @param height surface height
     */
   void onSurfaceChanged(int width, int height);

    /**
     * Called to draw a frame.
     */
     void onDrawFrame();

    /** 
     * Called when frame drawing ends.
     */
     void onEndDrawFrame();

     /**
     * Called when the surface is destroyed.
     */
     public void onDestroySurface();
}
