/*
 * Shows a horizontally scrolling strip of sticker items, each inflated from a layout and tagged
 * with a ViewHolder that holds its id, package data and state flags. addItem appends items, and
 * the first one added becomes selected. A tap on an enabled item moves the highlight and reports
 * id, package name, license and availability to the listener. mSelectedView is the only record of
 * the selection, and select, disappearNewBadge, setDisable and setAllEnable find items by walking
 * the children and reading each tag.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

import com.velnenor.androidapp.cameraaddon.areffect.R

class StickerSelector(ctx: Context, attrs: AttributeSet) : HorizontalScrollView(ctx, attrs) {
    private val mInflater: LayoutInflater
    private val mContext: Context
    /**
     * Holds only item views, and every child's tag must be a ViewHolder, because each loop below
     * casts it without checking.
     */
    private val mLinearLayout: LinearLayout
    /**
     * Stays null until the first item is added.
     */
    private var mSelectedView: View? = null
    private var mListener: ((Int, String?, String?, Boolean) -> Unit)? = null

    init {
        mInflater = LayoutInflater.from(ctx)
        mContext = ctx
        val outerLinearLayout = LinearLayout(context)
        outerLinearLayout.orientation = LinearLayout.HORIZONTAL
        // The inner row is added to the outer row with CENTER gravity, and the outer row fills the
        // scroll view.
        mLinearLayout = LinearLayout(context)
        mLinearLayout.orientation = LinearLayout.HORIZONTAL
        // The same padding value is added back in select's scroll offset.
        val padding = resources.getDimensionPixelSize(R.dimen.sticker_selector_horizontal_padding)
        mLinearLayout.setPadding(padding, mLinearLayout.paddingTop, padding, mLinearLayout.paddingBottom)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        outerLinearLayout.addView(mLinearLayout, layoutParams)
        addView(outerLinearLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Throws IllegalStateException while no item has been added, because mSelectedView is still
     * null.
     */
    val selectedItemId: Int
        get() {
            (mSelectedView?.tag as ViewHolder?)?.let { return it.itemId } ?: throw IllegalStateException("item is not selected")
        }

    fun setOnItemClickListener(listener: (Int, String?, String?, Boolean) -> Unit) {
        mListener = listener
    }

    fun addItem(item: Item) {
        val holder = ViewHolder()
        holder.itemId = item.id
        holder.packageName = item.packageName
        holder.packageLicense = item.packageLicense
        holder.isAvailable = item.isAvailable
        holder.isNewBadge = item.isNewBadge
        holder.isUpdate = item.isUpdate
        holder.isEnable = item.isEnable
        // An iconResId of -1 means the icon is decoded from iconPath. Any other value, including
        // Item's default 0, is passed to setImageResource.
        val itemView = if (item.iconResId == -1) {
            createItemView(holder, item.iconPath, item.isDownload)
        } else {
            createItemView(holder, item.iconResId)
        }
        // The first item added is highlighted without calling the listener.
        if (mLinearLayout.childCount == 0) {

            setSelectedItemBackground(itemView)
            mSelectedView = itemView
        }
        // Taps on disabled items change neither the selection nor the listener.
        itemView.setOnClickListener { view ->
            val viewHolder = view.tag as ViewHolder
            if (viewHolder.isEnable) {
                setUnSelectedItemBackground(mSelectedView)
                setSelectedItemBackground(view)
                mSelectedView = view
                mListener?.invoke(viewHolder.itemId, viewHolder.packageName, viewHolder.packageLicense, viewHolder.isAvailable)
            }
        }
        // The long press is registered only for downloaded, available packages. It casts the
        // context to StickerMainActivity, and returning true consumes the press.
        if (item.isDownload && item.isAvailable) {
            itemView.setOnLongClickListener { view ->
                val viewHolder = view.tag as ViewHolder
                if (viewHolder.isEnable) {
                    val activity = mContext as StickerMainActivity
                    activity.confirmDeletePackage(viewHolder.packageName)
                }
                true
            }
        }
        mLinearLayout.addView(itemView)
    }

    /**
     * Only an item whose badge is still shown is cleared, and the loop stops at the first match.
     * The download icon is left unchanged even though isUpdate is reset.
     */
    fun disappearNewBadge(id: Int) {
        val childCount = mLinearLayout.childCount

        for (i in 0 until childCount) {
            val childView = mLinearLayout.getChildAt(i)
            val holder = childView.tag as ViewHolder
            if (holder.itemId == id && holder.isNewBadge) {
                holder.isNewBadge = false
                holder.isUpdate = false
                (childView.findViewById(R.id.sticker_item_new_badge) as ImageView).visibility = View.GONE
                break
            }
        }
    }

    /**
     * Scroll offset example: with item size 60, margin 4 and padding 16, totalItemWidth is 68, so
     * index 3 gives 204 + 16 - 34 = 186. A negative result for index 0 is clamped by
     * HorizontalScrollView. An unknown id changes nothing.
     */
    fun select(id: Int) {
        val childCount = mLinearLayout.childCount
        var i = 0
        while (i < childCount) {
            val childView = mLinearLayout.getChildAt(i)
            val holder = childView.tag as ViewHolder
            if (holder.itemId == id) {
                setUnSelectedItemBackground(mSelectedView)
                setSelectedItemBackground(childView)
                mSelectedView = childView

                val itemSize = resources.getDimensionPixelSize(R.dimen.sticker_selector_item_size)
                val itemMargin = resources.getDimensionPixelSize(R.dimen.sticker_selector_item_margin)
                val padding = resources.getDimensionPixelSize(R.dimen.sticker_selector_horizontal_padding)
                val totalItemWidth = itemSize + itemMargin * 2
                val left = i * totalItemWidth + padding - totalItemWidth / 2

                // The scroll is posted so it runs after pending layout, letting the scroll range
                // include items that were just added.
                post { scrollTo(left, 0) }
                break
            }
            ++i
        }
    }

    /**
     * Scrolls to the first item that still has a new badge. No padding or half-width correction is
     * applied, so with totalItemWidth 68, index 2 scrolls to 136.
     */
    fun scrollToNewItem() {
        val childCount = mLinearLayout.childCount

        for (i in 0 until childCount) {
            val childView = mLinearLayout.getChildAt(i)
            val holder = childView.tag as ViewHolder
            if (holder.isNewBadge) {
                val itemSize = resources.getDimensionPixelSize(R.dimen.sticker_selector_item_size)
                val itemMargin = resources.getDimensionPixelSize(R.dimen.sticker_selector_item_margin)
                val totalItemWidth = itemSize + itemMargin * 2
                val left = i * totalItemWidth

                post { scrollTo(left, 0) }
                break
            }
        }
    }

    /**
     * Clears every disabled state and restores full opacity, which makes it the way to undo
     * setDisable.
     */
    fun setAllEnable() {
        val childCount = mLinearLayout.childCount

        for (i in 0 until childCount) {
            val childView = mLinearLayout.getChildAt(i)
            val holder = childView.tag as ViewHolder
            holder.isEnable = true
            childView.alpha = ENABLE_ALPHA
        }
    }

    /**
     * Disables only the listed ids and leaves all other items as they are, so earlier disables
     * accumulate. Disabling the selected item does not move the selection.
     */
    fun setDisable(idList: List<Int>) {
        val childCount = mLinearLayout.childCount
        for (i in 0 until childCount) {
            val childView = mLinearLayout.getChildAt(i)
            val holder = childView.tag as ViewHolder
            if (idList.contains(holder.itemId)) {
                holder.isEnable = false
                childView.alpha = DISABLE_ALPHA
            }
        }
    }

    private fun createItemView(holder: ViewHolder, resId: Int): View {
        // The view is inflated with this view as parent but not attached, so addItem adds it to
        // mLinearLayout.
        val root = mInflater.inflate(R.layout.sticker_item, this, false)
        root.tag = holder
        val imageView = root.findViewById<ImageView>(R.id.sticker_item_image)
        imageView.setImageResource(resId)

        setUnSelectedItemBackground(root)
        if (!holder.isEnable) root.alpha = DISABLE_ALPHA
        return root
    }

    /**
     * If decodeFile cannot read the path, it yields null and the image stays empty.
     */
    private fun createItemView(holder: ViewHolder, path: String, isDownload: Boolean): View {
        var root = mInflater.inflate(R.layout.sticker_item, this, false)
        root.tag = holder
        val bitmap = BitmapFactory.decodeFile(path)
        val imageView = root.findViewById<ImageView>(R.id.sticker_item_image)
        imageView.setImageBitmap(bitmap)
        val downloadableIconView = root.findViewById<ImageView>(R.id.sticker_item_downloadable_icon)
        if (isDownload) {
            downloadableIconView.visibility = View.VISIBLE
            // The new badge's visibility is set only for items that are not yet available.
            // Otherwise the badge keeps whatever visibility the layout gives it.
            if (holder.isAvailable) {
                downloadableIconView.setImageResource(R.drawable.sticker_ic_downloaded)
            } else {
                if (holder.isUpdate) {
                    downloadableIconView.setImageResource(R.drawable.sticker_ic_update)
                } else {
                    downloadableIconView.setImageResource(R.drawable.sticker_ic_downloadable)
                }

                val badgeView = root.findViewById<ImageView>(R.id.sticker_item_new_badge)
                badgeView.visibility = if (holder.isNewBadge) View.VISIBLE else View.GONE
            }
        }
        if (!holder.isEnable) root.alpha = DISABLE_ALPHA
        setUnSelectedItemBackground(root)
        return root
    }

    private fun setSelectedItemBackground(view: View) {
        view.setBackgroundResource(R.drawable.sticker_selector_selected_background)
    }

    /**
     * Accepts null so that callers can pass mSelectedView before anything is selected. The ripple
     * background is resolved from the theme on each call.
     */
    private fun setUnSelectedItemBackground(view: View?) {
        val outValue = TypedValue()
        context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        view?.setBackgroundResource(outValue.resourceId)
    }

    /**
     * Per-item mutable state stored as the view's tag. The helpers below change it in place.
     */
    private class ViewHolder {
        internal var itemId: Int = 0
        internal var packageName: String? = null
        internal var packageLicense: String? = null
        internal var isAvailable: Boolean = false
        internal var isNewBadge: Boolean = false
        internal var isUpdate: Boolean = false
        internal var isEnable: Boolean = true
    }

    /**
     * Input data copied into a ViewHolder by addItem. Changing an Item afterwards does not affect
     * its view.
     */
    class Item {
        var id: Int = 0
        var iconResId: Int = 0
        var iconPath: String = ""
        var packageName: String? = null
        var packageLicense: String? = null
        var isDownload: Boolean = false
        var isAvailable: Boolean = false
        var isNewBadge: Boolean = false
        var isUpdate: Boolean = false
        var isEnable = true
    }

    companion object {
        /**
         * Opacity applied to disabled items at creation, in setDisable and in setAllEnable.
         */
        private const val DISABLE_ALPHA = 0.5f
        private const val ENABLE_ALPHA = 1.0f
    }
}
