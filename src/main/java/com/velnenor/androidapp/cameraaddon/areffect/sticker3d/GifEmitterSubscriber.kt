/*
 * Renders a GIF's frames at 640x640 on the GL thread and emits each frame's pixels as a Bitmap,
 * then completes the stream. With rotation mode 0, the motion manager supplies the frame count and
 * each motion frame for the current motion, decoration and facerig. Any other mode spins the
 * object about the y axis in 24 steps. The activity's FBO holder, if set, is enabled before
 * drawing.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.graphics.Bitmap

import com.drararel.kmy.KmyContentDrawer
import com.velnenor.androidapp.cameraaddon.areffect.R

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class GifEmitterSubscriber(private val activity: StickerMainActivity) :
    ObservableOnSubscribe<Bitmap> {
    override fun subscribe(emitter: ObservableEmitter<Bitmap>) {
        // All drawing is queued onto the GL surface's thread, so subscribe returns before any
        // frame is emitted.
        activity.findViewById<StickerGLSurfaceView>(R.id.stickerGlView).queueEvent {
            activity.mFboHolder?.enable()
            val drawer = activity.mDrawer
            drawer.setScreenSize(
                0, 0, 640, 640
            )
            drawer.onPictureDrawFinished()
            drawer.onPrepareForGif()
            val frames: Int
            if (activity.mRotationMode == 0) {
                val motion = drawer.currentMotion
                val deco = drawer.currentDeco
                val facerigName = drawer.currentFacerigName
                val manager = activity.mMotionManager
                frames = manager.getGifTotalFrameNumber(activity.mIsGltf, motion, deco, facerigName)
                var frame = 0
                // The previous frame number is passed back in, so each step's motion frame is
                // derived from the one before.
                for (divIdx in 0 until frames) {
                    frame = manager.getMotionFrameNumber(
                        activity.mIsGltf, motion, deco, facerigName, frame, divIdx
                    )
                    drawer.onDrawFrameForGif(
                        0,
                        0,
                        640,
                        640, frame, false,
                        KmyContentDrawer.KmyOnDrawFrameCallbackIf { pixels -> emitter.onNext(pixels) })
                }
            } else {
                val angle = drawer.get3dObjectRotate()
                frames = 24
                // 360 / 24 gives 15 degrees, which is 15 * 2π / 360 ≈ 0.262 rad per frame.
                val degPerFrame = 360 / frames
                val rPerFrame: Float =
                    2 * Math.PI.toFloat() * degPerFrame / 360
                // Mode 2 turns negatively, and every other nonzero mode turns positively.
                val rotationSign = if (activity.mRotationMode == 2) {
                    -1.0f
                } else {
                    +1.0f
                }
                for (divIdx in 0 until frames) {
                    // Frame 0 sits at 0 and frame 23 at 23 * 15 = 345 degrees, so the loop never
                    // repeats the starting pose.
                    angle.y = rotationSign * divIdx * rPerFrame
                    drawer.set3dObjectRotate(angle)
                    drawer.onDrawFrameForGif(
                        0,
                        0,
                        640,
                        640, 0, false,
                        KmyContentDrawer.KmyOnDrawFrameCallbackIf { pixels -> emitter.onNext(pixels) })
                }
            }
            // Runs after the last frame's callback has been invoked.
            emitter.onComplete()
        }
    }
}
