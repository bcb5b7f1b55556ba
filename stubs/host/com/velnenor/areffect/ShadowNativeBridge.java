package com.velnenor.areffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.velnenor.androidapp.cameraaddon.areffect.MainUi;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for the native AR engine behind NativeBridge (a Robolectric shadow): no camera and
 * no rendering. It keeps the state the Java reads and makes the engine's upcalls: MainUi.onEndDrawFrame
 * at the end of each frame, and for a picture NativeBridge.onShutter and onPicturePrepared (posted to
 * the main thread) with the camera's still image (a JPEG with the EXIF a camera writes: date, custom
 * rendered 0, a thumbnail), then on the save request the capture callback's frame, a plain grey frame
 * that ImageCapturer writes with that EXIF and the display's rotation, and onPictureTaken (or
 * onPictureCanceled on abort or pause). For a recording it hands out its render target's texture
 * unless the client gave one.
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
    /** The name of the texture the engine renders a recorded frame into (the first a GL context hands out). */
    private static final int RENDER_TARGET_TEXTURE = 1;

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

    /** The texture a recording reads: the client's own (getVideoRecordingCustomTextureId) or the engine's render target. */
    @Implementation
    protected int nativeOnStartVideoRecording(long handle) {
        int custom = NativeBridge.getVideoRecordingCustomTextureId();
        return custom != 0 ? custom : RENDER_TARGET_TEXTURE;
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
            c.onStillImage(cameraJpeg(frame()));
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

    /**
     * ImageCapturer.nativeRenderToPicture, on the GL thread: the capture callback draws, then the
     * frame is saved with the still image's EXIF (exif: the still image up to its image data) and the
     * display's rotation in degrees.
     */
    static void renderPicture(byte[] exif, boolean needMask) {
        if (capturer == null) {
            return;
        }
        NativeBridge.onPrepareFrame(pictureWidth, pictureHeight);
        NativeBridge.onDrawFrame();
        NativeBridge.onDrawFinished();
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        capturer.savePicture(picturePath, frame(), exif, rotation * 90, needMask);
    }

    /**
     * The still image as a camera writes it: SOI, an APP1 with the EXIF (big-endian TIFF: IFD0 with
     * the orientation and the Exif IFD, the Exif IFD with the date taken and "custom rendered" 0,
     * IFD1 with the thumbnail, which ends the segment), then the JPEG of the frame.
     */
    static byte[] cameraJpeg(Bitmap frame) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, image);
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(frame, 160, 160 * frame.getHeight() / frame.getWidth(), true)
                .compress(Bitmap.CompressFormat.JPEG, 80, thumbnail);
        byte[] date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss\0", Locale.US)
                .format(new Date()).getBytes(StandardCharsets.US_ASCII);
        // TIFF offsets: IFD0 at 8 (2 entries), Exif IFD at 38 (2 entries), its date at 68, IFD1 at
        // 88 (3 entries), the thumbnail at 130.
        ByteBuffer tiff = ByteBuffer.allocate(130 + thumbnail.size());
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        tiff.putShort((short) 2);
        entry(tiff, 0x0112, 3, 1, 1 << 16);
        entry(tiff, 0x8769, 4, 1, 38);
        tiff.putInt(88);
        tiff.putShort((short) 2);
        entry(tiff, 0x9003, 2, date.length, 68);
        entry(tiff, 0xa401, 3, 1, 0);
        tiff.putInt(0);
        tiff.put(date);
        tiff.putShort((short) 3);
        entry(tiff, 0x0103, 3, 1, 6 << 16);
        entry(tiff, 0x0201, 4, 1, 130);
        entry(tiff, 0x0202, 4, 1, thumbnail.size());
        tiff.putInt(0);
        tiff.put(thumbnail.toByteArray());

        byte[] jpeg = image.toByteArray();
        int app1 = 2 + 6 + tiff.capacity();
        ByteBuffer out = ByteBuffer.allocate(2 + 2 + app1 + jpeg.length - 2);
        out.putShort((short) 0xffd8).putShort((short) 0xffe1).putShort((short) app1);
        out.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array());
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    /** One 12-byte IFD entry: tag, type, count, value (or offset). */
    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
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
