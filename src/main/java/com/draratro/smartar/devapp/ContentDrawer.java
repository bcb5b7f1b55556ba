package com.draratro.smartar.devapp;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the app's content over the camera frame on SmartView's GL thread.
 */
public interface ContentDrawer {

    class RenderStartEvent {
        public GL10 mGL;
        public int mSurfaceWidth;
        public int mSurfaceHeight;
        public float mViewAspectRatio;
        public float mFieldOfViewY;
    }

    class DrawFrameEvent {
        public GL10 mGL;
    }

    class RenderStopEvent {
    }

    void onRenderStart(RenderStartEvent event);

    void onDrawFrame(DrawFrameEvent event);

    void onRenderStop(RenderStopEvent event);
}
