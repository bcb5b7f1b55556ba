/*
 * Picks random sticker parts by id: a body, a background and a motion, plus a decoration in
 * December, and separately a face-rig name. shuffle() filters the lists from
 * DownloadPackageManager and MotionManager and draws one entry from each with a shared Random.
 * shuffleFacerig() draws from face rigs that are both available and drawable. Results stay in
 * read-only properties until the next call.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager
import java.util.Random

class StickerModelRandomizer {
    /**
     * Seeded from the clock in milliseconds, so two instances built in the same millisecond
     * produce the same picks.
     */
    private val mGenerator = Random(System.currentTimeMillis())

    var body = 0
        private set

    var motion = 0
        private set

    var background = 0
        private set

    /**
     * Holds -1 after a shuffle outside December, when no decoration is chosen.
     */
    var decoration = 0
        private set

    var facerig = "None"
        private set

    /**
     * Create random sticker with enabled models
     */
    fun shuffle() {
        val motionManager = MotionManager.instance
        val motionList = motionManager.motions
        val bodyList = DownloadPackageManager.instance.bodies
        val backgroundList = DownloadPackageManager.instance.backgrounds

        val availableFilter: (Map.Entry<Int, DownloadPackageManager.MetaInfo>) -> Boolean = { map ->
            map.value.isAvailable
        }

        val availableBodyIds = bodyList.filter(availableFilter).values.map { it.id }
        val availableBackgroundIds = backgroundList.filter(availableFilter).values.map { it.id }

        if (Util.isDecember()) {
            val decorationList = motionManager.decorations

            val christmasFilter: (Map.Entry<Int, DownloadPackageManager.MetaInfo>) -> Boolean = { map ->
                map.value.name.startsWith(CHRISTMAS_PREFIX)
            }

            // December picks go by the "xm" name prefix alone and skip the isAvailable check.
            val christmasBodies = bodyList.filter(christmasFilter).values.map { it.id }
            val christmasBackgrounds = backgroundList.filter(christmasFilter).values.map { it.id }
            val christmasDecorations =
                decorationList.filter(christmasFilter).values.map { it.id }

            this.body = christmasBodies[this.mGenerator.nextInt(christmasBodies.size)]
            this.background = christmasBackgrounds[this.mGenerator.nextInt(christmasBackgrounds.size)]
            this.decoration = christmasDecorations[this.mGenerator.nextInt(christmasDecorations.size)]
        } else {
            // nextInt(size) yields an index from 0 to size-1, for example 0, 1 or 2 for three ids.
            // An empty list makes it throw, and the same holds for the motion pick below.
            this.body = availableBodyIds[this.mGenerator.nextInt(availableBodyIds.size)]
            this.background = availableBackgroundIds[this.mGenerator.nextInt(availableBackgroundIds.size)]
            this.decoration = -1
        }

        val availableMotionIds = motionList.filter(availableFilter).values.map { it.id }

        this.motion = availableMotionIds[this.mGenerator.nextInt(availableMotionIds.size)]
    }

    fun shuffleFacerig() {
        val motionManager = MotionManager.instance
        val facerigList = motionManager.facerigs

        // The names KmyScan3d reports, plus "None", form the allow-list, so a face rig must be
        // both available and in this list.
        val drawableFaceAnalysisList = KmyScan3d.getFacerigNameList(0).toMutableList()
        drawableFaceAnalysisList.add("None")

        val drawableFilter: (Map.Entry<Int, MotionManager.Facerig>) -> Boolean = { map ->
            drawableFaceAnalysisList.contains(map.value.name)
        }
        val availableFilter: (Map.Entry<Int, MotionManager.Facerig>) -> Boolean = { map ->
            map.value.isAvailable
        }

        val availableFacerigNames = facerigList.filter(availableFilter).filter(drawableFilter).values.map { it.name }
        // With no candidate the result falls back to "None". For example, if rigs A and B are
        // available but only B is in the list, the result is always B.
        if (availableFacerigNames.isNotEmpty()) {
            this.facerig = availableFacerigNames[this.mGenerator.nextInt(availableFacerigNames.size)]
        } else {
            this.facerig = "None"
        }
    }

    companion object {
        const val CHRISTMAS_PREFIX = "xm"
    }
}
