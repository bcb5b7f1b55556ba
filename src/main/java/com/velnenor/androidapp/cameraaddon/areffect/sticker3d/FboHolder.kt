/*
 * Manages an offscreen OpenGL ES 2.0 render target: a framebuffer with an RGBA texture as its
 * color attachment and a 16-bit depth renderbuffer. start builds all three objects for a given
 * size, enable redirects drawing into them, disable returns drawing to the default framebuffer,
 * and stop deletes them. Each call must run on a thread with the owning GL context current, and
 * start must come before enable.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.opengl.GLES20
import android.util.Log

class FboHolder {

    private var mFboFrameBufId = 0
    private var mFboRenderBufId = 0
    private var mFboTexId = 0
    private var mWidth = 0
    private var mHeight = 0

    /**
     * Calls stop first, so calling start again at a new size releases the old objects. Because
     * stop resets mFboTexId to 0, the texture check below always generates a fresh texture.
     */
    fun start(width: Int, height: Int) {

        stop()

        mWidth = width
        mHeight = height

        val value = IntArray(1)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)

        if (mFboTexId == 0) {
            GLES20.glGenTextures(value.size, value, 0)
            mFboTexId = value[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTexId)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE.toFloat()
        )
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_DONT_CARE)
        // Passing null allocates storage without uploading pixels; for example, 720x1280 reserves
        // 720*1280*4 bytes.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            width,
            height,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        GLES20.glGenRenderbuffers(value.size, value, 0)
        mFboRenderBufId = value[0]
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mFboRenderBufId)
        // Gives the target its own depth buffer so depth testing works while rendering into it.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height)
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0)

        GLES20.glGenFramebuffers(value.size, value, 0)
        mFboFrameBufId = value[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboFrameBufId)

        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            mFboTexId,
            0
        )
        GLES20.glFramebufferRenderbuffer(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_DEPTH_ATTACHMENT,
            GLES20.GL_RENDERBUFFER,
            mFboRenderBufId
        )
        // An incomplete framebuffer is only logged; the ids stay set and start returns normally.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("AR_effect", "FBO setup failed.")
        }
        // Leaves the default framebuffer bound, so drawing goes to the screen until enable is
        // called.
        disable()
    }

    fun stop() {

        disable()

        // Deleting id 0 is ignored by GL, so stop is harmless before start or when called twice.
        val value = intArrayOf(mFboFrameBufId)
        GLES20.glDeleteFramebuffers(value.size, value, 0)
        val value2 = intArrayOf(mFboRenderBufId)
        GLES20.glDeleteRenderbuffers(value2.size, value2, 0)
        val value3 = intArrayOf(mFboTexId)
        GLES20.glDeleteTextures(value3.size, value3, 0)
        mFboFrameBufId = 0
        mFboRenderBufId = 0
        mFboTexId = 0
    }

    fun enable() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboFrameBufId)
        // The viewport is not framebuffer state, so it is set here to the target size; disable
        // does not restore the previous viewport.
        GLES20.glViewport(0, 0, mWidth, mHeight)
    }

    fun disable() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }
}
