/*
 * Provides a two-page ViewPager adapter for customizing a 3D object sticker: page 0 picks a
 * rotation and page 1 picks a background, each filled from the entries held by
 * DownloadPackageManager. instantiateItem builds each page through initSelector, which attaches
 * the click handler and fills the selector with items. Built-in items get a drawable looked up by
 * name; downloaded items get an icon path plus new and update badges from the lists that
 * setShowNewBadge fills, so those lists must be set before a page is built. Clicking an available
 * item applies it at once; any other item sends a download request to StickerMainActivity.
 * setSelectorPosition records the first ids it sees, and isEdited compares against them.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager
import java.util.Locale

/**
 * Custom pager adapter with the rotation and background tabs
 * for display ViewPager
 */
class CustomizeStickerPagerAdapterForObjects(private val mContext: Context) : CustomizeStickerPagerAdapter() {
    /**
     * Set to true while the background page is being filled if any downloaded background is in the
     * new-package list. It only switches which background tab entry getTabs returns, and nothing
     * here sets it back to false.
     */
    private var mIsBackgroundNew = false
    /**
     * A value of -1 means no baseline has been recorded yet; setSelectorPosition stores the first
     * id it receives other than -1.
     */
    private var mInitRotation = -1
    private var mInitBackground = -1
    /**
     * Assigned in instantiateItem; every reader checks isInitialized first and falls back to -1 or
     * does nothing before the page exists.
     */
    private lateinit var mRotationSelectorContainer: View
    private lateinit var mBgSelectorContainer: View
    /**
     * Package names from setShowNewBadge; mNewUpdateList holds the subset whose tuple flag was
     * true.
     */
    private val mNewPackageList = ArrayList<String>()
    private val mNewUpdateList = ArrayList<String>()

    /**
     * Both background entries use tabId 1, so page positions stay the same and only the tab icon
     * changes.
     */
    override fun getTabs(): Array<CustomizeStickerPagerInfoIf> {
        return if (mIsBackgroundNew) {
            arrayOf(CustomizeStickerPagerInfo.CUSTOMIZE_ROTATION, CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND_NEW)
        } else {
            arrayOf(CustomizeStickerPagerInfo.CUSTOMIZE_ROTATION, CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND)
        }
    }

    override val selectedBackgroundId: Int
        get() = if (::mBgSelectorContainer.isInitialized) {
            (mBgSelectorContainer.findViewById<View>(R.id.backgroundSelector) as StickerSelector).selectedItemId
        } else {
            -1
        }

    override val selectedRotationId: Int
        get() = if (::mRotationSelectorContainer.isInitialized) {
            (mRotationSelectorContainer.findViewById<View>(R.id.rotationSelector) as StickerSelector).selectedItemId
        } else {
            -1
        }

    /**
     * Only rotation and background are handled by this adapter, so the other selection ids are
     * always -1.
     */
    override val selectedBodyId: Int
        get() = -1

    override val selectedMotionId: Int
        get() = -1

    override val selectedDecorationId: Int
        get() = -1

    override val selectedFacerigId: Int
        get() = -1

    /**
     * Example: baseline rotation 3 with the current selection 5 returns true. A baseline still at
     * -1 never counts as an edit.
     */
    override val isEdited: Boolean
        get() {
            if ((mInitRotation != -1 && mInitRotation != selectedRotationId) ||
                    (mInitBackground != -1 && mInitBackground != selectedBackgroundId)) {
                return true
            }
            return false
        }

    override fun updateEnableStatus() {}

    /**
     * The layout id decides which fill routine runs, and any other layout gets only the listener.
     * The view is inflated without a parent because instantiateItem adds it to the pager itself.
     */
    private fun initSelector(
            layout: Int, selectorId: Int, listener: (Int, String?, String?, Boolean) -> Unit
    ): View {
        val context = mContext
        val inflater = LayoutInflater.from(context)
        val customizeTabView = inflater.inflate(layout, null, false)
        val selector = customizeTabView.findViewById<View>(selectorId) as StickerSelector
        selector.setOnItemClickListener(listener)
        if (layout == R.layout.sticker_customize_background) {
            initBGSelector(context, selector)
        } else if (layout == R.layout.sticker_customize_rotation) {
            initRotationSelector(context, selector)
        }
        return customizeTabView
    }

    /**
     * Walks the rotations map in its key order and casts each value to MetaInfo.
     */
    private fun initRotationSelector(context: Context, rotationSelector: StickerSelector) {
        val packageManager = DownloadPackageManager.instance
        val rotations = packageManager.rotations
        val resource = context.resources
        for (key in rotations.keys) {
            val meta = rotations[key] as DownloadPackageManager.MetaInfo
            val item = StickerSelector.Item()
            item.id = meta.id
            item.packageName = meta.packageName
            item.packageLicense = meta.packageLicense
            item.isDownload = meta.isDownload
            item.isAvailable = meta.isAvailable
            if (meta.isDownload) {
                item.iconResId = -1
                item.iconPath = meta.iconPath
                if (mNewPackageList.contains(meta.packageName)) {
                    item.isNewBadge = true
                }
                if (mNewUpdateList.contains(meta.packageName)) {
                    item.isUpdate = true
                }
            } else {
                // Built-in icons are found by drawable name, for example id 4 gives
                // "sticker_rotation_4". getIdentifier returns 0 when no such drawable exists.
                val iconName = String.format(Locale.US, "sticker_rotation_%d", meta.id)
                val iconResId = resource.getIdentifier(iconName, "drawable", context.packageName)
                item.iconResId = iconResId
                item.iconPath = ""
                item.isNewBadge = false
                item.isUpdate = false
            }
            rotationSelector.addItem(item)
        }
    }

    /**
     * Works the same way as initRotationSelector, but it also sets mIsBackgroundNew when a
     * downloaded background is marked new.
     */
    private fun initBGSelector(context: Context, bgSelector: StickerSelector) {
        val packageManager = DownloadPackageManager.instance
        val backgrounds = packageManager.backgrounds
        val resource = context.resources
        for (key in backgrounds.keys) {
            val meta = backgrounds[key] as DownloadPackageManager.MetaInfo
            val item = StickerSelector.Item()
            item.id = meta.id
            item.packageName = meta.packageName
            item.packageLicense = meta.packageLicense
            item.isDownload = meta.isDownload
            item.isAvailable = meta.isAvailable
            if (meta.isDownload) {
                item.iconResId = -1
                item.iconPath = meta.iconPath
                if (mNewPackageList.contains(meta.packageName)) {
                    item.isNewBadge = true
                    mIsBackgroundNew = true
                }
                if (mNewUpdateList.contains(meta.packageName)) {
                    item.isUpdate = true
                }
            } else {
                val iconName = String.format(Locale.US, "sticker_background_%d", meta.id)
                val iconResId = resource.getIdentifier(iconName, "drawable", context.packageName)
                item.iconResId = iconResId
                item.iconPath = ""
                item.isNewBadge = false
                item.isUpdate = false
            }
            bgSelector.addItem(item)
        }
    }

    /**
     * Only the rotation and background ids are used. The views are updated only if their pages
     * exist, while the baselines are taken from the first call regardless.
     */
    override fun setSelectorPosition(
            bodyId: Int, motionId: Int, backgroundId: Int, decorationId: Int, facerigId: Int, rotationId: Int
    ) {
        if (::mRotationSelectorContainer.isInitialized) {
            (mRotationSelectorContainer.findViewById<View>(R.id.rotationSelector) as StickerSelector).select(rotationId)
        }
        if (::mBgSelectorContainer.isInitialized) {
            (mBgSelectorContainer.findViewById<View>(R.id.backgroundSelector) as StickerSelector).select(backgroundId)
        }
        if (mInitRotation == -1) {
            mInitRotation = rotationId
        }
        if (mInitBackground == -1) {
            mInitBackground = backgroundId
        }
    }

    /**
     * Only position 1, the background page, scrolls. Because CUSTOMIZE_BACKGROUND_NEW shares tabId
     * 1, it is matched here too, and the rotation page does nothing.
     */
    override fun scrollNewItem(tabPosition: Int) {
        when (tabPosition) {
            CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId -> {
                if (::mBgSelectorContainer.isInitialized) {
                    (mBgSelectorContainer.findViewById<View>(R.id.backgroundSelector) as StickerSelector).scrollToNewItem()
                }
            }
        }
    }

    private fun downloadResources(
            packageName: String?, packageLicense: String?, tabId: Int, resourceId: Int, resourceName: String
    ) {
        // The context must be a StickerMainActivity, otherwise this cast throws
        // ClassCastException.
        val context = mContext as StickerMainActivity
        context.confirmDownload(packageName, packageLicense, tabId, resourceId, resourceName)
    }

    /**
     * Position 0 builds the rotation page and every other position builds the background page. The
     * matching field is reassigned on each call, so the getters read the most recently built view.
     */
    override fun instantiateItem(collection: ViewGroup, pos: Int): ViewGroup {
        if (pos == CustomizeStickerPagerInfo.CUSTOMIZE_ROTATION.tabId) {
            mRotationSelectorContainer = initSelector(
                    R.layout.sticker_customize_rotation, R.id.rotationSelector,
                    { id: Int, packageName: String?, packageLicense: String?, isAvailable: Boolean ->
                        val rotation = DownloadPackageManager.instance.getRotation(id)
                        // If the id has no entry, an empty name is passed on to the download
                        // request.
                        val name: String = rotation?.name ?: ""
                        // isAvailable true means the package is already present, so it is applied
                        // at once. Otherwise the activity is asked to confirm a download.
                        if (isAvailable) {
                            val context = mContext as StickerMainActivity
                            context.setRotationMode(id)
                        } else {
                            downloadResources(packageName, packageLicense, pos, id, name)
                        }
                    }
            )
        } else {
            mBgSelectorContainer = initSelector(
                    R.layout.sticker_customize_background, R.id.backgroundSelector,
                    { id: Int, packageName: String?, packageLicense: String?, isAvailable: Boolean ->
                        val background = DownloadPackageManager.instance.getBackground(id)
                        val name: String = background?.name ?: ""
                        if (isAvailable) {
                            // Available backgrounds go straight to KmyScan3d instead of through
                            // the activity.
                            KmyScan3d.set3dObjectBackgroundId(id)
                        } else {
                            // On the background page the item's badge is cleared before the
                            // download is confirmed; rotations keep theirs.
                            disappearNewBadge(mBgSelectorContainer, R.id.backgroundSelector, id)
                            downloadResources(packageName, packageLicense, pos, id, name)
                        }
                    }
            )
        }
        // The root view of each layout must be a ViewGroup for this cast to succeed.
        val container = (if (pos == CustomizeStickerPagerInfo.CUSTOMIZE_ROTATION.tabId) {
            mRotationSelectorContainer
        } else {
            mBgSelectorContainer
        }) as ViewGroup
        collection.addView(container)
        return container
    }

    /**
     * Only detaches the view. The lateinit field still points to it until the page is built again.
     */
    override fun destroyItem(collection: ViewGroup, pos: Int, v: Any) {
        collection.removeView(v as View)
    }

    override fun getCount(): Int {
        return getTabs().size
    }

    /**
     * instantiateItem returns the page view itself as the key, so identity is the right
     * comparison.
     */
    override fun isViewFromObject(v: View, o: Any): Boolean {
        return v === o
    }

    /**
     * Works as a toggle. When the lists are empty they are filled from packageList; otherwise both
     * are cleared and the argument is ignored. Example: [("a",true),("b",false)] gives new [a,b]
     * and update [a], and the next call empties both. Items already built keep their badges.
     */
    override fun setShowNewBadge(packageList: ArrayList<Tuple<String, Boolean>>) {
        if (mNewPackageList.isEmpty()) {
            for (packageInfo in packageList) {
                mNewPackageList.add(packageInfo.first())
                if (packageInfo.second()) {
                    mNewUpdateList.add(packageInfo.first())
                }
            }
        } else {
            mNewPackageList.clear()
            mNewUpdateList.clear()
        }
    }

    private fun disappearNewBadge(selectorContainer: View, selector: Int, resourceId: Int) {
        (selectorContainer.findViewById<View>(selector) as StickerSelector).disappearNewBadge(resourceId)
    }

    /**
     * tabId is the pager position of the tab, and iconId is the icon shown on it.
     */
    enum class CustomizeStickerPagerInfo constructor(override val tabId: Int, override val iconId: Int) : CustomizeStickerPagerInfoIf {
        CUSTOMIZE_ROTATION(0, R.drawable.sticker_ic_object), CUSTOMIZE_BACKGROUND(
                1, R.drawable.sticker_ic_background
        
        ),CUSTOMIZE_BACKGROUND_NEW(
                1, R.drawable.sticker_ic_background_new
                
        );
    }
}
