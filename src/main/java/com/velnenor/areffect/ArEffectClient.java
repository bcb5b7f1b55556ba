package com.velnenor.areffect;

import android.app.Activity;

/**
 * The host-side AR client. CoreImpl reads InitParam's fields and the nested types by name.
 */
public interface ArEffectClient extends ArEffectBase {

    static ArEffectClient create(InitParam initParam) {
        return new ArEffectClientImpl(initParam);
    }

    enum InitMode {
        HFG, VFG, TARGET
    }

    class InitParam {
        public Activity mActivity;
        public InitMode mInitMode;
        public EventListener mEventListener;
        public ErrorListener mErrorListener;
        public CaptureCallback mCaptureCallback;
        public VideoRecordingCallback mVideoRecordingCallback;
        public TextureTarget mTextureTarget;
        /** CAMERA_FACING_BACK or CAMERA_FACING_FRONT; -1 keeps the facing from the launching intent. */
        public int mCameraFace = -1;
        public String[] mTargetDictionaries;
        /** Bitmask of FEATURE_* values. */
        public int mRequestedFeatures;
        public String mTermsOfUse;
        public String mEula;
    }

    class Event {
        public enum Type {
            PAUSE, RESUME, RESET, CAMERA_CHANGED, MENU_BUTTON_PRESSED, START_EDIT, END_EDIT
        }

        public Type mType;
    }

    interface EventListener {
        void onEvent(Event event);
    }

    interface ErrorListener {
        /** @param errorCode one of ERROR_CODE_* */
        void onError(int errorCode);
    }

    interface CaptureCallback {
        void onPrepareFrame(int width, int height);

        void onDrawFrame();

        void onDrawFinished();
    }

    interface TextureTarget {
        int getImageTextureId();
    }

    interface VideoRecordingCallback {
        /** @return the texture id to record from */
        int onStartVideoRecording();

        void onEndVideoRecording();
    }
}
