/*
 * A scrollable strip of scan items that the user taps to pick one, kept in one horizontal
 * LinearLayout that moves between a horizontal scroll view in landscape and a vertical scroll view
 * in portrait. Each item view carries its state in a ViewHolder tag. Click, long-click, enable,
 * delete and badge calls all find items by reading that tag. On each orientation switch the
 * children are reversed, re-rotated and re-parented, and the scroll offset measured from the far
 * end is carried over. Scroll calls are posted so that they run after layout has given the views
 * their sizes.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerSelector

class ScanSelector(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private val mInflater: LayoutInflater
    private val mLinearLayout: LinearLayout
    private lateinit var mHorizontal: HorizontalScrollView
    private lateinit var mVertical: ScrollView
    /**
     * headId is whatever selectItemAndMove last stored, or -1 before that. previousScanId is the
     * id of the item selected before the click, so it equals scanId when the same item is tapped
     * again.
     */
    private var mOnItemClickListener: ((packageId: String, packageLicense: String, headId: Int, scanId: Int, previousScanId: Int, isAvailable: Boolean) -> Unit)? = null
    private var mOnItemLongClickListener: ((packageId: String) -> Unit)? = null
    /**
     * Set to the first item added and then to each clicked view. The click handler dereferences it
     * with !!, which works because a click can only come from an added item.
     */
    private var mSelectedView: View? = null
    private var mSelectedHeadId: Int = UNSELECTED_HEAD_ID

    /**
     * Returns -1 only while no item has ever been added.
     */
    val selectedItemId: Int
        get() = if (mSelectedView != null) (mSelectedView!!.tag as ViewHolder).itemId else -1

    /**
     * Stored as the tag of every item view, so every child of mLinearLayout can be cast back to
     * it. isEnable gates both click handlers.
     */
    private class ViewHolder {
        internal var itemId: Int = 0
        internal var packageName: String = ""
        internal var packageLicense: String = ""
        var angle: Int = 0
        internal var isDownload: Boolean = false
        internal var isNewBadge: Boolean = false
        internal var isUpdate: Boolean = false
        internal var isAvailable: Boolean = false
        internal var isEnable: Boolean = true
    }

    /**
     * mLinearLayout is created here but gets no parent until onFinishInflate. The same instance is
     * later moved between the two scroll views.
     */
    init {
        mInflater = LayoutInflater.from(context)
        mLinearLayout = LinearLayout(context)
        mLinearLayout.orientation = LinearLayout.HORIZONTAL
        // A ViewGroup skips onDraw by default; this turns drawing back on for the layout.
        setWillNotDraw(false)
    }

    /**
     * The inflated content must contain both scroll view ids. The strip always starts inside the
     * horizontal one.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mHorizontal = findViewById(R.id.scanHorizontalSelector)
        mVertical = findViewById(R.id.scanVerticalSelector)
        mHorizontal.addView(mLinearLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Orientation values other than landscape and portrait are ignored.
     */
    fun setOrientation(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> changeHorizontal(mLinearLayout)
            Configuration.ORIENTATION_PORTRAIT -> changeVertical(mLinearLayout)
        }
    }

    /**
     * Runs only when the strip is not already horizontal, so repeated landscape calls do nothing.
     */
    private fun changeHorizontal(layout: LinearLayout) {
        if (mHorizontal.childCount == 0) {
            // This is read while the layout still has its vertical size, giving the largest
            // vertical scroll. For example, with a height of 1000 in a view 400 high, bottom is
            // 600.
            val bottom = layout.height - mVertical.height
            mVertical.visibility = View.INVISIBLE
            mVertical.removeView(layout)
            layout.orientation = LinearLayout.HORIZONTAL
            val viewList = ArrayList<View>()
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                viewList.add(child)
            }
            layout.removeAllViews()
            val size = viewList.size
            // Inserting each child at index 0 reverses the order, so the item that was lowest in
            // portrait comes first in landscape.
            for (i in 0 until size) {
                viewList[i].rotation = 0f
                layout.addView(viewList[i], 0)
            }
            val point = Util.getScreenSize()
            val lp = mHorizontal.layoutParams
            // The strip spans the screen width less the navigation bar and is one item row high.
            lp.width = point.x - Util.getNavigationBarSize(context)
            lp.height = resources.getDimensionPixelSize(R.dimen.scan_selector_height)
            mHorizontal.layoutParams = lp
            mHorizontal.addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // The scroll distance from the bottom becomes the horizontal offset. With bottom 600
            // and scrollY 200, scrollX becomes 400. The view is shown again only after that
            // scroll, once layout has run.
            post {
                mHorizontal.scrollTo(bottom - mVertical.scrollY, 0)
                mHorizontal.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Mirrors changeHorizontal and runs only when the strip is not already vertical.
     */
    private fun changeVertical(layout: LinearLayout) {
        if (mVertical.childCount == 0) {
            mHorizontal.visibility = View.INVISIBLE
            mHorizontal.removeView(layout)
            layout.orientation = LinearLayout.VERTICAL
            val viewList = ArrayList<View>()
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                viewList.add(child)
            }
            layout.removeAllViews()
            // Walking backwards while appending reverses the order. The -90 degree rotation is the
            // same one addItem gives items added while vertical.
            for (i in viewList.size - 1 downTo 0) {
                viewList[i].rotation = -90f
                layout.addView(viewList[i])
            }
            mVertical.addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            val point = Util.getScreenSize()
            val lp = mVertical.layoutParams
            lp.width = resources.getDimensionPixelSize(R.dimen.scan_selector_height)
            lp.height = point.y
            mVertical.layoutParams = lp
            // The height is read after the posted layout. With a layout 1000 high, a view 400 high
            // and scrollX 400, scrollY becomes 600 - 400 = 200, which undoes the landscape
            // mapping.
            post {
                val y = layout.height - mVertical.height
                mVertical.scrollTo(0, y - mHorizontal.scrollX)
                mVertical.visibility = View.VISIBLE
            }
        }
    }

    fun setOnItemClickListener(listener: ((packageId: String, packageLicense: String, headId: Int, scanId: Int, previousScanId: Int, isAvailable: Boolean) -> Unit)) {
        mOnItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: ((packageId: String) -> Unit)) {
        mOnItemLongClickListener = listener
    }

    /**
     * An iconResId of -1 means the icon is decoded from iconPath, and only that path draws the
     * download and badge icons.
     */
    fun addItem(item: StickerSelector.Item) {
        val holder = ViewHolder()
        holder.itemId = item.id
        holder.packageName = item.packageName ?: ""
        holder.packageLicense = item.packageLicense ?: ""
        holder.isAvailable = item.isAvailable
        holder.isDownload = item.isDownload
        holder.isNewBadge = item.isNewBadge
        holder.isUpdate = item.isUpdate

        val child = if (item.iconResId == -1)
            createItemView(holder, item.iconPath, item.isDownload)
        else
            createItemView(holder, item.iconResId)

        // The first item added is selected and shows its highlight background.
        if (mLinearLayout.childCount == 0) {
            val backgroundView = child.findViewById<View>(R.id.scan_selector_selected_background_view)
            backgroundView.visibility = View.VISIBLE
            mSelectedView = child
        }
        child.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val holder = view.tag as ViewHolder
                if (!holder.isEnable) return
                // The old highlight is hidden before mSelectedView is replaced, and the old id is
                // read before the replacement so the listener gets it.
                mSelectedView!!.findViewById<View>(R.id.scan_selector_selected_background_view).visibility = View.GONE
                view.findViewById<View>(R.id.scan_selector_selected_background_view).visibility = View.VISIBLE
                val previousScanId = (mSelectedView!!.tag as ViewHolder).itemId
                mSelectedView = view
                mOnItemClickListener?.invoke(holder.packageName, holder.packageLicense, mSelectedHeadId, holder.itemId, previousScanId, holder.isAvailable)
            }
        })
        child.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val holder = view.tag as ViewHolder
                // Fires only for downloaded, available and enabled items. Returning true in every
                // case consumes the press, so no click follows a long press.
                if (holder.isDownload && holder.isAvailable && holder.isEnable) {
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener!!.invoke(holder.packageName)
                    }
                }
                return true
            }
        })
        // rotate
        if (mHorizontal.childCount > 0) {
            mLinearLayout.addView(child)
        } else {
            child.rotation = -90f
            mLinearLayout.addView(child, 0)
        }
    }

    /**
     * Only views are removed. mSelectedView and mSelectedHeadId keep their values.
     */
    fun reset() {
        mLinearLayout.removeAllViews()
    }

    /**
     * The head id is stored even when itemId is negative. The match goes through the click
     * handler, so a disabled item neither gets selected nor moves the scroll.
     */
    fun selectItemAndMove(headId: Int, itemId: Int) {
        mSelectedHeadId = headId
        if (itemId < 0) return
        for (i in 0 until mLinearLayout.childCount) {
            val view = mLinearLayout.getChildAt(i)
            val tag = view.tag as ViewHolder
            if (itemId == tag.itemId) {
                // The click handler moves the selection and reports the previous id to the
                // listener.
                view.callOnClick()
                post {
                    // Scroll to make the selected item to be at center.
                    val w = resources.getDimensionPixelSize(R.dimen.scan_selector_item_size) + resources.getDimensionPixelSize(R.dimen.scan_selector_item_margin) * 2
                    val length = if (mHorizontal.childCount > 0) mHorizontal.width else mVertical.height
                    val fitCount = length / w.toFloat()
                    // Even counts drop by one so a middle slot exists. With w 100 and length 650,
                    // fitCount is 6.5 and fitIntCount becomes 5.
                    val fitIntCount = if (fitCount.toInt() % 2 == 0) fitCount.toInt() - 1 else fitCount.toInt()
                    val remain = (length - fitIntCount * w).toFloat()
                    // Sample values: w 100, length 550, fitIntCount 5, remain 50, and i 4. Then
                    // scrollPos is 400 + 100 * (2 - 0.5) / 2 = 475, and initialPos is 475 - 3 *
                    // 100 = 175. i is the index in the current child order.
                    val scrollPos = (i * w + w * (MAX_EXTRA_SPACE - (remain / w)) / 2.0f).toInt()
                    val initialPos = scrollPos - (fitIntCount + 1) / 2 * w
                    if (mHorizontal.childCount > 0) {
                        mHorizontal.scrollTo(initialPos, 0)
                    } else {
                        mVertical.scrollTo(0, initialPos)
                    }
                }
                return
            }
        }
    }

    /**
     * Scrolls so the first item with a new badge sits at the start of the strip. Nothing happens
     * if no item has one.
     */
    fun scrollToNewItem() {
        for (i in 0 until mLinearLayout.childCount) {
            val view = mLinearLayout.getChildAt(i)
            val tag = view.tag as ViewHolder
            if (tag.isNewBadge) {
                post {
                    val w = resources.getDimensionPixelSize(R.dimen.scan_selector_item_size) + resources.getDimensionPixelSize(R.dimen.scan_selector_item_margin) * 2
                    if (mHorizontal.childCount > 0) {
                        mHorizontal.scrollTo(w * i , 0)
                    } else {
                        mVertical.scrollTo(0, w * i)
                    }
                }
                break
            }
        }
    }

    /**
     * Only the vertical strip is moved, leaving room for the capture button on its right.
     */
    fun setRecording(isRecording: Boolean) {
        if (isRecording) {
            // margin that record button on the right
            val lp = mVertical.layoutParams as RelativeLayout.LayoutParams
            lp.rightMargin = resources.getDimensionPixelSize(R.dimen.capture_button_size)
            mVertical.layoutParams = lp
        }
        else {
            // remove margin
            val lp = mVertical.layoutParams as RelativeLayout.LayoutParams
            lp.rightMargin = 0
            mVertical.layoutParams = lp
        }
    }
    /**
     * Re-enables every item, which undoes any number of setDisable calls.
     */
    fun setAllEnable() {
        for (i in 0 until mLinearLayout.childCount) {
            val view = mLinearLayout.getChildAt(i)
            val holder = view.tag as ViewHolder
            holder.isEnable = true
            view.alpha = ENABLE_ALPHA
        }
    }

    /**
     * Items whose ids are not in the list keep their current state, so calls add up until
     * setAllEnable.
     */
    fun setDisable(idList: List<Int>) {
        for (i in 0 until mLinearLayout.childCount) {
            val view = mLinearLayout.getChildAt(i)
            val holder = view.tag as ViewHolder
            if (idList.contains(holder.itemId)) {
                holder.isEnable = false
                view.alpha = DISABLE_ALPHA
            }
        }
    }

    /**
     * A null name matches no item. An expired package's views are removed. Otherwise they stay,
     * marked unavailable, with the downloadable icon.
     */
    fun deletePackage(packageName: String?, isExpired: Boolean) {
        val removableViewList = ArrayList<View>()
        for (i in 0 until mLinearLayout.childCount) {
            val view = mLinearLayout.getChildAt(i)
            val holder = view.tag as ViewHolder
            if (packageName != null && packageName == holder.packageName) {
                if (isExpired) {
                    removableViewList.add(view)
                } else { // not expired
                    holder.isAvailable = false
                    val downloadableIcon = view.findViewById<View>(R.id.scan_selector_item_downloadable_icon) as ImageView
                    downloadableIcon.setImageResource(R.drawable.miniatures_ic_downloadable)
                }
            }
        }
        // Views are gathered first and removed after the loop, so removal does not shift the
        // indices being walked.
        if (isExpired) {
            for (view in removableViewList) {
                mLinearLayout.removeView(view)
            }
        }
    }

    /**
     * Used for resource icons. It sets no download or badge icon.
     */
    private fun createItemView(holder: ViewHolder, resId: Int): View {
        val itemView = mInflater.inflate(R.layout.scan_selector_item, this, false)
        itemView.tag = holder
        val thumbImage = itemView.findViewById<View>(R.id.scan_selector_item_image) as ImageView
        thumbImage.setImageResource(resId)
        if (!holder.isEnable) {
            itemView.alpha = DISABLE_ALPHA
        }
        return itemView
    }

    private fun createItemView(holder: ViewHolder, thumbPath: String, isDownload: Boolean): View {
        val itemView = mInflater.inflate(R.layout.scan_selector_item, this, false)
        itemView.tag = holder
        val thumbImage = itemView.findViewById<View>(R.id.scan_selector_item_image) as ImageView
        // If the file cannot be decoded, decodeFile returns null and the thumbnail is left empty.
        val thumb = BitmapFactory.decodeFile(thumbPath)
        thumbImage.setImageBitmap(thumb)

        val downloadableIcon = itemView.findViewById<View>(R.id.scan_selector_item_downloadable_icon) as ImageView
        // A downloaded and available item shows the downloaded icon. An unavailable one shows
        // update or downloadable, and only unavailable items can show the new badge.
        if (isDownload) {
            downloadableIcon.visibility = View.VISIBLE
            if (holder.isAvailable) {
                downloadableIcon.setImageResource(R.drawable.miniatures_ic_downloaded)
            } else {
                if (holder.isUpdate) {
                    downloadableIcon.setImageResource(R.drawable.miniatures_ic_update)
                } else {
                    downloadableIcon.setImageResource(R.drawable.miniatures_ic_downloadable)
                }
                if (holder.isNewBadge) {
                    val newBadgeIcon = itemView.findViewById<View>(R.id.scan_selector_item_new_badge_icon) as ImageView
                    newBadgeIcon.visibility = View.VISIBLE
                }
            }
        }
        if (!holder.isEnable) {
            itemView.alpha = DISABLE_ALPHA
        }
        return itemView
    }

    /**
     * Negative ids are ignored. The search stops at the first matching item, and isUpdate is
     * cleared without changing the download icon.
     */
    fun disappearNewBadge(itemId: Int) {
        if (itemId < 0) {
            return
        }
        for (i in 0 until mLinearLayout.childCount) {
            val view = mLinearLayout.getChildAt(i)
            val holder = view.tag as ViewHolder
            if (itemId == holder.itemId) {
                holder.isNewBadge = false
                holder.isUpdate = false
                val newBadgeIcon = view.findViewById<View>(R.id.scan_selector_item_new_badge_icon) as ImageView
                newBadgeIcon.visibility = View.GONE
                return
            }
        }
    }

    companion object {
        /**
         * Used only in the centering math of selectItemAndMove. The alpha values mark enabled and
         * disabled items.
         */
        private const val MAX_EXTRA_SPACE = 2f
        private const val ENABLE_ALPHA = 1.0f
        private const val DISABLE_ALPHA = 0.5f
        private const val UNSELECTED_HEAD_ID = -1
    }
}
