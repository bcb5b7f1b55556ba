/*
 * Hosts three ScanSelector lists (motion, body, facerig) inside one RelativeLayout, with three tab
 * buttons that switch which list is visible, and passes selection, badge, orientation, recording
 * and package-deletion calls on to all three lists. The call order matters: onFinishInflate binds
 * the lateinit selectors, setShowNewBadge fills the new-package lists, then initialize builds the
 * items from MotionManager and DownloadPackageManager and wires the tabs. createItem reads the
 * new-package lists while items are built, so badges set after initialize reach no existing item.
 * setOrientation and the isRecording setter both recompute the tab margins through setTabLayout.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerSelector
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager
import java.util.Locale

class StyleSelector(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private lateinit var bodySelector: ScanSelector
    private lateinit var motionSelector: ScanSelector
    private lateinit var facerigSelector: ScanSelector
    /**
     * Last value given to setOrientation. It starts at 0, which equals
     * Configuration.ORIENTATION_UNDEFINED, so until setOrientation runs, changing isRecording does
     * not lay the tabs out again.
     */
    private var mOrientation: Int = 0

    /**
     * Head id from the most recent select call, set back to 0 by reset, and returned by
     * getCurrentHeadId.
     */
    private var mHeadId: Int = 0

    /**
     * Package names that get a "new" badge, and the names among them that also get an update mark.
     * setShowNewBadge fills both lists and createItem reads them, but only for downloaded items.
     */
    private val mNewPackageList = ArrayList<String>()
    private val mNewUpdateList = ArrayList<String>()

    /**
     * Needs the selectors bound by onFinishInflate, or the lateinit access throws. Only the body
     * tab button is marked selected here. The lists keep whatever visibility the layout gives
     * them.
     */
    fun initialize() {
        initMotionSelector()
        initBodySelector()
        initFacerigSelector()

        Util.setPaddingForNavigationBar(this)
        // Besides switching lists, this puts back the plain motion icon, so the "new" icon set by
        // initMotionSelector goes away once the tab is opened.
        this.findViewById<TabButton>(R.id.motionTab).setOnClickListener {
            motionSelector.visibility = View.VISIBLE
            bodySelector.visibility = View.INVISIBLE
            facerigSelector.visibility = View.INVISIBLE
            this.findViewById<TabButton>(R.id.motionTab).selectTab()
            this.findViewById<TabButton>(R.id.bodyTab).unselectTab()
            this.findViewById<TabButton>(R.id.facerigTab).unselectTab()
            this.findViewById<TabButton>(R.id.motionTab)
                .setImageResource(R.drawable.miniatures_ic_motion)
            motionSelector.scrollToNewItem()
        }
        this.findViewById<TabButton>(R.id.bodyTab).setOnClickListener {
            clickBodyTab()
        }
        this.findViewById<TabButton>(R.id.facerigTab).setOnClickListener {
            clickFacerigTab()
        }

        this.findViewById<TabButton>(R.id.bodyTab).selectTab()
    }

    /**
     * The selectors are lateinit, so every method that uses them, the isRecording setter included,
     * throws if called before inflation finishes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        bodySelector = this.findViewById(R.id.bodySelector) as ScanSelector
        motionSelector = this.findViewById(R.id.motionSelector) as ScanSelector
        facerigSelector = this.findViewById(R.id.facerigSelector) as ScanSelector
    }

    fun setOnMotionItemClickListener(listener: (String, String, Int, Int, Int, Boolean) -> Unit) {
        motionSelector.setOnItemClickListener(listener)
    }

    fun setOnBodyItemClickListener(listener: (String, String, Int, Int, Int, Boolean) -> Unit) {
        bodySelector.setOnItemClickListener(listener)
    }

    fun setOnMotionItemLongClickListener(listener: (String) -> Unit) {
        motionSelector.setOnItemLongClickListener(listener)
    }

    fun setOnBodyItemLongClickListener(listener: (String) -> Unit) {
        bodySelector.setOnItemLongClickListener(listener)
    }

    fun setOnFacerigItemClickListener(listener: (String, String, Int, Int, Int, Boolean) -> Unit) {
        facerigSelector.setOnItemClickListener(listener)
    }

    fun setOnFacerigItemLongClickListener(listener: (String) -> Unit) {
        facerigSelector.setOnItemLongClickListener(listener)
    }

    fun show() {
        this.visibility = View.VISIBLE
    }

    fun hide() {
        this.visibility = View.INVISIBLE
    }

    /**
     * The facerig is passed by name and turned into an id through MotionManager. That id matches
     * the list only because initFacerigSelector renumbered the facerigs by their position.
     */
    fun selectItemAndMove(headId: Int, motionId: Int, bodyId: Int, facerigName: String) {
        mHeadId = headId
        motionSelector.selectItemAndMove(headId, motionId)
        bodySelector.selectItemAndMove(headId, bodyId)
        facerigSelector.selectItemAndMove(headId, MotionManager.instance.getFacerigIdFromName(facerigName))
    }

    fun selectMotionAndMove(headId: Int, motionId: Int){
        mHeadId = headId
        motionSelector.selectItemAndMove(headId, motionId)
    }

    fun selectBodyAndMove(headId: Int, bodyId: Int){
        mHeadId = headId
        bodySelector.selectItemAndMove(headId, bodyId)
    }

    fun selectFacerigAndMove(headId: Int, facerigName: String){
        mHeadId = headId
        facerigSelector.selectItemAndMove(headId, MotionManager.instance.getFacerigIdFromName(facerigName))
    }

    /**
     * Clears the stored head id and resets each of the three lists. Tab selection, badges and
     * orientation are left unchanged.
     */
    fun reset() {
        mHeadId = 0
        motionSelector.reset()
        bodySelector.reset()
        facerigSelector.reset()
    }

    /**
     * Turns each tab by Util.getAngle(orientation) and then places it. The position argument fixes
     * the order as body 0, motion 1 and facerig 2.
     */
    fun setOrientation(orientation: Int) {
        mOrientation = orientation
        bodySelector.setOrientation(orientation)
        motionSelector.setOrientation(orientation)
        facerigSelector.setOrientation(orientation)

        val angle = Util.getAngle(orientation).toFloat()
        this.findViewById<TabButton>(R.id.bodyTab).rotation = angle
        this.findViewById<TabButton>(R.id.motionTab).rotation = angle
        this.findViewById<TabButton>(R.id.facerigTab).rotation = angle

        setTabLayout(this.findViewById<TabButton>(R.id.bodyTab), orientation, 0)
        setTabLayout(this.findViewById<TabButton>(R.id.motionTab), orientation, 1)
        setTabLayout(this.findViewById<TabButton>(R.id.facerigTab), orientation, 2)
    }

    fun showFacerigTab(){
        val tab = this.findViewById<TabButton>(R.id.facerigTab)
        tab.visibility = View.VISIBLE
    }

    fun hideFacerigTab(){
        val tab = this.findViewById<TabButton>(R.id.facerigTab)
        tab.visibility = View.INVISIBLE
    }

    /**
     * The margins assume lp.width and lp.height are real pixel sizes. Example in portrait with
     * width 120, height 80 and tabRelativePos 200: rightMargin = 200 - 20 = 180, and position 1
     * gets bottomMargin = 120 + 20 = 140, so the tabs stack upward in steps of one tab width. In
     * any other orientation, position 2 gets leftMargin 240 and bottomMargin 200.
     */
    private fun setTabLayout(tab: TabButton, orientation: Int, position: Int) {
        val tabRelativePos = resources.getDimensionPixelSize(R.dimen.scan_selector_height) - resources.getDimensionPixelSize(R.dimen.scan_selector_tab_relative_position)
        val lp = tab.layoutParams as RelativeLayout.LayoutParams
        // ALIGN_PARENT_BOTTOM is added in both branches. Only the left or right rule is swapped,
        // and removing the opposite rule stops a tab from being anchored to both edges.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

            lp.rightMargin = tabRelativePos - (lp.width - lp.height) / 2
            lp.topMargin = 0
            lp.bottomMargin = position * lp.width + (lp.width - lp.height) / 2
            lp.leftMargin = 0

            // While recording, portrait tabs move further from the right edge by one
            // capture_button_size.
            if (isRecording) {
                lp.rightMargin += resources.getDimensionPixelSize(R.dimen.capture_button_size)
            }
        }
        else {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

            lp.bottomMargin = tabRelativePos
            lp.leftMargin = position * lp.width
            lp.rightMargin = 0
            lp.topMargin = 0
        }
        // Assigning layoutParams again is what makes the changed rules and margins take effect.
        tab.layoutParams = lp
    }

    /**
     * The setter forwards the flag to all three lists and then runs setOrientation again, so the
     * portrait recording offset in setTabLayout is added or removed at once.
     */
    var isRecording: Boolean = false
        set(value) {
            field = value
            bodySelector.setRecording(field)
            motionSelector.setRecording(field)
            facerigSelector.setRecording(field)
            if(mOrientation != Configuration.ORIENTATION_UNDEFINED) {
                setOrientation(mOrientation)
            }
        }

    /**
     * Each motion's built-in icon is found by name from its iconNumber, so iconNumber 3 gives
     * "miniatures_motion_3". The tab shows its "new" icon if at least one item came out badged.
     */
    fun initMotionSelector() {
        val motionList = MotionManager.instance.motions
        var hasNewBadge = false
        for (key in motionList.keys) {
            val motion = motionList[key]
            // A map value that is null or not a MetaInfo makes this cast throw.
            val meta = motion as DownloadPackageManager.MetaInfo
            val name: String = String.format(Locale.US, "miniatures_motion_%d", motion.iconNumber)
            val item = createItem(meta, name)
            if (item.isNewBadge) {
                hasNewBadge = true
            }
            motionSelector.addItem(item)
        }

        if (hasNewBadge) {
            this.findViewById<TabButton>(R.id.motionTab)
                .setImageResource(R.drawable.miniatures_ic_motion_new)
        } else {
            this.findViewById<TabButton>(R.id.motionTab)
                .setImageResource(R.drawable.miniatures_ic_motion)
        }
    }

    fun initBodySelector() {
        val bodyList = DownloadPackageManager.instance.bodies
        var hasNewBadge = false
        for (key in bodyList.keys) {
            val meta = bodyList[key] as DownloadPackageManager.MetaInfo
            // Body icons are named by meta.id, not by an icon number, so id 5 gives
            // "miniatures_body_5".
            val name = String.format(Locale.US, "miniatures_body_%d", meta.id)
            val item = createItem(meta, name)
            if (item.isNewBadge) {
                hasNewBadge = true
            }
            bodySelector.addItem(item)
        }

        if (hasNewBadge) {
            this.findViewById<TabButton>(R.id.bodyTab)
                .setImageResource(R.drawable.miniatures_ic_body_new)
        } else {
            this.findViewById<TabButton>(R.id.bodyTab).setImageResource(R.drawable.miniatures_ic_body)
        }
    }

    /**
     * Icon names use the lowercased facerig name, so a name "Smile" gives
     * "miniatures_facerig_smile".
     */
    fun initFacerigSelector() {
        val facerigList = MotionManager.instance.facerigs
        var hasNewBadge = false
        var i = 0
        for (key in facerigList.keys) {
            val facerig = facerigList[key]
            val meta = facerig as DownloadPackageManager.MetaInfo
            val name: String = String.format(Locale.US, "miniatures_facerig_%s", facerig!!.name.lowercase())
            val item: StickerSelector.Item = createItem(meta, name)
            if (item.isNewBadge) {
                hasNewBadge = true
            }
            // Facerig ids are renumbered by their position in the list
            item.id = i
            // createItem has already copied the original id, so both the item and the facerig
            // object are overwritten with the position i. The ids become 0 to n-1 in the map's key
            // order, and getFacerigIdFromName and getFacerigNameFromId depend on that numbering.
            facerig!!.id = i
            facerigSelector.addItem(item)
            ++i
        }

        if(hasNewBadge) {
            this.findViewById<TabButton>(R.id.facerigTab).setImageResource(R.drawable.miniatures_ic_facerig_new)
        }
        else {
            this.findViewById<TabButton>(R.id.facerigTab).setImageResource(R.drawable.miniatures_ic_facerig)
        }
    }

    /**
     * Downloaded items take their icon from iconPath with iconResId -1, and get badge and update
     * flags if their package is in the lists. Built-in items look up a drawable by name, where
     * getIdentifier returns 0 if none exists, and are never badged or marked for update.
     */
    private fun createItem(metaInfo: DownloadPackageManager.MetaInfo, resourceString: String) : StickerSelector.Item {
        val item = StickerSelector.Item()
        item.id = metaInfo.id
        item.packageName = metaInfo.packageName
        item.packageLicense = metaInfo.packageLicense
        item.isDownload = metaInfo.isDownload
        item.isAvailable = metaInfo.isAvailable

        if(item.isDownload) {
            item.iconResId = -1
            item.iconPath = metaInfo.iconPath
            if(mNewPackageList.contains(metaInfo.packageName)) {
                item.isNewBadge = true
            }
            if(mNewUpdateList.contains(metaInfo.packageName)) {
                item.isUpdate = true
            }
        }
        else {
            item.iconResId = this.resources.getIdentifier(resourceString, "drawable", context.packageName)
            item.iconPath = ""
            item.isNewBadge = false
            item.isUpdate = false
        }
        return item
    }

    /**
     * Acts as a toggle. If the lists are empty they are filled from packageList, where first() is
     * the package name and second() marks an update. Otherwise both lists are cleared and the
     * argument is ignored, so two calls in a row leave them empty.
     */
    fun setShowNewBadge(packageList: ArrayList<Tuple<String, Boolean>>) {
        if(mNewPackageList.isEmpty()) {
            for (item in packageList) {
                mNewPackageList.add(item.first())
                if (item.second()) {
                    mNewUpdateList.add(item.first())
                }
            }
        }
        else {
            mNewPackageList.clear()
            mNewUpdateList.clear()
        }
    }

    /**
     * Clears the "new" badge of one item in the motion list. The badge icon on the motion tab is
     * not changed here.
     */
    fun disappearMotionNewBadge(itemId: Int) {
        motionSelector.disappearNewBadge(itemId)
    }

    fun disappearBodyNewBadge(itemId: Int) {
        bodySelector.disappearNewBadge(itemId)
    }

    fun disappearFacerigNewBadge(itemId: Int) {
        facerigSelector.disappearNewBadge(itemId)
    }

    fun getCurrentHeadId(): Int {
        return  mHeadId
    }

    fun getSelectedMotionId() : Int {
        return motionSelector.selectedItemId
    }

    fun getSelectedBodyId() : Int {
        return bodySelector.selectedItemId
    }

    /**
     * Turns the selected facerig id back into a name. This only works with the position-based ids
     * from initFacerigSelector.
     */
    fun getSelectedFacerigName() : String {
        return MotionManager.instance.getFacerigNameFromId(facerigSelector.selectedItemId)
    }

    /**
     * Passes the deletion to every list, since one package may hold motions, bodies and facerigs
     * alike.
     */
    fun deletePackage(packageName: String, isExpired: Boolean) {
        motionSelector.deletePackage(packageName, isExpired)
        bodySelector.deletePackage(packageName, isExpired)
        facerigSelector.deletePackage(packageName, isExpired)
    }

    /**
     * Checks motion, then body, then facerig, and scrolls only the first visible list. If no list
     * is visible, nothing happens.
     */
    fun scrollToNewItem() {
        if(motionSelector.visibility == View.VISIBLE) {
            motionSelector.scrollToNewItem()
        }
        else if(bodySelector.visibility == View.VISIBLE) {
            bodySelector.scrollToNewItem()
        }
        else if(facerigSelector .visibility == View.VISIBLE) {
            facerigSelector.scrollToNewItem()
        }
    }

    /**
     * Besides switching lists, this puts back the plain body icon, which clears the "new" icon set
     * by initBodySelector.
     */
    fun clickBodyTab(){
        motionSelector.visibility = View.INVISIBLE
        bodySelector.visibility = View.VISIBLE
        facerigSelector.visibility = View.INVISIBLE
        this.findViewById<TabButton>(R.id.motionTab).unselectTab()
        this.findViewById<TabButton>(R.id.bodyTab).selectTab()
        this.findViewById<TabButton>(R.id.facerigTab).unselectTab()
        this.findViewById<TabButton>(R.id.bodyTab).setImageResource(R.drawable.miniatures_ic_body)
        bodySelector.scrollToNewItem()
    }

    /**
     * Works like clickBodyTab for the facerig list, and clears the facerig tab's "new" icon the
     * same way.
     */
    fun clickFacerigTab(){
        motionSelector.visibility = View.INVISIBLE
        bodySelector.visibility = View.INVISIBLE
        facerigSelector.visibility = View.VISIBLE
        this.findViewById<TabButton>(R.id.motionTab).unselectTab()
        this.findViewById<TabButton>(R.id.bodyTab).unselectTab()
        this.findViewById<TabButton>(R.id.facerigTab).selectTab()
        this.findViewById<TabButton>(R.id.facerigTab).setImageResource(R.drawable.miniatures_ic_facerig)
        facerigSelector.scrollToNewItem()
    }

    /**
     * Reads the tab button's own selected state, not which list is visible.
     */
    fun isSelectedFacerigTab(): Boolean{
        return this.findViewById<TabButton>(R.id.facerigTab).isSelectedTab()
    }

    /**
     * Everything is enabled first, so a facerig missing from disableList becomes enabled again
     * even if an earlier call disabled it.
     */
    fun updateFacerigEnableStatus(disableList: List<Int>){
        facerigSelector.setAllEnable()
        facerigSelector.setDisable(disableList)
    }
}
