/*
 * Loads a still picture on a background thread, reports it through Listener.onLoaded, runs native
 * face detection on the orientation-corrected bitmap and reports the remaining faces through
 * Listener.onDetected. parse cuts the detector's flat float array into MaskEditorFace objects,
 * each with a normalized rect, an orientation-adjusted rotatedRect and landmark points.
 * createMaskImage then crops a bitmap for each face and drops faces that touch the image border.
 * setListener must be called before detect, because detect does no work without a listener, and
 * both callbacks run on the worker thread rather than on the caller's.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;

import com.velnenor.areffect.StillImageFaceDetector;
import com.velnenor.cameracommon.imageconvertor.ImageConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This controller is that the parameter of the face part of the mask editor.
 * Face detection is performed external library.
 */

class MaskEditorFaceController {

    private Listener listener;

    interface Listener {
        void onDetected(List<MaskEditorFace> faceList);
        void onLoaded(Bitmap output);
    }

    /**
     * Each call starts its own thread. If the picture cannot be decoded, only onDetected is
     * called, with an empty immutable list, and onLoaded is never called.
     */
    public void detect(final String filepath) {
        new Thread(() -> {
            if (null == listener) {
                return;
            }
            SourcePictureLoader loader = new SourcePictureLoader();
            Bitmap bitmap = loader.loadBitmap(filepath);
            if (bitmap == null) {
                List<MaskEditorFace> emptyList = Collections.emptyList();
                listener.onDetected(emptyList);
                return;
            }

            int exifNormal = loader.getOrientation();
            Bitmap normalBitmap = loader.convertOrientation(bitmap, exifNormal);
            // For a portrait picture, the bitmap handed to onLoaded is rebuilt from the raw bitmap
            // with an extra orientation, while detection still uses normalBitmap. Face coordinates
            // therefore refer to the upright image, not to the one passed to onLoaded.
            if (normalBitmap.getWidth() < normalBitmap.getHeight()) {
                int exifFaceDetect = loader.getAddOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                Bitmap faceDetectBitmap = loader.convertOrientation(bitmap, exifFaceDetect);
                listener.onLoaded(faceDetectBitmap);
            }

            else {
                listener.onLoaded(normalBitmap);
            }

            YuvImage yuvImage = ImageConvertor.convertBitmapToYuv(normalBitmap);
            float[] results = StillImageFaceDetector
                    .nativeDetect(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight());
            // Only NORMAL (landscape or square) or ROTATE_90 (portrait) reaches parse from here,
            // so its 180 and 270 branches are not taken by this caller.
            int orientation;
            if (normalBitmap.getWidth() >= normalBitmap.getHeight()) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
            else {
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
            }
            ArrayList<MaskEditorFace> arrayList = parse(results, orientation);
            // Create the image of a face part.
            createMaskImage(normalBitmap, arrayList);
            listener.onDetected(arrayList);
        }).start();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * results[0] holds the face count, and each face occupies a block of FACE_PARAM_SIZE floats
     * starting at i * FACE_PARAM_SIZE. Within a block the box is at offsets 2 to 5, the point
     * count at 7 and interleaved x,y points from 8. Faces whose point count differs from
     * FaceCommon.FACE_PARTS_NUMBER are dropped.
     */
    private ArrayList<MaskEditorFace> parse(float[] results, int orientation) {
        final int FACE_PARAM_SIZE = 117;
        final int DETECTED_FACE_NUM = (int) results[0];
        ArrayList<MaskEditorFace> array = new ArrayList<>();
        for (int i = 0; i < DETECTED_FACE_NUM; i++) {
            MaskEditorFace face = new MaskEditorFace();
            int n = i * FACE_PARAM_SIZE;
            // The values are treated as normalized fractions, and those named right and bottom are
            // used as width and height, as the rects built below show.
            float left = results[  n + 2];
            float top = results[  n + 3];
            float right = results[  n + 4];
            float bottom = results[n + 5];
            float x = left + 0.5f * right;
            float y = top + 0.5f * bottom;
            // orientation correction
            float rx, ry, rw, rh;
            switch (orientation) {
                // Example: left 0.2 and width 0.3 give x 0.35, so ry = 1 - 0.35 - 0.15 = 0.5,
                // which equals 1 - left - width; width and height swap places.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rx = top;
                    ry = 1 - x - 0.5f*right;
                    rw = bottom;
                    rh = right;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rx = 1 - x - 0.5f*right;
                    ry = 1 - y - 0.5f*bottom;
                    rw = right;
                    rh = bottom;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rx = 1 - y - 0.5f*bottom;
                    ry = left;
                    rw = bottom;
                    rh = right;
                    break;
                default:
                    rx = left;
                    ry = top;
                    rw = right;
                    rh = bottom;
                    break;
            }
            // rect stays in the unrotated detection frame, and createMaskImage crops with it.
            face.rect = new RectF(left, top,  left + right, top + bottom);
            face.rotatedRect = new RectF(rx, ry, rx + rw, ry + rh);
            int numPoint = (int) results[n + 7];
            if (numPoint == FaceCommon.FACE_PARTS_NUMBER) {
                for (int j = 0; j < FaceCommon.FACE_PARTS_NUMBER; j++) {
                    float px = results[n + 8 + j * 2];
                    float py = results[n + 9 + j * 2];
                    face.setPartsPoint2D(j * 2, px);
                    face.setPartsPoint2D(j * 2 + 1, py);
                }
                array.add(face);
            }
        }
        return array;
    }

    /**
     * Normalized rects are scaled by the bitmap size, so left 0.2 on a 1000-pixel-wide bitmap
     * gives x 200. Removing through the iterator means the list later passed to onDetected no
     * longer holds border faces.
     */
    private void createMaskImage(Bitmap originalBitmap, List<MaskEditorFace> arrayList) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        Iterator<MaskEditorFace> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            MaskEditorFace item = iterator.next();
            int x = (int) (item.rect.left * originalWidth);
            int y = (int) (item.rect.top * originalHeight);
            int width = (int) ((item.rect.right - item.rect.left) * originalWidth);
            int height = (int) ((item.rect.bottom - item.rect.top) * originalHeight);
            if (isPartialFace(originalWidth, originalHeight, x, y, width, height)) {
                iterator.remove();
            } else {
                item.bitmap = Bitmap.createBitmap(originalBitmap, x, y, width, height);
            }
        }
    }

    // A face that reaches or crosses the image border is treated as partial.
    private boolean isPartialFace(int originalWidth, int originalHeight, int x, int y, int width, int height) {
        // Because the check uses <=, a box ending exactly at the edge counts as partial, for
        // example x 700 plus width 300 on a 1000-pixel-wide image.
        return x < 0 || y < 0 || originalWidth <= (x + width) || originalHeight <= (y + height);
    }

    /**
     * Holds one detected face: rect and rotatedRect from parse, the crop set by createMaskImage,
     * and landmark values stored with x at even and y at odd indices. getPartsPoint2D returns the
     * internal array itself, not a copy.
     */
    static class MaskEditorFace {
        private final float[] mPartsPoint2D = new float[110];
        Bitmap bitmap;
        RectF rect;
        RectF rotatedRect;

        float[] getPartsPoint2D() {
            return mPartsPoint2D;
        }

        void setPartsPoint2D(int i, float value) {
            mPartsPoint2D[i] = value;
        }
    }

}
