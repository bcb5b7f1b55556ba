/*
 * Reapplies body, motion and facerig to each object on resume. Entries are matched by index across
 * the lists, which are walked over the size of headIdList, so the other lists need at least that
 * many entries. The motion is set through the motion selector click call.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal object ResumeObjectsRestorer : (List<Int>, List<Int>, List<Int>, List<String>) -> Unit {
    override fun invoke(headIdList: List<Int>, bodyIdList: List<Int>, motionIdList: List<Int>, facerigNameList: List<String>) {
        val restoreObjectCount = headIdList.size
        for (i in 0..restoreObjectCount - 1) {
            KmyScan3d.set3dObjectBodyId(headIdList.get(i), bodyIdList.get(i))
            KmyScan3d.onClickMotionSelector(headIdList.get(i), motionIdList.get(i))
            KmyScan3d.set3dObjectFacerigName(headIdList.get(i), facerigNameList.get(i))
        }
    }
}
