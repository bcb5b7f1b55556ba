/*
 * A ViewPager subclass with the two-argument constructor that layout inflation calls; it adds
 * nothing.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class CustomizeStickerPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs)
