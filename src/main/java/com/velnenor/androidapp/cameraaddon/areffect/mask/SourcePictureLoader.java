/*
 * Loads a source picture from a file path, trimmed to even width and height, and tracks its EXIF
 * orientation so callers can add a further rotation. loadBitmap stores that orientation as it
 * loads, and getAddOrientation combines the stored value with another, so loadBitmap must run
 * first for a meaningful result. convertOrientation then rotates a bitmap by the degrees of a
 * combined orientation.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

class SourcePictureLoader {

    /**
     * Stays NORMAL until loadBitmap runs; afterwards holds whatever getExifOrientation found,
     * UNDEFINED when the file or tag is unreadable.
     */
    private int mOrientation = ExifInterface.ORIENTATION_NORMAL;

    Bitmap loadBitmap(String path) {
        File file = new File(path);
        mOrientation = getExifOrientation(file);
        return loadEvenPixelBitmap(file);
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * A bounds-only decode reads the size without pixels; odd sides lose their last row or column,
     * so 1001 x 751 decodes as 1000 x 750. Sides of 1 or less, unreadable files and decoder
     * failures give null.
     */
    @Nullable
    private Bitmap loadEvenPixelBitmap(@Nullable File imageFile) {
        if (imageFile == null || !imageFile.exists() || !imageFile.isFile() || !imageFile.canRead()) {
            return null;
        }

        // Get image size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        if (options.outWidth <= 1 || options.outHeight <= 1) {
            return null;
        }

        // Make even bitmap size.
        options.inJustDecodeBounds = false;
        // The same options object carries the mutable request into decodeRegion.
        options.inMutable = true;
        int resultWidth = options.outWidth;
        if (resultWidth % 2 != 0) {
            resultWidth--;
        }
        int resultHeight = options.outHeight;
        if (resultHeight % 2 != 0) {
            resultHeight--;
        }

        BitmapRegionDecoder regionDecoder = null;
        try {
            regionDecoder = BitmapRegionDecoder.newInstance(imageFile.getAbsolutePath(), false);
            return regionDecoder.decodeRegion(new Rect(0, 0, resultWidth, resultHeight), options);

        } catch (IOException e) {
            return null;

        } finally {
            if (regionDecoder != null) {
                // The decoder is recycled on every path, including after a successful decode.
                regionDecoder.recycle();
            }
        }
    }

    /**
     * Rotates by the degrees of one orientation value; a null or recycled bitmap gives null.
     */
    Bitmap convertOrientation(@Nullable Bitmap sourceImage, int addOrientation) {
        if (sourceImage == null || sourceImage.isRecycled()) {
            return null;
        }

        int totalOrientation = orientationToDegree(addOrientation);
        return convertOrientationRotate(sourceImage, totalOrientation);
    }

    /**
     * Example: stored ROTATE_90 plus ROTATE_270 gives (90 + 270) % 360 = 0, which maps to NORMAL.
     */
    int getAddOrientation(final int orientation) {
        int totalDegree = (orientationToDegree(mOrientation) + orientationToDegree(orientation)) % 360;
        return degreeToOrientation(totalDegree);
    }

    private Bitmap convertOrientationRotate(Bitmap sourceImage, float degree) {
        // A zero angle returns the same bitmap instance; any other angle builds a new rotated
        // bitmap with filtering.
        if (Math.abs(degree) < Float.MIN_VALUE) {
            return sourceImage;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(sourceImage, 0, 0,
                sourceImage.getWidth(), sourceImage.getHeight(),
                matrix, true);
    }

    private int getExifOrientation(@Nullable File destFile) {
        if (destFile == null || !destFile.exists() || !destFile.isFile() || !destFile.canRead()) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(destFile.getAbsolutePath());
        } catch (IOException e) {
            // ignored: orientation falls back to 0
        }

        if (exif == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }

        String str = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (str != null) {
            return Integer.parseInt(str);
        } else {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Any angle other than 90, 180 and 270 maps to NORMAL.
     */
    private int degreeToOrientation(int addDegree) {
        switch (addDegree) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case 0:
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Any value other than the three rotations, UNDEFINED included, counts as 0 degrees.
     */
    private int orientationToDegree(int addOrientation) {
        switch (addOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return 0;
        }
    }

}
