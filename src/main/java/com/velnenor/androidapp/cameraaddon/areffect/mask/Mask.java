package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A mask picture: its provider row id and name, its pixels for the GL texture and its icon for the
 * mask selector. Built on the MaskManager thread and only read afterwards.
 */
class Mask {

    private final String mMaskId;
    private final String mName;
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mBuffer;
    private final Bitmap mIconBitmap;

    /**
     * @param source ARGB_8888 picture; its pixels are copied, so the caller may reuse it.
     * @param iconSize the icon's longer side in px
     */
    Mask(@NonNull String maskId, @NonNull Bitmap source, int iconSize, @NonNull String name) {
        mMaskId = maskId;
        mName = name;
        mWidth = source.getWidth();
        mHeight = source.getHeight();
        // ARGB_8888 pixels are stored as R, G, B, A bytes: the GL_RGBA layout glTexImage2D reads.
        mBuffer = ByteBuffer.allocateDirect(source.getByteCount());
        source.copyPixelsToBuffer(mBuffer);
        ((Buffer) mBuffer).rewind();
        float scale = (float) iconSize / Math.max(mWidth, mHeight);
        mIconBitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(mWidth * scale)),
                Math.max(1, Math.round(mHeight * scale)), true);
    }

    String getMaskId() {
        return mMaskId;
    }

    String getName() {
        return mName;
    }

    Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    /**
     * mWidth * mHeight * 4 bytes in RGBA order, at position 0.
     */
    Buffer getBuffer() {
        return mBuffer;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }
}
