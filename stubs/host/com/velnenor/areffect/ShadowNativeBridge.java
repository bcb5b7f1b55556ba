package com.velnenor.areffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.velnenor.androidapp.cameraaddon.areffect.MainUi;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for the native AR engine behind NativeBridge (a Robolectric shadow): no camera and
 * no rendering. It keeps the state the Java reads and makes the engine's upcalls: MainUi.onEndDrawFrame
 * at the end of each frame, and for a picture NativeBridge.onShutter and onPicturePrepared (posted to
 * the main thread), then on the save request the capture callback's frame, a plain grey frame written
 * as JPEG by ImageCapturer, and onPictureTaken (or onPictureCanceled on abort or pause).
 * Recognition results come from the fields tests set. Natives not implemented here return plain
 * defaults (NativeBridge is instrumented).
 */
@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    /** Faces the camera sees: {left, top, width, height} as fractions of the frame, then optionally roll (rad), age, gender. */
    public static float[][] faces = {};
    public static boolean surfaceFound;
    public static int hands;
    public static float fieldOfViewY = 45f;

    private static long lastHandle;
    private static volatile Context context;
    private static volatile GLSurfaceView glView;
    private static volatile boolean opened;
    private static int width = 1280, height = 720, frames;
    private static ImageCapturer capturer;
    private static String picturePath;
    private static int pictureWidth, pictureHeight;

    @Resetter
    public static void reset() {
        faces = new float[0][];
        surfaceFound = false;
        hands = 0;
        fieldOfViewY = 45f;
        context = null;
        glView = null;
        opened = false;
        capturer = null;
    }

    /**
     * Face results in the engine's layout: the count, then per face id, the box's centre x, y (the
     * tracker) or left, top (the still-image detector), w, h, roll, 55, and 55 x/y landmarks as
     * fractions of the box (a ring).
     */
    static float[] parts(boolean centre) {
        float[] r = new float[1 + 117 * faces.length];
        r[0] = faces.length;
        for (int i = 0; i < faces.length; i++) {
            float[] f = faces[i];
            int n = i * 117;
            r[n + 1] = i + 1;
            System.arraycopy(f, 0, r, n + 2, Math.min(f.length, 5));
            if (centre) {
                r[n + 2] += f[2] / 2;
                r[n + 3] += f[3] / 2;
            }
            r[n + 7] = 55;
            for (int j = 0; j < 55; j++) {
                r[n + 8 + j * 2] = 0.5f + 0.4f * (float) Math.cos(j * 2 * Math.PI / 55);
                r[n + 9 + j * 2] = 0.5f + 0.4f * (float) Math.sin(j * 2 * Math.PI / 55);
            }
        }
        return r;
    }

    /** KmyDetector's state bits: face count above the low byte, 2 while the camera runs, 1 once a surface is found. */
    public static int recognitionState() {
        return opened ? faces.length << 8 | 2 | (surfaceFound ? 1 : 0) : 0;
    }

    private static int[] perFace(int k) {
        int[] r = new int[faces.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = faces[i].length > k ? (int) faces[i][k] : -1;
        }
        return r;
    }

    @Implementation
    protected long nativeCreate(Context c, int initMode, int clientVersion, boolean samePackage) {
        context = c;
        return ++lastHandle;
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        opened = false;
        endCapture();
    }

    @Implementation
    protected void nativeResume(long handle, SurfaceView view) {
        opened = true;
    }

    @Implementation
    protected void nativePause(long handle) {
        opened = false;
    }

    @Implementation
    protected boolean nativeIsCameraOpened(long handle) {
        return opened;
    }

    @Implementation
    protected void nativeSetGLView(long handle, GLSurfaceView view) {
        glView = view;
    }

    @Implementation
    protected void nativeSetGLRenderMode(long handle, int mode) {
        if (glView != null) {
            glView.setRenderMode(mode);
        }
    }

    @Implementation
    protected void nativeSurfaceChanged(long handle, int w, int h) {
        width = w;
        height = h;
    }

    @Implementation
    protected void nativeDrawFrame(long handle) {
        frames++;
    }

    @Implementation
    protected int nativeCameraFrameCount(long handle) {
        return frames;
    }

    @Implementation
    protected void nativeEndDrawFrame(long handle) {
        MainUi.onEndDrawFrame();
    }

    @Implementation
    protected float nativeGetFieldOfViewY(long handle) {
        return fieldOfViewY;
    }

    @Implementation
    protected float nativeGetStillImageFieldOfViewY(long handle) {
        return fieldOfViewY;
    }

    @Implementation
    protected boolean nativeIsSurfaceRecognized(long handle) {
        return surfaceFound;
    }

    @Implementation
    protected int nativeState(long handle) {
        return surfaceFound ? 2 : 1;
    }

    @Implementation
    protected int nativeGetHandsNumber(long handle) {
        return hands;
    }

    @Implementation
    protected float[] nativeGetPartsResult(long handle) {
        return parts(true);
    }

    @Implementation
    protected int[] nativeGetFaceAge(long handle) {
        return perFace(5);
    }

    @Implementation
    protected int[] nativeGetFaceGender(long handle) {
        return perFace(6);
    }

    /** A scene map exists once a surface was found. */
    @Implementation
    protected void nativeSaveSceneMap(long handle, String path) {
        if (surfaceFound) {
            try {
                new FileOutputStream(path).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Implementation
    protected void nativeTakePicture(long handle, String path) {
        picturePath = path;
        pictureWidth = width;
        pictureHeight = height;
        capturer = new ImageCapturer(handle, context, glView);
        final ImageCapturer c = capturer;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (c != capturer) {
                return;
            }
            NativeBridge.onShutter();
            c.onShutter();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            c.onStillImage(jpeg.toByteArray());
            NativeBridge.onPicturePrepared();
        });
    }

    @Implementation
    protected void nativeRequestSavePicture(long handle, boolean needMask) {
        if (capturer != null) {
            capturer.requestSavePicture(needMask);
        }
    }

    @Implementation
    protected void nativeAbortSavePicture(long handle) {
        cancel();
    }

    @Implementation
    protected void nativeCancelTakePicture(long handle) {
        cancel();
    }

    private static Bitmap frame() {
        Bitmap b = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff808080);
        return b;
    }

    /** ImageCapturer.nativeRenderToPicture, on the GL thread: the capture callback draws, then the frame is saved. */
    static void renderPicture(boolean needMask) {
        if (capturer == null) {
            return;
        }
        NativeBridge.onPrepareFrame(pictureWidth, pictureHeight);
        NativeBridge.onDrawFrame();
        NativeBridge.onDrawFinished();
        capturer.savePicture(picturePath, frame(), null, 0, needMask);
    }

    /** ImageCapturer.nativeFinishTakePicture. */
    static void finishPicture(boolean ok) {
        if (capturer != null) {
            NativeBridge.onPictureTaken(picturePath, ok);
            endCapture();
        }
    }

    private static void cancel() {
        if (capturer != null) {
            NativeBridge.onPictureCanceled();
            endCapture();
        }
    }

    private static void endCapture() {
        if (capturer != null) {
            capturer.destroy();
            capturer = null;
        }
    }
}
