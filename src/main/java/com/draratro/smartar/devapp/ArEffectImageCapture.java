/*
 * Routes picture and screen-capture requests to the view's core, parking the caller's shutter
 * callback, frame drawer, listener and GL handle in static fields until static hooks report
 * progress. The folder-and-title overload of takePicture builds a path under the public Pictures
 * directory and delegates to the File overload. Both capture entry points store the callbacks
 * first and then pass the path string to the core. onShutter forwards to the stored callback.
 * onPictureTaken notifies the stored listener and clears all four fields, so only one request is
 * tracked: a second request before completion replaces the first one's callbacks.
 */
package com.draratro.smartar.devapp;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public final class ArEffectImageCapture {

    public interface PictureFrameDrawer {

        public void onPrepareFrame(GL10 gl, int width, int height);

        public void onDrawFrame(GL10 gl);

        public void onDrawFinished();
    }

    public interface OnPictureTakenListener {

        /**
         * Called when a picture has been taken.
         * 
         * @param outputFile The taken image file.
         */
        public void onPictureTaken(File outputFile);
    }

    private final SmartView mSmartView;

    /**
     * These static fields are shared by every instance. setTemporaryFields writes them, the static
     * hooks read them, and onPictureTaken resets them to null.
     */
    static Camera.ShutterCallback sTmpShutterCallback = null;
    static PictureFrameDrawer sTmpPictureFrameDrawer = null;
    static OnPictureTakenListener sTmpOnPictureTakenListener = null;
    static GL10 sTmpGL = null;

    /**
     * Set through setPicrureFrameDrawer and copied into the static slot on each capture request,
     * so changing it later does not affect a request already made.
     */
    private PictureFrameDrawer mPictureFrameDrawer = null;

    public ArEffectImageCapture(Context context, SmartView smartView, Camera camera, Handler workHandler) {
        mSmartView = smartView;
    }

    public void destroy() {
    }

    public void setEGLContextClientVersion(int version) {
    }

    public void setPicrureFrameDrawer(PictureFrameDrawer drawer) {
        mPictureFrameDrawer = drawer;
    }

    public void takePicture(String subFolder, String title, Camera.ShutterCallback shutterCallback,
            OnPictureTakenListener file, GL10 gl) throws IOException {

        File parentFile = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File directoryFile = new File(parentFile, subFolder);
        // An existing folder is accepted as is. If mkdirs fails, a RuntimeException is thrown
        // rather than an IOException. For example, subFolder "AR" and title "a.jpg" give
        // Pictures/AR/a.jpg.
        if (!directoryFile.exists() && !directoryFile.mkdirs()) {
            throw new RuntimeException("Failed to create directory");
        }
        File outputFile = new File(directoryFile, title);
        takePicture(outputFile, shutterCallback, file, gl);
    }

    public void takePicture(File outputFile, Camera.ShutterCallback shutterCallback,
            OnPictureTakenListener file, GL10 gl) throws IOException {

        // The callbacks are stored before the core is called so that the hooks find them when they
        // run.
        setTemporaryFields(shutterCallback, mPictureFrameDrawer, file, gl);
        mSmartView.mCore.takePicture(outputFile.toString());
    }

    public void captureScreen(File outputFile, Camera.ShutterCallback shutterCallback,
            OnPictureTakenListener file, GL10 gl) throws IOException {

        setTemporaryFields(shutterCallback, mPictureFrameDrawer, file, gl);
        mSmartView.mCore.captureScreen(outputFile.toString());
    }

    public void captureScreen(String subFolder, String title, Camera.ShutterCallback shutterCallback,
            OnPictureTakenListener file, GL10 gl) throws IOException {
    }

    private static void setTemporaryFields(Camera.ShutterCallback shutterCallback,
            PictureFrameDrawer pictureFrameDrawer, OnPictureTakenListener file, GL10 gl) {
        sTmpShutterCallback = shutterCallback;
        sTmpPictureFrameDrawer = pictureFrameDrawer;
        sTmpOnPictureTakenListener = file;
        sTmpGL = gl;
    }

    /**
     * Does nothing when no callback is stored, for example after onPictureTaken has cleared it.
     */
    public static void onShutter() {
        if (sTmpShutterCallback != null) {
            sTmpShutterCallback.onShutter();
        }
    }

    /**
     * The listener receives a new File built from the reported string. All stored fields are then
     * cleared, whether or not a listener was set.
     */
    public static void onPictureTaken(String title) {
        if (sTmpOnPictureTakenListener != null) {
            sTmpOnPictureTakenListener.onPictureTaken(new File(title));
        }
        sTmpShutterCallback = null;
        sTmpPictureFrameDrawer = null;
        sTmpOnPictureTakenListener = null;
        sTmpGL = null;
    }
}
