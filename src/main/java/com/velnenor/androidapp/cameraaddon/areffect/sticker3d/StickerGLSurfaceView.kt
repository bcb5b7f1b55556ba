/*
 * A GLSurfaceView subclass with the two-argument constructor that layout inflation calls; it adds
 * nothing.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class StickerGLSurfaceView(context: Context, attrs: AttributeSet) : GLSurfaceView(context, attrs)
