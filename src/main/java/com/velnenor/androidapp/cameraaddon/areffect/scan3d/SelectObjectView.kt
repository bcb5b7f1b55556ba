/*
 * Shows an overlay for one selected head id. show() records the id and makes the view visible
 * unless the listener's onShow returns false, and close() cancels the selection through KmyScan3d,
 * hides the view and tells the listener. The back button and onBackPressed both go through
 * close(). The remove button asks for confirmation, then closes and deletes both the HeadManager
 * entry and the KmyScan3d data for the same id. onFinishInflate must run before setOrientation or
 * setSelectedIconPoint, since both use child views that it assigns.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.MainUi
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util

class SelectObjectView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private lateinit var mSelectedIcon: View
    private lateinit var mRemoveButton: RemoveButton
    private lateinit var mBackButton: BackButton
    private var mOrientation: Int = 0

    private var mIsRecording: Boolean = false
    private var mHeadManager: HeadManager? = null
    private var mListener: UiListener? = null
    /**
     * Holds UNSELECTED_HEAD_ID until show() is called and again after reset(). The remove action
     * uses whatever value it holds at that moment.
     */
    private var mHeadId: Int = Companion.UNSELECTED_HEAD_ID

    /**
     * onShow can veto showing by returning false. onClose runs only after the view has actually
     * been hidden.
     */
    interface UiListener {
        fun onShow(): Boolean
        fun onClose()
    }

    /**
     * Places the icon beside (x, y) rather than over it. In landscape it is centred on x with
     * its bottom half a height above y. Otherwise its right edge sits half a width left of x and
     * it is centred on y. For example, a 40x40 icon at (200, 300) spans 140..180 by 280..320.
     * Width and height are zero until the icon has been laid out.
     */
    fun setSelectedIconPoint(x: Int, y: Int) {
        val width = mSelectedIcon.width
        val height = mSelectedIcon.height
        val left: Int
        val top: Int
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            left = x - width / 2
            top = y - height * 3 / 2
        } else {
            left = x - width * 3 / 2
            top = y - height / 2
        }
        mSelectedIcon.layout(left, top, left + width, top + height)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The as-casts throw ClassCastException if the inflated layout holds other view types
        // under these ids.
        mRemoveButton = findViewById<View>(R.id.remove_scan_object) as RemoveButton
        mRemoveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no current MainUi, a tap on remove does nothing and no dialog appears.
                val activity = MainUi.getSelf()
                if (activity == null) {
                    return
                }
                ArEffectDialog.showNormal(activity.dialogParent, ArEffectDialog.EMPTY_RES_ID, R.string.label_minitures_remove_dialog_text, object : ArEffectDialog.OnCloseDialogListener {
                    override fun onAccept() {
                        // close() leaves mHeadId unchanged, so the deletions below still target
                        // the shown head.
                        close()
                        // HeadManager removal is skipped when initialize() was never called or
                        // reset() has run, but the KmyScan3d data is deleted in either case.
                        if (mHeadManager != null) {
                            mHeadManager!!.deleteHead(mHeadId)
                        }
                        KmyScan3d.delete3dObjectData(mHeadId)
                    }

                    override fun onReject() {
                    }

                    override fun onSkip() {
                    }

                    override fun onCancel() {
                    }

                    override fun onClose() {
                    }
                }, R.string.label_minitures_remove_dialog_remove, android.R.string.cancel)
            }
        })

        mBackButton = findViewById<View>(R.id.close_object_select_view) as BackButton
        mBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                close()
            }
        })

        mSelectedIcon = findViewById(R.id.selected_icon_view)
    }

    fun initialize(headManager: HeadManager) {
        mHeadManager = headManager
    }

    fun reset() {
        mHeadId = Companion.UNSELECTED_HEAD_ID
        mHeadManager = null
    }

    fun show(headId: Int) {
        // The id is stored even when the view is already shown. A second show(id) while visible
        // therefore changes the remove target without calling onShow again.
        mHeadId = headId
        if (isShown) {
            return
        }
        // With no listener set, the view is always shown.
        var showAllowed = true
        val listener = mListener
        if (listener != null) {
            showAllowed = listener.onShow()
        }

        if (showAllowed) {
            visibility = View.VISIBLE
        }
    }

    fun close(): Boolean {
        // isShown is also false when an ancestor is hidden. A false result lets onBackPressed
        // leave the back key unhandled.
        if (!isShown) {
            return false
        }
        KmyScan3d.cancelSelect3dObject()
        visibility = View.GONE
        mListener?.onClose()
        return true
    }

    fun setUiListener(listener: UiListener) {
        mListener = listener
    }

    /**
     * This only stores the orientation for setSelectedIconPoint. An icon already placed keeps its
     * position until the next call.
     */
    fun setOrientation(orientation: Int) {
        mOrientation = orientation
        mRemoveButton.setOrientation(orientation)
        mBackButton.setOrientation(orientation)
        mSelectedIcon.rotation = Util.getAngle(orientation).toFloat()
    }

    /**
     * Returns true, meaning the back press was consumed, only when the view was visible and has
     * now been closed.
     */
    fun onBackPressed(): Boolean {
        return close()
    }

    fun setRecordingStatus(isRecording: Boolean) {
        mIsRecording = isRecording
    }

    companion object {
        private const val UNSELECTED_HEAD_ID = -1
    }
}
