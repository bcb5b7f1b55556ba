/*
 * Copies the whole content at a Uri into memory, decides whether it is a face or head model, and
 * registers a listener on the UI's head manager that passes the bytes and that flag to
 * set3dObjectData once an id is supplied. An IOException while reading is logged, and no listener
 * is set.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity
import android.net.Uri
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException

internal class SaveReceiveDataRunnable(
    private val ui: ScanMainUi,
    private val activity: Activity,
    private val uri: Uri,
    private val dataFormatType: Int
) : Runnable {
    override fun run() {
        try {
            activity.contentResolver.openInputStream(uri)!!.use { input ->
                ByteArrayOutputStream().use { output ->
                    input.copyTo(output)
                    val data = output.toByteArray()
                    // Only format type 0 is inspected; any other value is treated as face or head.
                    val isFaceOrHead = when (dataFormatType) {
                        0 -> SphinxDataExtractor.isFaceOrHeadObject(
                            activity.applicationContext,
                            uri
                        )
                        else -> true
                    }

                    // This runs later, not here; the id the manager passes in becomes the object
                    // id.
                    ui.mHeadManager.setOnIdLoadCompletedListener {
                        ui.set3dObjectData(
                            activity,
                            data,
                            it,
                            isFaceOrHead,
                            dataFormatType
                        )
                    }
                }
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        }
    }
}
