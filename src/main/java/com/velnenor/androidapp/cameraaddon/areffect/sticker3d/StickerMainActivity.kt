/*
 * Runs the 3D sticker screen. It checks an incoming content URI, loads the scanned 3D object on a
 * worker thread, draws it in a GLSurfaceView through KmyContentDrawer, and lets the user change it
 * in a tabbed customise pager and save the animation as a GIF. The GL renderer shares the frame
 * counters, the rotation mode and the drawer with UI-thread code such as onResume and the
 * customise panel. Downloadable resource packages are checked, downloaded and deleted through
 * PackageSetDownloader, whose callbacks post runnables back to the UI thread. The pending-download
 * fields carry state from confirmDownload through startDownload into updateCustomizePanel. onPause
 * blocks reloads and aborts loading before pausing the GL view, and onResume switches the native
 * buffer before resuming it.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.tabs.TabLayout
import com.drararel.kmy.KmyContentDrawer
import com.drararel.kmy.KmyRender
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.common.ErrorDialogActivity
import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple
import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker
import com.velnenor.androidapp.cameraaddon.areffect.permission.PermissionActivity
import com.velnenor.androidapp.cameraaddon.areffect.permission.RequestPermissions
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.SphinxPackageChecker
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.PackageSetDownloader
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.ProgressBarController
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.ConfirmDeletePackageDialogFragment
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.CtaDialogFragment
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.EditDiscardDialogFragment
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.MemoryFullDialogFragment
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.PermissionDialogFragmentFor3dSticker
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.StorageStatusDialogFragment
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.TermsDialogFragment

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Locale

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

@SuppressLint("Registered")
class StickerMainActivity : PermissionActivity() {
    /**
     * Holds the last permission-continue dialog that showPermissionContinueDialog created, or null
     * before the first denial.
     */
    private var mDialog: PermissionDialogFragmentFor3dSticker? = null

    /**
     * Set on every onPrepareOptionsMenu call. Reading it before the menu is first prepared throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mMenu: Menu

    /**
     * A URI returned with RESULT_OK in onActivityResult. onResume loads it and then clears it
     * inside the load callback.
     */
    private var mUri: Uri? = null
    /**
     * True from the start of onPause until the GL view is resumed. While true, the progress bar
     * and the delete dialog are not shown.
     */
    private var mIsPaused = false

    private lateinit var packageSetDownloader: PackageSetDownloader
    /**
     * Package chosen by confirmDownload or confirmDeletePackage. startDownload and
     * cancelDeletePackage set it back to null.
     */
    private var mDownloadPackageName: String? = null
    /**
     * Pager position of the tab a download was started from. -1 means none, and
     * updateCustomizePanel resets it to -1 after using it.
     */
    private var mDownloadTabId = -1
    /**
     * Resource to select once the download finishes. Only the facerig tab uses
     * mDownloadResourceName instead.
     */
    private var mDownloadResourceId = -1
    private var mDownloadResourceName = ""
    internal val mProgressBarController: ProgressBarController by lazy {
        ProgressBarController(this)
    }
    /**
     * Guards against starting a second download. While it is true, the back button is ignored.
     * Both outcomes of PackageSetDownloadCallback clear it.
     */
    private var mIsDownloading = false
    /**
     * Stays null below Android M, where checkPermissionOrSaveGif saves straight away. onResume
     * rebuilds it each time.
     */
    private var mRequestPermissions: RequestPermissions? = null

    internal lateinit var mDrawer: KmyContentDrawer

    /**
     * Written by the renderer on the GL thread and reset to 0 by onResume on the UI thread.
     * mMotionFrameIndex counts throttled ticks, and mMotionFrameNumber is the frame passed to the
     * drawer.
     */
    private var mMotionFrameIndex = 0
    private var mMotionFrameNumber = 0
    internal val mMotionManager: MotionManager = MotionManager.instance

    internal var mIsFacerigUpdated = false
    internal var mIsSavable = false
    /**
     * Read on the GL thread in onDrawFrame and written from the UI through setRotationMode. Any
     * value other than ROTATION_MODE_STATIC turns on the spin path.
     */
    internal var mRotationMode = ROTATION_MODE_STATIC
    internal var mIsGltf = false
    /**
     * Selects the faces adapter, which maps positions to tab ids, over the objects adapter, where
     * the tab position is compared directly with the tab ids.
     */
    internal var mIsFaceOrHead = false

    /**
     * Created in onSurfaceCreated and stopped in destroySurface, so it is null until the first GL
     * surface exists.
     */
    internal var mFboHolder: FboHolder? = null

    /**
     * A missing adapter counts as "not edited", so back navigation is not blocked before the panel
     * is set up.
     */
    private fun isEditedSticker(): Boolean {
        val pager = findViewById(R.id.customizeStickerPager) as CustomizeStickerPager
        val adapter = pager.getAdapter() as CustomizeStickerPagerAdapter?
        return adapter?.isEdited ?: false
    }

    /**
     * Binds the adapter to the pager and the tab strip, then adds a selection listener. Every call
     * adds one more listener, so callers clear the old listeners first, as updateCustomizePanel
     * and onNewIntent do.
     */
    internal fun setupCustomizePanel(adapter: CustomizeStickerPagerAdapter) {
        val pager = findViewById(R.id.customizeStickerPager) as CustomizeStickerPager
        pager.setAdapter(adapter)
        // Keeps every page alive, so selector state on pages that are not visible survives tab
        // switches.
        pager.setOffscreenPageLimit(adapter.getCount())
        (findViewById(R.id.customizePagerTabs) as TabLayout).setupWithViewPager(findViewById(R.id.customizeStickerPager) as CustomizeStickerPager)
        (findViewById(R.id.customizePagerTabs) as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            // Selecting a tab sets its icon again and scrolls that page to new items. In the
            // objects branch, the rotation tab only gets its icon.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (mIsFaceOrHead) {
                    // For faces, the position is first turned into a tab id. The chain then picks
                    // the matching CustomizeStickerPagerInfo entry, and any other id does nothing.
                    val tabId = (adapter as CustomizeStickerPagerAdapterForFaces).getTabId(tab.getPosition())
                    if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_MOTION.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_MOTION.iconId)
                        adapter.scrollNewItem(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_MOTION.tabId)
                    } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BODY.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BODY.iconId)
                        adapter.scrollNewItem(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BODY.tabId)
                    } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION.iconId)
                        adapter.scrollNewItem(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION.tabId)
                    } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.iconId)
                        adapter.scrollNewItem(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId)
                    } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG.iconId)
                        adapter.scrollNewItem(CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG.tabId)
                    }
                } else {
                    val position = tab.getPosition()
                    if (position == CustomizeStickerPagerAdapterForObjects.CustomizeStickerPagerInfo.CUSTOMIZE_ROTATION.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForObjects.CustomizeStickerPagerInfo.CUSTOMIZE_ROTATION.iconId)
                    } else if (position == CustomizeStickerPagerAdapterForObjects.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId) {
                        tab.setIcon(CustomizeStickerPagerAdapterForObjects.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.iconId)
                        adapter.scrollNewItem(CustomizeStickerPagerAdapterForObjects.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // Icons are set after setupWithViewPager because that call rebuilds the tabs from the
        // adapter.
        val tabs = adapter.getTabs()
        for (i in 0..tabs.size - 1) {
            val tabInfo = tabs.get(i)
            val tabAt = (findViewById(R.id.customizePagerTabs) as TabLayout).getTabAt(i)
            tabAt?.setIcon(tabInfo.iconId)
        }
    }

    /**
     * Reloads downloaded packages into the drawer, applies the just-downloaded resource as the
     * current selection, and rebuilds the panel with new-item badges. It does nothing when the
     * pager has no adapter yet.
     */
    fun updateCustomizePanel(packageList: ArrayList<Tuple<String, Boolean>>) {
        mDrawer.loadDownloadPackage(applicationContext, assets)
        val pager = findViewById(R.id.customizeStickerPager) as CustomizeStickerPager
        val adapter = pager.getAdapter() as CustomizeStickerPagerAdapter?
        adapter?.let {
            // Starts from the adapter's current selection. Only the category of the tab the
            // download came from is replaced below.
            var selectedBodyId = it.selectedBodyId
            var selectedMotionId = it.selectedMotionId
            var selectedBackgroundId = it.selectedBackgroundId
            var selectedDecorationId = it.selectedDecorationId
            var selectedFacerigId = it.selectedFacerigId
            val selectedRotationId = it.selectedRotationId

            if (mIsFaceOrHead) {
                // mDownloadTabId is the pager position; the faces adapter maps it to its tab id.
                val tabId = if (mDownloadTabId < 0) -1 else (it as CustomizeStickerPagerAdapterForFaces).getTabId(mDownloadTabId)
                if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_MOTION.tabId) {
                    selectedMotionId = mDownloadResourceId
                    KmyScan3d.onClickMotionSelector(0, selectedMotionId)
                } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BODY.tabId) {
                    selectedBodyId = mDownloadResourceId
                    KmyScan3d.set3dObjectBodyId(0, selectedBodyId)
                } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION.tabId) {
                    selectedDecorationId = mDownloadResourceId
                    KmyScan3d.set3dObjectDecorationId(selectedDecorationId)
                } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG.tabId) {
                    // Facerigs are selected by name. The id for the pager is looked up from that
                    // name, and the name itself is what goes to KmyScan3d.
                    selectedFacerigId = MotionManager.instance.getFacerigIdFromName(mDownloadResourceName)
                    KmyScan3d.set3dObjectFacerigName(0, mDownloadResourceName)
                } else if (tabId == CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId) {
                    selectedBackgroundId = mDownloadResourceId
                    KmyScan3d.set3dObjectBackgroundId(selectedBackgroundId)
                }
            } else {
                // The objects adapter only takes over background downloads. Here the stored
                // position is compared with the tab id directly.
                if (mDownloadTabId == CustomizeStickerPagerAdapterForObjects.CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId) {
                    selectedBackgroundId = mDownloadResourceId
                    KmyScan3d.set3dObjectBackgroundId(selectedBackgroundId)
                }
            }

            // The tab id is copied before the reset, so the UI-thread block below can still
            // reselect the tab after the fields are cleared.
            val downloadTabId = mDownloadTabId
            mDownloadTabId = -1
            mDownloadResourceId = -1
            mDownloadResourceName = ""

            adapter.setShowNewBadge(packageList)
            adapter.notifyDataSetChanged()
            (findViewById(R.id.customizePagerTabs) as TabLayout).clearOnTabSelectedListeners()
            setupCustomizePanel(adapter)

            if (mIsFaceOrHead) {
                runOnUiThread {
                    val tabAt = (findViewById(R.id.customizePagerTabs) as TabLayout).getTabAt(downloadTabId)
                    tabAt?.select()
                    adapter.setSelectorPosition(selectedBodyId, selectedMotionId, selectedBackgroundId, selectedDecorationId, selectedFacerigId, -1)
                    adapter.scrollNewItem((findViewById(R.id.customizeStickerPager) as CustomizeStickerPager).getCurrentItem())
                }
            } else {
                runOnUiThread {
                    val tabAt = (findViewById(R.id.customizePagerTabs) as TabLayout).getTabAt(downloadTabId)
                    tabAt?.select()
                    // Objects have no body, motion, decoration or facerig choice, so those slots
                    // get -1. Only the background and rotation selections are restored.
                    adapter.setSelectorPosition(-1, -1, selectedBackgroundId, -1, -1, selectedRotationId)
                    adapter.scrollNewItem((findViewById(R.id.customizeStickerPager) as CustomizeStickerPager).getCurrentItem())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_main)

        // The progress lambda forwards each download progress value to the progress bar
        // controller.
        packageSetDownloader = PackageSetDownloader(applicationContext, { this.updateDownloadProgressBar(it) })

        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        val actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.sticker_ic_close)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ResourceUtil.getColor(this, R.color.sticker_pager))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRequestPermissions = RequestPermissions(applicationContext, RequestPermissions.PermissionInfo.PERMISSION_INFO_3D_STICKER)
        }

        Util.enableCrashlytics(this)

        // A stored value of 1 means the privacy terms were accepted. Any other value, or no value,
        // shows the terms dialog, and the CTA dialog is shown only after that.
        val integerFromPreferencesProvider = Util.getIntegerFromPreferencesProvider(contentResolver, PreferencesProvider.GENERAL_CONTENT_URI, "terms_confirmed_for_privacy")
        if (integerFromPreferencesProvider != 1) {
            val instance = TermsDialogFragment.instance
            if (!instance.isAdded) instance.show(supportFragmentManager, "Terms")
        } else {
            showCtaDialog()
        }

        // Returning here skips setting up the drawer, GL view and face listener. The error
        // activity takes over.
        if (Util.isDataPartitionFull()) {
            val intent = Intent(this, ErrorDialogActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        KmyScan3d.setOnClickFaceListener(FaceClickListener(this))

        // A notification intent that carries update_package_names already lists the updated
        // packages, so the network package check is skipped.
        if (intent.getSerializableExtra("update_package_names") == null) {
            checkPackageSet()
        }
        // The drawer must exist before setupGlView, because the renderer and surface-factory
        // callbacks use mDrawer.
        mDrawer = KmyContentDrawer(applicationContext, assets, false)
        setupGlView()

        mDrawer.setRenderThrough(false)
        mDrawer.setPath(STICKER_DIR, packageName)

        if (intent == null) {
            Log.e("AR_effect", "No intent.")
            finish()
        }

        // A false result means the URI authority or package check failed, and nothing was loaded.
        // Once loading finishes, the callback applies the badges from the notification extras.
        if (!load3dObject(intent.getParcelableExtra(Intent.EXTRA_STREAM), { updateNewBadgeFromNotification() })) {
            finish()
        }
    }

    /**
     * Stores the menu so other code, such as EnableOptionsMenuRunnable, can reach the items.
     * Returning true keeps the menu shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        mMenu = menu
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.sticker3d_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.getItemId()) {
            android.R.id.home -> finish()
            R.id.action_sticker_save -> {
                // Saving is tried only with mounted, non-full external storage. Otherwise the
                // matching dialog explains why it did not happen.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED, true)) {
                    StorageStatusDialogFragment.instance.show(supportFragmentManager, "Storage")
                } else if (Util.isExternalStorageFull()) {
                    MemoryFullDialogFragment.getInstance().show(supportFragmentManager, "MemoryFull")
                } else {
                    checkPermissionOrSaveGif()
                }
            }
            R.id.action_sticker_share -> {
                // Opens the album folder whose bucket id matches the GIF directory.
                val gifPath = Util.getGifPath()
                launchAlbumWithDirPath(gifPath)
            }
        }
        // Every handled item still falls through to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new object is being loaded, so the facerig flag and the old tab listeners from the
        // previous object are dropped before the reload.
        mIsFacerigUpdated = false
        (findViewById(R.id.customizePagerTabs) as TabLayout).clearOnTabSelectedListeners()
        if (!load3dObject(intent.getParcelableExtra(Intent.EXTRA_STREAM), NoOpCallback)) {
            finish()
        }
    }

    /**
     * A null URI passes the authority check, and only a non-null URI with a different authority is
     * refused. Both checks must pass before the worker thread starts. A true result means loading
     * started, not that it finished.
     */
    private fun load3dObject(uri: Uri?, onCompletedListener: () -> Unit) : Boolean {
        if (uri != null && "com.velnenor.scan3d.files" != uri.getAuthority()) {
            Log.e("AR_effect", "3d scan uri is not trusted")
            return false
        }

        if (!SphinxPackageChecker.isTrusted(applicationContext)) {
            Log.e("AR_effect", "3d scan app is not trusted")
            return false
        }

        Thread(Load3dObjectThread(this, uri, onCompletedListener)).start()

        return true
    }

    /**
     * Pulls the starting pose for a motion from MotionManager. All three setters run while holding
     * KmyRender.mutex, so code that locks the same mutex never sees a half-applied pose.
     */
    fun setInitialMotionPosition(motionId: Int) {
        val pos = mMotionManager.getInitialMotionPosition(motionId)
        val rotate = mMotionManager.getInitialMotionRotate(motionId)
        val scale = mMotionManager.getInitialMotionScale(motionId)
        synchronized(KmyRender.mutex) {
            mDrawer.set3dObjectPos(pos)
            mDrawer.set3dObjectRotate(rotate)
            mDrawer.set3dObjectScale(scale)
        }
    }

    fun setRotationMode(mode: Int) {
        mRotationMode = mode
    }

    private fun checkPackageSet() {
        // Checks packages only when a WAN connection exists and CTA network use has been accepted.
        if (Util.isWanAvailable(applicationContext) && CTAChecker.isAcceptedToUseNetwork(this)) {
            packageSetDownloader?.checkPackageSet(PackageSetCheckCallback())
        }
    }

    /**
     * Records which package, tab and resource the download is for, then asks for the download
     * size. ConfirmDownloadCallback decides what happens next. A null packageName throws here.
     */
    fun confirmDownload(packageName: String?, packageLicense: String?, tabId: Int, resourceId: Int, name: String) {
        mDownloadPackageName = packageName
        mDownloadTabId = tabId
        mDownloadResourceId = resourceId
        mDownloadResourceName = name
        packageSetDownloader.getDownloadResourceSize(packageName!!, ConfirmDownloadCallback(this, packageLicense))
    }

    fun startDownload() {
        // On the network path, the mIsDownloading guard drops repeat calls until a callback clears
        // it. The package name is cleared after it is handed to the downloader, while the tab and
        // resource fields stay for updateCustomizePanel.
        if (Util.isWanAvailable(applicationContext) && CTAChecker.isAcceptedToUseNetwork(this)) {
            if (!mIsDownloading) {
                mIsDownloading = true
                if (!mIsPaused) {
                    supportFragmentManager

                    mProgressBarController.show(true)
                }
                packageSetDownloader.downloadResources(mDownloadPackageName, PackageSetDownloadCallback())
                mDownloadPackageName = null
            }
        } else {
            Toast.makeText(applicationContext, R.string.error_network_unavailable_text, Toast.LENGTH_LONG).show()
            mIsDownloading = false
        }
    }

    private fun updateDownloadProgressBar(progress: Int) {
        mProgressBarController.update(progress)
    }

    /**
     * Stores the package for deletePackageResource. The dialog learns whether the package is
     * expired, and a null name is checked as "".
     */
    fun confirmDeletePackage(packageName: String?) {
        mDownloadPackageName = packageName
        val expiredPackage = packageSetDownloader.isExpiredPackage(packageName?:"")
        val dialog = ConfirmDeletePackageDialogFragment.newInstance(expiredPackage)
        if (!dialog.isAdded && !mIsPaused) dialog.show(supportFragmentManager, "ConfirmDeletePackage")
    }

    fun deletePackageResource(isExpired: Boolean) {
        // Deletes the package that confirmDeletePackage stored. If cancelDeletePackage cleared it
        // first, "" is passed instead.
        packageSetDownloader.deletePackage(mDownloadPackageName?:"", isExpired, DeletePackageResourceCallback(this))
    }

    fun cancelDeletePackage() {
        mDownloadPackageName = null
    }

    internal fun enableOptionsMenu() {
        // EnableOptionsMenuRunnable runs on a new thread, not on the caller's.
        Thread(EnableOptionsMenuRunnable(this)).start()
    }

    private fun checkPermissionOrSaveGif() {
        // A null result, which happens below Android M, counts as "no permissions needed" and goes
        // straight to saving.
        val hasNeedRequestPermissions = mRequestPermissions?.hasNeedRequestPermissions()
        if (hasNeedRequestPermissions != null && hasNeedRequestPermissions!!) {
            mRequestPermissions?.showRequestPermissions(this)
        } else {
            saveImageAsGif()
        }
    }

    fun showCtaDialog() {
        val instance = CtaDialogFragment.getInstance()
        // The CTA dialog stays hidden once the permission description has been accepted, or while
        // it is already showing.
        val resultBool = Util.getBooleanFromPreferencesProvider(contentResolver, PreferencesProvider.GENERAL_CONTENT_URI, "accepted_permission_description_dialog")
        if (!resultBool && !instance.isAdded) {
            instance.show(supportFragmentManager, "CtaCheck")
        }
    }

    private fun showPermissionContinueDialog() {
        // Posted to the main looper so the dialog can be shown from any thread. Missing texts
        // become empty strings.
        Handler(Looper.getMainLooper()).post {
            val titleText = mRequestPermissions?.getTitleText(applicationContext)
            val bodyText = mRequestPermissions?.getBodyText(applicationContext)
            mDialog = PermissionDialogFragmentFor3dSticker.newInstance(titleText ?: "", bodyText ?: "")
            mDialog?.show(supportFragmentManager, "Permissions")
        }
    }

    /**
     * Marks each permission as requested in order. The first denial shows the continue dialog and
     * returns, which leaves later entries unmarked. When all are granted, it asks again if more
     * are still needed, and otherwise resumes the pending save.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == RequestPermissions.PERMISSIONS_REQUEST) {
            var index = 0
            for (permission in permissions) {
                val result = grantResults[index]
                mRequestPermissions?.setRequested(applicationContext, permission)
                if (result == PackageManager.PERMISSION_DENIED) {
                    showPermissionContinueDialog()
                    return
                } else {
                    mRequestPermissions?.allow(permission)
                }
                index++
            }
            val hasNeedRequestPermissions = mRequestPermissions?.hasNeedRequestPermissions()?: false
            if (hasNeedRequestPermissions) {
                mRequestPermissions?.showRequestPermissions(this)
            } else {
                val isShowRequested = mRequestPermissions?.isShowRequested()?: false
                if (isShowRequested) {
                    // The save happens on the main thread after drawer reloads are allowed again.
                    Handler(Looper.getMainLooper()).post {
                        if (!mDrawer.isAllowReload()) mDrawer.reload()
                        mDrawer.setAllowReload(true)

                        saveImageAsGif()
                    }
                }
            }
        }
    }

    /**
     * mIsSavable works as a one-shot gate. It is cleared before the GIF work starts, so a second
     * save request is ignored until other code sets it true again. The frames are emitted on a new
     * thread and passed to GifSaveSubscriber.
     */
    private fun saveImageAsGif(){
        if (!mIsSavable) return
        mIsSavable = false
        val saveImageObservable = Observable.create(GifEmitterSubscriber(this))
        val saveImageSubscriber = GifSaveSubscriber(this)
        saveImageObservable.subscribeOn(Schedulers.newThread())
                .subscribe(saveImageSubscriber)
    }

    @SuppressLint("InlinedApi")
    internal fun addGifToMediaStore(path: String) {
        var file = File(path)
        var values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, file.getName())
        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.title_activity_sticker))
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName())
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif")
        values.put("_data", file.getAbsolutePath())
        values.put(MediaStore.Images.Media.BUCKET_ID, file.getParentFile().toString().lowercase(Locale.US).hashCode())
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName().lowercase(Locale.US))
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    private fun launchAlbumWithDirPath(path: String) {
        // Locale.US keeps the lower-casing independent of the device locale, so the hash matches
        // the BUCKET_ID written by addGifToMediaStore.
        val bucketId = Integer.toString(File(path).toString().lowercase(Locale.US).hashCode())
        val builder = Uri.parse("album://folder").buildUpon().appendQueryParameter("bucket_id", bucketId)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(builder.build())
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(applicationContext, R.string.error_other_text, Toast.LENGTH_LONG).show()
        }
    }

    internal fun launchAlbumWithFilePath(path: String) {
        val uri = getContentUriFromPath(path)
        if (uri == null) {
            Toast.makeText(this, R.string.error_operation_failed_toast_text, Toast.LENGTH_LONG).show()
        } else {
            val albumIntent = Intent(Intent.ACTION_VIEW)
            albumIntent.setPackage("com.sonyericsson.album")
            albumIntent.setDataAndType(uri, "image/*")
            if (albumIntent.resolveActivity(packageManager) != null) {
                startActivity(albumIntent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "image/*")
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(this, R.string.error_operation_failed_toast_text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Matches the file path against the _data column and builds the content URI from the first
     * row's _id. It returns null when the query returns null or finds no row.
     */
    private fun getContentUriFromPath(path: String): Uri? {
        var uri: Uri? = null
        val externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val idColumn = "_id"
        val projection = arrayOf(idColumn)
        val selection = "_data LIKE ?"
        val selectionArgs = arrayOf(path)

        contentResolver.query(externalContentUri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(idColumn))
                uri = Uri.parse("$externalContentUri/$id")
            }
        }
        return uri
    }

    /**
     * The permission helper and frame counters are reset on every resume. The native buffer is
     * switched to the sticker buffer before super.onResume.
     */
    override fun onResume() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRequestPermissions = RequestPermissions(applicationContext, RequestPermissions.PermissionInfo.PERMISSION_INFO_3D_STICKER)
        }

        mMotionFrameIndex = 0
        mMotionFrameNumber = 0

        KmyScan3d.switchBuffer(KmyScan3d.BUFFER_ID_STICKER)
        super.onResume()
        if (mUri != null) {
            // With a URI from onActivityResult, the GL view is resumed only in the load callback,
            // after the new object is in place. Otherwise it is resumed at once.
            if (!load3dObject(mUri, {
                updateNewBadgeFromNotification()
                mUri = null
                (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).onResume()
                if (!mDrawer.isAllowReload()) mDrawer.reload()
                mDrawer.setAllowReload(true)
                mIsPaused = false
            })) {
                finish()
            }
        } else {
            (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).onResume()
            if (!mDrawer.isAllowReload()) mDrawer.reload()
            mDrawer.setAllowReload(true)
            mIsPaused = false
        }
    }

    override fun onPause() {
        mIsPaused = true
        // Blocks drawer reloads until the next resume re-enables them.
        mDrawer.setAllowReload(false)

        // This holds the priority to restore afterwards. NORM_PRIORITY is kept when no GL thread
        // is returned.
        var priority = Thread.NORM_PRIORITY
        val glThread = KmyRender.getGLThread()
        if (glThread != null) {
            priority = glThread.getPriority()
            Util.debugLog("GL Thread Priority : " + priority)
            // The GL thread runs at MAX_PRIORITY while loading is aborted and super.onPause runs.
            // Then it gets its previous priority back.
            glThread.setPriority(Thread.MAX_PRIORITY)
            Util.debugLog("GL Thread Priority : " + glThread.getPriority())
        }

        mDrawer.abortLoading()
        KmyRender.cancelLoadingCount()

        super.onPause()

        glThread?.setPriority(priority)

        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).onPause()

        mProgressBarController.hide()
    }

    override fun onStop() {
        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).onPause()
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the downloader and removes the native face listener that onCreate registered.
        packageSetDownloader.release()
        KmyScan3d.removeOnClickFaceListener()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back does nothing while a download is running. Edited stickers go through the discard
        // dialog first.
        if (mIsDownloading) return

        if (isEditedSticker()) {
            EditDiscardDialogFragment.getInstance().show(supportFragmentManager, "EditDiscard")
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            // Any other result code leaves mUri as it was. onResume runs after this callback and
            // loads the stored URI.
            mUri = data?.getData()
        }
    }

    /**
     * Pairs names and flags by index from the intent extras. Entries that are not a String with a
     * Boolean are skipped, including when the flag list is missing. The panel is updated only when
     * at least one pair remains.
     */
    private fun updateNewBadgeFromNotification() {
        val list = ArrayList<Tuple<String, Boolean>>()
        val updatePackageNames = intent?.getSerializableExtra("update_package_names") as ArrayList<*>?
        val updatePackageFlags = intent?.getSerializableExtra("update_package_flags") as ArrayList<*>?
        updatePackageNames?.forEachIndexed { index, s ->
            val flag = updatePackageFlags?.get(index)
            if (s is String && flag is Boolean) {
                list.add(Tuple.create(s, flag!!))
            }
        }

        if (list.size > 0) updateCustomizePanel(list)
    }

    private fun setupGlView() {
        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).setEGLContextClientVersion(2)
        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).setEGLConfigChooser(5,6, 5, 0, 16, 0)
        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).setZOrderMediaOverlay(true)
        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).setEGLWindowSurfaceFactory( object : GLSurfaceView.EGLWindowSurfaceFactory {

            override fun createWindowSurface(egl: EGL10, display: EGLDisplay, config: EGLConfig, nativeWindow: Any?): EGLSurface {
                return egl.eglCreateWindowSurface(display, config, nativeWindow, null)
            }

            // The FBO and drawer render state are stopped while the EGL surface still exists, and
            // only then is the surface destroyed.
            override fun destroySurface(egl: EGL10, display: EGLDisplay, surface: EGLSurface) {
                mFboHolder?.stop()
                mDrawer.onRenderStop()
                egl.eglDestroySurface(display, surface)
            }
        })
        (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).setRenderer(object : GLSurfaceView.Renderer {
            // These fields live on the GL thread only. They remember the motion, decoration and
            // facerig last seen, so a change can restart the frame count.
            private var mSize = 0
            private var mMotionId = 0
            private var mDecorationId = 0
            private var mFacerigName = ""
            private var mUpdateFrameTime: Long = 0

            override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
                // Creates the offscreen FBO at STICKER_RENDER_SIZE × STICKER_RENDER_SIZE, which is
                // 640 × 640.
                mFboHolder = FboHolder()
                mFboHolder?.start(STICKER_RENDER_SIZE, STICKER_RENDER_SIZE)
                mDrawer.setScreenSize(0, 0, (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).width, (findViewById(R.id.stickerGlView) as StickerGLSurfaceView).height)
            }
            override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
                mDrawer.onRenderStop()
                mDrawer.setScreenSize(0, 0, width, height)
                // The draw area is mSize × mSize, a square whose side is the surface width.
                mSize = width
            }
            override fun onDrawFrame(gl: GL10) {
                // Clears to opaque black before each frame.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                GLES20.glColorMask(true, true, true, true)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

                var isLastMotion = false
                // Animation advances at most once per UPDATE_FRAME_WAIT_TIME, which is 100,000,000
                // ns or 100 ms, so about 10 steps a second. Frames in between redraw the same
                // motion frame.
                if (mUpdateFrameTime < System.nanoTime()) {
                    if (mRotationMode == ROTATION_MODE_STATIC) {
                        val motionId = mDrawer.getCurrentMotion()
                        val decoId = mDrawer.getCurrentDeco()
                        val facerigName = mDrawer.getCurrentFacerigName()

                        // A motion or decoration change restarts the animation from frame 0.
                        if (mMotionId != motionId || mDecorationId != decoId) {
                            mMotionFrameNumber = 0
                            mMotionFrameIndex = 0
                        }

                        // isLastMotion is true only for non-animated content, and only when the
                        // content just changed or KmyScan3d reports body 0 ready to draw.
                        isLastMotion = !mMotionManager.isAnimated(motionId, decoId, facerigName) &&
                                (mMotionId != motionId || mDecorationId != decoId ||
                                        KmyScan3d.isReadyForDrawBody(0))

                        mMotionFrameNumber = mMotionManager.getMotionFrameNumber(mIsGltf, motionId, decoId, facerigName, mMotionFrameNumber, mMotionFrameIndex)
                        mMotionFrameIndex++
                        if (mMotionFrameIndex >= mMotionManager.getGifTotalFrameNumber(mIsGltf, motionId, decoId, facerigName)) {
                            mMotionFrameIndex = 0
                        }

                        mMotionId = motionId
                        mDecorationId = decoId
                        mFacerigName = facerigName
                    } else {
                        var rotate = mDrawer.get3dObjectRotate()
                        // 15 × 2 × π / 360 = π/12 ≈ 0.262 rad per step. The rotation is positive
                        // for ROTATION_MODE_HORIZONTAL_LEFT and negative otherwise. Over 24 steps
                        // that makes 2π, a full turn, which takes 2.4 s at one step every 100 ms.
                        val rotationSpeed = 15 * 2.0f * (if (mRotationMode == ROTATION_MODE_HORIZONTAL_LEFT) 1 else -1) * Math.PI.toFloat() / 360
                        rotate.y = rotationSpeed * mMotionFrameIndex
                        mDrawer.set3dObjectRotate(rotate)
                        mMotionFrameIndex++
                        if (mMotionFrameIndex >= 24) mMotionFrameIndex = 0
                    }
                    mUpdateFrameTime = System.nanoTime() + UPDATE_FRAME_WAIT_TIME
                }
                // Drawing runs on every frame even when the animation did not advance, using the
                // last computed frame number.
                mDrawer.onDrawFrameForGif(0, 0, mSize, mSize, mMotionFrameNumber, isLastMotion, null)
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch is passed to the drawer and reported as consumed.
        mDrawer.onTouchEvent(event)
        return true
    }

    /**
     * Handles the result of the startup package check. Only an update posts
     * PackageSetCheckCompletedRunnable to the UI thread, and a failure is ignored.
     */
    inner class PackageSetCheckCallback : PackageSetDownloader.PackageSetCheck {
        /**
         * Lets the posted runnables reach the outer activity.
         */
        internal val activity get() = this@StickerMainActivity

        override fun onCompleted(isUpdated: Boolean, packageList: ArrayList<Tuple<String, Boolean>>, packageName: String) {
            if (isUpdated) {
                runOnUiThread(PackageSetCheckCompletedRunnable(this, packageList))
            }
        }

        override fun onFailed() {}

    }

    /**
     * Ends a download. Both outcomes clear mIsDownloading first, then post the completed or failed
     * runnable to the UI thread.
     */
    inner class PackageSetDownloadCallback : PackageSetDownloader.PackageSetCheck {
        internal val activity get() = this@StickerMainActivity

        override fun onCompleted(isUpdated: Boolean, packageList: ArrayList<Tuple<String, Boolean>>, packageName: String) {
            mIsDownloading = false
            runOnUiThread(PackageSetDownloadCompletedRunnable(this, isUpdated, packageList))
        }

        override fun onFailed() {
            mIsDownloading = false
            runOnUiThread(PackageSetDownloadFailedRunnable(this))
        }
    }

    companion object {
        const val THEME_NAME = "3dsticker"

        private const val START_BACKGROUND_ID = 26
        private const val DEFAULT_BACKGROUND_ID_FOR_OBJECTS = 27

        private const val STICKER_DIR = "sticker"

        private const val ROTATION_MODE_STATIC = 0
        private const val ROTATION_MODE_HORIZONTAL_LEFT = 1
        private const val ROTATION_MODE_HORIZONTAL_RIGHT = 2

        /**
         * In nanoseconds, this is 100 ms between animation steps.
         */
        private const val UPDATE_FRAME_WAIT_TIME = 100000000
        private const val STICKER_RENDER_SIZE = 640

        private const val ZIP_CACHE_FILE_NAME = "scan.zip"
        private const val GLTF_CACHE_FILE_NAME = "scan.glb"

        // Native libraries needed before any rendering call
        init {
            // These loads run once, when the class is first initialized, so they finish before
            // onCreate can call into KmyScan3d or KmyContentDrawer.
            System.loadLibrary("KmyCore")
            System.loadLibrary("JPGLoader")
            System.loadLibrary("KmyGame")
            System.loadLibrary("KmyPlayer")
            System.loadLibrary("sampleJni")
        }
    }

}
