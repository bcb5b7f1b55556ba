/*
 * Connects native code to Java listeners for one active capture session, held entirely in static
 * fields. setState installs the bridge instance, native handle, surface size, callbacks and
 * texture target in one step. The static entry points forward to the current listeners under lock
 * and call native methods on the stored instance with the stored handle. onPictureTaken and
 * onPictureCanceled end the session through resetState.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

final class NativeBridge {

    /**
     * The bridge whose native methods the static callbacks use; null when no session is active.
     */
    private static NativeBridge instance;
    private static long nativeHandle;
    /**
     * The normal surface size, which onDrawFinished restores after onPrepareFrame has switched to
     * a capture size.
     */
    private static int surfaceWidth;
    private static int surfaceHeight;
    private static ArEffectClient.CaptureCallback captureCallback;
    private static StandardUiApi.CaptureListener captureListener;
    private static ArEffectClient.TextureTarget textureTarget;
    /**
     * Not guarded by lock; onCameraError copies it to a local first, so the null check and the
     * call use the same value.
     */
    static StandardUiApi.CameraErrorListener cameraErrorListener;

    /**
     * Guards every static field except cameraErrorListener.
     */
    private static final Object lock = new Object();

    native long nativeCreate(Context context, int initMode, int clientVersion,
            boolean samePackage);

    native void nativeDestroy(long handle);

    native void nativeResume(long handle, SurfaceView glView);

    native void nativePause(long handle);

    native void nativeRestartSmart(long handle, Context context,
            int initMode);

    native void nativeDrawFrame(long handle);

    native void nativeEndDrawFrame(long handle);

    native void nativeSetGLView(long handle, GLSurfaceView glView);

    native void nativeLoadSceneMap(long handle, String path);

    native void nativeSaveSceneMap(long handle, String path);

    native void nativeTakePicture(long handle, String sceneMapId);

    native void nativeRequestSavePicture(long handle, boolean needMask);

    native void nativeAbortSavePicture(long handle);

    native void nativeCancelTakePicture(long handle);

    native boolean nativeIsSurfaceRecognized(long handle);

    native boolean nativeIsCameraOpened(long handle);

    native void nativeGetRecognitionStructResult(long handle, long result);

    native void nativeGetRecognitionResult(long handle, long statusBufAddr, int clientVersion);

    native void nativeResetRecognition(long handle);

    native void nativeSurfaceCreated(long handle);

    native void nativeSurfaceChanged(long handle, int width, int height);

    native void nativeDestroySurface(long handle);

    native int nativeState(long handle);

    native float nativeGetFieldOfViewY(long handle);

    native float nativeGetStillImageFieldOfViewY(long handle);

    native int nativeGetHandsNumber(long handle);

    native int[] nativeGetFaceGender(long handle);

    native int[] nativeGetFaceAge(long handle);

    native float[] nativeGetPartsResult(long handle);

    native boolean nativeIsSupportedHandDetection(long handle);

    native void nativeSetUseHandDetection(long handle, boolean use);

    native int nativeGetDeviceOrientation(long handle);

    native void nativeSetUseFrontCamera(long handle, boolean frontCamera);

    native void nativeSetUseCustomRenderTarget(long handle, boolean use);

    native int nativeSetTarget(long handle, byte[] targetData);

    native void nativeSetGLRenderMode(long handle, int renderMode);

    native int nativeCameraFrameCount(long handle);

    native void nativeRecordAudio(long handle, long timestamp,
            int sampleRate, int format);

    native int nativeOnStartVideoRecording(long handle);

    native void nativeOnEndVideoRecording(long handle);

    /**
     * Switches GL rendering to continuous for the capture; resetState switches it back to
     * when-dirty.
     */
    public static void onShutter() {
        synchronized (lock) {
            if (instance != null) {
                instance.nativeSetGLRenderMode(nativeHandle,
                        GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
            if (captureListener != null) {
                captureListener.onShutter();
            }
        }
    }

    public static void onPicturePrepared() {
        synchronized (lock) {
            if (captureListener != null) {
                captureListener.onPicturePrepared();
            }
        }
    }

    public static void onPictureSaveError() {
        synchronized (lock) {
            if (captureListener != null) {
                captureListener.onPictureSaveError();
            }
        }
    }

    public static void onCameraError(int status) {
        StandardUiApi.CameraErrorListener listener = cameraErrorListener;
        if (listener != null) {
            listener.onError(status);
        }
    }

    /**
     * Returns 0 when no target is set. resetState does not clear textureTarget, so the last target
     * stays until the next setState.
     */
    public static int getImageTextureId() {
        int imageTextureId = 0;
        synchronized (lock) {
            if (textureTarget != null) {
                imageTextureId = textureTarget.getImageTextureId();
            }
        }
        return imageTextureId;
    }

    /**
     * Resizes the native surface to the given size before notifying the callback; for example, a
     * 4000x3000 capture stays in effect until onDrawFinished restores the saved size.
     */
    public static void onPrepareFrame(int width, int height) {
        synchronized (lock) {
            if (instance != null) {
                instance.nativeSurfaceChanged(nativeHandle, width, height);
            }
            if (captureCallback != null) {
                captureCallback.onPrepareFrame(width, height);
            }
        }
    }

    public static void onDrawFrame() {
        synchronized (lock) {
            if (captureCallback != null) {
                captureCallback.onDrawFrame();
            }
        }
    }

    public static void onDrawFinished() {
        synchronized (lock) {
            if (instance != null) {
                instance.nativeSurfaceChanged(nativeHandle,
                        surfaceWidth, surfaceHeight);
            }
            if (captureCallback != null) {
                captureCallback.onDrawFinished();
            }
        }
    }

    /**
     * After resetState, later callbacks find no listener until setState is called again.
     */
    public static void onPictureTaken(String path, boolean needMask) {
        synchronized (lock) {
            if (captureListener != null) {
                captureListener.onPictureTaken(path, needMask);
            }
            resetState();
        }
    }

    public static void onPictureCanceled() {
        synchronized (lock) {
            if (captureListener != null) {
                captureListener.onPictureCanceled();
            }
            resetState();
        }
    }

    /**
     * The current listener is copied into a field when the object is created, so the scan result
     * still reaches it after resetState has cleared the static field.
     */
    static MediaScannerConnection.OnScanCompletedListener createScanListener() {

        return new MediaScannerConnection.OnScanCompletedListener() {

            private final StandardUiApi.CaptureListener captureListener = NativeBridge.captureListener;

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (captureListener != null) {
                    captureListener.onPictureScanned(path, uri);
                }
            }
        };
    }

    /**
     * Reads CoreImpl.videoRecordingResult without taking lock.
     */
    public static int getVideoRecordingCustomTextureId() {
        return CoreImpl.videoRecordingResult;
    }

    /**
     * Callers hold lock. The render mode is reset through the old instance before it is cleared;
     * textureTarget and cameraErrorListener are left as they are.
     */
    private static void resetState() {
        if (instance != null) {
            instance.nativeSetGLRenderMode(nativeHandle,
                    GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        instance = null;
        nativeHandle = 0;
        surfaceWidth = 0;
        surfaceHeight = 0;
        captureCallback = null;
        captureListener = null;
    }

    /**
     * Replaces every field under one lock, so callbacks never see a mix of old and new session
     * state.
     */
    static void setState(NativeBridge glBridge, long handle, int width, int height,
            ArEffectClient.CaptureCallback callback, StandardUiApi.CaptureListener listener,
            ArEffectClient.TextureTarget texTarget) {

        synchronized (lock) {
            NativeBridge.instance = glBridge;
            NativeBridge.nativeHandle = handle;
            NativeBridge.surfaceWidth = width;
            NativeBridge.surfaceHeight = height;
            NativeBridge.captureCallback = callback;
            NativeBridge.captureListener = listener;
            NativeBridge.textureTarget = texTarget;
        }
    }

}
