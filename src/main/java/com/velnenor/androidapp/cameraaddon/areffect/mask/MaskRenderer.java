/*
 * Draws a textured mask over each tracked face with OpenGL ES 2.0, using one shared shader
 * program, one shared triangle index buffer and one per-vertex alpha buffer. render() lazily
 * builds the program and buffers, then matches each frame's face data to a MaskTexture by face id.
 * Textures come from a fixed pool of five and are handed back when their id stops appearing.
 * doDraw() binds the shared state, lets the MaskTexture supply positions, texture coordinates and
 * the sampler, then issues one indexed draw. Calls must run on the thread that owns the GL
 * context, and release() undoes initialize() so that the next render() rebuilds everything.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 * Renderer for mask
 *
 */
class MaskRenderer {
    private static final String TAG = "AR_effect";
    /**
     * View matrix, filled once in the static block from EYE_POSITION looking at the origin.
     */
    private static final float[] EYE_SIGHT_MATRIX = new float[16];
    /**
     * Frustum matrix, filled once in the static block; the view volume is 1 unit wide and 1 unit
     * high at the near plane.
     */
    private static final float[] PERSPECTIVE_PROJECTION_MATRIX = new float[16];
    private static final float[] EYE_POSITION = {0f, 0f ,2f};
    /**
     * Triangle indices of the mask mesh.
     */
    private static final byte[] INDEX_BUFFER = {
        0,24,1, 0,14,24, 14,36,24, 14,19,36, 19,37,36, 24,36,27, 36,37,27,
        0,13,14, 0,12,13, 0,11,12, 1,24,25, 1,25,26, 1,26,2, 14,18,19,
        13,18,14, 13,17,18, 13,16,17, 12,16,13, 12,15,16, 11,10,12,
        12,10,15, 17,16,23, 16,15,23, 15,22,23, 22,21,23, 23,21,20, 23,20,19,
        18,23,19, 17,23,18,
        29,35,30, 29,28,35, 28,27,35, 27,34,35, 34,33,35, 35,33,32,
        35,32,31, 30,35,31, 24,27,28, 24,28,25, 25,28,29, 25,29,30,
        25,30,26, 26,30,31, 26,31,3, 26,3,2,
        19,20,37, 20,21,38, 20,38,37, 21,9,38, 15,9,22, 10,9,15,
        22,9,21, 9,8,41, 9,41,38, 27,37,34, 37,40,34, 34,40,33, 33,40,4,
        32,33,4, 31,4,3, 31,32,4, 40,45,4, 4,45,5,
        37,38,39, 37,39,40, 39,42,43, 38,42,39, 38,41,42, 39,43,44,
        40,39,44, 40,44,45, 42,41,49, 42,49,43, 43,49,50, 43,50,51,
        44,43,51, 44,51,45,
        41,48,54, 54,48,53, 53,48,47, 53,47,46, 53,46,52, 52,46,45,
        47,7,6, 48,7,47, 47,6,46, 8,7,41, 41,7,48, 45,46,6, 45,6,5
    };
    private static final float NEAR_CLIP = 1f;
    private static final float FAR_CLIP = 10f;
    private static final int NUM_OF_BUFFERS = 2;
    /**
     * Slots in mBuffer: slot 0 holds the element (index) buffer name and slot 1 holds the
     * vertex-alpha array buffer name.
     */
    private static final int BUFFER_INDEX_INDEX = 0;
    private static final int BUFFER_INDEX_VERTEX_ALPHA = 1;
    /**
     * Alpha per face vertex, with 0 on the outline range and 1 elsewhere, filled in the static
     * block.
     */
    private static final float[] VERTEX_ALPHA_BUFFER = new float[FaceCommon.FACE_PARTS_NUMBER];
    /**
     * Alpha of 1 for every vertex, which leaves transparency entirely to the texture's own alpha.
     */
    private static final float[] VERTEX_NOALPHA_BUFFER = new float[FaceCommon.FACE_PARTS_NUMBER];

    private static final float[] DEFAULT_COLOR_BUFFER = new float[]{1.0f, 1.0f, 1.0f};
    /**
     * Multiplied into the texture's RGB by the fragment shader when the mask reports it is
     * touched.
     */
    private static final float[] TOUCHED_COLOR_BUFFER = new float[]{0.47f, 0.9f, 0.98f};
    private static final int MAX_FACES = 5;
    /**
     * GL buffer names created in initialize() and deleted in release().
     */
    private final int[] mBuffer = new int[NUM_OF_BUFFERS];
    /**
     * Face id to the MaskTexture currently bound to that face.
     */
    private final SparseArray<MaskTexture> mMaskTextureMap;
    /**
     * Pool of unused MaskTexture objects; its size at construction caps how many faces can carry a
     * mask at once.
     */
    private final Stack<MaskTexture> mMaskTextureStack;
    /**
     * Ids seen in the previous render() call, used to find faces that have disappeared.
     */
    private final Set<Integer> mFaceIdSet;
    // Variables for OpenGL ES
    private int mProgram;
    /**
     * Attribute and uniform locations looked up by name in initialize(); they are -1 if the name
     * is not active in the linked program.
     */
    private int mPositionInGLSL;
    private int mTexCoordInGLSL;
    private int mVertexAlphaInGLSL;
    private int mTextureInGLSL;
    private int mMvpMatrixInGLSL;
    private int mTouchedColorInGLSL;

    /**
     * Combined projection × view matrix, uploaded unchanged for every face.
     */
    private float[] mMvpMatrix;
    /**
     * False until initialize() succeeds, and reset by release(); render() retries initialization
     * while it is false.
     */
    private boolean mInitialized;

    static {
        Matrix.setLookAtM(EYE_SIGHT_MATRIX, 0, EYE_POSITION[0], EYE_POSITION[1], EYE_POSITION[2],
                0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.frustumM(PERSPECTIVE_PROJECTION_MATRIX, 0, -0.5f, 0.5f, -0.5f, 0.5f,
                NEAR_CLIP, FAR_CLIP);
        // The first 12 vertices are fully transparent
        for (int i = 0; i < VERTEX_ALPHA_BUFFER.length; i++) {
            // Vertices inside the outline range get alpha 0; the shader interpolates it across
            // each triangle, so the mask fades toward its edge.
            if (i >= FaceCommon.FACE_OUTLINE_FIRST_INDEX && i <= FaceCommon.FACE_OUTLINE_LAST_INDEX) {
                VERTEX_ALPHA_BUFFER[i] = 0.0f;
            } else {
                VERTEX_ALPHA_BUFFER[i] = 1.0f;
            }
        }
        Arrays.fill(VERTEX_NOALPHA_BUFFER, 1.0f);
    }

    MaskRenderer() {
        mInitialized = false;
        mMaskTextureMap = new SparseArray<MaskTexture>();
        mMaskTextureStack = new Stack<MaskTexture>();
        mFaceIdSet = new HashSet<Integer>();
        for (int i = 0; i < MAX_FACES; i++) {
            mMaskTextureStack.push(new MaskTexture());
        }
    }

    /**
     * Create Perspective Projection Root Global Matrix for drawing using openGL.
     *
     * @return float[] matrix
     */
    private static float[] getPerspectiveProjectionRootGlobalMatrix() {
        // Starts from identity, multiplies by the view matrix, then by the projection, giving
        // projection × view, which maps world points to clip space.
        float[] mtx = new float[16];
        Matrix.setIdentityM(mtx, 0);
        Matrix.multiplyMM(mtx, 0, EYE_SIGHT_MATRIX, 0, mtx, 0);
        Matrix.multiplyMM(mtx, 0, PERSPECTIVE_PROJECTION_MATRIX, 0, mtx, 0);
        return mtx;
    }

    /**
     * Renders mask for detected faces.
     * @param faceRenderDataArray Array of the face data in render format.
     * @param mirrored If mirrored.
     */
    void render(FaceManager.FaceRenderData[] faceRenderDataArray, boolean mirrored) {
        if (!mInitialized) {
            initialize();
            if (!mInitialized) {
                Log.e(TAG, "MaskRenderer Initialization failed");
                return;
            }
        }
        // Starts with every id from the last frame; each id that gets a texture this frame is
        // removed, so what remains are ids to recycle.
        Set<Integer> recycledFaceId = new HashSet<Integer>(mFaceIdSet);
        mFaceIdSet.clear();
        for (FaceManager.FaceRenderData faceRenderData : faceRenderDataArray) {
            // Face data with any other part count is skipped entirely, so a known face that
            // arrives with the wrong count has its texture recycled below.
            if (faceRenderData.partsNum == FaceCommon.FACE_PARTS_NUMBER) {
                MaskTexture maskTexture = mMaskTextureMap.get(faceRenderData.id);
                // The id is recorded even when no texture can be assigned. With five faces already
                // masked, a sixth new face is not drawn until a texture returns to the pool.
                mFaceIdSet.add(faceRenderData.id);
                if (maskTexture != null) {
                    maskTexture.setFace(faceRenderData);
                    recycledFaceId.remove(faceRenderData.id);
                } else if (!mMaskTextureStack.isEmpty()) {
                    maskTexture = mMaskTextureStack.pop();
                    maskTexture.setFace(faceRenderData);
                    maskTexture.initialize();
                    mMaskTextureMap.put(faceRenderData.id, maskTexture);
                    recycledFaceId.remove(faceRenderData.id);
                }
                // Stays null only when the pool was empty; such a face is skipped this frame.
                if (maskTexture != null) {
                    doDraw(maskTexture, mirrored);
                }
            }
        }
        Iterator<Integer> iterator = recycledFaceId.iterator();
        // Each leftover id belonged to a face not seen this frame, so its texture is released and
        // returned to the pool for reuse.
        while (iterator.hasNext()) {
            int id = iterator.next();
            MaskTexture maskTexture = mMaskTextureMap.get(id);
            if (maskTexture != null) {
                maskTexture.release();
                mMaskTextureStack.push(maskTexture);
            }
            mMaskTextureMap.remove(id);
        }
    }

    /**
     * Release MaskTexture, buffer and program.
     * Mask will be disappear on the screen.
     */
    public void release() {
        // Returns every texture in use to the pool, so the pool is back to its full five entries
        // for the next initialize().
        for (int i = 0; i < mMaskTextureMap.size(); i++) {
            MaskTexture maskTexture = mMaskTextureMap.valueAt(i);
            maskTexture.release();
            mMaskTextureStack.push(maskTexture);
        }
        mMaskTextureMap.clear();
        mFaceIdSet.clear();
        // Under the GL spec, deleting the name 0 is ignored, so this is harmless when
        // initialization never succeeded.
        GLES20.glDeleteBuffers(NUM_OF_BUFFERS, mBuffer, 0);
        GLES20.glDeleteProgram(mProgram);
        // The next render() call will rebuild the program and buffers.
        mInitialized = false;
    }

    /**
     * Load shader.
     *
     * @param type       of shader
     * @param shaderCode to be loaded
     * @return shader handle
     */
    private int loadShader(int type, String shaderCode) {
        // Returns 0 when compilation fails and logs the info log, so callers can treat 0 as the
        // failure value.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Compiling the shader failed : "
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Load program.
     *
     * @param vertexShaderCode   to be compiled
     * @param fragmentShaderCode to be compiled
     * @return program handle
     */
    private int loadProgram(String vertexShaderCode, String fragmentShaderCode) {
        int program = 0;
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        // A program is only created when both shaders compiled; otherwise 0 is returned.
        if (vertexShader != 0 && fragmentShader != 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            // Attached shaders are only flagged for deletion and stay alive while the program
            // holds them, so the program keeps working.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                Log.e(TAG, "Linking the program failed : "
                        + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    private void initialize() {
        // Positions go through mvpMatrix; the per-vertex alpha and texture coordinates are passed
        // unchanged to the fragment stage.
        String vertexShaderCode =
                "attribute vec3 vertex;"
                + "attribute float vertexAlpha;"
                + "attribute vec2 texCoord;"
                + "uniform mat4 mvpMatrix;"
                + "varying float vAlphaHandler;"
                + "varying vec2 vTexCoordHandler;"
                + "void main()"
                + "{"
                + "    gl_Position = vec4(vertex, 1.0);"
                + "    gl_Position = mvpMatrix * gl_Position;"
                + "    vAlphaHandler = vertexAlpha;"
                + "    vTexCoordHandler = texCoord;"
                + "}";
        // Output RGB is the texture color tinted by uTouchedColor, and output alpha is texture
        // alpha times the interpolated vertex alpha. Halfway between an outline vertex (0) and an
        // inner vertex (1) on an opaque texel, alpha is 0.5.
        String fragmentShaderCode =
                "precision highp float;"
                + "varying float vAlphaHandler;"
                + "varying vec2 vTexCoordHandler;"
                + "uniform sampler2D texture;"
                + "uniform vec3 uTouchedColor;"
                + "void main()"
                + "{"
                + "    vec3 rgb = vec3("
                + "            texture2D(texture, vTexCoordHandler).r * uTouchedColor.r,"
                + "            texture2D(texture, vTexCoordHandler).g * uTouchedColor.g,"
                + "            texture2D(texture, vTexCoordHandler).b * uTouchedColor.b);"
                + "    float alpha = texture2D(texture, vTexCoordHandler).a * vAlphaHandler;"
                + "    vec4 color = vec4(rgb, alpha);"
                + "    color = clamp(color, 0.0, 1.0);"
                + "    gl_FragColor = color;"
                + "}";

        mProgram = loadProgram(vertexShaderCode, fragmentShaderCode);
        // mInitialized stays false, so render() logs the failure and retries on the next frame.
        if (mProgram == 0) {
            Log.e(TAG, "Could not create program");
            return;
        }
        GLES20.glUseProgram(mProgram);
        // The names here must match the attribute and uniform names in the shader source above.
        mPositionInGLSL = GLES20.glGetAttribLocation(mProgram, "vertex");
        mTexCoordInGLSL = GLES20.glGetAttribLocation(mProgram, "texCoord");
        mVertexAlphaInGLSL = GLES20.glGetAttribLocation(mProgram, "vertexAlpha");
        mTextureInGLSL = GLES20.glGetUniformLocation(mProgram, "texture");
        mMvpMatrixInGLSL = GLES20.glGetUniformLocation(mProgram, "mvpMatrix");
        mTouchedColorInGLSL = GLES20.glGetUniformLocation(mProgram, "uTouchedColor");
        // Unbind Shader Program
        GLES20.glUseProgram(0);

        GLES20.glGenBuffers(NUM_OF_BUFFERS, mBuffer, 0);
        // The alpha buffer starts with the outline-fading values; doDraw() overwrites it per face.
        RenderUtil.createArrayBuffer(VERTEX_ALPHA_BUFFER, mBuffer[BUFFER_INDEX_VERTEX_ALPHA]);
        // The index buffer is uploaded once and never changes.
        RenderUtil.createElementArrayBuffer(INDEX_BUFFER, mBuffer[BUFFER_INDEX_INDEX]);

        mMvpMatrix = getPerspectiveProjectionRootGlobalMatrix();

        mInitialized = true;
    }

    private void doDraw(MaskTexture maskTexture, boolean isMirrored) {
        // Faces whose texture is not ready are skipped without touching any GL state.
        if (!maskTexture.canDraw()) {
            return;
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        RenderUtil.checkGlError("glDisable");
        // A mirrored image reverses triangle winding, so front-facing is flipped to keep the same
        // triangles treated as front.
        if (isMirrored) {
            GLES20.glFrontFace(GLES20.GL_CW);
        } else {
            GLES20.glFrontFace(GLES20.GL_CCW);
        }
        RenderUtil.checkGlError("glFrontFace");
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so faded outline fragments mix with the camera image behind
        // them.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        RenderUtil.checkGlError("glEnable(GLES20.GL_BLEND");
        // Clears buffer bindings before MaskTexture sets up its attributes and sampler.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        RenderUtil.checkGlError("glBindBuffer(GL_ARRAY_BUFFER");
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        RenderUtil.checkGlError("glBindBuffer(GL_ELEMENT_ARRAY_BUFFER");
        // Bind Shader Program
        GLES20.glUseProgram(mProgram);
        RenderUtil.checkGlError("glUseProgram");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        RenderUtil.checkGlError("glActiveTexture");
        maskTexture.prepareDraw(mTextureInGLSL);
        GLES20.glEnableVertexAttribArray(mPositionInGLSL);
        GLES20.glEnableVertexAttribArray(mTexCoordInGLSL);
        GLES20.glEnableVertexAttribArray(mVertexAlphaInGLSL);
        RenderUtil.checkGlError("glEnableVertexAttribArray");
        if (maskTexture.isTouched()) {
            GLES20.glUniform3f(mTouchedColorInGLSL, TOUCHED_COLOR_BUFFER[0],
                    TOUCHED_COLOR_BUFFER[1], TOUCHED_COLOR_BUFFER[2]);
        } else {
            GLES20.glUniform3f(mTouchedColorInGLSL, DEFAULT_COLOR_BUFFER[0],
                    DEFAULT_COLOR_BUFFER[1], DEFAULT_COLOR_BUFFER[2]);
        }
        // Not transposed, as OpenGL ES 2.0 requires for glUniformMatrix4fv.
        GLES20.glUniformMatrix4fv(mMvpMatrixInGLSL, 1, false, mMvpMatrix, 0);
        maskTexture.draw(mPositionInGLSL, mTexCoordInGLSL, isMirrored);

        // The shared alpha buffer is rewritten on every draw because faces may differ. When the
        // texture reports alpha, all vertices get 1; otherwise the outline vertices get 0.
        if (maskTexture.hasAlpha()) {
            RenderUtil.updateArrayBuffer(VERTEX_NOALPHA_BUFFER, mBuffer[BUFFER_INDEX_VERTEX_ALPHA]);
        } else {
            RenderUtil.updateArrayBuffer(VERTEX_ALPHA_BUFFER, mBuffer[BUFFER_INDEX_VERTEX_ALPHA]);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffer[BUFFER_INDEX_VERTEX_ALPHA]);
        // Offset 0 in the bound array buffer, one float per vertex. The pointer keeps its buffer
        // after ARRAY_BUFFER is unbound on the next line.
        GLES20.glVertexAttribPointer(mVertexAlphaInGLSL, 1, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffer[BUFFER_INDEX_INDEX]);
        // The element buffer must still be bound here, because offset 0 is read from it.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDEX_BUFFER.length,
                GLES20.GL_UNSIGNED_BYTE, 0);
        RenderUtil.checkGlError("glDrawElements");

        // Unbinds and disables everything this method enabled, so later GL users start from a
        // neutral state.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(mPositionInGLSL);
        RenderUtil.checkGlError("glDisableVertexAttribArray position");
        GLES20.glDisableVertexAttribArray(mTexCoordInGLSL);
        RenderUtil.checkGlError("glDisableVertexAttribArray texture coordinate");
        GLES20.glDisableVertexAttribArray(mVertexAlphaInGLSL);
        RenderUtil.checkGlError("glDisableVertexAttribArray alpha");
        maskTexture.endDraw();
        GLES20.glUseProgram(0);
    }
}
