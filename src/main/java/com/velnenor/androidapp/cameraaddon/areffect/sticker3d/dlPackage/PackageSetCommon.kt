/*
 * Shared constants for downloaded packages: a signature value with its header name, file
 * extensions for zip, meta and package-set files, and name suffixes.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

object PackageSetCommon {
    const val DL_PACKAGE_SIGN = "R29vZGJ5ZSBTb255IQo="
    const val DL_PACKAGE_SIGN_HEADER = "dl-package-sign"
    const val EXT_ZIPFILE = ".zip"
    const val EXT_META = ".meta"
    const val EXT_PACKAGE_SET = ".xml"
    const val KEY_NAME_OF_PACKAGE_SET_NAME = "default"

    const val RESOURCES_SUFFIX = "_resources"
    const val DOWNLOAD_DIR = "download"
    const val METAFILE_SUFFIX = "_metainfo"
}
