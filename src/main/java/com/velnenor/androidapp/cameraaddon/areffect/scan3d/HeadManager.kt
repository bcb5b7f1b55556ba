/*
 * Keeps an in-memory map of heads keyed by row ID and mirrors it against rows and data files held
 * by ScanProvider. Provider writes, the first load and file I/O run as tasks posted to one private
 * HandlerThread, so they execute in posting order. Getters, random pickers and motion/union
 * updates run on the caller's thread, guarded by synchronized(mHeadMap). load() fills the map and
 * fires the ID listener first, then the data listener with parallel lists. Body and facerig
 * changes reach memory only after the provider accepts them; motion and union changes stay in
 * memory until saveMotionAndUnionId(), and release() stops the worker thread.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random
import java.util.concurrent.ConcurrentSkipListMap

// 画面に表示される頭のデータを管理する
class HeadManager(private val mContext: Context) {
    /**
     * isMaxSize compares MAX_SIZE with exact equality. excludeMotionForRandom is the starting
     * exclusion list for getRandomMotionId, so those IDs are never picked at random.
     */
    companion object {
        // 作成可能な頭の最大数
        const val MAX_SIZE = 5
        // 戦隊のモーションID
        const val SENTAI_ID = 27
        // 組体操のモーションID
        const val KUMI_TAISO_ID = 28

        // 戦隊、組体操はランダムで出してはいけない
        private val excludeMotionForRandom =
                listOf(1, 2, 7, 8, 9, SENTAI_ID, KUMI_TAISO_ID)
    }

    // 作成されてる頭のリスト
    private val mHeadMap: SparseArray<Head> = SparseArray()
    // 頭の作成、更新用非同期スレッド
    private val mHandlerThread: HandlerThread =
            HandlerThread(HeadManager::class.java.simpleName).apply { start() }
    // 頭の作成、更新対応ハンドラー
    private val mHandler: Handler

    // 頭データのロード完了リスナー
    private var mOnLoadCompletedListener: ((
        ids: List<Int>,
        bodyIds: List<Int>,
        motionIds: List<Int>,
        facerigNames: List<String>,
        datas: List<ByteArray>,
        unionIds: List<Int>,
        unionPositionIds: List<Int>,
        mimeTypes: List<Int>) -> Unit)? = null

    // 頭IDロード完了リスナー
    private var mIdLoadCompletedListener: ((isMax: Boolean) -> Unit)? = null

    // IDロードが完了しているか
    private var mIsIdLoadCompleted = false

    // 新しい非同期スレッドからHandlerを作成する
    init {
        // getLooper blocks until the started thread has made its looper and returns null only if
        // the thread is not alive. Every task posted to mHandler runs one after another on that
        // single thread.
        mHandler = Handler(
                mHandlerThread.looper
                        ?: throw IllegalStateException("thread doesn't have Looper."))
    }

    // 頭の数が最大数かチェックする
    internal val isMaxSize: Boolean
        get() = synchronized(mHeadMap) { MAX_SIZE == mHeadMap.size() }

    // ランダム用モーションIDを取得する
    internal fun getRandomMotionId(): Int {
        // The companion list is copied because in-use IDs are appended below and the shared list
        // must stay unchanged.
        val removeSrcList = ArrayList<Int>(excludeMotionForRandom)

        // Motions already held by any head, including the one being reassigned, are excluded, so a
        // pick differs from every motion on screen. Heads whose motion is flagged invalid add
        // nothing.
        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (!head.isInvalidMotionId) {
                    removeSrcList.add(head.motionId)
                }
            }
        }

        val validMotionIdList = MotionManager.instance.getAvailableMotionIdList()
        val availableMotionIdList = ArrayList<Int>()

        // validMotionIdListからremoveSrcListにあるIDを取り除く
        for (motionId in validMotionIdList) {
            if (!removeSrcList.contains(motionId)) {
                availableMotionIdList.add(motionId)
            }
        }
        // If every available motion is excluded or already in use, the list is empty and
        // nextInt(0) throws IllegalArgumentException.
        return availableMotionIdList[Random().nextInt(availableMotionIdList.size)]
    }

    // ランダム用体IDを取得する
    internal fun getRandomBodyId(): Int {
        // Example: available bodies are [3, 5, 8] and one head uses 5, so the pick is 3 or 8 with
        // equal chance.
        val removeSrcList = ArrayList<Int>()

        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (!head.isInvalidBodyId) {
                    removeSrcList.add(head.bodyId)
                }
            }
        }

        val validBodyIdList =
                DownloadPackageManager.instance.getAvailableBodyIdList()
        val availableBodyIdList = ArrayList<Int>()

        // validBodyIdListからremoveSrcListにあるIDを取り除く
        for (bodyId in validBodyIdList) {
            if (!removeSrcList.contains(bodyId)) {
                availableBodyIdList.add(bodyId)
            }
        }
        // With all bodies taken or none available, the head gets no body instead of a throw.
        return if (0 == availableBodyIdList.size) {
            Head.NO_BODY_ID
        } else availableBodyIdList[Random().nextInt(availableBodyIdList.size)]
    }

    // ランダム用表情名を取得する
    internal fun randomFacerigName(headId: Int): String {
        // Every head's current name is excluded, including the head passed in, so a reset always
        // moves that head to a different expression when one is left.
        val removeSrcList = ArrayList<String>()
        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (!head.isEmptyFacerigName) {
                    removeSrcList.add(head.facerigName)
                }
            }
        }

        // この頭で使用できない表情名のリストを取得する
        val excludeList: List<String> =
                MotionManager.instance.getDisableFacerigNameList(headId)
        // A name qualifies only if no head uses it and the headId-specific disabled list from
        // MotionManager does not contain it.
        val validFacerigNameList: List<String> = MotionManager.instance.getAvailableFacerigNameList()
        val availableFacerigNameList = ArrayList<String>()

        // validFacerigNameListからremoveSrcListにあるIDを取り除く
        for (facerigName in validFacerigNameList) {
            if (!removeSrcList.contains(facerigName) && !excludeList.contains(facerigName)) {
                availableFacerigNameList.add(facerigName)
            }
        }
        // "None" is what comes back when nothing qualifies, and updateUnavailableBodyAndMotion
        // treats "None" as a value not to replace.
        return if (0 == availableFacerigNameList.size) {
            "None"
        } else availableFacerigNameList[Random().nextInt(availableFacerigNameList.size)]
    }

    // 作成されてる頭の種類のテキストを取得する
    internal val types: String
        get() {
            // The four text getters share this pattern: join one entry per head with "/", then
            // drop the trailing separator. Two heads give "A/B", and no heads give "".
            val sb = StringBuilder()
            synchronized(mHeadMap) {
                for (i in 0 until mHeadMap.size()) {
                    val objectType = KmyScan3d.getObjectType(mHeadMap.valueAt(i).id)
                    sb.append(KmyScan3d.getObjectTypeText(objectType))
                    sb.append("/")
                }
            }
            // Only the final trailing "/" is removed, and the check skips the empty case so
            // deleteCharAt never gets index -1.
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            return sb.toString()
        }

    // 作成されてる頭が使用されてるモーションのテキストを取得する
    internal val motions: String
        get() {
            val sb = StringBuilder()
            val motions: ConcurrentSkipListMap<Int, MotionManager.Motion> =
                    MotionManager.instance.motions
            synchronized(mHeadMap) {
                for (i in 0 until mHeadMap.size()) {
                    val motionId = mHeadMap.valueAt(i).motionId
                    // Heads with an invalid motion or one that MotionManager no longer lists add
                    // nothing, so the text can hold fewer entries than there are heads.
                    if (motionId != Head.INVALID_MOTION_ID && motions.containsKey(motionId)) {
                        sb.append(motions[motionId]?.name)
                        sb.append("/")
                    }
                }
            }
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            return sb.toString()
        }

    // 作成されてる頭が使用されてる体のテキストを取得する
    internal val bodies: String
        get() {
            val sb = StringBuilder()
            val bodies = DownloadPackageManager.instance.bodies
            synchronized(mHeadMap) {
                for (i in 0 until mHeadMap.size()) {
                    val bodyId = mHeadMap.valueAt(i).bodyId
                    // Only positive body IDs found in the downloaded bodies map are listed, which
                    // leaves out placeholder or non-positive IDs.
                    if ((bodyId > 0) && bodies.containsKey(bodyId)) {
                        sb.append(bodies[bodyId]?.name)
                        sb.append("/")
                    }
                }
            }
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            return sb.toString()
        }

    // 作成されてる頭が使用されてる表情のテキストを取得する
    internal val facerigs: String
        get() {
            val sb = StringBuilder()
            synchronized(mHeadMap) {
                for (i in 0 until mHeadMap.size()) {
                    // Unlike the other getters, every head contributes here, even one with an
                    // empty name.
                    sb.append(mHeadMap.valueAt(i).facerigName)
                    sb.append("/")
                }
            }
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            return sb.toString()
        }

    // 頭のデータを読み込む
    fun load() {
        // Everything below runs on the worker thread, so both load listeners are invoked there and
        // not on the caller's thread.
        mHandler.post {
            val fileNames = ArrayList<String>() // 産み出す球のファイル名
            val ids = ArrayList<Int>() // 産み出す球のID
            val motionIds = ArrayList<Int>() // 産み出す球のモーションID
            val bodyIds = ArrayList<Int>() // 産み出す球の体ID
            val unionIds = ArrayList<Int>() // 産み出す球の合体ID
            val unionPositionIds = ArrayList<Int>() // 産み出す球の合体位置ID
            val facerigNames = ArrayList<String>() // 産み出す球の表情
            val mimeTypes = ArrayList<Int>() // 頭のデータのMimeType
            val datas = ArrayList<ByteArray>() // 頭データ
            // If the query returns null, the task ends early: neither listener fires and
            // mIsIdLoadCompleted stays false.
            val cursor: Cursor =
                    mContext.contentResolver.query(
                            ScanProvider.SCAN_CONTENT_URI,
                            arrayOf("_id", "body_id", "motion_id",
                                "facerig_name", "file_name",
                                "union_id", "union_position_id",
                                "file_mime_type"), null, null, null) ?: return@post

            // use closes the cursor even if reading a row throws.
            cursor.use { cursor ->
                val idIndex = cursor.getColumnIndex("_id")
                val bodyIdIndex = cursor.getColumnIndex("body_id")
                val motionIdIndex = cursor.getColumnIndex("motion_id")
                val facerigNameIndex = cursor.getColumnIndex("facerig_name")
                val fileNameIndex = cursor.getColumnIndex("file_name")
                val unionIdIndex = cursor.getColumnIndex("union_id")
                val unionPositionIdIndex = cursor.getColumnIndex("union_position_id")
                val fileMimeTypeIndex = cursor.getColumnIndex("file_mime_type")

                while (cursor.moveToNext()) {
                    val id = cursor.getInt(idIndex)
                    val bodyId = cursor.getInt(bodyIdIndex)
                    val motionId = cursor.getInt(motionIdIndex)
                    val facerigName = cursor.getString(facerigNameIndex)
                    val fileName = cursor.getString(fileNameIndex)
                    val unionId = cursor.getInt(unionIdIndex)
                    val unionPositionId = cursor.getInt(unionPositionIdIndex)
                    val mimeType = cursor.getInt(fileMimeTypeIndex)
                    // Rows that fail the Head range checks are left out of the listener lists but
                    // still go into mHeadMap below. deleteIncompleteHead removes them from the map
                    // and the provider later.
                    if (bodyId != Head.INVALID_BODY_ID && !Head.isOutRangeBodyId(bodyId)
                            && !Head.isOutRangeMotionId(bodyId, motionId)) {
                        ids.add(id)
                        bodyIds.add(bodyId)
                        motionIds.add(motionId)
                        fileNames.add(fileName)

                        unionIds.add(unionId)
                        unionPositionIds.add(unionPositionId)
                        facerigNames.add(facerigName)
                        mimeTypes.add(mimeType)
                    }

                    synchronized(mHeadMap) {
                        mHeadMap.put(id,
                            Head(id, bodyId, motionId, facerigName, unionId, unionPositionId,
                                mimeType))
                    }
                }
            }

            // The flag and the listener are read under one lock together with
            // setOnIdLoadCompletedListener. This way a listener set during loading is either
            // picked up here or sees the flag set and runs itself, so it fires exactly once.
            val idLoadCompletedListener = synchronized(this@HeadManager) {
                mIsIdLoadCompleted = true
                mIdLoadCompletedListener
            }

            // ロード完了リスナーを実行する
            idLoadCompletedListener?.invoke(isMaxSize)

            // Stored file names are relative to the app's private files directory.
            val filesDir = mContext.filesDir
            // A file that fails to open or read is logged, and its head is left out of every list,
            // so each data stays paired with its own head.
            val unreadable = ArrayList<Int>()
            for ((index, fileName) in fileNames.withIndex()) {
                try {
                    val file = File(filesDir, fileName)
                    FileInputStream(file).use { fis ->
                        ByteArrayOutputStream().use { bos ->
                            fis.copyTo(bos)
                            datas.add(bos.toByteArray())
                        }
                    }
                } catch (e: IOException) {
                    Log.e("AR_effect", "", e)
                    unreadable.add(index)
                }
            }
            // Indices are removed from highest to lowest so earlier ones keep their position. With
            // unreadable [1, 3], index 3 goes first, then 1.
            for (index in unreadable.asReversed()) {
                listOf(ids, bodyIds, motionIds, facerigNames, unionIds, unionPositionIds, mimeTypes)
                        .forEach { it.removeAt(index) }
            }

            // 不正なデータ形式(例えば、
            //　DBだけあり、体データがダウンロードしてない、そのデータはエラーになる)の頭を削除する
            deleteIncompleteHead()

            // ロード完了リスナーを実行する
            mOnLoadCompletedListener?.invoke(ids, bodyIds, motionIds, facerigNames, datas, unionIds,
                unionPositionIds,
                mimeTypes)
        }
    }

    // 頭を作成する
    internal fun addHead(mimeType: Int, data: ByteArray, onAdded: (id: Int) -> Unit) {
        // The row is inserted with only its MIME type. The bytes then go through the provider's
        // file descriptor, and the new row ID is the URI's last path segment.
        mHandler.post {
            val values = ContentValues().apply {
                put("file_mime_type", mimeType)
            }
            // If the insert returns null, nothing is written and onAdded is not called.
            val uri = mContext.contentResolver.insert(ScanProvider.SCAN_CONTENT_URI, values)
                    ?: return@post

            // データを書き込む
            var isWrite = false
            try {
                mContext.contentResolver.openFileDescriptor(uri, "w")?.use { pfd ->
                    FileOutputStream(pfd.fileDescriptor).use { fos ->
                        fos.write(data)
                        // The flag is set only after write returns. A failed write or a null
                        // descriptor leaves it false, and the row is deleted below.
                        isWrite = true
                    }
                }
            } catch (e: IOException) {
                Log.e("AR_effect", "", e)
            }

            val id = uri.lastPathSegment

            if (isWrite && id != null) {
                // A non-numeric last segment would make parseInt throw NumberFormatException on
                // the worker thread.
                val headId = Integer.parseInt(id)

                // 頭の保存を実行する
                synchronized(mHeadMap) {
                    mHeadMap.put(headId, Head(headId, mimeType))
                }
                // onAdded runs on the worker thread after the head is already in the map.
                onAdded(headId)
            } else {
                // 書き込みに失敗するデータは削除する
                mContext.contentResolver.delete(uri, null, null)
            }
        }
    }

    // 頭の体IDを更新する
    internal fun updateBodyId(headId: Int, bodyId: Int) {
        // The provider is updated first. Memory changes only if at least one row was affected and
        // the head is still in the map, so callers see the new body only after this task has run.
        mHandler.post {
            val values = ContentValues().apply {
                put("body_id", bodyId)
            }
            val result =
                    mContext.contentResolver.update(
                            Uri.withAppendedPath(ScanProvider.SCAN_CONTENT_URI, headId.toString()),
                            values, null, null)
            // 体IDの保存を実装する
            if (0 < result) {
                synchronized(mHeadMap) {
                    val head = mHeadMap.get(headId)
                    if (null != head) {
                        head.bodyId = bodyId
                    }
                }
            }
        }
    }

    // 頭のモーションIDを更新する
    internal fun updateMotionId(headId: Int, motionId: Int) {
        // This changes memory alone, synchronously. The value reaches the provider only when
        // saveMotionAndUnionId() runs.
        synchronized(mHeadMap) {
            val head = mHeadMap.get(headId)
            if (null != head) {
                head.motionId = motionId
            }
        }
    }

    // 頭のモーションと合体状態を更新する
    internal fun updateMotionAndUnionId(headId: Int, motionId: Int, unionId: Int, unionPositionId: Int) {
        // Like updateMotionId, these values stay in memory until saveMotionAndUnionId() writes
        // them.
        synchronized(mHeadMap) {
            val head = mHeadMap.get(headId)
            if (null != head) {
                head.motionId = motionId
                head.unionId = unionId
                head.unionPositionId = unionPositionId
            }
        }
    }

    // 頭の表情を更新する
    internal fun updateFacerigName(headId: Int, facerigName: String) {
        // The same rule as updateBodyId: provider first, then memory only on a positive update
        // count.
        mHandler.post {
            val values = ContentValues().apply {
                put("facerig_name", facerigName)
            }
            val result = mContext.contentResolver.update(
                    Uri.withAppendedPath(ScanProvider.SCAN_CONTENT_URI, headId.toString()),
                    values, null, null)

            // 表情の保存を実行する
            if (0 < result) {
                synchronized(mHeadMap) {
                    val head = mHeadMap.get(headId)
                    if (null != head) {
                        head.facerigName = facerigName
                    }
                }
            }
        }
    }

    // 指定した体を使用する頭に対して、新しい体をランダムで割り当てる
    internal fun resetBody(bodyIdList: List<Int>): List<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        // getRandomBodyId locks mHeadMap again inside this block, which works because Java
        // monitors are reentrant. The in-memory body IDs change only later on the worker thread.
        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (bodyIdList.contains(head.bodyId)) {
                    val bodyId = getRandomBodyId()
                    // This only posts the update. The returned pair reports the chosen ID before
                    // it is stored.
                    updateBodyId(head.id, bodyId)
                    result.add(Pair(head.id, bodyId))
                }
            }
        }
        return result
    }

    // 指定したモーションを使用する頭に対して、新しいモーションをランダムで割り当てる
    internal fun resetMotion(motionIdList: List<Int>): List<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        // The same reentrant locking applies. updateMotionId changes memory at once, so a head
        // reassigned earlier in this loop is already excluded from later picks.
        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (motionIdList.contains(head.motionId)) {
                    val motionId = getRandomMotionId()
                    updateMotionId(head.id, motionId)
                    result.add(Pair(head.id, motionId))
                }
            }
        }
        return result
    }

    // 指定した表情を使用する頭に対して、新しい表情をランダムで割り当てる
    internal fun resetFacerig(facerigNameList: List<String>): List<Pair<Int, String>> {
        val result = ArrayList<Pair<Int, String>>()
        // The memory update for each facerig happens later on the worker thread, so the names
        // returned here are not yet visible through getFacerigName.
        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (facerigNameList.contains(head.facerigName)) {
                    val facerigName = randomFacerigName(head.id)
                    updateFacerigName(head.id, facerigName)
                    result.add(Pair(head.id, facerigName))
                }
            }
        }
        return result
    }

    // 頭を削除する
    internal fun deleteHead(headId: Int) {
        // The head leaves the map only after the provider reports a deleted row, and the in-memory
        // entry is kept if nothing was deleted.
        mHandler.post {
            val result =
                    mContext.contentResolver.delete(
                            Uri.withAppendedPath(ScanProvider.SCAN_CONTENT_URI, headId.toString()),
                            null, null)
            // 頭削除処理を実装する
            if (0 < result) {
                synchronized(mHeadMap) {
                    mHeadMap.remove(headId)
                }
            }
        }
    }

    // 不正なデータ形式の頭を削除する
    private fun deleteIncompleteHead() {
        // Called from load on the worker thread. It runs provider deletes while holding the map
        // lock.
        synchronized(mHeadMap) {
            val removeSrcList = ArrayList<Int>()
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                if (head.isInvalidBodyId || head.isOutRangeBodyId || head.isOutRangeMotionId) {
                    // Keys are collected first because removing from a SparseArray while walking
                    // it by index would shift later entries and skip some.
                    removeSrcList.add(mHeadMap.keyAt(i))
                }
            }
            for (headId in removeSrcList) {
                mContext.contentResolver.delete(
                        Uri.withAppendedPath(ScanProvider.SCAN_CONTENT_URI, headId.toString()),
                        null, null)
                mHeadMap.remove(headId)
            }
        }
    }

    // 使用できない体、モーション、表情を持つ頭に新しいものをランダムで割り当てる
    internal fun updateUnavailableBodyAndMotion(onUpdated: (
            headIds: List<Int>,
            bodyIds: List<Int>,
            motionIds: List<Int>,
            facerigNames: List<String>
    ) -> Unit) {
        val headIds = ArrayList<Int>()
        val motionIds = ArrayList<Int>()
        val bodyIds = ArrayList<Int>()
        val facerigNames = ArrayList<String>()
        synchronized(mHeadMap) {
            for (i in 0 until mHeadMap.size()) {
                val head = mHeadMap.valueAt(i)
                // A body counts as unavailable only when it is a real ID, not flagged invalid and
                // not NO_BODY_ID, that the download manager no longer lists. The motion and
                // facerig checks follow the same rule, with "None" playing the role of NO_BODY_ID.
                val invalidBody = !head.isInvalidBodyId && head.bodyId != Head.NO_BODY_ID
                        && !DownloadPackageManager.instance.getAvailableBodyIdList().contains(
                    head.bodyId)
                val invalidMotion = !head.isInvalidMotionId && head.motionId != Head.NO_MOTION_ID
                        && !MotionManager.instance.getAvailableMotionIdList().contains(
                    head.motionId)
                val invalidFacerig = !head.isEmptyFacerigName && head.facerigName != "None"
                        && !MotionManager.instance.getAvailableFacerigNameList().contains(
                    head.facerigName)
                // The four lists stay parallel and hold only heads that needed a change, and
                // fields that were fine carry their current values. Example: a head whose body
                // vanished gets [newBody] with its unchanged motion and facerig.
                if (invalidBody || invalidMotion || invalidFacerig) {
                    headIds.add(head.id)
                    if (invalidBody) {
                        val availableBody = getRandomBodyId()
                        bodyIds.add(availableBody)
                        updateBodyId(head.id, availableBody)
                    } else {
                        bodyIds.add(head.bodyId)
                    }
                    if (invalidMotion) {
                        val availableMotion = getRandomMotionId()
                        motionIds.add(availableMotion)
                        updateMotionId(head.id, availableMotion)
                    } else {
                        motionIds.add(head.motionId)
                    }
                    if (invalidFacerig) {
                        val randomFacerig = randomFacerigName(head.id)
                        facerigNames.add(randomFacerig)
                        updateFacerigName(head.id, randomFacerig)
                    } else {
                        facerigNames.add(head.facerigName)
                    }
                }
            }
        }
        // The callback runs on the caller's thread after the lock is released, while the body and
        // facerig writes may still be pending on the worker thread.
        onUpdated(headIds, bodyIds, motionIds, facerigNames)
    }

    // 後始末処理をする
    fun release() {
        // quitSafely lets already posted tasks, including pending saves and deletes, run before
        // the thread stops.
        mHandlerThread.quitSafely()
    }

    // headの情報を読み込みが完了したのリスナーを設置する
    internal fun setOnLoadCompletedListener(listener: (ids: List<Int>,
                                               bodyIds: List<Int>,
                                               motionIds: List<Int>,
                                               facerigNames: List<String>,
                                               datas: List<ByteArray>,
                                               unionIds: List<Int>,
                                               unionPositionIds: List<Int>,
                                               mimeTypes: List<Int>) -> Unit) {
        // Set this before load() finishes, because load reads it once at the end and a later
        // listener is not called for data already loaded.
        mOnLoadCompletedListener = listener
    }

    // headのIDの読み込みが完了したのリスナーを設置する
    internal fun setOnIdLoadCompletedListener(listener: (isMax: Boolean) -> Unit) {
        // Locks this, as the ID step in load does, so the flag check and the listener assignment
        // happen as one step.
        val isCompleted = synchronized(this) {
            mIdLoadCompletedListener = listener
            mIsIdLoadCompleted
        }
        if (isCompleted) {
            // Here the listener runs on the caller's thread, not on the worker thread as it does
            // inside load.
            listener.invoke(isMaxSize)
        }
    }

    // 頭のモーションIDを取得する
    internal fun getMotionId(headId: Int): Int {
        synchronized(mHeadMap) {
            // An unknown head gives INVALID_MOTION_ID, the same value stored for a head with no
            // valid motion.
            val head = mHeadMap.get(headId) ?: return Head.INVALID_MOTION_ID
            return head.motionId
        }
    }

    // 頭の表情名を取得する
    internal fun getFacerigName(headId: Int): String {
        synchronized(mHeadMap) {
            // An unknown head yields an empty string, which callers cannot tell apart from a head
            // whose name is empty.
            val head = mHeadMap.get(headId) ?: return ""
            return head.facerigName
        }
    }

    // 頭のモーションIDと合体IDを保存する
    internal fun saveMotionAndUnionId() {
        // This is the only code here that writes motion_id, union_id and union_position_id to the
        // provider. The values are read when the task runs, not when this method is called.
        mHandler.post {
            synchronized(mHeadMap) {
                for (i in 0 until mHeadMap.size()) {
                    val head = mHeadMap.valueAt(i)
                    val values = ContentValues().apply {
                        put("motion_id", head.motionId)
                        put("union_id", head.unionId)
                        put("union_position_id", head.unionPositionId)
                    }
                    mContext.contentResolver.update(
                            Uri.withAppendedPath(ScanProvider.SCAN_CONTENT_URI,
                                head.id.toString()), values, null, null)
                }
            }
        }
    }

    // 頭のモーションを取得する
    internal fun getMotion(headId: Int): String {
        val motions: ConcurrentSkipListMap<Int, MotionManager.Motion> =
                MotionManager.instance.motions
        // The ID is copied under the lock so the lookup in MotionManager's map runs without
        // holding mHeadMap.
        var motionId: Int
        synchronized(mHeadMap) {
            val head = mHeadMap.get(headId)
            motionId = if (head != null) head.motionId else Head.INVALID_MOTION_ID
        }
        // A missing head, an invalid motion or a motion no longer in MotionManager all give "".
        if (motionId == Head.INVALID_MOTION_ID) {
            return ""
        }
        return if (!motions.containsKey(motionId)) {
            ""
        } else {
            motions[motionId]?.name ?: ""
        }
    }

    // 頭の体を取得する
    internal fun getBody(headId: Int): String {
        val bodies = DownloadPackageManager.instance.bodies
        var bodyId: Int
        synchronized(mHeadMap) {
            val head = mHeadMap.get(headId)
            bodyId = if (head != null) head.bodyId else Head.INVALID_BODY_ID
        }
        // Missing heads get INVALID_BODY_ID, and any non-positive body ID gives "" before the
        // downloaded bodies are looked up.
        if (bodyId <= 0) {
            return ""
        }
        return if (!bodies.containsKey(bodyId)) {
            ""
        } else {
            bodies[bodyId]?.name ?: ""
        }
    }

    /**
     * Returns true only for a known head whose data MIME type is KmyScan3d.MIME_TYPE_GLTF. An
     * unknown head gives false.
     */
    fun hasFacerig(headId: Int): Boolean {
        val head = synchronized(mHeadMap) { mHeadMap.get(headId) }
        return head != null && head.mimeType == KmyScan3d.MIME_TYPE_GLTF
    }
}
