/*
 * Configures and drives the GLSurfaceView that renders the AR client together with an optional
 * ContentDrawer held by SmartView. Each frame, the client updates and draws, the content drawer is
 * started or restarted as needed and drawn, and then the client ends the frame. SmartView's
 * mContentDrawerStarted flag is the state shared with the view: surface resize and destroy clear
 * it and stop the drawer, and the next frame with a nonzero field of view starts the drawer again.
 * mClient must be set through SmartView.setClient before the renderer runs, because every callback
 * dereferences it.
 */
package com.draratro.smartar.devapp;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.velnenor.androidapp.cameraaddon.areffect.AREffectUiFragment;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.areffect.ArEffectClient;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

final class MainActivity {
    GLSurfaceView mGLView;

    private int mCount;

    ArEffectClient mClient;

    /**
     * The three event objects are created once per onCreate and mutated in place on every frame.
     */
    public void onCreate(final Activity activity, final SmartView smartView, InitMode mode) {
        final ContentDrawer.RenderStartEvent mStartEvent = new ContentDrawer.RenderStartEvent();
        final ContentDrawer.DrawFrameEvent mDrawEvent = new ContentDrawer.DrawFrameEvent();
        final ContentDrawer.RenderStopEvent mStopEvent = new ContentDrawer.RenderStopEvent();

        mGLView = (GLSurfaceView) activity.findViewById(R.id.glview);
        mGLView.setEGLContextClientVersion(2);
        // Requests RGB565 color with no alpha, a 16-bit depth buffer and no stencil.
        mGLView.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
        mGLView.setZOrderMediaOverlay(true);
        mGLView.setEGLWindowSurfaceFactory(new GLSurfaceView.EGLWindowSurfaceFactory() {
            @Override
            public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
                    Object nativeWindow) {
                // A null attribute list gives a window surface with default attributes.
                return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            }

            @Override
            public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                // A started drawer is stopped before the EGL surface is released, and the flag is
                // cleared so the drawer is restarted on a later frame.
                if (smartView.mContentDrawer != null && smartView.mContentDrawerStarted) {
                    smartView.mContentDrawerStarted = false;
                    smartView.mContentDrawer.onRenderStop(mStopEvent);
                }
                // Drops the GL handles so the events keep no reference to a destroyed surface's
                // GL.
                mStartEvent.mGL = null;
                mDrawEvent.mGL = null;
                mClient.onDestroySurface();
                egl.eglDestroySurface(display, surface);
            }
        });
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                mClient.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Resetting the count makes the two frames after every size change get cleared at
                // the end of onDrawFrame.
                mCount = 0;

                mClient.onSurfaceChanged(width, height);

                // A started drawer is stopped here so it is restarted with the new size. The GL
                // handle and field of view are filled in at draw time.
                if (smartView.mContentDrawer != null && smartView.mContentDrawerStarted) {
                    smartView.mContentDrawerStarted = false;
                    smartView.mContentDrawer.onRenderStop(mStopEvent);
                }

                mStartEvent.mSurfaceWidth = width;
                mStartEvent.mSurfaceHeight = height;
                // For example, a 1920x1080 surface gives about 1.78.
                mStartEvent.mViewAspectRatio = (float) width / height;
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                ++mCount;

                mClient.onUpdate();

                mClient.onDrawFrame();

                // A field of view of 0, when the API is absent or reports 0, skips the content
                // drawer for this frame.
                float fov = 0;
                if (AREffectUiFragment.getApi() != null) {
                    fov = AREffectUiFragment.getApi().getFieldOfViewY();
                }
                if (smartView.mContentDrawer != null && fov != 0.0f) {
                    // If the reported field of view changes, for example from 45 to 50, the drawer
                    // is stopped and then restarted with 50.
                    if (!smartView.mContentDrawerStarted || fov != mStartEvent.mFieldOfViewY) {
                        if (smartView.mContentDrawerStarted) {
                            smartView.mContentDrawerStarted = false;
                            smartView.mContentDrawer.onRenderStop(mStopEvent);
                        }
                        smartView.mContentDrawerStarted = true;
                        mStartEvent.mGL = gl;
                        mStartEvent.mFieldOfViewY = fov;
                        smartView.mContentDrawer.onRenderStart(mStartEvent);
                    }

                    mDrawEvent.mGL = gl;
                    smartView.mContentDrawer.onDrawFrame(mDrawEvent);
                }

                mClient.onEndDrawFrame();

                // The first two frames after a size change are cleared to transparent black after
                // all drawing, so they show nothing.
                if (mCount <= 2) {
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            }
        });
    }

    protected void onResume() {
        mGLView.onResume();
    }

    protected void onPause() {
        mGLView.onPause();
    }

    protected void onDestroy() {
    }

    public void takePicture(String outputFile) {
        AREffectUiFragment.getApi().takePicture(new File(outputFile));
    }

    public void captureScreen(String outputFile) {
    }

    public void resetRecognition() {
        AREffectUiFragment.getApi().resetRecognition();
    }
}
