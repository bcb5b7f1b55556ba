/*
 * Wrappers over GLES20 that copy Java arrays into direct native-order buffers and load them into
 * GL buffer objects, plus a logger for the GL error flag. createArrayBuffer sizes and fills a
 * buffer, while updateArrayBuffer only overwrites it from the start, so the first must run before
 * the second for each buffer.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class RenderUtil {

    private static final String TAG = "AR_effect";

    private static final int FLOAT_SIZE_IN_BYTE = 4;


    /**
     * Size in bytes is float count x 4, so 110 floats take 440 bytes. Binding 0 afterwards leaves
     * no array buffer bound for later calls.
     */
    static void createArrayBuffer(float[] data, int bufId) {
        FloatBuffer buf = createFloatBuffer(data);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                buf.limit() * FLOAT_SIZE_IN_BYTE, buf, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * glBufferSubData cannot grow the buffer, so the data must be no longer than at creation.
     */
    static void updateArrayBuffer(float[] data, int bufId) {
        FloatBuffer buf = createFloatBuffer(data);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufId);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0,
                buf.limit() * FLOAT_SIZE_IN_BYTE, buf);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    static void createElementArrayBuffer(byte[] data, int bufId) {
        ByteBuffer buf = createByteBuffer(data);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, buf.limit(), buf, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private static ByteBuffer createByteBuffer(byte[] data) {
        ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
        buf.order(ByteOrder.nativeOrder());
        buf.put(data);
        ((Buffer) buf).position(0);

        return buf;
    }

    /**
     * put advances the position, so it is reset to 0 for GL to read from the start; direct
     * native-order memory is what GL reads from.
     */
    private static FloatBuffer createFloatBuffer(float[] data) {
        ByteBuffer buf = ByteBuffer.allocateDirect(data.length * FLOAT_SIZE_IN_BYTE);
        buf.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuf = buf.asFloatBuffer();
        floatBuf.put(data);
        ((Buffer) floatBuf).position(0);

        return floatBuf;
    }

    /**
     * glGetError returns and clears one error per call, so at most one pending error is logged
     * each time.
     */
    static void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            switch (error) {
                case GLES20.GL_INVALID_ENUM:
                    Log.e(TAG, "GL Error : GL_INVALID_ENUM, " + op);
                    break;
                case GLES20.GL_INVALID_VALUE:
                    Log.e(TAG, "GL Error : GL_INVALID_VALUE, " + op);
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    Log.e(TAG, "GL Error : GL_INVALID_OPERATION, " + op);
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    Log.e(TAG, "GL Error : GL_OUT_OF_MEMORY, " + op);
                    break;
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    Log.e(TAG, "GL Error : GL_INVALID_FRAMEBUFFER_OPERATION, " + op);
                    break;
                default:
                    Log.e(TAG, "GL Error : Unknown, " + op);
                    break;
            }
        }
    }

}
