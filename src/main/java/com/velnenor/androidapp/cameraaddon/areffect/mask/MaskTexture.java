/*
 * Holds one GL texture for a mask image plus two array buffers, one for the face's 3D points and
 * one for the mask's 2D texture coordinates. setFace copies face data in and swaps mask data only
 * when the mask id changes, touching GL only after initialize has run; initialize uploads whatever
 * data is already held. Each draw rewrites both buffers in place, with mirrored coordinates for
 * the front camera, and points the shader attributes at them, while prepareDraw and endDraw bind
 * and unbind the texture around it.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.Buffer;

/**
 * OpenGL texture of a mask image.
 * <p/>
 * note: this class's mask and face setter methods(setMask, setFace) are NOT thread-safe.
 */
class MaskTexture {

    private static final int BUFFER_INDEX_VERTEX = 0;
    private static final int BUFFER_INDEX_TEXCOORD = 1;
    private static final int NUM_OF_BUFFERS = 2;

    private static final int NUM_OF_TEXTURES = 1;
    private static final int TEXTURE_INDEX = 0;

    /**
     * Index 0 holds face vertex positions and index 1 holds texture coordinates.
     */
    private final int[] mBuffer = new int[NUM_OF_BUFFERS];
    /**
     * Texture name generated by initialize and deleted by release.
     */
    private final int[] mTexture = new int[NUM_OF_TEXTURES];

    // Mask
    private String mMaskId = "";
    @Nullable
    private float[] mMaskPartsPoints; // note: points arrays might null.
    @Nullable
    private float[] mMaskMirroredPartsPoints;
    @Nullable
    private Buffer mMaskImage;
    private int mTextureWidth;
    private int mTextureHeight;
    private boolean mHasAlpha = true;

    // Face
    @Nullable
    private float[] mFacePartsPoints;
    private boolean mIsTouched = false;

    // Others
    private boolean mInitialized = false;


    /**
     * If the new mask has no image buffer, the previous image and its size are kept while the
     * points and alpha flag switch to the new mask.
     */
    private void setMask(@NonNull StillMask mask) {
        mMaskId = mask.getMaskId();
        mMaskPartsPoints = mask.getFeatureArray();
        mMaskMirroredPartsPoints = mask.getMirroredFeatureArray();
        mHasAlpha = mask.hasAlpha();
        Buffer image = mask.getBuffer();
        if (image != null) {
            mMaskImage = image;
            mTextureWidth = mask.getWidth();
            mTextureHeight = mask.getHeight();
        }
    }

    /**
     * A null id makes canDraw false and makes the next setFace with any mask id load that mask;
     * mHasAlpha is left as it was.
     */
    private void clearMask() {
        mMaskId = null;
        mMaskPartsPoints = null;
        mMaskMirroredPartsPoints = null;
        mMaskImage = null;
        mTextureWidth = 0;
        mTextureHeight = 0;
    }

    /**
     * Face points and the touched flag update on every call. Example: two calls with the same mask
     * id reload nothing; a new id reloads the mask and, after initialize, re-uploads the texture
     * and the coordinate buffer, while the vertex buffer is refreshed by draw.
     */
    public void setFace(FaceManager.FaceRenderData face) {
        mFacePartsPoints = face.partsPoint3D;
        mIsTouched = face.isTouched;

        String newMaskId = face.getMaskId();
        if (newMaskId == null) {
            clearMask();
            return;
        }

        String currentMaskId = mMaskId;
        if (currentMaskId == null || !currentMaskId.equals(newMaskId)) {
            setMask(face.mask);

            // Before initialize the GL names do not exist yet, so the held data is uploaded there
            // instead.
            if (mInitialized) {
                updateTexture();
                RenderUtil.createArrayBuffer(mMaskPartsPoints, mBuffer[BUFFER_INDEX_TEXCOORD]);
            }
        }
    }


    boolean hasAlpha() {
        return mHasAlpha;
    }

    boolean isTouched() {
        return mIsTouched;
    }

    /**
     * The image is uploaded as RGBA unsigned bytes, so it must hold width x height x 4 bytes.
     */
    private void updateTexture() {
        if (mMaskImage != null) {
            createTexture(mTexture[TEXTURE_INDEX], mTextureWidth, mTextureHeight, mMaskImage, GLES20.GL_RGBA);
        }
    }

    /**
     * Buffers are sized here from the held points; draw later only overwrites them, so both must
     * be created before the first draw.
     */
    public void initialize() {
        GLES20.glGenTextures(NUM_OF_TEXTURES, mTexture, 0);
        updateTexture();

        GLES20.glGenBuffers(NUM_OF_BUFFERS, mBuffer, 0);
        if (mFacePartsPoints != null) {
            RenderUtil.createArrayBuffer(mFacePartsPoints, mBuffer[BUFFER_INDEX_VERTEX]);
        }
        if (mMaskPartsPoints != null) {
            RenderUtil.createArrayBuffer(mMaskPartsPoints, mBuffer[BUFFER_INDEX_TEXCOORD]);
        }

        mInitialized = true;
    }

    /**
     * After this, setFace stops touching GL until initialize runs again.
     */
    public void release() {
        GLES20.glDeleteTextures(NUM_OF_TEXTURES, mTexture, 0);
        GLES20.glDeleteBuffers(NUM_OF_BUFFERS, mBuffer, 0);

        mInitialized = false;
    }


    boolean canDraw() {
        return mMaskId != null;
    }

    /**
     * Both buffers are rewritten from offset 0 without resizing; the mirrored coordinates have the
     * same length as the normal ones, so switching cameras fits the buffer created earlier.
     */
    public void draw(int vertexHandle, int texHandle, boolean isFrontCamera) {
        if (!isFrontCamera) {
            RenderUtil.updateArrayBuffer(mMaskPartsPoints, mBuffer[BUFFER_INDEX_TEXCOORD]);
        } else {
            RenderUtil.updateArrayBuffer(mMaskMirroredPartsPoints, mBuffer[BUFFER_INDEX_TEXCOORD]);
        }
        // update new face feature points in GPU memory.
        RenderUtil.updateArrayBuffer(mFacePartsPoints, mBuffer[BUFFER_INDEX_VERTEX]);

        // 1. Vertex
        // Set values (x, y, z) :
        // | 0 | 1 | 2 |     : point 0
        // | 3 | 4 | 5 |     : point 1
        // | ... ... ...
        // "3" means position is 3D (x, y, z).
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffer[BUFFER_INDEX_VERTEX]);
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
        RenderUtil.checkGlError("glVertexAttribPointer(mPositionInGLSL");

        // 2. Texture
        // Set values (X, Y) :
        // | 0 | 1 |    : point 0
        // | 2 | 3 |    : point 1
        // | ... ... (0.0~1.0)
        // "2" means position is 2D (X, Y).
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffer[BUFFER_INDEX_TEXCOORD]);
        GLES20.glVertexAttribPointer(texHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
        RenderUtil.checkGlError("glVertexAttribPointer(mTexCoordHandleInGLSL");
    }

    /**
     * The sampler uniform is set to texture unit 0; endDraw selects unit 0 and unbinds the texture
     * afterwards.
     */
    void prepareDraw(int textureHandle) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[TEXTURE_INDEX]);
        RenderUtil.checkGlError("glBindTexture");

        // 0 means GL_TEXTURE0
        GLES20.glUniform1i(textureHandle, 0);
    }

    void endDraw() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * @param format GLES20.GL_RGBA or GLES20.GL_RGB
     */
    private void createTexture(int texId, int width, int height, Buffer buf, int format) {
        // Filter settings and image data apply to the texture bound at that moment, so the bind
        // must come first; unbinding at the end keeps later texture calls from changing this one.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

        // Change interpolation mode.
        // NOTE: This attributes are bound to current binding texture.(bound to texId)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Bind buf to texId texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0 /*border*/,
                format, GLES20.GL_UNSIGNED_BYTE, buf);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

}
