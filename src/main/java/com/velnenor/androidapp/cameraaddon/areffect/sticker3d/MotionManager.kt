/*
 * Keeps one shared registry of motions, decorations and facerigs in three sorted concurrent maps,
 * filled through the put overloads and emptied by clear, and answers animation questions from
 * them. Motions are stored under a display-order key, yet the frame-count, frame-number and
 * animation queries find a motion by its id field with a linear scan, while getDefaultDecoration
 * and the initial transform getters use the key. Facerigs are found by name in every query that
 * takes a name. Decorations are read by their map key.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.drararel.kmy.KmyScan3d
import com.drararel.kmy.KmyScan3d.Vector3
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager
import java.util.concurrent.ConcurrentSkipListMap

/**
 * モーション管理クラス<br>
 */
class MotionManager private constructor() {
    /**
     * Holds the frame-count constants and the single eagerly created instance.
     */
    companion object {
        // 静止画のタイマーフレーム
        private const val MOTION_FRAMES_STILL = 1
        // 一部アニメーションのタイマーフレーム
        private const val MOTION_FRAMES_SHORT = 10

        /**
         * The constructor is private, so Kotlin callers reach the maps only through this instance.
         */
        @JvmStatic
        val instance = MotionManager()
    }

    class Facerig(override val packageName: String,
                  override val packageLicense: String,
                  override val name: String,
                  override var id: Int,
                  internal val isAnimated: Boolean,
                  internal val interval: Int,
                  internal val maxFrame: Int,
                  override val iconPath: String,
                  override val isDownload: Boolean,
                  override var isAvailable: Boolean): DownloadPackageManager.MetaInfo(packageName, packageName, name, id, iconPath, isDownload, isAvailable)

    /**
     * The key a Motion is stored under is its display order, which is separate from its id.
     */
    class Motion(override val packageName: String,
                 override val packageLicense: String,
                 override val name: String,
                 override val id: Int,
                 internal val iconNumber: Int,
                 internal val isAnimated: Boolean,
                 internal val interval: Int,
                 internal val maxFrame: Int,
                 internal val decorationId: Int,
                 override val iconPath: String,
                 override val isDownload: Boolean,
                 override var isAvailable: Boolean): DownloadPackageManager.MetaInfo(packageName, packageLicense, name, id, iconPath, isDownload, isAvailable) {
        /**
         * Frame numbers used by getMotionFrameNumber: indexed by n when interval is -1, and
         * element 0 is the start frame of a full animation.
         */
        var frames: ArrayList<Int>? = null
        /**
         * Initial transform values; a null here makes the matching getInitialMotion getter return
         * its default.
         */
        var position: Vector3? = null
        var rotate: Vector3? = null
        var scale: Vector3? = null
    }

    class Decoration(override val packageName: String,
                     override val packageLicense: String,
                     override val name: String,
                     override val id: Int,
                     internal val isAnimated: Boolean,
                     internal val interval: Int,
                     internal val maxFrame: Int,
                     override val iconPath: String,
                     override val isDownload: Boolean,
                     override var isAvailable: Boolean): DownloadPackageManager.MetaInfo(packageName, packageName, name, id, iconPath, isDownload, isAvailable)

    /**
     * ConcurrentSkipListMap iterates in ascending key order, so the list getters and the
     * find-based lookups walk motions in display order.
     */
    val motions = ConcurrentSkipListMap<Int, Motion>() // 表示順ごとのモーション情報
    val decorations = ConcurrentSkipListMap<Int, Decoration>() // デコレーションIDとデコレーション情報のマップ
    val facerigs = ConcurrentSkipListMap<Int, Facerig>() // フェイスリグ情報のマップ

    /**
     * モーション情報の登録<br>
     *
     * @param id     登録先のキー
     * @param motion 登録するモーション情報
     * @return 以前のモーション情報を返す、無い場合はnullを返す
     */
    fun put(id: Int, motion: Motion): Motion? {
        /**
         * An existing entry under the same key is replaced and returned.
         */
        return motions.put(id, motion)
    }

    /**
     * デコレーションテーブル登録<br>
     *
     * @param id         登録するデコレーションID
     * @param decoration 登録するデコレーション情報
     * @return 以前のデコレーション情報を返す、無い場合はnullを返す
     */
    fun put(id: Int, decoration: Decoration): Decoration? {
        return decorations.put(id, decoration)
    }

    /**
     * フェイスリグテーブル登録<br>
     *
     * @param id      登録先のキー
     * @param facerig 登録するフェイスリグ情報
     * @return 以前のフェイスリグ情報を返す、無い場合はnullを返す
     */
    fun put(id: Int, facerig: Facerig): Facerig? {
        return facerigs.put(id, facerig)
    }

    /**
     * DB情報破棄<br>
     */
    fun clear() {
        motions.clear()
        decorations.clear()
        facerigs.clear()
    }

    /**
     * デコレーション情報の取得<br>
     *
     * @param id   取得対象のデコレーションID
     * @return キーに対応するデコレーション情報を返す．対応するデコレーションが無い場合nullを返す
     */
    fun getDecoration(id: Int): Decoration? {
        return decorations[id]
    }

    /**
     * モーション情報の取得<br>
     *
     * @param order   取得対象のキー
     * @return キーに対応するモーション情報を返す．無い場合nullを返す
     */
    fun getMotion(order: Int): Motion? {
        // Takes the display-order key, not the motion id that the frame queries use.
        return motions[order]
    }

    // モーションマップからIDと一致するモーションを検索
    private fun getMotionFromId(id: Int): Motion? {
        // Linear scan; if two motions share an id, the one with the lower key wins.
        return motions.values.find { it.id == id }
    }

    // フェイスリグマップからIDと一致するフェイスリグを検索
    private fun getFacerigFromId(id: Int): Facerig? {
        return facerigs.values.find { it.id == id }
    }

    // フェイスリグマップから名前と一致するフェイスリグを検索
    private fun getFacerigFromName(name: String): Facerig? {
        return facerigs.values.find { it.name == name }
    }

    /**
     * フェイスリグ名に対するIDの取得<br>
     *
     * @param name   取得対象のフェイスリグ名
     * @return nameに対応るIDを返す．対応するフェイスリグ名が無い場合は-1を返す
     */
    fun getFacerigIdFromName(name: String): Int {
        // Returns -1 when no facerig has this name.
        return getFacerigFromName(name)?.id ?: -1
    }

    /**
     * フェイスリグIDに対する名前の取得<br>
     *
     * @param id 取得対象のフェイスリグID
     * @return idに対応る名前を返す．対応するフェイスリグIDが無い場合は""（空）を返す
     */
    fun getFacerigNameFromId(id: Int): String {
        return getFacerigFromId(id)?.name ?: ""
    }

    /**
     * デフォルトデコレーションIDの取得<br>
     *
     * @param currentMotion   取得対象のモーションのキー
     * @return モーションに対応するデフォルトデコレーションIDを返す．対応するモーションが無い場合0を返す
     */
    fun getDefaultDecoration(currentMotion: Int): Int {
        // Looks the motion up by key, not by id, and returns 0 when it is missing.
        return motions[currentMotion]?.decorationId ?: 0
    }

    /**
     * Checks in a fixed order and returns at the first hit: animated motion gives its maxFrame,
     * then, for glTF only, animated facerig gives its maxFrame, then animated decoration gives 10
     * whatever its own maxFrame, otherwise 1. Example: still motion, isGltf false, animated
     * decoration with maxFrame 30 returns 10.
     */
    fun getGifTotalFrameNumber(isGltf: Boolean, currentMotion: Int, currentDecoration: Int, currentFacerig: String): Int {
        // モーションの総フレーム数取得
        val motion = getMotionFromId(currentMotion)
        if (motion != null && motion.isAnimated) {
            return motion.maxFrame
        }

        if (isGltf) {
            // フェイスリグの総フレーム数取得
            val facerig = getFacerigFromName(currentFacerig)
            if (facerig != null && facerig.isAnimated) {
                return facerig.maxFrame
            }
        }

        // デコレーションの総フレーム数取得
        val deco = getDecoration(currentDecoration)
        if (deco != null && deco.isAnimated) {
            return MOTION_FRAMES_SHORT
        }

        return MOTION_FRAMES_STILL
    }

    /**
     * 次に表示するフレーム番号の取得<br>
     *
     * @param isGltf            フェイスリグを使用するかどうか
     * @param currentMotion     モーションID
     * @param currentDecoration デコレーションID
     * @param currentFacerig    フェイスリグ名
     * @param currentN          現在のフレーム番号
     * @param n                 フレームのインデックス
     * @return 次のフレーム番号を返す、モーションが無い場合は0を返す
     */
    fun getMotionFrameNumber(isGltf: Boolean, currentMotion: Int, currentDecoration: Int, currentFacerig: String, currentN: Int, n: Int): Int {
        // An unknown motion id yields frame 0 before any other component is checked.
        val motion = getMotionFromId(currentMotion) ?: return 0
        var deco = getDecoration(currentDecoration)
        var facerig = getFacerigFromName(currentFacerig)
        // The motion's interval picks the mode: -1 steps through the frames list, 0 lets a facerig
        // or decoration animate, and any other value advances the whole motion.
        val interval = motion.interval

        if (interval != -1) {
            // The facerig is preferred only when isGltf is true. The chosen component's own
            // interval is added to currentN and wraps to 0 on reaching its maxFrame. Example:
            // currentN 27, interval 3, maxFrame 30 gives 30, so 0 is returned. With neither
            // component animated, 60 is returned.
            if (interval == 0) {
                // 一部をアニメーション
                if (isGltf && facerig != null && facerig.isAnimated) {
                    // フェイスリグによるアニメーション
                    val nextFrameNo = currentN + facerig.interval
                    if (nextFrameNo >= facerig.maxFrame) return 0
                    return nextFrameNo
                } else if (deco != null && deco.isAnimated) {
                    // デコレーションによるアニメーション
                    val nextFrameNo = currentN + deco.interval
                    if (nextFrameNo >= deco.maxFrame) return 0
                    return nextFrameNo
                } else {
                    // タイマーによるデフォルトアニメーション
                    return 60
                }
            } else {
                // フルアニメーション
                when(n) {
                    // At n 0 the start frame is frames[0], or 0 without frames. Example: frames[0]
                    // 5 and interval 2 give 7. Only a maxFrame of 0 or less returns the start
                    // frame itself.
                    0 ->{
                        // アニメーションの開始
                        val newFrame = motion.frames?.get(0) ?: 0
                        val nextFrameNo = newFrame + interval
                        if (n >= motion.maxFrame) return newFrame
                        return nextFrameNo
                    }
                    else -> {
                        // アニメーション途中
                        val nextFrameNo = currentN + interval
                        // The limit is tested against the index n, not currentN. Example: currentN
                        // 12, interval 2, n 3, maxFrame 10 gives 14. Once n reaches 10, the start
                        // frame is returned instead.
                        if (n >= motion.maxFrame) return motion.frames?.get(0) ?: 0
                        return nextFrameNo
                    }
                }
            }
        }

        // フレーム毎動作するアニメーション
        val _frames = motion.frames ?: return 0
        // n is used directly as an index into frames. Any n outside the list, negative included,
        // gives 0.
        when(n) {
            in 0.._frames.lastIndex-> {
                return _frames[n]
            }

            else -> {
                return 0
            }
        }
    }

    /**
     * Looks up by display-order key. A missing motion or null position gives the origin.
     */
    fun getInitialMotionPosition(currentMotion: Int): Vector3 {
        val motion = motions[currentMotion]
        return motion?.position ?: Vector3(0f,0f,0f)
    }
    fun getInitialMotionRotate(currentMotion: Int): Vector3 {
        val motion = motions[currentMotion]
        return motion?.rotate ?: Vector3(0f,0f,0f)
    }
    fun getInitialMotionScale(currentMotion: Int): Vector3 {
        val motion = motions[currentMotion]
        // Without a motion or stored scale, the default is 2.4 on each axis.
        return motion?.scale ?: Vector3(2.4f,2.4f,2.4f)
    }


    /**
     * Checks motion by id, then decoration, then facerig by name. Unlike getGifTotalFrameNumber,
     * the facerig counts here without any glTF flag, and the decoration is checked before it.
     */
    fun isAnimated(currentMotion: Int, currentDecoration: Int, currentFacerig: String): Boolean {
        val motion = getMotionFromId(currentMotion)
        if (motion != null && motion.isAnimated) {
            return true
        }

        val deco = getDecoration(currentDecoration)
        if (deco != null && deco.isAnimated) {
            return true
        }

        val facerig = getFacerigFromName(currentFacerig)
        if (facerig != null && facerig.isAnimated) {
            return true
        }

        return false
    }

    // 選択可能なモーションID（一覧順）を取得
    fun getAvailableMotionIdList(): List<Int> {
        // Ids come out in display order because values follow the ascending keys.
        return motions.values.filter {it.isAvailable}.map { it.id }
    }

    // 選択可能なフェイスリグ名を取得
    fun getAvailableFacerigNameList(): List<String> {
        return facerigs.values.filter {it.isAvailable}.map { it.name }
    }

    // パッケージ名に属するモーションID（一覧順）を取得
    fun getMotionIdListFromPackage(packageName: String): List<Int> {
        // Matches packageName exactly and keeps display order.
        return motions.values.filter {it.packageName == packageName}.map { it.id }
    }

    // パッケージ名に属するフェイスリグ名を取得
    fun getFacerigNameListFromPackage(packageName: String): List<String> {
        return facerigs.values.filter {it.packageName == packageName}.map { it.name }
    }

    // 対応していないフェイスリグを取得
    fun getDisableFacerigNameList(headId: Int): List<String> {
        // The names KmyScan3d reports for this head id, plus "None", count as supported. Every
        // registered facerig whose name is missing from that list is returned, so a facerig named
        // "None" is never reported.
        var haveFgList = KmyScan3d.getFacerigNameList(headId).toMutableList()
        haveFgList.add("None") // フェイスリグ"なし"のAdd
        return facerigs.values.filter {!haveFgList.contains(it.name)}.map { it.name }
    }

    // 対応していないフェイスリグIDを取得
    fun getDisableFacerigIdList(headId: Int): List<Int> {
        // Applies the same test as getDisableFacerigNameList but returns the facerig ids.
        var haveFgList = KmyScan3d.getFacerigNameList(headId).toMutableList()
        haveFgList.add("None") // フェイスリグ"なし"のAdd
        return facerigs.values.filter {!haveFgList.contains(it.name)}.map { it.id }
    }
}
