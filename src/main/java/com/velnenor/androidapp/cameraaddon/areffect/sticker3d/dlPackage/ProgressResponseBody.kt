/*
 * Wraps an OkHttp response body so that reading it reports download progress. Type and length come
 * straight from the wrapped body. source() lazily builds one counting source over the original
 * stream and buffers it, so each byte is counted once however often source() is called.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import java.io.IOException

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody(private val responseBody: ResponseBody,
                           private val progressListener: ProgressListener) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource? {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }
        return bufferedSource
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            internal var totalBytesRead = 0L

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                try {
                    val bytesRead = super.read(sink, byteCount)
                    // Example: reads of 8192, 4000 and then -1 report (8192, L, false), (12192, L,
                    // false) and (12192, L, true), with L the content length, which is -1 if
                    // unknown.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    progressListener.update(totalBytesRead, responseBody.contentLength(),
                            bytesRead == -1L)
                    return bytesRead
                } catch (e: IOException) {
                    throw e
                }

            }
        }
    }

    interface ProgressListener {
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }
}
