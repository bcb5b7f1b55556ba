/*
 * A mask with its feature points, a mirrored version of them and a flag word; the arrays are
 * copied on the way in and on each read, so callers can change what they receive without affecting
 * the mask.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.velnenor.androidapp.cameraaddon.areffect.mask.provider.MaskProvider;

import java.util.Arrays;

class StillMask extends Mask {

    private final float[] mFeatureArray;
    private final float[] mMirroredFeatureArray;
    private final int mFlag;

    StillMask(@NonNull final String id,
              @NonNull final Bitmap source,
              @NonNull final float[] point,
              @NonNull final String name,
              final int flag,
              final int iconSize) {
        super(id, source, iconSize, name);
        // The mirrored array is computed once here from the same points.
        mFeatureArray = Arrays.copyOf(point, point.length);
        mMirroredFeatureArray = MaskUtil.mirrorFeatureArray(point);
        mFlag = flag;
    }

    @NonNull
    float[] getFeatureArray() {
        return Arrays.copyOf(mFeatureArray, mFeatureArray.length);
    }

    @NonNull
    float[] getMirroredFeatureArray() {
        return Arrays.copyOf(mMirroredFeatureArray, mMirroredFeatureArray.length);
    }

    boolean isUnDeletable() {
        // The two bits are independent, so a flag of 3 sets both.
        return (mFlag & MaskProvider.FLAG_UNDELETABLE) == MaskProvider.FLAG_UNDELETABLE;
    }

    /**
     * A masked equality test: true only when every bit of FLAG_HAS_ALPHA is set in the flag.
     */
    boolean hasAlpha() {
        return (mFlag & MaskProvider.FLAG_HAS_ALPHA) == MaskProvider.FLAG_HAS_ALPHA;
    }

}
