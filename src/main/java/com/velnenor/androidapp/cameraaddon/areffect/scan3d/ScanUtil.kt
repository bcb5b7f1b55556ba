/*
 * Starts a pick activity for scan data, aimed first at one fixed package and then at a second one
 * when the first cannot handle the intent. When neither resolves, the caller's error callback runs
 * instead.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity
import android.content.Intent

/**
 * Util class for 3d creator
 */
class ScanUtil {
    companion object {
        private const val SCAN_TYPE = "application/vnd.sony.scan3d"
        private const val PICKER_EXTRA_MIME_TYPES = "com.velnenor.scan3d.intent.extra.MIME_TYPES"
        private const val GLTF_MIME_TYPE = "model/gltf-binary"
        private const val OBJ_MIME_TYPE = "application/zip"

        /**
         * The result returns to the activity's onActivityResult with request code 2. The extra
         * lists the binary glTF and zip MIME types.
         */
        fun start3dCreatorForPick(activity: Activity, onErrorListener: () -> Unit) {
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = SCAN_TYPE
                putExtra(PICKER_EXTRA_MIME_TYPES, arrayOf(GLTF_MIME_TYPE, OBJ_MIME_TYPE))
                setPackage("com.velnenor.scan3d")
            }
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, 2)
            } else {
                // if 3d creator does not exist, try the Xperia Labs package
                intent.setPackage("com.velnenor.sphinx.xperialabs")
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivityForResult(intent, 2)
                } else {
                    onErrorListener()
                }
            }
        }
    }
}
