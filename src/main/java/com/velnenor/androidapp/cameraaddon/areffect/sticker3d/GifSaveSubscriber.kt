/*
 * Collects rendered frames into a GIF file as an RxJava Observer, and restores the activity's
 * drawing state when the stream ends. Subscribing shows the progress bar and opens the writer, and
 * each bitmap becomes a frame. Both error and completion run close(), but only completion then
 * posts a snackbar with the file path on the UI thread.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.graphics.Bitmap
import android.util.Log
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.gif.GifFileWriter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

internal class GifSaveSubscriber constructor(private val activity: StickerMainActivity) : Observer<Bitmap> {
    private val gifFileWriter = GifFileWriter()

    override fun onSubscribe(d: Disposable) {
        this@GifSaveSubscriber.activity.mProgressBarController.show(false)
        this.gifFileWriter.open()
    }

    override fun onNext(bitmap: Bitmap) {
        this.gifFileWriter.addFrame(bitmap)
    }

    /**
     * Resets the drawer to the GL view's current width and height at origin (0, 0), hides the
     * progress bar and sets mIsSavable back to true.
     */
    private fun close() {
        this.gifFileWriter.close()
        this@GifSaveSubscriber.activity.mFboHolder?.disable()
        val drawer = this@GifSaveSubscriber.activity.mDrawer
        val width = this@GifSaveSubscriber.activity.findViewById<StickerGLSurfaceView>(R.id.stickerGlView).width
        val height = this@GifSaveSubscriber.activity.findViewById<StickerGLSurfaceView>(R.id.stickerGlView).height
        drawer.setScreenSize(0, 0, width, height)
        this@GifSaveSubscriber.activity.mDrawer.onPictureDrawFinished()
        this@GifSaveSubscriber.activity.mProgressBarController.hide()
        this@GifSaveSubscriber.activity.mIsSavable = true
    }

    override fun onError(e: Throwable) {
        this.close()
        Log.e("AR_effect", "Error was occurred while encoding a gif image.", e)
    }

    override fun onComplete() {
        val filePath = this.gifFileWriter.filePath
        this.close()
        this.activity.runOnUiThread(SnackbarRunnable(this.activity, filePath))
    }
}
