/*
 * Encodes bitmaps into an animated GIF and streams it to a newly named file in the gif directory.
 * open creates the directory and file, and starts an AnimatedGifEncoder writing into an in-memory
 * buffer. Each addFrame encodes one frame, then copies the buffered bytes to the file and clears
 * the buffer. close finishes the encoder, writes the remaining bytes and closes both streams.
 * Calls must run open, then addFrame any number of times, then close.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.gif

import android.graphics.Bitmap
import android.util.Log

import com.velnenor.androidapp.cameraaddon.areffect.Util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class GifFileWriter {

    private lateinit var mFoStream: FileOutputStream
    private lateinit var mBaoStream: ByteArrayOutputStream

    private lateinit var mFilename: String

    private lateinit var mEncoder: AnimatedGifEncoder

    /**
     * Valid only after open has set the name; reading it before then throws.
     */
    val filePath: String
        get() = mFilename

    fun open(): Boolean {
        try {
            val dir = File(Util.getGifPath())
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return false
                }
            }

            mFilename = Util.getGifPath() + File.separator + Util.genGifFileName()
            val fo = File(mFilename)
            mFoStream = FileOutputStream(fo)

            mBaoStream = ByteArrayOutputStream()
            val encoder = AnimatedGifEncoder()
            encoder.setDelay(ANIMATION_DELAY_MS)
            encoder.setRepeat(ANIMATION_REPEAT_TIMES)
            encoder.start(mBaoStream)
            mEncoder = encoder

            return true
        } catch (e: FileNotFoundException) {
            Log.e("AR_effect", "Error was occurred while opening a file.", e)
        }

        return false
    }

    fun addFrame(bitmap: Bitmap) {
        // The encoder is assigned last in open, so this also fails when open returned false
        // partway through.
        if (!::mEncoder.isInitialized) {
            throw IllegalStateException("open is never called")
        }

        mEncoder.addFrame(bitmap)

        writeToFile()
    }

    fun close() {
        if (!::mEncoder.isInitialized) {
            throw IllegalStateException("open is never called")
        }

        mEncoder.finish()

        writeToFile()

        try {
            mFoStream.close()
            mBaoStream.close()
        } catch (e: IOException) {
            Log.e("AR_effect", "Error was occurred while closing a file.", e)
        }
    }

    private fun writeToFile() {
        try {
            mBaoStream.flush()
            mFoStream.write(mBaoStream.toByteArray())
            // Clearing the buffer means the next write sends only newly encoded bytes, so nothing
            // is written to the file twice.
            mBaoStream.reset()
        } catch (e: IOException) {
            Log.e("AR_effect", "Error was occurred while writing a gif file.", e)
        }
    }

    companion object {

        private val ANIMATION_DELAY_MS = 100

        private val ANIMATION_REPEAT_TIMES = 3
    }
}
