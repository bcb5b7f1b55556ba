/*
 * Turns a captured still image into a saved JPEG with EXIF data. A sensor listener tracks device
 * orientation, onShutter freezes that value, and onStillImage keeps the JPEG bytes.
 * requestSavePicture hands the bytes to native rendering on the GL thread, or to CoreImpl when
 * there is no view. savePicture compresses the rendered bitmap, merges it with the given EXIF and
 * a new thumbnail, and posts a main-thread task. That task writes the file, stamps date, size and
 * orientation tags, starts a media scan and, for masked captures, reports the result to native
 * code. destroy stops queued and later save tasks through lock and canceled.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class ImageCapturer {

    /**
     * Passed to both static native methods so the native side can tell which capture this is.
     */
    private final long nativeHandle;
    private final Context context;
    private final GLSurfaceView glView;
    private final Handler mainHandler;
    private final OrientationEventListener orientationListener;
    /**
     * Kept after an unmasked request so it can be rendered again; a masked request uses it up.
     */
    private byte[] pictureBytes;
    private final Object lock = new Object();
    private boolean canceled = false;
    /**
     * Latest sensor angle in degrees from 0 to 359, or ORIENTATION_UNKNOWN before the first
     * reading.
     */
    private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int shutterOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    public ImageCapturer(long nativeHandle, Context context, GLSurfaceView glView) {
        this.context = context;
        this.nativeHandle = nativeHandle;
        this.glView = glView;
        mainHandler = new Handler(Looper.getMainLooper());
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_FASTEST) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
            }
        };
        orientationListener.enable();
    }

    /**
     * Setting canceled and clearing the main-thread queue under the same lock that savePicture
     * posts under means no save task can be queued after this returns.
     */
    public void destroy() {
        synchronized (lock) {
            canceled = true;
            mainHandler.removeCallbacksAndMessages(null);
        }
        orientationListener.disable();
    }

    /**
     * シャッター音のタイミングに合わせてピクチャの画像向きを確定する
     */
    public void onShutter() {
        // Stays ORIENTATION_UNKNOWN if no sensor reading came before the shutter; in that case
        // savePicture writes no orientation tag.
        shutterOrientation = deviceOrientation;
    }

    public void onStillImage(byte[] data) {
        pictureBytes = ExifUtil.trimToEndOfImage(data);
    }

    /**
     * Does nothing when no still image is held. A masked request clears the bytes, so a second
     * masked request does nothing until onStillImage delivers new bytes.
     */
    public void requestSavePicture(final boolean needMask) {
        if (pictureBytes == null) {
            return;
        }
        final byte[] bytes;
        if (needMask) {
            bytes = pictureBytes;
            pictureBytes = null;
        } else {
            bytes = pictureBytes;
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                nativeRenderToPicture(nativeHandle, bytes, needMask);
            }
        };
        // Native rendering must run on the GL thread, so the task goes through queueEvent; without
        // a view it is passed to CoreImpl.setPendingTask instead.
        if (glView != null) {
            glView.queueEvent(task);
        } else {
            CoreImpl.setPendingTask(task);
        }
    }

    /**
     * Recycles bitmap, so the caller must not use it after this call.
     */
    public void savePicture(final String path, Bitmap bitmap,
            byte[] exif, final int orientationDegrees, final boolean needMask) {

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        // The thumbnail is made first because the bitmap cannot be used after recycle.
        byte[] thumbnail = ExifUtil.createThumbnailJpeg(bitmap);

        // Initial capacity is w*h bytes, for example 2,073,600 for 1920x1080; the buffer still
        // grows if the JPEG is larger.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(w * h * 4 / 4);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buf);
        bitmap.recycle();

        final byte[] finalBytes;
        byte[] remuxedBytes = buf.toByteArray();
        // Without EXIF the compressed JPEG is saved as it is, with no thumbnail added.
        if (exif != null) {
            finalBytes = ExifUtil.replaceThumbnail(remuxedBytes, exif, thumbnail);
        } else {
            finalBytes = remuxedBytes;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        out.write(finalBytes);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e("ArEffectFw", "", e);
                    if (needMask) {
                        NativeBridge.onPictureSaveError();
                        nativeFinishTakePicture(nativeHandle, false);
                    }
                    return;
                }
                try {
                    ExifInterface exif = new ExifInterface(
                            new File(path).getAbsolutePath());
                    String dateTime = DateFormat.format("yyyy:MM:dd kk:mm:ss",
                            System.currentTimeMillis()).toString();
                    exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
                    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
                    exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateTime);

                    exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION,
                            String.valueOf(w));
                    exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION,
                            String.valueOf(h));

                    // Example: shutter 350 rounds to (350+45)/90*90 = 360, and with
                    // orientationDegrees 90 displayRot is (360+90)%360 = 90, giving
                    // ORIENTATION_ROTATE_90.
                    if (shutterOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                        // 90度単位に丸める
                        int roundedOrientation = (shutterOrientation + 45) / 90 * 90;
                        int displayRot = (roundedOrientation + orientationDegrees) % 360;
                        int orientation;
                        switch (displayRot) {
                        case 0:
                            orientation = ExifInterface.ORIENTATION_NORMAL;
                            break;
                        case 90:
                            orientation = ExifInterface.ORIENTATION_ROTATE_90;
                            break;
                        case 180:
                            orientation = ExifInterface.ORIENTATION_ROTATE_180;
                            break;
                        case 270:
                            orientation = ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                        default:
                            // Reached when orientationDegrees is not a non-negative multiple of
                            // 90.
                            orientation = ExifInterface.ORIENTATION_UNDEFINED;
                            break;
                        }
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                Integer.toString(orientation));
                    }

                    // A failure here is only logged; the file written above stays and is still
                    // scanned.
                    exif.saveAttributes();
                } catch (IOException e) {
                    Log.i("ArEffectFw", "failed to append exif: "
                            + e.getLocalizedMessage());
                }

                // The scan listener is created only for masked captures. The native finish call
                // below follows the scan request and does not wait for the scan callback.
                MediaScannerConnection.OnScanCompletedListener listener = null;
                if (needMask) {
                    listener = NativeBridge.createScanListener();
                }
                MediaScannerConnection.scanFile(context,
                        new String[] { path }, new String[] { "image/jpeg" }, listener);

                if (needMask) {
                    nativeFinishTakePicture(nativeHandle, true);
                }
            }
        };
        synchronized (lock) {
            if (canceled) {
                Log.d("ArEffectFw", "capture canceled: disabled");
                return;
            }
            mainHandler.post(task);
        }
    }

    /**
     * The live reading, not the value frozen at the shutter.
     */
    public int getDeviceOrientation() {
        return deviceOrientation;
    }

    private static native void nativeRenderToPicture(long handle, byte[] jpegBytes,
            boolean needMask);

    private static native void nativeFinishTakePicture(long handle, boolean ok);

}
