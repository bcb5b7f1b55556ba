/*
 * Holds the mutable settings of one head (its id, body, motion, facerig name, union slot and mime
 * type) behind property accessors. The head can report whether those ids are unset or unknown. The
 * unset checks compare only against constants. The range checks look up the body id in
 * DownloadPackageManager's bodies map and the motion id in MotionManager's motions map, so both
 * singletons must exist before any range check runs.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager

import java.util.concurrent.ConcurrentSkipListMap

class Head {
    val id: Int
        get() = mId

    var facerigName: String
        get() = mFacerigName
        set(value) {
            mFacerigName = value
        }

    var bodyId: Int
        get() = mBodyId
        set(value) {
            mBodyId = value
        }

    var motionId: Int
        get() = mMotionId
        set(value) {
            mMotionId = value
        }

    var unionId: Int
        get() = mUnionId
        set(value) {
            mUnionId = value
        }

    var unionPositionId: Int
        get() = mUnionPositionId
        set(value) {
            mUnionPositionId = value
        }

    val isEmptyFacerigName: Boolean
        get() = mFacerigName.length == 0

    val isInvalidBodyId: Boolean
        get() = mBodyId == INVALID_BODY_ID

    val isInvalidMotionId: Boolean
        get() = mMotionId == INVALID_MOTION_ID

    val isOutRangeBodyId: Boolean
        get() = Head.isOutRangeBodyId(mBodyId)

    val isOutRangeMotionId: Boolean
        get() = Head.isOutRangeMotionId(mBodyId, mMotionId)

    /**
     * Creates an unassigned head: body and motion take the -1 sentinels, so isInvalidBodyId and
     * isInvalidMotionId stay true until a setter changes them.
     */
    constructor(id: Int, mimeType: Int) {
        mFacerigName = ""
        mId = id
        mBodyId = INVALID_BODY_ID
        mMotionId = INVALID_MOTION_ID
        mUnionId = NO_UNION_ID
        mUnionPositionId = INITIALIZE_POSITION_ID
        mMimeType = mimeType
    }

    constructor(id: Int, bodyId: Int, motionId: Int, facerigName: String, unionId: Int, unionPositionId: Int, mimeType: Int) {
        mFacerigName = ""
        mId = id
        mBodyId = bodyId
        mMotionId = motionId
        mFacerigName = facerigName
        mUnionId = unionId
        mUnionPositionId = unionPositionId
        mMimeType = mimeType
    }

    private val mId: Int
    private var mBodyId: Int = 0
    private var mMotionId: Int = 0
    private var mFacerigName: String = ""

    var mimeType: Int
        get() = mMimeType
        set(value) {
            mMimeType = value
        }

    private var mMimeType: Int = 0
    private var mUnionId: Int = 0
    private var mUnionPositionId: Int = 0


    companion object {
        /**
         * The constants give two kinds of empty: -1 marks an id never assigned, and 0 means no
         * body, motion or union. The range checks accept 0 as in range but look -1 up in the maps
         * like any other id.
         */
        const val INVALID_BODY_ID: Int = -1
        const val INVALID_MOTION_ID: Int = -1
        const val NO_UNION_ID: Int = 0
        const val NO_BODY_ID: Int = 0
        const val NO_MOTION_ID: Int = 0
        const val NO_FACERIG_NAME: String = "None"
        const val INITIALIZE_POSITION_ID: Int = 0

        // Without a body, an invalid motion id is accepted as in range.
        fun isOutRangeMotionId(bodyId: Int, motionId: Int): Boolean {
            // The !! throws NullPointerException if the MotionManager instance has not been
            // created yet.
            val map: ConcurrentSkipListMap<Int, MotionManager.Motion> = MotionManager.Companion.instance!!.motions
            // With a body, only keys of the motions map count; e.g. body 3 with motion 0 is out of
            // range unless the map holds key 0.
            if (bodyId != NO_BODY_ID) {
                return !map.containsKey(motionId)
            }
            return if ((motionId == INVALID_MOTION_ID || motionId == NO_MOTION_ID || map.containsKey(motionId))) false else true
        }

        /**
         * Body 0 is always in range, but any other id, including -1, must be a key of the bodies
         * map. The !! throws if no DownloadPackageManager instance exists.
         */
        fun isOutRangeBodyId(bodyId: Int): Boolean {
            return if (bodyId == NO_BODY_ID || DownloadPackageManager.Companion.instance!!.bodies.containsKey(bodyId)) false else true
        }
    }
}
