/*
 * A strip of mask icons that loops as it scrolls, plus two control items that start photo capture
 * or picture picking, with clickable frames drawn over detected faces. LoopScrollView reports
 * taps, scrolls and long presses back through the Listener callbacks. Still masks go straight to
 * Listener with the selected face id, while control items run through a delayed DelayExecutor. The
 * parent view and the face frame container are shown and hidden together, except that face frames
 * stay visible in photo mode. attachParentView has to run before the first size change, show,
 * close or face-frame call, since all of these use the views it looks up.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog;
import com.velnenor.androidapp.cameraaddon.areffect.MainUi;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

public class MaskSelector extends RelativeLayout
        implements LoopScrollView.Listener {

    /**
     * Number of control items that addUserCreatedItem skips over, counted from the start in
     * landscape and from the end in portrait.
     */
    private static final int SELECTOR_BUTTON_ITEM_COUNT = 2;
    /**
     * Delay between a tap on a control item and its action, so the focus ring animation started in
     * onItemSelected gets to play first.
     */
    private static final int CONTROL_ICON_TAP_DELAY_MS = 120;
    /**
     * Sentinel for mSelectedFaceId meaning no face is selected; updateFaceFrameView then selects
     * the next face it sees.
     */
    private static final int UNSELECTED_FACE_ID = -1;

    private final LayoutInflater mInflater;
    /**
     * Length of one item along the scroll axis; onMeasure divides the available length by it.
     */
    private final int mItemSize;
    /**
     * Gap from the screen edge: the bottom margin in landscape and, in portrait, the right margin.
     */
    private final int mBottomMargin;
    private final Animation mAnimation;
    private final DelayExecutor mDelayExecutor;
    private final int mCloseIconMargin;

    private enum ItemType {
        STILL_MASK,
        ADD_PICTURE,
        ADD_PHOTO,
    }

    /**
     * Attached as the tag of every item view, and read back in each callback to tell still masks
     * from control items; maskId stays null for control items.
     */
    private static class ViewHolder {
        ItemType itemType;
        String maskId;

        public int angle;
    }

    /**
     * Callbacks for selection results; every call site first checks that a listener is set.
     */
    public interface Listener {
        public void onMaskSelected(int faceId, String maskId);

        public void onMaskLongSelected(String maskId);

        public void onEnterPhotoMode();

        public void onExitPhotoMode();

        public void onReachLimitStillMaskCount();

        public void onFaceSelected(int faceId);
    }

    public interface UiListener {
        /**
         * Its return value can veto show(); false keeps the selector hidden.
         */
        public boolean onShowMaskSelector();
        public void onHideMaskSelector();
        public void onChangeMaskSelectorMode(boolean isPhotoMode, boolean hasFaceFrameView);
        public void onFaceDetected(boolean detected);
    }

    /**
     * A single shared instance; each tap overwrites holder and reposts it, and onItemSelected and
     * hide remove it first, so only the latest pending control action can run.
     */
    private class DelayExecutor implements Runnable {
        ViewHolder holder;

        @Override
        public void run() {
            switch (holder.itemType) {
                case STILL_MASK:
                    // Still masks are handled at once in onItemSelected and never posted here.
                    break;
                case ADD_PHOTO:
                    enterPhotoMode();

                    break;
                case ADD_PICTURE:
                    MainUi mainUi = MainUi.getSelf();
                    if (mainUi != null) {
                        mainUi.launchMaskEditorFromPickPicture();
                    }
                    break;
            }
        }
    }

    private LoopScrollView mLoopScrollView;
    private View mCloseIcon;
    private View mFocusRingAnimationView;
    private FrameLayout mFaceFrameContainer;

    private View mFocusRing;
    private Listener mListener;
    private UiListener mUiListener;
    private boolean mPhotoMode;
    /**
     * Set by mLayoutRequester after a size change; from then on onLayout makes the selector and
     * its icons visible.
     */
    private boolean mFirstLayout;
    private int mOrientation;
    /**
     * Face whose mask is changed on selection, or UNSELECTED_FACE_ID when none is selected.
     */
    private int mSelectedFaceId;
    /**
     * The view holding this selector, the focus ring and the close icon; its visibility is what
     * changeVisibility toggles.
     */
    private View mParent;

    /**
     * Used for both the close icon and the face frame container, so a tap on the container outside
     * any face frame also closes the selector.
     */
    private final OnClickListener mOnClickListenerForClose = new OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    private final OnClickListener mFaceFrameOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // Face frames carry their face id as an Integer tag, set in updateFaceFrameView.
                mListener.onFaceSelected((Integer)view.getTag());
            }
        }
    };

    /**
     * Posted from onSizeChanged so that the extra layout pass runs after the current one has
     * finished.
     */
    private final Runnable mLayoutRequester = new Runnable() {
        @Override
        public void run() {
            requestLayout();
            mFirstLayout = true;
        }
    };

    public MaskSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.mask_select_animation);
        mDelayExecutor = new DelayExecutor();
        mItemSize = getResources().getDimensionPixelSize(R.dimen.mask_item_size);
        mBottomMargin = getResources().getDimensionPixelSize(R.dimen.mask_selector_bottom_margin);
        mCloseIconMargin = getResources().getDimensionPixelSize(R.dimen.mask_selector_close_margin);
        mSelectedFaceId = UNSELECTED_FACE_ID;
        // Landscape is assumed until setOrientation is called.
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLoopScrollView = (LoopScrollView) findViewById(R.id.mask_scroll_view);
        mLoopScrollView.setListener(MaskSelector.this);
        mLoopScrollView.setItemSize(mItemSize);
        // Joins the scroll views' item layouts before any item is added.
        mLoopScrollView.setOrientation(mOrientation);
    }

    /**
     * Looks views up in the parent and grandparent, so it only works once this view has been added
     * to the hierarchy.
     */
    public void attachParentView() {
        mParent = (View) getParent();
        mFaceFrameContainer = (FrameLayout) ((View) mParent.getParent()).findViewById(
                R.id.face_frame_container);
        mFocusRing = mParent.findViewById(R.id.mask_selector_focus_ring);
        mFocusRingAnimationView = mParent.findViewById(R.id.mask_selector_focus_ring_animation);
        mCloseIcon =  mParent.findViewById(R.id.close_mask_selector);
        mFaceFrameContainer.setOnClickListener(mOnClickListenerForClose);
        mCloseIcon.setOnClickListener(mOnClickListenerForClose);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            size = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            size = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Number of fully visible items, rounded to an odd count so one item sits in the center
        int itemNum;
        // Example: size 1000 and item size 100 give 10, then 11, 5, 10 and finally 9; for size 800
        // the steps are 8, 9, 4, 8, 7, so the result is the largest odd count not above size
        // divided by item size.
        itemNum = size / mItemSize;
        ++itemNum;
        itemNum /= 2;
        itemNum *= 2;
        --itemNum;

        int originNum;
        originNum = mLoopScrollView.getOriginalChildCount();
        // With too few items to fill the strip, the count drops to the largest odd number below
        // the item count, for example 5 items give 3. One item or none gives 0.
        if (originNum < itemNum + 1) {
            if (originNum > 1) {
                itemNum = originNum / 2;
                itemNum *= 2;
                --itemNum;
            } else {
                itemNum = 0;
            }
        }

        float extraSpace;
        // Leftover length in item units; for size 1000, item size 100 and 9 items this is 1.0, so
        // itemViewLength below comes back to about the full size.
        extraSpace = (size - itemNum * mItemSize) / (float) mItemSize;

        int itemViewLength;
        itemViewLength = (int)((itemNum + extraSpace) * mItemSize);

        mLoopScrollView.setItemNumAndExtraSpace(itemNum, extraSpace);
        int widthSpec;
        int heightSpec;
        // The scroll axis gets the computed length and the cross axis the item height reported by
        // the scroll view.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthSpec = MeasureSpec.makeMeasureSpec(itemViewLength, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(mLoopScrollView.getItemMeasuredHeight(),
                    MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(mLoopScrollView.getItemMeasuredHeight(),
                    MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(itemViewLength, MeasureSpec.EXACTLY);
        }
        setMeasuredDimension(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Makes the selector appear only after the layout that follows a size change, once the
        // measured item counts have been applied.
        if (mFirstLayout && getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            mFocusRing.setVisibility(View.VISIBLE);
            mCloseIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rules and rotations depend on the new size pass, so they are reapplied here and a
        // further layout is posted.
        updateLayout();
        post(mLayoutRequester);
    }

    @Override
    public void onItemSelected(View view, boolean isByTap) {
        // A newer selection cancels any control action still waiting on its delay.
        removeCallbacks(mDelayExecutor);

        ViewHolder holder = (ViewHolder)view.getTag();
        // Still masks are applied whether they reached the center by tap or by scrolling; control
        // items react only to taps.
        if (holder.itemType == ItemType.STILL_MASK) {
            mFocusRingAnimationView.startAnimation(mAnimation);
            selectStillMask(holder.maskId);
        } else if (isByTap){
            mFocusRingAnimationView.startAnimation(mAnimation);
            // Control items are disabled through setEnabledControlItems; tapping one in that state
            // reports the still-mask limit instead of running it.
            if (!view.isEnabled()) {
                reachLimitStillMaskCount();
            } else {
                mDelayExecutor.holder = holder;
                postDelayed(mDelayExecutor, CONTROL_ICON_TAP_DELAY_MS);
            }
        }
    }

    @Override
    public void onItemLongClick(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        switch (holder.itemType) {
            case STILL_MASK:
                if (mListener != null) {
                    mListener.onMaskLongSelected(holder.maskId);
                }
                break;

            default:
                break;
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setOnShowHideListener(UiListener listener) {
        mUiListener = listener;
    }

    /**
     * Does nothing if the selector is already shown, if photo mode is active, or if UiListener
     * refuses; otherwise it shows the views and scrolls the given mask to the center for that
     * face.
     */
    public void show(int faceId, String maskId) {
        if (isShown()) {
            return;
        }

        if (mPhotoMode) {
            return;
        }

        // Check whether to allow show
        boolean shouldAllow = true;
        if (mUiListener != null) {
            shouldAllow = mUiListener.onShowMaskSelector();
        }

        if (!shouldAllow) {
            return;
        }

        changeVisibility(true);
        selectFace(faceId, maskId, true);
        updateLayout();
    }

    public void forceClose() {
        // exitPhotoMode runs first, so leaving photo mode alone is enough to close the dialog and
        // call close.
        if (exitPhotoMode() || isShown()) {
            ArEffectDialog.getInstance().close();
            close();
        }
    }

    public boolean onBackPressed() {
        // In photo mode Back returns to the selector; otherwise it closes a shown selector. False
        // means neither happened, so the caller can handle Back itself.
        return exitPhotoMode() || close();
    }

    public void addControlItems() {
        // Photo item is added before picture item.
        addItemPhoto();
        addItemPicture();
    }

    public void setEnabledControlItems(boolean enabled) {
        for (int i = 0; i < mLoopScrollView.getOriginalChildCount(); ++i) {
            View view = mLoopScrollView.getOriginalChildAt(i);
            ViewHolder holder = (ViewHolder)view.getTag();
            // Still masks keep their enabled state; only control items are switched.
            if (holder.itemType != ItemType.STILL_MASK) {
                view.setEnabled(enabled);
            }
        }
    }

    public void addItem(StillMask stillMask) {
        ViewHolder holder = new ViewHolder();
        holder.itemType = ItemType.STILL_MASK;
        holder.maskId = stillMask.getMaskId();

        ViewGroup parent = (ViewGroup)createMaskItemView(holder,
                stillMask.getIconBitmap());
        boolean animateScroll = false;
        // In portrait the icon inside the item is turned to the current angle, matching what
        // rotateImageView does for still masks.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            animateScroll = true;
            parent.getChildAt(0).setRotation(Util.getAngle(mOrientation));
        }
        mLoopScrollView.addItemView(parent, animateScroll);
    }

    public void addUserCreatedItem(StillMask stillMask) {
        ViewHolder holder = new ViewHolder();
        holder.itemType = ItemType.STILL_MASK;
        holder.maskId = stillMask.getMaskId();

        // The insert index is SELECTOR_BUTTON_ITEM_COUNT from the end in portrait and
        // SELECTOR_BUTTON_ITEM_COUNT from the start in landscape; with 7 items that is index 5 or
        // index 2.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mLoopScrollView.addItemView(
                    createMaskItemView(holder, stillMask.getIconBitmap()),
                    mLoopScrollView.getOriginalChildCount() - SELECTOR_BUTTON_ITEM_COUNT);
        } else {
            mLoopScrollView.addItemView(
                    createMaskItemView(holder, stillMask.getIconBitmap()),
                    SELECTOR_BUTTON_ITEM_COUNT);
        }
    }

    /**
     * Removes the first item whose maskId matches. Control items hold a null maskId and never
     * match; maskId itself must be non-null.
     */
    public void removeItem(String maskId) {
        View removeView = null;
        for (int i = 0; i < mLoopScrollView.getOriginalChildCount(); ++i) {
            View view = mLoopScrollView.getOriginalChildAt(i);

            ViewHolder holder = (ViewHolder)view.getTag();
            if (maskId.equals(holder.maskId)) {
                removeView = view;
                break;
            }
        }
        if (removeView != null) {
            mLoopScrollView.removeOriginal(removeView);
        }
    }

    public void reset() {
        mLoopScrollView.resetInnerView();
        mFaceFrameContainer.removeAllViews();
    }

    public void setFaceViewSoundEffectEnabled(boolean enabled) {
        for (int i = 0; i < mFaceFrameContainer.getChildCount(); ++i) {
            View view = mFaceFrameContainer.getChildAt(i);
            view.setSoundEffectsEnabled(enabled);
        }

        mFaceFrameContainer.setSoundEffectsEnabled(enabled);
    }

    /**
     * Creates the frame for a new face id and adds it, then places it by margins from rect and
     * rotates it by angle. The first face seen while none is selected becomes selected.
     */
    public void updateFaceFrameView(int faceId, String maskId, Rect rect, float angle) {
        // findViewWithTag compares tags with equals, so the autoboxed Integer matches the tag set
        // below.
        View faceFrame = mFaceFrameContainer.findViewWithTag(faceId);
        if (faceFrame == null) {
            faceFrame = inflate(getContext(), R.layout.face_frame_view, null);
            faceFrame.setTag(faceId);
            faceFrame.setOnClickListener(mFaceFrameOnClickListener);
            // Frames created in photo mode start without click sound, matching
            // setFaceViewSoundEffectEnabled.
            if (mPhotoMode) {
                faceFrame.setSoundEffectsEnabled(false);
            }
            mFaceFrameContainer.addView(faceFrame);
        }
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) faceFrame.getLayoutParams();
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        faceFrame.setLayoutParams(layoutParams);
        faceFrame.setRotation(angle);

        // If face id is unselected. Select it.
        if (mSelectedFaceId == UNSELECTED_FACE_ID) {
            selectFace(faceId, maskId, false);
        }
        // In photo mode every frame is drawn selected, not just the selected face.
        boolean isSelected = mSelectedFaceId == faceId || mPhotoMode;
        faceFrame.setSelected(isSelected);

        if (mUiListener != null) {
            mUiListener.onFaceDetected(true);
        }
    }

    public void removeFaceFrameView(int faceId) {
        View oldFaceFrameView = mFaceFrameContainer.findViewWithTag(faceId);
        if (oldFaceFrameView != null) {
            mFaceFrameContainer.removeView(oldFaceFrameView);
        }

        // Clearing the selection lets updateFaceFrameView pick the next face it reports.
        if (mSelectedFaceId == faceId) {
            mSelectedFaceId = UNSELECTED_FACE_ID;
        }

        if (mUiListener != null) {
            // Reports no face even if other frames are still present in the container.
            mUiListener.onFaceDetected(false);
        }
    }

    /**
     * Records the face; with needScroll it centers the first item whose maskId matches, or index 0
     * when maskId is null or no item matches.
     */
    public void selectFace(int faceId, String maskId, boolean needScroll) {
        mSelectedFaceId = faceId;

        if (!needScroll) {
            return;
        }

        int index = 0;
        if (maskId != null) {
            for (int i = 0; i < mLoopScrollView.getOriginalChildCount(); ++i) {
                View view = mLoopScrollView.getOriginalChildAt(i);
                if (maskId.equals(((ViewHolder) view.getTag()).maskId)) {
                    index = i;
                    break;
                }
            }
        }
        mLoopScrollView.moveToCenter(index);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        updateLayout();
    }

    public int getSelectedFaceId() {
        return mSelectedFaceId;
    }

    /**
     * Returns whether it hid anything, which onBackPressed uses to decide if Back was consumed.
     */
    private boolean close() {
        if (!isShown()) {
            return false;
        }

        hide();

        if (mUiListener != null) {
            mUiListener.onHideMaskSelector();
        }

        return true;
    }

    private void hide() {
        // Cancels any pending control action so it cannot fire after hiding.
        removeCallbacks(mDelayExecutor);
        mFocusRingAnimationView.clearAnimation();

        changeVisibility(false);
        mLoopScrollView.abortScroll();
    }

    /**
     * Reapplies placement rules and rotation for the current orientation to the selector, its
     * items, the focus ring and the close icon. The layout params must be RelativeLayout params.
     */
    private void updateLayout() {

        int angle = Util.getAngle(mOrientation);

        mLoopScrollView.setOrientation(mOrientation);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)getLayoutParams();
        updateLayoutParams(layoutParams, mOrientation);
        setLayoutParams(layoutParams);

        rotateImageView(angle);

        layoutParams = (RelativeLayout.LayoutParams) mFocusRing.getLayoutParams();
        updateLayoutParams(layoutParams, mOrientation);
        mFocusRing.setLayoutParams(layoutParams);
        mFocusRing.setRotation(angle);

        layoutParams = (RelativeLayout.LayoutParams) mCloseIcon.getLayoutParams();
        updateCloseIconLayoutParams(layoutParams, mOrientation);
        mCloseIcon.setLayoutParams(layoutParams);
        mCloseIcon.setRotation(angle);
    }

    private void addItemPicture() {
        ViewHolder holder = new ViewHolder();
        holder.itemType = ItemType.ADD_PICTURE;

        boolean animateScroll = false;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            animateScroll = true;
        }
        mLoopScrollView.addItemView(
                createMaskItemView(holder, R.drawable.add_mask_from_picture), animateScroll);
    }

    private void addItemPhoto() {
        ViewHolder holder = new ViewHolder();
        holder.itemType = ItemType.ADD_PHOTO;

        boolean animateScroll = false;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            animateScroll = true;
        }
        mLoopScrollView.addItemView(
                createMaskItemView(holder, R.drawable.add_mask_from_photo), animateScroll);
    }

    /**
     * icon must be a Bitmap for still masks and an Integer drawable resource for control items;
     * any other pairing fails the cast. The view is inflated with this as parent for its layout
     * params but is not attached.
     */
    private View createMaskItemView(ViewHolder holder, Object icon) {
        View view = mInflater.inflate(R.layout.mask_item, this, false);
        view.setTag(holder);

        ImageView imageView = (ImageView)view.findViewById(R.id.mask_item_image);
        if (holder.itemType == ItemType.STILL_MASK) {
            imageView.setImageBitmap((Bitmap)icon);
        } else {
            view.setBackgroundResource((Integer)icon);
        }

        return view;
    }

    private void selectStillMask(String maskId) {
        if (mListener != null) {
            mListener.onMaskSelected(mSelectedFaceId, maskId);
        }
    }

    private void enterPhotoMode() {
        // mPhotoMode is set before hide so that changeVisibility keeps the face frames visible.
        mPhotoMode = true;
        hide();

        if (mListener != null) {
            mListener.onEnterPhotoMode();
        }

        if (mUiListener != null) {
            // The second argument reports whether any face frame exists.
            mUiListener.onChangeMaskSelectorMode(true, mFaceFrameContainer.getChildCount() > 0);
        }
    }

    private boolean exitPhotoMode() {
        if (!mPhotoMode) {
            return false;
        }

        mPhotoMode = false;

        changeVisibility(true);

        if (mListener != null) {
            mListener.onExitPhotoMode();
        }

        if (mUiListener != null) {
            mUiListener.onChangeMaskSelectorMode(false, false);
        }

        return true;
    }

    private void reachLimitStillMaskCount() {
        if (mListener != null) {
            mListener.onReachLimitStillMaskCount();
        }
    }

    private void updateLayoutParams(RelativeLayout.LayoutParams layoutParams, int orientation) {
        // Rules from the other orientation are removed first, since addRule leaves earlier rules
        // in place and both sets would apply.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.removeRule(ALIGN_PARENT_BOTTOM);
            layoutParams.removeRule(CENTER_HORIZONTAL);
            layoutParams.addRule(ALIGN_PARENT_RIGHT);

            layoutParams.addRule(CENTER_VERTICAL);

            layoutParams.rightMargin = mBottomMargin;
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.removeRule(ALIGN_PARENT_RIGHT);
            layoutParams.removeRule(CENTER_VERTICAL);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);

            layoutParams.addRule(CENTER_HORIZONTAL);

            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = mBottomMargin;
        }
    }

    private void updateCloseIconLayoutParams(LayoutParams layoutParams, int orientation) {
        // The close icon goes left of the selector in portrait and above it in landscape, spaced
        // by mCloseIconMargin.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.removeRule(ABOVE);
            layoutParams.removeRule(CENTER_HORIZONTAL);
            layoutParams.addRule(LEFT_OF, R.id.mask_selector);

            layoutParams.addRule(CENTER_VERTICAL);

            layoutParams.rightMargin = mCloseIconMargin;
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.removeRule(LEFT_OF);
            layoutParams.removeRule(CENTER_VERTICAL);
            layoutParams.addRule(ABOVE, R.id.mask_selector);

            layoutParams.addRule(CENTER_HORIZONTAL);

            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = mCloseIconMargin;
        }
    }

    private void changeVisibility(boolean isShow) {
        mParent.setVisibility(isShow ? View.VISIBLE : View.GONE);
        // Face frames stay visible while the strip is hidden in photo mode.
        mFaceFrameContainer.setVisibility(isShow || mPhotoMode ? View.VISIBLE : View.GONE);
    }

    private void rotateImageView(int angle) {
        for (int i = 0; i < mLoopScrollView.getOriginalChildCount(); ++i) {
            View view = mLoopScrollView.getOriginalChildAt(i);
            ViewHolder holder = (ViewHolder)view.getTag();
            // Control items turn as a whole; still masks turn only their first child.
            if (holder.itemType != ItemType.STILL_MASK) {
                view.setRotation(angle);
            } else {
                ((ViewGroup)view).getChildAt(0).setRotation(angle);
            }
        }
    }

    @Nullable
    public static MaskSelector getInstance() {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            return (MaskSelector)mainUi.getView().findViewById(R.id.mask_selector);
        } else {
            return null;
        }
    }
}
