/*
 * Adds the controls a standard UI uses on top of the theme listing: camera and GL view lifecycle,
 * capture and saving, recognition results, video recording hooks, themes, and the listener
 * interfaces the implementation calls back.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import java.io.File;

/**
 * 標準アプリで使われるAPI
 */
public interface StandardUiApi extends StandardApi {

    public static final String PARAMETER_NAME_HASH_TAG = "hashtag";

    /**
     * NativeBridge forwards the first five callbacks; onPictureScanned comes from the media scan
     * listener that createScanListener builds. NativeBridge drops the listener after
     * onPictureTaken or onPictureCanceled.
     */
    static interface CaptureListener {
        void onShutter();

        void onPicturePrepared();

        void onPictureSaveError();

        void onPictureTaken(String path, boolean needMask);

        void onPictureCanceled();

        void onPictureScanned(String path, Uri uri);
    }

    /**
     * NativeBridge.onCameraError passes its status here unchanged.
     */
    static interface CameraErrorListener {
        void onError(int type);
    }

    static interface ResumeListener {
        void onResume();
    }

    public static interface UseHandDetectionListener {
        void onSetUseHandDetection(boolean useHand);
    }

    static interface StandardUiVisibilityController {
        boolean isStandardUIEnabled();

        void setStandardUIEnabled(boolean visible);
    }

    int getDrawFps();

    void showFpsView();

    boolean isCameraOpened();

    boolean isSurfaceRecognized();

    void setGlViewSize(Rect size);

    void setGlViewSizeExcludeRightArea(Rect size);

    /**
     * Uses the old array-after-method syntax; the return type is float[].
     */
    float getFacePartsResult()[];

    int[] getFaceAge();

    int[] getFaceGender();

    int getHandsNumber();

    int getSurfaceWidth();

    int getSurfaceHeight();

    void setCaptureListener(CaptureListener listener);

    void setCameraErrorListener(CameraErrorListener listener);

    void takePicture(File file);

    void requestSavePicture(boolean needMask);

    void abortSavePicture();

    void onPause();

    void onMenuButtonPressed();

    void onResume();

    void setResumeListener(ResumeListener listener);

    float getFieldOfViewY();

    float getStillImageFieldOfViewY();

    String getParameter(String key);

    void changeCamera(int cameraId);

    int getCameraId();

    void setUseHandDetectionListener(UseHandDetectionListener listener);

    void getRecognitionResult(long rectPtr);

    void resetRecognition();

    Enum<?> getInitMode();

    Context getCoreContext();

    Activity getActivity();

    boolean isRequestedImageEdit();

    void setupIntentParameters(Intent intent);

    void setGlView(GLSurfaceView glView);

    void recreate(Enum<?> modeInit, String[] initParams,
            int cameraId, int requestedFeatures);

    int getDeviceOrientation();

    void onEndEdit();

    void onStartEdit();

    int getClientVersion();

    void onEndVideoRecording();

    int onStartVideoRecording();

    void setStandardUiVisibilityController(StandardUiVisibilityController frameViews);

    int getCurrentThemeIndex();

    void changeTheme(int index);

    String getEula();

    String getTermsOfUse();
}
