/*
 * Helpers for mask data: feature point arrays are turned into and parsed back from a
 * count-prefixed comma-separated string, mask bitmaps are written and read as raw 4-byte-per-pixel
 * data with no header, and feature arrays are mirrored by swapping fixed pairs of points. The raw
 * image format stores no size, so loadImage needs the width and height from elsewhere.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class MaskUtil {

    private static final String FEATURE_POINT_SEPARATOR = ",";
    private static final int ARGB_COLOR_CHANNEL_NUMBER = 4;

    /**
     * Example: [1.5, 2.0] becomes "2,1.5,2.0" and an empty array becomes "0".
     */
    static String flattenFeaturePoints(final float[] point) {
        StringBuilder builder = new StringBuilder();
        builder.append(point.length);
        for (final float p : point) {
            builder.append(FEATURE_POINT_SEPARATOR);
            builder.append(String.valueOf(p));
        }
        return builder.toString();
    }

    /**
     * Reverses flattenFeaturePoints; "0" gives an empty array. A count that does not match the
     * number of values throws IllegalArgumentException, and a non-numeric token throws
     * NumberFormatException.
     */
    static float[] unflattenFeaturePoints(@NonNull final String point) {
        final String[] points = point.split(FEATURE_POINT_SEPARATOR);
        final int lengths = Integer.parseInt(points[0]);
        if (lengths + 1 != points.length) {
            throw new IllegalArgumentException("point numbers isn't match.");
        }

        final float[] ret = new float[lengths];
        for (int i = 0; i < lengths; ++i) {
            ret[i] = Float.parseFloat(points[i + 1]);
        }
        return ret;
    }

    /**
     * Writes only the pixel bytes; for an ARGB_8888 bitmap that is width x height x 4 bytes, the
     * size loadImage checks for.
     */
    public static void saveImage(final OutputStream outputStream, Bitmap image) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(buffer);
        outputStream.write(buffer.array());
    }

    /**
     * Reads the stream to its end and accepts exactly width x height x 4 bytes; for 2 x 3 that is
     * 24, so 23 or 25 bytes give null. The input stream is left open.
     */
    static Bitmap loadImage(final InputStream inputStream, final int width, final int height) throws IOException {
        int sizeExpectation = width * height * ARGB_COLOR_CHANNEL_NUMBER;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            int readSize;
            byte[] buffer = new byte[sizeExpectation];
            while ((readSize = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, readSize);
            }
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so its size and bytes are still read
            // below.
            closeQuietly(outputStream);
        }

        if (outputStream.size() != sizeExpectation) {
            Log.e("AR_effect", "load image file size is illegal");
            return null;
        }

        byte[] data = outputStream.toByteArray();
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return image;
    }

    /**
     * Runtime exceptions still propagate; only checked exceptions from close are dropped.
     */
    private static void closeQuietly(final Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (final RuntimeException rethrown) {
                throw rethrown;
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * The mapping is built when this nested class is first used, on the first mirror call, and is
     * shared read-only afterwards.
     */
    private static class FeatureMirrorMappingHolder {

        private static final Collection<Pair<Integer, Integer>> mapping = createMirrorMapping();

        private static Collection<Pair<Integer, Integer>> createMirrorMapping() {
            Collection<Pair<Integer, Integer>> mapping = new ArrayList<>();
            mapping.add(Pair.create(0, 1));
            mapping.add(Pair.create(2, 11));
            mapping.add(Pair.create(3, 10));
            mapping.add(Pair.create(4, 9));
            mapping.add(Pair.create(5, 8));
            mapping.add(Pair.create(6, 7));
            mapping.add(Pair.create(12, 26));
            mapping.add(Pair.create(13, 25));
            mapping.add(Pair.create(14, 24));
            mapping.add(Pair.create(15, 31));
            mapping.add(Pair.create(16, 30));
            mapping.add(Pair.create(17, 29));
            mapping.add(Pair.create(18, 28));
            mapping.add(Pair.create(19, 27));
            mapping.add(Pair.create(20, 34));
            mapping.add(Pair.create(21, 33));
            mapping.add(Pair.create(22, 32));
            mapping.add(Pair.create(23, 35));
            mapping.add(Pair.create(38, 40));
            mapping.add(Pair.create(41, 45));
            mapping.add(Pair.create(42, 44));
            mapping.add(Pair.create(46, 48));
            mapping.add(Pair.create(49, 51));
            mapping.add(Pair.create(52, 54));
            return Collections.unmodifiableCollection(mapping);
        }

    }

    private static void swap(float[] array, final int x, final int y) {
        float tmp = array[y];
        array[y] = array[x];
        array[x] = tmp;
    }

    /**
     * @param feature must has [x1, y1, x2, y2, ...] format.
     * @return inverted coords point array
     */
    static float[] mirrorFeatureArray(final float[] feature) {
        // Works on a copy, so the input is unchanged. Point n occupies floats 2n and 2n+1, so pair
        // (2, 11) swaps floats 4 and 5 with 22 and 23; points absent from the table stay put and
        // values are moved, not altered. The highest index is 54, so the array needs at least 110
        // floats.
        float[] mirroredFeature = Arrays.copyOf(feature, feature.length);
        for (Pair<Integer, Integer> pair : FeatureMirrorMappingHolder.mapping) {
            final int first = pair.first * 2;
            final int second = pair.second * 2;
            swap(mirroredFeature, first, second);
            swap(mirroredFeature, first + 1, second + 1);
        }

        return mirroredFeature;
    }

}
