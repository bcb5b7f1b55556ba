/*
 * Holds GLSL source for a textured draw with per-vertex alpha and a color tint, along with the
 * attribute and uniform names that callers use to look up handles. Each name constant must match
 * its identifier in the sources exactly.
 */
package com.velnenor.cameracommon.opengl;

/**
 * OpenGL shader sources and the names of their fields.
 */
public class ShaderSrc {
    /**
     * Attribute name for vertex.
     */
    public static final String GLSL_FIELD_ID_VERTEX = "vertex";

    /**
     * Attribute name for vertex Alpha.
     */
    public static final String GLSL_FIELD_ID_VERTEX_ALPHA = "vertexAlpha";

    /**
     * Sampler name for texture Y
     */
    public static final String GLSL_FIELD_ID_TEXTURE_Y = "texture";

    /**
     * Attribute name for texture coord
     */
    public static final String GLSL_FIELD_ID_TEXTURE_COORD = "texCoord";

    /**
     * Model-View-Projection Matrix name.
     */
    public static final String GLSL_FIELD_ID_VERTEX_MVP_MATRIX = "mvpMatrix";

    /**
     * Touched color name.
     */
    public static final String GLSL_FIELD_ID_UNIFORM_TOUCHED_COLOR = "uTouchedColor";

    /**
     * Turns each vertex into homogeneous form with w 1.0, transforms it by mvpMatrix, and passes
     * alpha and texture coordinates on as varyings. The strings contain no newlines, so each
     * program is a single line.
     */
    public static final String VERTEX =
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

    /**
     * Multiplies each texel channel by the matching uTouchedColor channel and the texel alpha by
     * the interpolated vertex alpha, then clamps to 0..1; for example, texel (1.0, 0.5, 0.2, 0.8)
     * with color (0.5, 1, 1) and alpha 0.5 gives (0.5, 0.5, 0.2, 0.4).
     */
    public static final String FRAGMENT =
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
                    + "    gl_FragColor = color;" + "}";

}
