package com.velnenor.androidapp.cameraaddon.areffect.theme

/**
 * Listener is used when an app-list download is completed. When an app-list download is completed,
 * The callback of this listener will be executed.
 */
interface OnDownloadListener {
    /**
     * Runs on the thread that created ThemeListDownloader's handler. List is empty when isSuccess
     * is false.
     */
    fun onDownload(list: List<Theme>, isSuccess: Boolean)
}
