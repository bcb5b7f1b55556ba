/*
 * Connects the 3D-scan miniatures feature of the camera add-on: the KmyScan3d native callbacks,
 * the HeadManager object store, the SelectObjectView and StyleSelector views, and the
 * PackageSetDownloader. Received object data comes in as a content URI through saveReceiveData.
 * That method filters the URI and hands it to SaveReceiveDataRunnable on a new thread.
 * set3dObjectData then either adds the bytes to HeadManager or shows a too-crowded dialog. Package
 * downloads go through startDownload, which uses mIsDownloading as a guard, blocks touch and shows
 * a progress dialog; the callbacks clear the flag and post their results to the UI thread. onPause
 * sets mIsPaused, which stops style-selector refreshes and download dialogs until onResume
 * rebuilds the selectors.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.drararel.kmy.KmyRender
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.AREffectApp
import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.DialogWrapper
import com.velnenor.androidapp.cameraaddon.areffect.FilteredImageView
import com.velnenor.androidapp.cameraaddon.areffect.MainUi
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple
import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.PackageSetDownloader

import java.util.ArrayList
import java.util.Locale

/**
 * initialize must run before any other method except the four string getters, because the lateinit
 * views, mAddButton and mPackageSetDownloader are assigned only there and are later dereferenced
 * directly or with !!.
 */
class ScanMainUi {

    lateinit var mHeadManager: HeadManager
    lateinit var mSelectObjectView: SelectObjectView
    lateinit var mStyleSelector: StyleSelector
    var mLoadingToast: LoadingToast? = null
    var mDialogContainer: ViewGroup? = null

    /**
     * This getter and the three below return an empty string until initialize has created
     * mHeadManager, so they can be read early without throwing
     * UninitializedPropertyAccessException.
     */
    val objectTypes: String
        get() = if (::mHeadManager.isInitialized) {
            mHeadManager.types
        } else {
            ""
        }

    val motions: String
        get() = if (::mHeadManager.isInitialized) {
            mHeadManager.motions
        } else {
            ""
        }

    val bodies: String
        get() = if (::mHeadManager.isInitialized) {
            mHeadManager.bodies
        } else {
            ""
        }

    val facerigs: String
        get() = if (::mHeadManager.isInitialized) {
            mHeadManager.facerigs
        } else {
            ""
        }

    private var mPackageSetDownloader: PackageSetDownloader? = null
    /**
     * Once enableIsLaunchedFromActionSend sets this, onBackPressed finishes the activity instead
     * of asking the select view.
     */
    private var mIsLaunchedFromActionSend: Boolean = false
    private var mIsRecording: Boolean = false
    /**
     * Re-entrancy guard for startDownload. It is cleared on its early exits and in both
     * PackageSetDownloadCallback outcomes, so a second request made while one is running is
     * ignored.
     */
    private var mIsDownloading: Boolean = false
    /**
     * Starts as PICKER and is overwritten by saveReceiveData only after the URI passes all of its
     * checks.
     */
    private var mDataSourceType = DataSourceType.PICKER
    internal var mLoadingCompleteListener: MutableList<() -> Unit> = mutableListOf()
    private var mAddButton: FilteredImageView? = null
    /**
     * True between onPause and onResume. While set, updateStyleSelector does nothing, and
     * startDownload still downloads but skips the touch block and the progress dialog.
     */
    internal var mIsPaused: Boolean =  false

    /**
     * onActivityResult always passes PICKER; any SEND value comes from other callers of
     * saveReceiveData.
     */
    enum class DataSourceType {
        PICKER, SEND
    }

    fun initialize(activity: Activity, mainUi: MainUi, orientation: Int) {
        // The native side is switched to the miniatures buffer before any other KmyScan3d call in
        // this method.
        KmyScan3d.switchBuffer(KmyScan3d.BUFFER_ID_MINIATURES)
        // Download progress is reported through the ArEffectDialog singleton's
        // updateProgressDialog.
        mPackageSetDownloader = PackageSetDownloader(activity.applicationContext, ArEffectDialog.getInstance()::updateProgressDialog)
        mDialogContainer = mainUi.dialogParent

        // Must follow the downloader creation above, since checkPackageSet dereferences
        // mPackageSetDownloader with !!.
        checkPackageSet(activity)

        mAddButton = mainUi.get3dObjectAddButtonContainer().findViewById(R.id.add_scan_object)
        mAddButton!!.setOnClickListener(AddObjectClickListener(this, activity))
        showAddButton()

        mHeadManager = HeadManager(
                activity.applicationContext
        )
        // The completion listener is attached before load() is called.
        mHeadManager.setOnLoadCompletedListener(ObjectsLoadedListener(this))
        mHeadManager.load()
        mSelectObjectView = mainUi.view.findViewById(R.id.object_select_view)
        mSelectObjectView.setUiListener(object : SelectObjectView.UiListener {
            // Returns true only when the viewfinder or recording UI is up and no popup is showing;
            // the viewfinder takes priority. Example: viewfinder hidden, recording, no popup hides
            // the recording UI and returns true. With a popup it returns false and hides nothing.
            override fun onShow(): Boolean {
                if ((mainUi.isShowViewfinder() || mIsRecording) && !mainUi.isShowPopup()) {
                    if (mainUi.isShowViewfinder()) {
                        mainUi.hideViewfinderItem()
                    } else if (mIsRecording) {
                        mainUi.hideRecordingUiForMiniaturesSelectObject()
                    }
                    return true
                }
                return false
            }

            // Hides the style selector and restores whichever UI onShow hid, checking the
            // viewfinder before the recording state.
            override fun onClose() {
                mStyleSelector.hide()
                if (mainUi.isShowViewfinder()) {
                    mainUi.showViewfinderItem()
                } else if (mIsRecording) {
                    mainUi.showRecordingUiForMiniaturesSelectObject()
                }
            }
        })
        mSelectObjectView.initialize(mHeadManager)

        mStyleSelector = mainUi.view.findViewById(R.id.styleSelector)
        mLoadingToast = mainUi.view.findViewById(R.id.miniatures_loading_toast)

        KmyScan3d.setOnClickScan3dObjectListener(Scan3dObjectClickListener(this, activity))
        KmyScan3d.setOnClickBackgroundListener(BackgroundClickListener(this, activity))
        KmyScan3d.setOnClickFaceListener(FaceClickListener(this, activity))
        KmyScan3d.setOnLoadScan3dObjectListener(object : KmyScan3d.OnLoadScan3dObjectListener {
            // A head the native side failed to load is removed from HeadManager so no entry is
            // left for it.
            override fun onError(headId: Int) {
                mHeadManager.deleteHead(headId)
            }
        })
        KmyScan3d.setOnUpdateMotionListener(object : KmyScan3d.OnUpdateMotionListener {
            // The arrays are read in parallel: index i pairs headIds[i] with motionIds[i] and
            // unionIds[i], and bodyId is shared by all of them. A motionIds or unionIds array
            // shorter than headIds throws ArrayIndexOutOfBoundsException.
            override fun onUpdate(headIds: IntArray, motionIds: IntArray, bodyId: Int, unionIds: IntArray) {
                for (i in headIds.indices) {
                    mHeadManager.updateMotionAndUnionId(headIds[i], motionIds[i], bodyId, unionIds[i])
                }
            }
        })
        KmyScan3d.setOnDrawSelectImageListener(DrawSelectImageListener(this, activity))
        KmyScan3d.setOnRender3dObjectListener(Render3dObjectListener(this, activity))
        mStyleSelector.setOnMotionItemClickListener(MotionSelectAction(this, activity))
        // Long-pressing a motion, body or facerig item routes to the same delete confirmation.
        mStyleSelector.setOnMotionItemLongClickListener { packageName ->
            confirmDelete(packageName)
        }
        mStyleSelector.setOnBodyItemClickListener(BodyDownloadListener(this, activity))
        mStyleSelector.setOnBodyItemLongClickListener { packageName ->
            confirmDelete(packageName)
        }
        mStyleSelector.setOnFacerigItemClickListener(FacerigDownloadListener(this, activity))
        mStyleSelector.setOnFacerigItemLongClickListener { packageName ->
            confirmDelete(packageName)
        }
        mStyleSelector.initialize()

        // Runs last because it touches mSelectObjectView, mStyleSelector and mAddButton, which are
        // all assigned above.
        setOrientation(orientation)
    }

    /**
     * Expiry is read once at long-press time and reused for both the dialog text and the delete
     * call.
     */
    private fun confirmDelete(packageName: String) {
        val isExpired = mPackageSetDownloader!!.isExpiredPackage(packageName)
        confirmDeletePackage(object : ArEffectDialog.OnCloseDialogListener {
            override fun onAccept() {
                // The activity and the current head id are looked up when the user accepts, not
                // when the dialog opens. If no activity exists, nothing is deleted.
                Util.getActivity()?.let { activity ->
                    val headIdArg = mStyleSelector.getCurrentHeadId()
                    deletePackage(activity, packageName, isExpired, headIdArg)
                }
            }

            override fun onCancel() {}
            override fun onClose() {}
            override fun onReject() {}
            override fun onSkip() {}
        }, isExpired)
    }

    private fun deletePackage(activity: Activity, packageName: String, isExpired: Boolean, headIdArg: Int) {
        mPackageSetDownloader!!.deletePackage(
                packageName, isExpired, DeletePackageAction(this, activity, packageName, isExpired, headIdArg)
        )
    }

    /**
     * Asks for the download size first; DownloadResourcesAction receives that result together with
     * the license and the cancel callback. Before initialize the safe call makes this a no-op.
     */
    internal fun downloadResources(activity: Activity, packageName: String, packageLicense: String, cancelDownload: () -> Unit) {
        mPackageSetDownloader?.getDownloadResourceSize(
                packageName,
                DownloadResourcesAction(this, activity, packageLicense, packageName, cancelDownload))

    }

    internal fun updateStyleSelector(packageList: ArrayList<Tuple<String, Boolean>>) {
        // Returns silently if the activity is not an AREffectApp or if paused; onResume rebuilds
        // the selectors on its own anyway.
        val app = Util.getActivity() as? AREffectApp ?: return
        if (mIsPaused) {
            return
        }
        app.runOnUiThread(object : Runnable {
            override fun run() {
                app.reloadPackageSet()
                // The current selection is captured before reset() clears it, then restored by
                // selectItemAndMove after the three selectors are rebuilt with the new badges.
                val id = mStyleSelector.getCurrentHeadId()
                val motion = mStyleSelector.getSelectedMotionId()
                val body = mStyleSelector.getSelectedBodyId()
                val facerig = mStyleSelector.getSelectedFacerigName()
                mStyleSelector.reset()
                mStyleSelector.setShowNewBadge(packageList)
                mStyleSelector.initMotionSelector()
                mStyleSelector.initBodySelector()
                mStyleSelector.initFacerigSelector()
                mStyleSelector.selectItemAndMove(id, motion, body, facerig)
                mStyleSelector.scrollToNewItem()
            }
        })
    }

    private fun checkPackageSet(activity: Activity) {
        // The package-set check runs only when WAN is available and network use has been accepted;
        // otherwise the selector keeps its current packages.
        if (Util.isWanAvailable(activity.applicationContext)
                && CTAChecker.isAcceptedToUseNetwork(activity)) {
            mPackageSetDownloader!!.checkPackageSet(PackageSetCheckCallback())
        }
    }

    private inner class PackageSetCheckCallback : PackageSetDownloader.PackageSetCheck {

        override fun onCompleted(
                isUpdated: Boolean,
                packageList: ArrayList<Tuple<String, Boolean>>,
                packageName: String
        ) {
            // The selector is rebuilt only for an updated package set; onFailed leaves everything
            // as it was.
            if (isUpdated) {
                updateStyleSelector(packageList)
            }
        }

        override fun onFailed() {
        }
    }

    internal fun startDownload(packageName: String) {
        val activity = Util.getActivity()
        // The network check comes before the re-entrancy guard, so an offline request always shows
        // the error dialog (when an activity exists) and clears mIsDownloading.
        if (!Util.isWanAvailable(activity)
                || !CTAChecker.isAcceptedToUseNetwork(activity)) {
            if (activity != null) {
                val title = activity.getString(R.string.error_dialog_title)
                val text = activity.getString(R.string.error_network_unavailable_text)
                ArEffectDialog.showNormal(mDialogContainer, title, text)
            }
            mIsDownloading = false
            return
        }

        if (mIsDownloading) {
            return
        }

        mIsDownloading = true

        if (!mIsPaused) {
            // Without a MainUi instance the flag is reset and no download starts.
            val ui = MainUi.getSelf() ?: run {
                mIsDownloading = false
                return
            }
            // Block touch input while the progress dialog is shown
            activity!!.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            DialogWrapper.showProgressDialog(ui.dialogParent)
        }
        // Runs even while paused, in which case there is no progress dialog and no touch block.
        mPackageSetDownloader!!.downloadResources(packageName, PackageSetDownloadCallback())
    }

    /**
     * Both callbacks clear mIsDownloading before looking up the activity, so a missing activity
     * cannot leave later downloads blocked. scanMainUi gives the posted runnables access to this
     * outer instance.
     */
    internal inner class PackageSetDownloadCallback : PackageSetDownloader.PackageSetCheck {
        internal val scanMainUi: ScanMainUi get() = this@ScanMainUi

        override fun onCompleted(
                isUpdated: Boolean,
                packageList: ArrayList<Tuple<String, Boolean>>,
                packageName: String
        ) {
            mIsDownloading = false
            val activity = Util.getActivity() ?: return
            activity.runOnUiThread(PackageSetCompletedRunnable(this, activity, isUpdated, packageList))
        }

        override fun onFailed() {
            mIsDownloading = false
            val activity = Util.getActivity() ?: return
            activity.runOnUiThread(PackageSetFailedRunnable(this, activity))

        }
    }

    fun saveReceiveData(
            type: DataSourceType, activity: Activity, uri: Uri?, mimeType: String?
    ) {
        // Any failed check only logs and returns, leaving mDataSourceType unchanged and starting
        // no thread.
        if (uri == null) {
            Log.e("AR_effect", "3d scan uri is null")
            return
        }

        if ("com.velnenor.scan3d.files" != uri.authority) {
            Log.e("AR_effect", "3d scan uri is not trusted")
            return
        }

        if (!SphinxPackageChecker.isTrusted(activity.applicationContext)) {
            Log.e("AR_effect", "3d scan app is not trusted")
            return
        }

        // Maps the MIME string, which may be null, to the integer format code passed to the
        // runnable.
        val dataFormatType = KmyScan3d.getUriMimeType(mimeType)
        mDataSourceType = type
        // The URI is processed on a new thread, away from the thread that called this method.
        Thread(
                SaveReceiveDataRunnable(
                        this,
                        activity, uri, dataFormatType
                )
        ).start()
    }

    /**
     * Removes the seven native listeners that initialize registered, then resets the views and
     * releases HeadManager and the downloader. Calling it before initialize throws.
     */
    fun release() {
        KmyScan3d.removeOnClickScan3dObjectListener()
        KmyScan3d.removeOnClickBackgroundListener()
        KmyScan3d.removeOnLoadScan3dObjectListener()
        KmyScan3d.removeOnUpdateMotionListener()
        KmyScan3d.removeOnDrawSelectImageListener()
        KmyScan3d.removeOnClickFaceListener()
        KmyScan3d.removeOnRender3dObjectListener()
        mSelectObjectView.reset()
        mStyleSelector.reset()
        mHeadManager.release()
        mPackageSetDownloader!!.release()
        hideAddButton()
    }

    fun setOrientation(orientation: Int) {
        mSelectObjectView.setOrientation(orientation)
        mStyleSelector.setOrientation(orientation)
        // The add button is rotated by the angle Util.getAngle derives from the orientation.
        mAddButton!!.rotation = Util.getAngle(orientation).toFloat()
        mLoadingToast?.setCustomOrientation(orientation)
        // Only ORIENTATION_PORTRAIT counts as portrait; landscape and ORIENTATION_UNDEFINED both
        // pass false.
        KmyRender.setPortrait(orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * After finishing an ACTION_SEND launch it returns true; otherwise the select view's own
     * result is returned.
     */
    fun onBackPressed(activity: Activity): Boolean {
        when {
            mIsLaunchedFromActionSend -> {
                activity.finish()
            }
            else -> return mSelectObjectView.onBackPressed()
        }
        return true
    }

    fun hideObjectSelectView() {
        mSelectObjectView.close()
    }

    fun onResume() {
        // Cleared first so updateStyleSelector works again. The selectors are then rebuilt
        // unconditionally from refreshed package meta info before HeadManager checks bodies and
        // motions with ResumeObjectsRestorer.
        mIsPaused = false
        DownloadPackageManager.instance.updateAvailableMetaInfo()
        mStyleSelector.reset()
        mStyleSelector.initMotionSelector()
        mStyleSelector.initBodySelector()
        mStyleSelector.initFacerigSelector()
        mHeadManager.updateUnavailableBodyAndMotion(ResumeObjectsRestorer)
    }

    fun onPause() {
        mIsPaused = true
        mSelectObjectView.close()
        // Saves the motion and union ids that the native onUpdate callback fed into HeadManager.
        mHeadManager.saveMotionAndUnionId()
    }

    fun onActivityResult(activity: Activity, resultCode: Int, data: Intent) {
        // Only a RESULT_OK result with a non-null data URI is forwarded. The MIME type comes from
        // the content resolver and may be null.
        if (resultCode == Activity.RESULT_OK) {
            data.data?.let {
                saveReceiveData(
                        DataSourceType.PICKER,
                        activity, it, activity.contentResolver?.getType(it)
                )
            }
        }
    }

    private fun showAddButton() {
        mAddButton!!.visibility = View.VISIBLE
    }

    private fun hideAddButton() {
        mAddButton!!.visibility = View.GONE
    }

    fun enableIsLaunchedFromActionSend() {
        mIsLaunchedFromActionSend = true
    }

    fun setRecording(isRecording: Boolean) {
        mIsRecording = isRecording
        mStyleSelector.isRecording = isRecording
        mSelectObjectView.setRecordingStatus(isRecording)
        // Stopping a recording also closes the select view; starting one leaves it as it is.
        if (!isRecording) {
            mSelectObjectView.close()
        }
    }

    companion object {
        /**
         * The message depends on isExpired and the title uses EMPTY_RES_ID. With no MainUi
         * instance no dialog appears, so the listener is never called.
         */
        private fun confirmDeletePackage(listener: ArEffectDialog.OnCloseDialogListener, isExpired: Boolean) {
            MainUi.getSelf()?.let { ui ->
                ArEffectDialog.showNormal(
                        ui.dialogParent, ArEffectDialog.EMPTY_RES_ID,
                        if (isExpired) R.string.desc_sticker_confirm_delete_expired_package else R.string.desc_sticker_confirm_delete_package,
                        listener, R.string.desc_sticker_confirm_delete_package_proceed, android.R.string.cancel
                )
            }
        }
    }

    internal fun set3dObjectData(activity: Activity, data: ByteArray, isMaxSize: Boolean, isFaceOrHead: Boolean, mimeType: Int) {
        // When the store is full the bytes are dropped and only the dialog is shown on the UI
        // thread. Otherwise HeadManager.addHead gets a callback carrying isFaceOrHead, the data
        // and the format code.
        if (!isMaxSize) {
            mHeadManager.addHead(mimeType, data, SetObjectDataCallback(this, isFaceOrHead, data, mimeType))
        } else {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    showTooCrowdedDialog(activity)
                }
            })
        }
    }

    internal fun showTooCrowdedDialog(activity: Activity) {
        val title = activity.getString(R.string.label_minitures_hint_too_crowded_title)
        // The limit HeadManager.MAX_SIZE is substituted into the localized text, with Locale.US
        // fixing how the number is formatted.
        val text = String.format(
                Locale.US,
                activity.getString(R.string.label_minitures_hint_too_crowded_text),
                HeadManager.MAX_SIZE)
        ArEffectDialog.showNormal(mDialogContainer, title, text)
    }
}
