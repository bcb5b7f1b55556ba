@file:JvmName("PackageSetCommonKt")

package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.Context
import android.os.Build
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider

/***
 * Get server url from PrefarenceProvider. We assume this function is called by the UI thread
 * or thread that contentResolver.query can be called.
 * @return this function return url depend on which build.
 */

fun getResourceServerUrl(context: Context): String {
    val result: String
    // User builds always use the fixed URL and never query the debug provider.
    result = if (Build.TYPE == "user") {
        "https://resource-server.example"
    } else {
        val defaultUrl = "https://resource-server.example"
        context.contentResolver.query(PreferencesProvider.DEBUG_CONTENT_URI,
                arrayOf("resource_preference"), null, null, null)?.also { cursor ->
            cursor.use {
                if (it.moveToFirst()) {
                    val keyIndex = it.getColumnIndex("key")
                    val valueIndex = it.getColumnIndex("value")
                    do {
                        if ("resource_preference" == it.getString(keyIndex)) {
                            // The first row whose key is resource_preference wins. A null cursor,
                            // no rows or no match falls through to the default URL.
                            return it.getString(valueIndex)
                        }
                    } while (it.moveToNext())
                }
            }
        }
        defaultUrl
    }
    return result
}
