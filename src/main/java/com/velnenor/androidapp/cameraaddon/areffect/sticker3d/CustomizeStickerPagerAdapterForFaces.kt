/*
 * Builds the pages of a swipeable tab pager that customizes a 3D sticker. The pages are body,
 * motion, facerig (only when isGltf is true), decoration and background. Each page inflates a
 * layout holding a StickerSelector, filled from DownloadPackageManager or MotionManager entries.
 * Tapping an available item sends the choice to KmyScan3d. Tapping an unavailable item clears its
 * badge and asks StickerMainActivity to confirm a download. setShowNewBadge must run before pages
 * are created for badges to appear, and the "new" tab icons in getTabs reflect only pages already
 * filled. setSelectorPosition records the first non -1 ids that isEdited compares against.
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
import java.io.File
import java.util.Locale

/**
 * Class provides how to customize sticker
 */
class CustomizeStickerPagerAdapterForFaces(private val mContext: Context, private val isGltf: Boolean) : CustomizeStickerPagerAdapter() {

    /**
     * Tab descriptor pairing a tab id, which is also its slot in tabIdList and getTabs order, with
     * the icon drawn on the tab button.
     */
    enum class CustomizeStickerPagerInfo (
            override val tabId: Int //Tab id
            , override val iconId: Int //Tab button icon
    ) : CustomizeStickerPagerAdapter.CustomizeStickerPagerInfoIf {

        /**
         * Each _NEW constant shares its tab id with the plain one. Comparing against the plain
         * constant's tabId therefore also covers the _NEW variant.
         */
        CUSTOMIZE_BODY(0, R.drawable.sticker_ic_body)
        , CUSTOMIZE_MOTION(1, R.drawable.sticker_ic_motion)
        , CUSTOMIZE_FACERIG(2, R.drawable.sticker_ic_facerig)
        , CUSTOMIZE_DECORATION(3, R.drawable.sticker_ic_decoration)
        , CUSTOMIZE_BACKGROUND(4, R.drawable.sticker_ic_background)
        , CUSTOMIZE_BODY_NEW(0, R.drawable.sticker_ic_body_new)
        , CUSTOMIZE_MOTION_NEW(1, R.drawable.sticker_ic_motion_new)
        , CUSTOMIZE_FACERIG_NEW(2, R.drawable.sticker_ic_facerig_new)
        , CUSTOMIZE_DECORATION_NEW(3, R.drawable.sticker_ic_decoration_new)
        , CUSTOMIZE_BACKGROUND_NEW(4, R.drawable.sticker_ic_background_new);
    }

    /**
     * Returns tabs in the same order as tabIdList: body, motion, optional facerig, decoration,
     * background, so 5 tabs with glTF and 4 without. A _NEW icon is picked only if the matching
     * init*Selector already found a badged item, so call this after the pages are instantiated to
     * see current badges.
     */
    override fun getTabs() : Array<CustomizeStickerPagerInfoIf>
    {
        val tabs = mutableListOf<CustomizeStickerPagerInfoIf>(
                if (mIsBodyNew) CustomizeStickerPagerInfo.CUSTOMIZE_BODY_NEW else CustomizeStickerPagerInfo.CUSTOMIZE_BODY
                , if (mIsMotionNew) CustomizeStickerPagerInfo.CUSTOMIZE_MOTION_NEW else CustomizeStickerPagerInfo.CUSTOMIZE_MOTION
        )

        // Facerig is only offered for glTF stickers, matching the filter applied to tabIdList in
        // init.
        if (isGltf) {
            tabs.add(
                    if (mIsFacerigNew) CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG_NEW else CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG
            )
        }

        tabs.add(
                if (mIsDecorationNew) CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION_NEW else CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION
        )
        tabs.add(
                if (mIsBackgroundNew) CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND_NEW else CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND
        )
        return tabs.toTypedArray()
    }

    /* get selected id in each tab */
    override val selectedBodyId: Int
        get() = if (this::mBodySelectorContainer.isInitialized) {
            // Each selected*Id getter returns -1 until instantiateItem has created that page,
            // because the lateinit container is unset before then.
            mBodySelectorContainer.findViewById<StickerSelector>(R.id.bodySelector).selectedItemId
        } else -1

    override val selectedMotionId: Int
        get() = if (this::mMotionSelectorContainer.isInitialized) {
            mMotionSelectorContainer.findViewById<StickerSelector>(R.id.motionSelector).selectedItemId
        } else -1

    /**
     * Rotation has no tab in this adapter, so this is always -1.
     */
    override val selectedRotationId: Int
        get() = -1

    override val selectedBackgroundId: Int
        get() = if (this::mBgSelectorContainer.isInitialized) {
            mBgSelectorContainer.findViewById<StickerSelector>(R.id.backgroundSelector).selectedItemId
        } else -1

    override val selectedDecorationId: Int
        get() = if (this::mDecorationSelectorContainer.isInitialized) {
            mDecorationSelectorContainer.findViewById<StickerSelector>(R.id.decorationSelector).selectedItemId
        } else -1

    override val selectedFacerigId: Int
        get() = if (this::mFacerigSelectorContainer.isInitialized) {
            mFacerigSelectorContainer.findViewById<StickerSelector>(R.id.facerigSelector).selectedItemId
        } else -1

    /**
     * A category whose initial id is still -1 counts as unchanged whatever is selected. Facerig
     * has no such exemption and is compared directly. Example: mInitMotion=3 and the motion
     * selector now reports 5 gives true; all initial ids -1 with the facerig page never created
     * gives -1 == -1, so false.
     */
    override val isEdited: Boolean
        get() {
            if (mInitMotion == -1 || mInitMotion == selectedMotionId) {
                if (mInitBody == -1 || mInitBody == selectedBodyId) {
                    if (mInitDecoration == -1 || mInitDecoration == selectedDecorationId) {
                        if (mInitFacerig == selectedFacerigId) {
                            if (mInitBackground == -1 || mInitBackground == selectedBackgroundId) {
                                return false
                            }
                        }
                    }
                }
            }
            return true
        }

    companion object {
        /**
         * Upper bound of the inclusive id range walked in init.
         */
        const val MAX_TAB_SIZE = 5
        /**
         * Prepended to drawable names for built-in icons and to file names of downloaded icons.
         */
        const val STICKER_PREFIX = "sticker_"
    }

    /**
     * The five containers hold each tab's inflated page. They stay assigned after destroyItem, so
     * selector reads still reach the last inflated view.
     */
    private lateinit var mBodySelectorContainer: View
    private lateinit var mMotionSelectorContainer: View
    private lateinit var mDecorationSelectorContainer: View
    private lateinit var mFacerigSelectorContainer: View
    private lateinit var mBgSelectorContainer: View
    /**
     * Set by the matching init*Selector when any item carries a new badge; getTabs uses them to
     * choose the _NEW icon.
     */
    private var mIsBodyNew = false
    private var mIsMotionNew = false
    private var mIsDecorationNew = false
    private var mIsFacerigNew = false
    private var mIsBackgroundNew = false
    /**
     * Initial selection per category, -1 meaning not yet recorded; filled by setSelectorPosition
     * or setFacerigSelectorPosition and read by isEdited.
     */
    private var mInitMotion = -1
    private var mInitBody = -1
    private var mInitDecoration = -1
    private var mInitFacerig = -1
    private var mInitBackground = -1

    /**
     * Package names flagged by setShowNewBadge; the second list holds only those whose flag marked
     * an update.
     */
    private var mNewPackageList = ArrayList<String>()
    private var mNewUpdateList = ArrayList<String>()

    /**
     * Maps pager position to tab id; getTabId and instantiateItem index it by position.
     */
    private val tabIdList: ArrayList<Int> = ArrayList()
    /**
     * Stays false until updateEnableStatus has applied the facerig enable states; facerig pages
     * built before then start invisible.
     */
    private var mIsFacerigLoaded = false // To check display flag

    init
    {
        // The range is inclusive, so ids 0 through 5 are walked. Without glTF, id 2 is skipped and
        // the list is 0,1,3,4,5, so position 2 maps to decoration (id 3).
        for (i in 0..MAX_TAB_SIZE){
            if (isGltf || i != CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG.tabId)
                tabIdList.add(i)
        }
        mIsFacerigLoaded = false
    }

    /**
     * Inflates the page without attaching it (instantiateItem adds it), wires the click listener
     * to the selector found by containerId, and dispatches on layoutId to the filler for that
     * category. A layoutId not in the when list gets a listener but no items.
     */
    private fun initSelector(layoutId: Int,
                             containerId: Int,
                             listener: (id: Int, packageName: String?, license: String?, isAvailable: Boolean) -> Unit): View
    {
        val view = LayoutInflater.from(mContext).inflate(layoutId, null, false)

        // InitSelector
        val selector = view.findViewById<StickerSelector>(containerId)
        selector.setOnItemClickListener(listener)
        when (layoutId)
        {
            R.layout.sticker_customize_background -> initBGSelector(mContext, selector)
            R.layout.sticker_customize_body -> initBodySelector(mContext, selector)
            R.layout.sticker_customize_decoration -> initDecorationSelector(mContext, selector)
            R.layout.sticker_customize_facerig -> initFacerigSelector(mContext, selector)
            R.layout.sticker_customize_motion -> initMotionSelector(mContext, selector)
        }
        return view
    }

    /**
     * Resets the body new-flag and adds one item per downloaded body. Built-in icons resolve to
     * drawables named like "sticker_body_7" for body id 7.
     */
    private fun initBodySelector(context: Context, bodySelector: StickerSelector)
    {
        mIsBodyNew = false
        val list = DownloadPackageManager.instance.bodies.keys
        for (id in list)
        {
            // The value is force-unwrapped; a key with a null entry would throw here.
            val body = DownloadPackageManager.instance.bodies.get(id)
            val iconName = String.format(Locale.US, STICKER_PREFIX + "body_%d", body!!.id)
            val item = createStickerSelectorItem(context, body, iconName)
            if (item.isNewBadge) {
                mIsBodyNew = true
            }
            bodySelector.addItem(item)
        }
    }

    /**
     * Inserts the prefix before the last path segment, e.g. "/a/b/icon.png" becomes
     * "/a/b/sticker_icon.png". With no separator, lastIndexOf gives -1, delimIndex becomes 0, and
     * "icon.png" becomes "sticker_icon.png".
     */
    private fun String.appendStickerPrefix(): String {
        val delimIndex = this.lastIndexOf(File.separator) + 1
        return this.substring(0, delimIndex) + STICKER_PREFIX + this.substring(delimIndex)
    }

    private fun initMotionSelector(context: Context, motionSelector: StickerSelector)
    {
        mIsMotionNew = false
        val list = MotionManager.instance.motions.keys
        for (id in list)
        {
            val motion = MotionManager.instance.motions.get(id)
            // Motion icon names use iconNumber rather than the motion id, so several motions can
            // share one drawable.
            val iconName = String.format(Locale.US, STICKER_PREFIX + "motion_%d", motion!!.iconNumber)
            val item = createStickerSelectorItem(context, motion, iconName)
            if (item.isNewBadge) {
                mIsMotionNew = true
            }
            motionSelector.addItem(item)
        }
    }

    /**
     * Same pattern as the body filler, using the background map and "sticker_background_<id>"
     * names.
     */
    private fun initBGSelector(context: Context, bgSelector: StickerSelector)
    {
        mIsBackgroundNew = false
        val list = DownloadPackageManager.instance.backgrounds.keys
        for (id in list)
        {
            val background = DownloadPackageManager.instance.backgrounds.get(id)
            val iconName = String.format(Locale.US, STICKER_PREFIX + "background_%d", background!!.id)
            val item = createStickerSelectorItem(context, background, iconName)
            if (item.isNewBadge) {
                mIsBackgroundNew = true
            }
            bgSelector.addItem(item)
        }
    }

    /**
     * Same pattern, using MotionManager decorations and "sticker_decoration_<id>" names.
     */
    private fun initDecorationSelector(context: Context, decorationSelector: StickerSelector)
    {
        mIsDecorationNew = false
        val list = MotionManager.instance.decorations.keys
        for (id in list)
        {
            val deco = MotionManager.instance.decorations.get(id)
            val iconName = String.format(Locale.US, STICKER_PREFIX + "decoration_%d", deco!!.id)
            val item = createStickerSelectorItem(context, deco, iconName)
            if (item.isNewBadge) {
                mIsDecorationNew = true
            }
            decorationSelector.addItem(item)
        }
    }

    /**
     * Fills the facerig selector but keeps it invisible until updateEnableStatus has run, so items
     * that should be disabled are never shown enabled.
     */
    private fun initFacerigSelector(context: Context, facerigSelector: StickerSelector)
    {
        mIsFacerigNew = false
        if (mIsFacerigLoaded == false) {
            facerigSelector.visibility = View.INVISIBLE
        }
        val list = MotionManager.instance.facerigs.keys
        var index = 0
        for (id in list)
        {
            val facerig = MotionManager.instance.facerigs.get(id)
            // Icon name uses the lowercased facerig name; a null name throws here.
            val iconName = String.format(Locale.US, STICKER_PREFIX + "facerig_%s", facerig!!.name!!.lowercase())
            val item = createStickerSelectorItem(context, facerig, iconName)
            if (item.isNewBadge) {
                mIsFacerigNew = true
            }
            // Both the item and the shared facerig entry are renumbered to the iteration index, so
            // facerig ids are positional (0, 1, 2…). This rewrites the id inside MotionManager's
            // map for any other reader.
            item.id = index
            facerig.id = index
            facerigSelector.addItem(item)
            index++
        }
    }

    /**
     * Copies identity and availability from meta. Downloaded packages show a file icon and may get
     * new or update badges from the setShowNewBadge lists. Built-in items use a drawable looked up
     * by resourceString and never carry badges.
     */
    private fun createStickerSelectorItem(context: Context, meta: DownloadPackageManager.MetaInfo, resourceString: String): StickerSelector.Item
    {
        val item = StickerSelector.Item()
        val resources = context.resources
        item.id = meta.id
        item.packageName = meta.packageName
        item.packageLicense = meta.packageLicense
        item.isDownload = meta.isDownload
        item.isAvailable = meta.isAvailable
        if (meta.isDownload) {
            item.iconResId = -1
            val iconPath = meta.iconPath.appendStickerPrefix()
            // Falls back to the unprefixed path when the sticker_-prefixed file is absent.
            if (!File(iconPath).exists()) {
                item.iconPath = meta.iconPath
            } else {
                item.iconPath = iconPath
            }
            if (mNewPackageList.contains(meta.packageName)) {
                item.isNewBadge = true
            }
            if (mNewUpdateList.contains(meta.packageName)) {
                item.isUpdate = true
            }
        }
        else {
            // getIdentifier returns 0 when no drawable has that name.
            val identifier = resources.getIdentifier(resourceString, "drawable", context.packageName)
            item.iconResId = identifier
            item.iconPath = ""
            item.isNewBadge = false
            item.isUpdate = false
        }
        return item
    }

    /* set selector position */
    override fun setSelectorPosition(bodyId: Int, motionId: Int, backgroundId: Int, decorationId: Int,
                            facerigId: Int, rotationId: Int) {

        // Pages not yet instantiated are skipped; their initial ids are still recorded below.
        if (this::mBodySelectorContainer.isInitialized) {
            mBodySelectorContainer.findViewById<StickerSelector>(R.id.bodySelector).select(bodyId)
        }
        if (this::mMotionSelectorContainer.isInitialized) {
            mMotionSelectorContainer.findViewById<StickerSelector>(R.id.motionSelector).select(motionId)
        }
        if (this::mBgSelectorContainer.isInitialized) {
            mBgSelectorContainer.findViewById<StickerSelector>(R.id.backgroundSelector).select(backgroundId)
        }
        if (this::mDecorationSelectorContainer.isInitialized) {
            mDecorationSelectorContainer.findViewById<StickerSelector>(R.id.decorationSelector).select(decorationId)
        }
        if (this::mFacerigSelectorContainer.isInitialized) {
            mFacerigSelectorContainer.findViewById<StickerSelector>(R.id.facerigSelector).select(facerigId)
        }

        // Initial ids are recorded only while still -1, so the first call with a real id wins and
        // later calls do not move the baseline. A -1 argument leaves the slot open for a later
        // call.
        if (mInitMotion == -1)
            mInitMotion = motionId
        if (mInitBody == -1)
            mInitBody = bodyId
        if (mInitDecoration == -1)
            mInitDecoration = decorationId
        if (mInitFacerig == -1)
            mInitFacerig = facerigId
        if (mInitBackground == -1)
            mInitBackground = backgroundId
    }

    /**
     * Moves the facerig selector to the id mapped from the name. Unlike setSelectorPosition, a
     * non-empty name always overwrites the facerig baseline.
     */
    fun setFacerigSelectorPosition(facerigName: String) {
        if (this::mFacerigSelectorContainer.isInitialized) {
            mFacerigSelectorContainer.findViewById<StickerSelector>(R.id.facerigSelector).select(MotionManager.instance.getFacerigIdFromName(facerigName))
        }
        if (facerigName.isNotEmpty()) {
            mInitFacerig = MotionManager.instance.getFacerigIdFromName(facerigName)
        }
    }

    /**
     * Matches the argument against each tab's id, not against tabIdList positions, and scrolls
     * that selector to its new item when its page exists.
     */
    override fun scrollNewItem(tabPosition: Int) {
        if (tabPosition == CustomizeStickerPagerInfo.CUSTOMIZE_BODY.tabId) {
            if (this::mBodySelectorContainer.isInitialized) {
                mBodySelectorContainer.findViewById<StickerSelector>(R.id.bodySelector).scrollToNewItem()
            }
        }
        else if (tabPosition == CustomizeStickerPagerInfo.CUSTOMIZE_MOTION.tabId) {
            if (this::mMotionSelectorContainer.isInitialized) {
                mMotionSelectorContainer.findViewById<StickerSelector>(R.id.motionSelector).scrollToNewItem()
            }
        }
        else if (tabPosition == CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId) {
            if (this::mBgSelectorContainer.isInitialized) {
                mBgSelectorContainer.findViewById<StickerSelector>(R.id.backgroundSelector).scrollToNewItem()
            }
        }
        else if (tabPosition == CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION.tabId) {
            if (this::mDecorationSelectorContainer.isInitialized) {
                mDecorationSelectorContainer.findViewById<StickerSelector>(R.id.decorationSelector).scrollToNewItem()
            }
        }
        else if (tabPosition == CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG.tabId) {
            if (this::mFacerigSelectorContainer.isInitialized) {
                mFacerigSelectorContainer.findViewById<StickerSelector>(R.id.facerigSelector).scrollToNewItem()
            }
        }
    }

    /**
     * Download package
     *
     * @param packageName    Package name (file name)
     * @param packageLicense Package license (file name)
     * @param tabPosition    In which tab the download will be conducted
     * @param resourceId     Selector item id in the tab
     * @param itemName       Selector item name
     */
    private fun downloadResources(packageName: String?, packageLicense: String?, tabPosition: Int, resourceId: Int, itemName: String) {
        (mContext as StickerMainActivity).confirmDownload(packageName, packageLicense, tabPosition, resourceId, itemName)
    }

    /* To fragment tab page */
    override fun instantiateItem(collection: ViewGroup, pos: Int): ViewGroup {
        // Resolves the pager position to a tab id; each branch inflates that category, stores its
        // container for the getters, and installs a click handler.
        val tabId = tabIdList[pos]
        val v: ViewGroup
        if (tabId == CustomizeStickerPagerInfo.CUSTOMIZE_BODY.tabId) {
            mBodySelectorContainer = initSelector(R.layout.sticker_customize_body, R.id.bodySelector) {
                id, packageName, packageLicense, isAvailable ->
                val body = DownloadPackageManager.instance.getBody(id)
                val itemName = body?.name ?: ""

                if (isAvailable) {
                    // Available item: applied directly to the 3D object. Otherwise the badge is
                    // cleared before the download prompt, passing the pager position as the tab.
                    KmyScan3d.set3dObjectBodyId(0, id)
                } else {
                    disappearNewBadge(mBodySelectorContainer, R.id.bodySelector, id)
                    // downloadResources casts mContext to StickerMainActivity, so the adapter must
                    // be built with that activity or this throws ClassCastException.
                    downloadResources(packageName, packageLicense, pos, id, itemName)
                }
            }
            v = mBodySelectorContainer as ViewGroup
        }
        else if (tabId == CustomizeStickerPagerInfo.CUSTOMIZE_MOTION.tabId) {
            mMotionSelectorContainer = initSelector(R.layout.sticker_customize_motion, R.id.motionSelector) {
                id, packageName, packageLicense, isAvailable ->
                val motion = MotionManager.instance.getMotion(id)
                val itemName = motion?.name ?: ""

                if (isAvailable) {
                    // Besides switching the motion, tells the activity which motion is now the
                    // starting one.
                    KmyScan3d.onClickMotionSelector(0, id)
                    (mContext as StickerMainActivity).setInitialMotionPosition(id)
                } else {
                    disappearNewBadge(mMotionSelectorContainer, R.id.motionSelector, id)
                    downloadResources(packageName, packageLicense, pos, id, itemName)
                }
            }
            v = mMotionSelectorContainer as ViewGroup
        }
        else if (tabId == CustomizeStickerPagerInfo.CUSTOMIZE_BACKGROUND.tabId) {
            mBgSelectorContainer = initSelector(R.layout.sticker_customize_background, R.id.backgroundSelector) {
                id, packageName, packageLicense, isAvailable ->
                val background = DownloadPackageManager.instance.getBackground(id)
                val itemName = background?.name ?: ""

                if (isAvailable) {
                    KmyScan3d.set3dObjectBackgroundId(id)
                } else {
                    disappearNewBadge(mBgSelectorContainer, R.id.backgroundSelector, id)
                    downloadResources(packageName, packageLicense, pos, id, itemName)
                }
            }
            v = mBgSelectorContainer as ViewGroup
        }
        else if (tabId == CustomizeStickerPagerInfo.CUSTOMIZE_DECORATION.tabId) {
            mDecorationSelectorContainer = initSelector(R.layout.sticker_customize_decoration, R.id.decorationSelector) {
                id, packageName, packageLicense, isAvailable ->
                val deco = MotionManager.instance.getDecoration(id)
                val itemName = deco?.name ?: ""

                if (isAvailable) {
                    KmyScan3d.set3dObjectDecorationId(id)
                } else {
                    disappearNewBadge(mDecorationSelectorContainer, R.id.decorationSelector, id)
                    downloadResources(packageName, packageLicense, pos, id, itemName)
                }
            }
            v = mDecorationSelectorContainer as ViewGroup
        }
        else {
            // Facerig
            mFacerigSelectorContainer = initSelector(R.layout.sticker_customize_facerig, R.id.facerigSelector) {
                // Any tab id not matched above lands here, including facerig id 2. The facerig's
                // name, looked up from its positional id, is used both for KmyScan3d and as the
                // download item name.
                id, packageName, packageLicense, isAvailable ->
                val facerig = MotionManager.instance.getFacerigNameFromId(id)
                if (isAvailable) {
                    KmyScan3d.set3dObjectFacerigName(0, facerig)
                } else {
                    disappearNewBadge(mFacerigSelectorContainer, R.id.facerigSelector, id)
                    downloadResources(packageName, packageLicense, pos, id, facerig)
                }
            }
            v = mFacerigSelectorContainer as ViewGroup
        }
        // The page view itself is the key object returned, which isViewFromObject relies on.
        collection.addView(v)
        return v
    }

    /**
     * Removes only the view; the container fields keep referring to it.
     */
    override fun destroyItem(collection: ViewGroup, pos: Int, v: Any) {
        collection.removeView(v as View)
    }

    /**
     * Derived from getTabs, so it is 5 with glTF and 4 without, always smaller than tabIdList.
     */
    override fun getCount(): Int {
        return getTabs().size
    }

    /**
     * Identity comparison works because instantiateItem returns the page view as its key.
     */
    override fun isViewFromObject(v: View, o: Any): Boolean {
        return v === o
    }

    /**
     * Acts as a toggle: with empty lists it records every package name, plus those with a true
     * second element as updates. With lists already filled it clears both and ignores the
     * argument. Items built afterwards read these lists in createStickerSelectorItem.
     */
    override fun setShowNewBadge(packageList: ArrayList<Tuple<String, Boolean>>) {
        if (mNewPackageList.isEmpty()) {
            for (p in packageList) {
                mNewPackageList.add(p.first())
                if (p.second()) {
                    mNewUpdateList.add(p.first())
                }
            }
        } else {
            mNewPackageList.clear()
            mNewUpdateList.clear()
        }
    }

    /**
     * Returns -1 for positions past the list; a negative position still throws from the list
     * access.
     */
    fun getTabId(position: Int): Int {
        if (position < tabIdList.size) {
            return tabIdList[position]
        } else {
            return -1
        }
    }

    fun containTab(tabId: Int): Boolean {
        return tabIdList.contains(tabId)
    }

    /**
     * Clears the new badge on the item with resourceId in the selector viewId inside view.
     */
    private fun disappearNewBadge(view: View, viewId: Int, resourceId: Int) {
        view.findViewById<StickerSelector>(viewId).disappearNewBadge(resourceId)
    }

    /**
     * Does nothing until the facerig page exists. Then it enables all items, disables the ids
     * MotionManager reports, marks facerigs loaded so pages built later stay visible, and reveals
     * the selector.
     */
    override fun updateEnableStatus() {
        if (!this::mFacerigSelectorContainer.isInitialized) {
            return
        }
        val facerigSelector = mFacerigSelectorContainer.findViewById<StickerSelector>(R.id.facerigSelector)
        val facerigIdList = MotionManager.instance.getDisableFacerigIdList(0)

        facerigSelector.setAllEnable()
        facerigSelector.setDisable(facerigIdList)
        mIsFacerigLoaded = true
        facerigSelector.visibility = View.VISIBLE
    }
}
