/*
 * Lets app code run package-set jobs in PackageSetDownloadService through a bound Messenger and
 * wait for each reply as if it were a plain call. The constructor binds the service and starts a
 * periodic binder health check. sendMessage waits until the binder arrives, tags each request with
 * a fresh id, and blocks on a per-id latch. ResponseHandler releases that latch when the reply
 * carrying the same id comes back. Download and extract calls wrap this blocking exchange in a
 * Single on the io scheduler, while the delete calls send and wait on the caller's own thread.
 * release unbinds the service and cancels the pending health check.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * listener receives the progress values relayed from the service's PROGRESS messages.
 */
class PackageSetDownloadServiceWrapper(private val context: Context, val listener: (Int) -> Unit) {

    lateinit var serviceMessenger: Messenger
    /**
     * Opened once when the service connects; every sendMessage waits on it, so calls made before
     * binding completes block rather than fail.
     */
    private var latchForConnectService = CountDownLatch(1)
    /**
     * Last id handed out; replies are matched to their waiting callers by this id.
     */
    private var messageId = 0
    /**
     * Created on the thread that constructs the wrapper, so replies and the health check run on
     * that thread's Looper; sendMessage must not run on that thread, since it would block the very
     * thread that has to deliver the reply.
     */
    private val responseHandler = ResponseHandler(context, listener)
    private val selfMessenger = Messenger(responseHandler)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            serviceMessenger = Messenger(binder)
            latchForConnectService.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    /**
     * Returns a Single that sends the DOWNLOAD request on an io thread and emits the
     * PackageSetInfo echoed back by the service, or an error.
     */
    fun download(info: PackageSetInfo): Single<PackageSetInfo> {
        return Single.create<PackageSetInfo> {
            emitToPackageSetDownloader(DOWNLOAD, info, it)
        }.subscribeOn(Schedulers.io())
    }

    fun extractZip(info: PackageSetInfo): Single<PackageSetInfo> {
        return Single.create<PackageSetInfo> {
            emitToPackageSetDownloader(EXTRACTZIP, info, it)
        }.subscribeOn(Schedulers.io())
    }

    fun extractSound(info: PackageSetInfo): Single<PackageSetInfo> {
        return Single.create<PackageSetInfo> {
            emitToPackageSetDownloader(EXTRACTSOUND, info, it)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Sends and waits for the reply but ignores its content, blocking the calling thread until the
     * service answers or the health check releases it.
     */
    fun deletePackageSet(packageName: String) {
        val bundle = Bundle()
        bundle.putString("package_name", packageName)
        sendMessage(DELETEPACKAGESET, bundle)
    }

    fun deletePackage(packageName: String, isExpired: Boolean) {
        val bundle = Bundle()
        bundle.putString("package_name", packageName)
        bundle.putBoolean("is_expired", isExpired)
        sendMessage(DELETE, bundle)
    }

    /**
     * Unbinds the service and cancels the pending health check.
     */
    fun release() {
        context.unbindService(connection)
        responseHandler.removeCallbacks(serviceAvailableChecker)
    }

    // Releases all waiting callers once the service binder has died
    private val serviceAvailableChecker = object : Runnable {
        override fun run() {
            // Runs every SERVICE_CHECK_DELAY_TIME; a dead binder wakes every blocked caller with
            // no stored result, so each one gets null, and the check is then not rescheduled.
            if (!serviceMessenger.binder.pingBinder()) {
                responseHandler.countDownAll()
            } else {
                responseHandler.postDelayed(this, SERVICE_CHECK_DELAY_TIME)
            }
        }
    }

    /**
     * serviceAvailableChecker must stay declared above this block so it is already set when posted
     * here.
     */
    init {
        context.bindService(
            Intent(context, PackageSetDownloadService::class.java),
            connection, Context.BIND_AUTO_CREATE)
        responseHandler.postDelayed(serviceAvailableChecker, SERVICE_CHECK_DELAY_TIME)
    }

    private fun emitToPackageSetDownloader(
        messageType: Int,
        info: PackageSetInfo,
        emitter: SingleEmitter<PackageSetInfo>
    ) {
        // Blocks until the reply arrives or the wait is released.
        val result = sendMessage(messageType, info)
        if (emitter.isDisposed) {
            return
        }

        // Null means the binder was dead, the wait was interrupted, or the health check released
        // the latch after clearing results.
        if (result == null) {
            emitter.onError(IllegalAccessException("Service cannot be accessed"))
        } else if (!result.first) {
            // A failed reply carries an IOException holding the service's error_message.
            emitter.onError(result.second as Exception)
        } else {
            emitter.onSuccess(result.second as PackageSetInfo)
        }
    }

    private fun sendMessage(messageType: Int, bundle: Bundle): Pair<Boolean, Any?>? {
        // Waits for onServiceConnected so that serviceMessenger is set before it is used.
        latchForConnectService.await()
        // Taken under the instance lock so concurrent callers never share an id; the first id is
        // 1.
        val id = synchronized(this) { (++messageId) % Integer.MAX_VALUE }
        bundle.putInt("id", id)
        val message = Message.obtain(null, messageType).apply {
            this.data = bundle
            // replyTo lets the service answer to ResponseHandler.
            replyTo = selfMessenger
        }
        if (!serviceMessenger.binder.pingBinder()) {
            return null
        }
        val countDownLatch = CountDownLatch(1)
        // Registered before send so that even a fast reply finds the latch to release.
        responseHandler.addCountDownLatch(id, countDownLatch)
        serviceMessenger.send(message)
        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            Log.e("AR_effect", "Interrupted in PackageSetDownloadServiceWrapper")
            return null
        }
        // Returns and removes the stored (success, value) pair; this is null for message types
        // that store no result, such as the delete calls.
        return responseHandler.getResult(id)
    }

    private fun sendMessage(messageType: Int, info: PackageSetInfo) =
        sendMessage(messageType, Bundle().apply {
            putString("package_name", info.packageName)
            putString("item_name", info.itemName)
            putString("check_sum", info.checksum)
            putBoolean("is_update", info.isUpdate)
        })

    companion object {
        const val DOWNLOAD = 0
        const val EXTRACTZIP = 1
        const val EXTRACTSOUND = 2
        const val DELETEPACKAGESET = 3
        const val DELETE = 4
        const val PROGRESS = 5
        // 1000 * 60 * 3 = 180000 ms, i.e. three minutes between binder checks.
        const val SERVICE_CHECK_DELAY_TIME = 1000L * 60 * 3
    }

    class ResponseHandler(val context: Context, private val progressListener: (Int) -> Unit) : Handler() {

        /**
         * Maps reply id to (message type, (success, PackageSetInfo or IOException)).
         */
        private var resultMap = mutableMapOf<Int, Pair<Int, Any?>>()
        /**
         * Maps reply id to the latch its caller waits on; an entry is removed once released.
         */
        private var latchMap = mutableMapOf<Int, CountDownLatch>()

        /**
         * Synchronized with addCountDownLatch, getResult and countDownAll, which are called from
         * caller threads while this runs on the Looper thread.
         */
        @Synchronized
        override fun handleMessage(msg: Message?) {
            when (msg?.what) {
                DOWNLOAD, EXTRACTZIP, EXTRACTSOUND -> {
                    if (msg == null) {
                        return
                    }
                    val data = msg.data
                    val pair =
                        if (data.getBoolean("result")) {
                            val itemName = data.getString("item_name") ?: ""
                            val packageName = data.getString("package_name") ?: ""
                            val checksum = data.getString("check_sum") ?: ""
                            val isUpdate = data.getBoolean("is_update")
                            data.getBoolean("result") to PackageSetInfo(
                                itemName, packageName, checksum, isUpdate)
                        } else {
                            data.getBoolean("result") to IOException(data.getString("error_message"))
                        }
                    // Stored before the latch below is released, so the woken caller can read it.
                    resultMap[data.getInt("id")] = msg.what to pair
                }

                PROGRESS -> {
                    // Only NOFINISH_UPDATE forwards arg2 to the listener.
                    if (msg?.arg1 == PackageSetDownloadService.NOFINISH_UPDATE) {
                        updateProgress(msg.arg2)
                    }
                }
            }
            // Every non-progress reply wakes its caller, including delete replies that store no
            // result; progress messages never do.
            if (msg?.what != PROGRESS) {
                latchMap[msg?.data?.getInt("id")]?.countDown()
                latchMap.remove(msg?.data?.getInt("id"))
            }
        }

        @Synchronized
        fun addCountDownLatch(id: Int, countDownLatch: CountDownLatch) {
            latchMap[id] = countDownLatch
        }

        /**
         * Drops the outer pair's first element, the message type; an absent id yields null.
         */
        @Suppress("UNCHECKED_CAST")
        @Synchronized
        fun getResult(id: Int) =
            resultMap[id]?.run { resultMap.remove(id) }?.second as? Pair<Boolean, Any?>

        @Synchronized
        fun countDownAll() {
            // Wakes all waiters and drops all stored results, so each of them reads null and
            // reports the service as unreachable.
            latchMap.values.forEach {
                it.countDown()
            }
            latchMap.clear()
            resultMap.clear()
        }

        private fun updateProgress(progress: Int) {
            progressListener.invoke(progress)
        }
    }
}
