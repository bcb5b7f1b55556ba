/*
 * Holds one listed app's title, package name, market link and icon link.
 */
package com.velnenor.androidapp.cameraaddon.areffect.theme

class Theme(val title: String, val packageName: String, val uri: String, val iconUri: String)
