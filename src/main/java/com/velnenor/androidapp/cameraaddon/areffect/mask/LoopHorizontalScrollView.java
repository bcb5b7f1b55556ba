/*
 * Shows a horizontal strip of items that wraps around without end and snaps the nearest item to
 * the middle. The real items live in one LinearLayout placed between two CloneView copies, which
 * draw it and pass input on to it. When the scroll offset drifts into an outer copy, it is shifted
 * by one copy's width, and the screen looks the same afterwards. Touches go through a
 * GestureDetector whose OnGestureListener handles drags, a stepped fling in AnimeManager, taps and
 * long presses. When a gesture ends, a delayed moveToCenter snaps with a Scroller and reports the
 * item through LoopScrollView.Listener. The flags mIsScrolling, mIsFlinging and mIsDowned are
 * shared by these parts and keep moveToCenter(int) from jumping while the user is interacting.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

@SuppressWarnings("deprecation")
public class LoopHorizontalScrollView extends HorizontalScrollView {
    private final OnGestureListener mOnGestureListener;

    private LoopScrollView.Listener mListener;

    public static final int SMOOTH_SCROLL_DURATION_MS = 60;
    private final AnimeManager mAnimeManager;
    private final GestureDetector mGestureDetector;
    private final Paint mFadePaint;
    private final Matrix mFadeMatrix;
    private final Shader mLeftShader;
    private final Shader mRightShader;
    /**
     * Posted by requestMoveToCenter to snap to the nearest item once a drag or fling has ended.
     */
    private final Runnable mMoveToCenterRunner = () -> moveToCenter();

    /**
     * mIsScrolling is set by a drag and mIsFlinging while AnimeManager's fling runs. mIsDowned
     * lasts from a down until a drag, fling, tap, long press or stopScrolling. While any of the
     * three is set, moveToCenter(int) does nothing.
     */
    private boolean mIsScrolling;
    private boolean mIsFlinging;
    /**
     * Set by a long press so that the following up does not snap; only that up clears it.
     */
    private boolean mIsLongPressed;
    /**
     * Set when onInterceptTouchEvent has already run stopScrolling for an up or cancel, so
     * onTouchEvent does not repeat it.
     */
    private boolean mIsIntercepted;
    private boolean mIsDowned;
    /**
     * Index into the original inner layout of the selected item, or -1 before any is selected.
     * Item insertions and removals adjust it so it keeps naming the same view.
     */
    private int mCurrentIndex;

    private LinearLayout mOriginalInnerLayout;

    /**
     * mItemNum and mExtraSpace, in units of mItemSize, feed the centering arithmetic of
     * getCenterItemX and moveToCenter.
     */
    private int mItemNum;
    private int mItemSize;
    private float mExtraSpace;

    /**
     * Delay between the end of a gesture and the snap.
     */
    private static final int DELAY_MS = 10;
    private static final float MAX_EXTRA_SPACE = 2.0f;

    public LoopHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAnimeManager = new AnimeManager(context);
        mOnGestureListener = new OnGestureListener();
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mFadePaint = new Paint();
        // DST_OUT makes the fade paint erase the layer by the gradient's alpha rather than paint
        // over it.
        mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mFadeMatrix = new Matrix();
        // Each gradient spans one unit and is scaled and placed by drawFade. The left one is black
        // at x 0 and clear from x 1 on; the right one is clear up to 0 and black from 1 on, with
        // CLAMP extending both ends.
        mLeftShader = new LinearGradient(1.0f, 0.0f, 0.0f, 0.0f,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
        mRightShader = new LinearGradient(0.0f, 0.0f, 1.0f, 0.0f,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);

        mCurrentIndex = -1;
        mOriginalInnerLayout = new LinearLayout(context);
        mOriginalInnerLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Whenever the strip changes size, such as after items are added, the current item is put
        // back in the middle.
        LinearLayout outerLayout = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

                if (mCurrentIndex >= 0) {
                    moveToCenter(mCurrentIndex);
                }
            }
        };
        outerLayout.setOrientation(LinearLayout.HORIZONTAL);
        outerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The child order is clone, original, clone; getOriginalInnerLayout and
        // AnimeManager.CHILD_VIEW_NUM rely on it.
        outerLayout.addView(new CloneView(context, mOriginalInnerLayout),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outerLayout.addView(mOriginalInnerLayout,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outerLayout.addView(new CloneView(context, mOriginalInnerLayout),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(outerLayout);
    }

    /**
     * Replaces the item container and rebuilds the clone, original, clone order around it; the
     * previous layout is removed from the strip.
     */
    public void setOriginalInnerLayout(LinearLayout layout) {
        layout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup outerLayout = (ViewGroup)getChildAt(0);
        outerLayout.removeAllViews();
        mOriginalInnerLayout = layout;
        Context context = getContext();
        outerLayout.addView(new CloneView(context, mOriginalInnerLayout));
        outerLayout.addView(mOriginalInnerLayout,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outerLayout.addView(new CloneView(context, mOriginalInnerLayout));
    }

    /**
     * Reads child 1 of the outer layout, which is the original between the two clones.
     */
    public LinearLayout getOriginalInnerLayout() {
        ViewGroup outerLayout = (ViewGroup)getChildAt(0);
        return (LinearLayout)outerLayout.getChildAt(1);
    }

    public void setListener(LoopScrollView.Listener listener) {
        mListener = listener;
    }

    public void setItemSize(int itemSize) {
        mItemSize = itemSize;
    }

    /**
     * Changes how many items, plus an extra fraction of an item, the centering math assumes; with
     * no items the clones are hidden. A running smooth scroll is first finished at its target, so
     * the shift below starts from a settled position.
     */
    public void setItemNumAndExtraSpace(int newItemNum, float newExtraSpace) {
        if (newItemNum == mItemNum && newExtraSpace == mExtraSpace) {
            return;
        }
        mAnimeManager.stopSmoothScroll();

        int oldItemNum = mItemNum;
        float oldExtraSpace = mExtraSpace;
        mItemNum = newItemNum;
        mExtraSpace = newExtraSpace;

        ViewGroup outerLayout = (ViewGroup)getChildAt(0);
        for (int i = 0; i < outerLayout.getChildCount(); i++) {
            View view = outerLayout.getChildAt(i);
            if (view != mOriginalInnerLayout) {
                view.setVisibility(mItemNum > 0 ? VISIBLE : GONE);
            }
        }
        // Shifts by half the change in total width so the middle item stays in place. Going from 3
        // to 5 items with no extra space and mItemSize 100 moves the scroll by (3 - 5) / 2 * 100 =
        // -100.
        scrollTo((int)(getScrollX() + (((oldItemNum - mItemNum) + oldExtraSpace - mExtraSpace)
                / 2.0f) * mItemSize), 0);
    }

    public void resetInnerView() {
        mOriginalInnerLayout.removeAllViews();
        requestInnerLayout();
    }

    public int getOriginalChildCount() {
        return mOriginalInnerLayout.getChildCount();
    }

    public View getOriginalChildAt(int index) {
        return mOriginalInnerLayout.getChildAt(index);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Centers original item index without animation by targeting its slot in the original layout,
     * getOriginalChildCount() + index. With 5 items, mItemNum 3, mExtraSpace 0 and mItemSize 100,
     * index 2 gives getCenterItemX(5 + 2 - 2) = 600. During a touch, drag or fling the call is
     * ignored and mCurrentIndex is not updated.
     */
    public void moveToCenter(int index) {
        if (!mIsScrolling && !mIsFlinging && !mIsDowned) {
            int scrollX = getCenterItemX(getOriginalChildCount() + index - (mItemNum / 2 + 1));
            scrollTo(scrollX, 0);
            mCurrentIndex = index;
        }
    }

    /**
     * Appends, or inserts at the front when first is set, and then bumps mCurrentIndex so it still
     * names the same item; a value of -1 becomes 0.
     */
    public void addItemView(View view, boolean first) {
        if (first) {
            mOriginalInnerLayout.addView(view, 0);
            mCurrentIndex++;
        } else {
            mOriginalInnerLayout.addView(view);
        }
        requestInnerLayout();
    }

    /**
     * Inserting at or before the current item pushes it one place right, so mCurrentIndex follows
     * it.
     */
    public void addItemView(View view, int index) {
        mOriginalInnerLayout.addView(view, index);
        if (index <= mCurrentIndex) {
            mCurrentIndex++;
        }
        requestInnerLayout();
    }

    /**
     * Removes only views held in the original inner layout and ignores any other view. Removing an
     * item before the current one shifts mCurrentIndex down.
     */
    @Override
    public void removeView(View view) {
        int index = -1;
        for (int i = 0; i < getOriginalChildCount(); i++) {
            if (view == getOriginalChildAt(i)) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        mOriginalInnerLayout.removeView(view);
        if (mCurrentIndex > index) {
            mCurrentIndex--;
        }
        requestInnerLayout();
    }

    /**
     * Sees touches before the child views do. A down arms the gesture state even if a child takes
     * it. An up or cancel ends the gesture here, stopping at once if the view is hidden and
     * snapping otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mIsIntercepted = false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mOnGestureListener.onDownInIntercept(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsIntercepted = true;
            stopScrolling(!isShown());
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Touches reaching this view go to the detector first and are always consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reads and clears the flag so that a stop already done in onInterceptTouchEvent is not
        // repeated.
        boolean intercepted = mIsIntercepted;
        mIsIntercepted = false;

        // When the detector handles the up itself, as a tap or a fling, the stop logic below is
        // skipped. The tap path clears mIsDowned, and a fling snaps when it dies out.
        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // After a long press, the up ends the gesture without a snap.
            if (!intercepted && !mIsLongPressed) {
                stopScrolling(!isShown());
            }
            mIsLongPressed = false;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Draws into an offscreen layer covering the visible area, then erases a gradient strip at
     * each edge. When restore composites the layer, the items fade out at both sides.
     */
    @Override
    public void draw(Canvas canvas) {
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        int scrollX = getScrollX();
        int scrollY = getScrollY();

        canvas.saveLayer(scrollX, scrollY, scrollX + width, scrollY + height, null);
        super.draw(canvas);

        int right = scrollX + width;
        int bottom = scrollY + height;

        drawFade(canvas, scrollX, scrollY, right, bottom, false); // Left.
        drawFade(canvas, scrollX, scrollY, right, bottom, true); // Right.

        canvas.restore();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        mAnimeManager.computeScroll();
    }


    public void abortScroll() {
        stopScrolling(true);
    }

    private void requestInnerLayout() {
        ViewGroup outerLayout = (ViewGroup)getChildAt(0);
        for (int i = 0; i < outerLayout.getChildCount(); i++) {
            outerLayout.getChildAt(i).requestLayout();
        }
    }

    private void drawFade(Canvas canvas, int left, int top, int right, int bottom, boolean rightSide) {
        // The fade is a quarter item wide, for example 25 px for mItemSize 100. The unit gradient
        // is scaled to that width and the view's height and moved to the edge. Drawing it over the
        // whole rect erases only that strip, because CLAMP leaves the rest fully transparent.
        int fadeSize = mItemSize / 4;
        float minX = rightSide ? (right - fadeSize) : left;
        Shader shader = rightSide ? mRightShader : mLeftShader;
        mFadeMatrix.setScale(fadeSize, getHeight());
        mFadeMatrix.postTranslate(minX, top);
        shader.setLocalMatrix(mFadeMatrix);
        mFadePaint.setShader(shader);
        canvas.drawRect(left, top, right, bottom, mFadePaint);
    }

    /**
     * A quick stop aborts all motion and any pending snap. Otherwise a snap is scheduled only if a
     * drag or press was under way. All gesture flags are cleared in both cases.
     */
    private void stopScrolling(boolean stopQuickly) {
        if (stopQuickly) {
            mAnimeManager.abortScroll();
            cancelMoveToCenter();
        } else if (mIsScrolling || mIsDowned) {
            requestMoveToCenter();
        }
        mIsScrolling = false;
        mIsFlinging = false;
        mIsDowned = false;
    }

    /**
     * Removing first keeps at most one snap pending.
     */
    private void requestMoveToCenter() {
        removeCallbacks(mMoveToCenterRunner);
        postDelayed(mMoveToCenterRunner, DELAY_MS);
    }

    private void cancelMoveToCenter() {
        removeCallbacks(mMoveToCenterRunner);
    }

    /**
     * Snaps to the nearest item. Subtracting (1 - mExtraSpace) / 2 items undoes getCenterItemX up
     * to half an item, so the division rounds to the closest slot. With mItemSize 100, mExtraSpace
     * 0 and scrollX 640, (640 - 50) / 100 = 5 and the target is 600; at 660 the slot is 6 and the
     * target 700. Both mItemSize and the item count are divisors, so each must be nonzero.
     */
    private void moveToCenter() {
        int index = (int)(getScrollX()
                - (1.0 - mExtraSpace) * mItemSize / 2.0) / mItemSize;
        mAnimeManager.smoothScrollTo(getCenterItemX(index));

        // Converts the strip slot to an original index. With mItemNum 3 and 5 items, slot 5 gives
        // (5 + 2) % 5 = 2, matching moveToCenter(2).
        index = (index + (mItemNum / 2 + 1)) % getOriginalChildCount();
        if (mListener != null) {
            mListener.onItemSelected(getOriginalChildAt(index), false);
        }
        mCurrentIndex = index;
    }

    /**
     * Centers the item under tap position x, given in view coordinates.
     */
    private void moveToTappedItem(int x) {
        if (getOriginalChildCount() == 0) {
            return;
        }
        int scrollX = getScrollX();
        int innerLayoutWidth = mOriginalInnerLayout.getWidth();

        // If the middle of the viewport lies in the first copy or past the start of the third,
        // this jumps one copy width so the tapped slot has a centered position in the strip. The
        // items look the same after the jump.
        if (scrollX <= innerLayoutWidth - getWidth() / 2) {
            scrollTo(scrollX + innerLayoutWidth, 0);
        } else if (scrollX >= innerLayoutWidth * 2 - getWidth() / 2) {
            scrollTo(scrollX - innerLayoutWidth, 0);
        }

        // Finds the strip slot under the tap. With mItemSize 100, scrollX 600 and x 50 that is
        // slot 6, which scrolls to getCenterItemX(4) = 500 and is reported as original item 6 % 5
        // = 1 when there are 5 items.
        int index = (getScrollX() + x) / mItemSize;
        mAnimeManager.smoothScrollTo(getCenterItemX(index - (mItemNum / 2 + 1)));

        index %= getOriginalChildCount();
        if (mListener != null) {
            mListener.onItemSelected(getOriginalChildAt(index), true);
        }
        mCurrentIndex = index;
    }

    private void onItemLongClick(int x) {
        if (mListener != null) {
            // Maps the tap to an original index the same way moveToTappedItem does, but without
            // moving the view.
            int index = (getScrollX() + x) / mItemSize % getOriginalChildCount();
            mListener.onItemLongClick(getOriginalChildAt(index));
        }
    }

    /**
     * Computes a scroll offset as index * mItemSize plus (2 - mExtraSpace) / 2 items. Callers pass
     * the strip slot they want centered minus mItemNum / 2 + 1. For index 5, mItemSize 100 and
     * mExtraSpace 0 the result is 600.
     */
    private int getCenterItemX(int index) {
        return (int)(index * mItemSize
                + (MAX_EXTRA_SPACE - mExtraSpace) * mItemSize / 2.0f);
    }


    /**
     * Has no children of its own. It takes the original's measured size, draws the original into
     * its own area and hands key and touch events to it.
     */
    private static class CloneView extends ViewGroup {
        private final ViewGroup mOriginal;

        public CloneView(Context context, ViewGroup original) {
            super(context);
            mOriginal = original;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mOriginal.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Events arrive in the clone's own coordinates, which match the original's. The redraw
            // picks up any pressed state the original changed.
            boolean ret = mOriginal.dispatchTouchEvent(ev);
            invalidate();
            return ret;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The outer LinearLayout measures this first clone before the original, so it can read
            // the original's size from an earlier pass; requestInnerLayout requests layout on all
            // three children.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            setMeasuredDimension(mOriginal.getMeasuredWidth(), mOriginal.getMeasuredHeight());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // View.draw renders the original in its own coordinates, so it appears at the clone's
            // position.
            mOriginal.draw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }


    /**
     * Drags and the stepped fling move the view directly with scrollBy. Snaps go through a
     * Scroller that computeScroll advances. loopScrollPosition keeps the offset inside the middle
     * part of the tripled strip.
     */
    private class AnimeManager {
        private final Scroller mScroller;

        /**
         * A fling moves mDelta pixels every INTERVAL_MS and then keeps ATTENUATION_RATE of it. It
         * ends once |mDelta| is at most 1, so a start of 40 px moves 40, 32, 25 and so on for 17
         * steps.
         */
        private static final float ATTENUATION_RATE = 0.8f;
        private static final int INTERVAL_MS = 50;
        /**
         * Offsets above 1.8 copy widths or below 0.2 copy widths are moved back by one copy width.
         */
        private static final float BACK_THRESHOLD = 1.8f;
        private static final float FRONT_THRESHOLD = 0.2f;
        // Fixed value because HorizontalScrollView duplicates "inner layout".
        private static final int CHILD_VIEW_NUM = 3;
        private final Runnable mUpdateRunner = () -> onUpdate();

        private float mDelta;

        AnimeManager(Context context) {
            mScroller = new Scroller(context);
            mDelta = 0.0f;
        }

        /**
         * Dragging stops a fling and any pending snap. A step that triggers the wrap-around jump
         * is dropped rather than applied on top of the jump.
         */
        void startScroll(float deltaX) {
            stopFling();
            cancelMoveToCenter();

            if (loopScrollPosition()) {
                return;
            }
            scrollBy((int)deltaX, 0);
        }

        /**
         * The first step runs after one interval.
         */
        void startFling(float delta) {
            mDelta = delta;
            mIsFlinging = true;
            mIsScrolling = false;

            cancelMoveToCenter();
            update();
        }

        /**
         * Returns whether a fling was in progress; onDown uses this to detect a touch that stopped
         * a fling.
         */
        boolean stopFling() {
            boolean result = mIsFlinging;

            mDelta = 0.0f;
            mIsFlinging = false;
            return result;
        }

        /**
         * Animates from the current offset over SMOOTH_SCROLL_DURATION_MS. The posted invalidate
         * gets computeScroll called, which advances the animation.
         */
        void smoothScrollTo(int finalX) {
            mScroller.abortAnimation();

            int startX = getScrollX();
            mScroller.startScroll(startX, 0, finalX - startX, 0, SMOOTH_SCROLL_DURATION_MS);
            postInvalidateOnAnimation();
        }

        void computeScroll() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postInvalidateOnAnimation();
            }
        }

        /**
         * Jumps to the end of an unfinished smooth scroll instead of leaving it midway.
         */
        void stopSmoothScroll() {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                scrollTo(mScroller.getFinalX(), mScroller.getFinalY());
            }
        }

        /**
         * Stops the fling's movement, its pending step and any smooth scroll; mIsFlinging is left
         * to stopScrolling.
         */
        void abortScroll() {
            mDelta = 0.0f;
            removeCallbacks(mUpdateRunner);
            stopSmoothScroll();
        }

        private boolean loopScrollPosition() {
            // The range covers the whole strip and all three parts share one width, so width is
            // one copy. With width 500, offset 920 becomes 420 and offset 90 becomes 590.
            int width = computeHorizontalScrollRange() / CHILD_VIEW_NUM;
            int currentPosition = computeHorizontalScrollOffset();
            if (currentPosition > width * BACK_THRESHOLD) {
                scrollTo(currentPosition - width, 0);
                return true;
            }
            if (currentPosition < width * FRONT_THRESHOLD) {
                scrollTo(currentPosition + width, 0);
                return true;
            }
            return false;
        }

        private void update() {
            postDelayed(mUpdateRunner, INTERVAL_MS);
        }

        private void onUpdate() {
            // A dying fling schedules the snap only while mIsFlinging is still set; stopScrolling
            // and stopFling clear it.
            if (Math.abs(mDelta) <= 1) {
                if (mIsFlinging) {
                    requestMoveToCenter();
                }
                stopFling();
                return;
            }

            scrollBy((int)mDelta, 0);
            mDelta *= ATTENUATION_RATE;
            loopScrollPosition();
            update();
        }
    }


    /**
     * Runs a tap on the main thread, either at once or through a queued message that
     * onSingleTapConfirmed can still withdraw.
     */
    private static class SingleTapHandler extends Handler {
        private static final int ID_SINGLE_TAP = 1;
        private final Listener mListener;
        private final LoopHorizontalScrollView mParent;

        SingleTapHandler(LoopHorizontalScrollView scrollView, Listener listener) {
            super(Looper.getMainLooper());

            mParent = scrollView;
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            runSingleTap(msg.arg1);
        }

        void requestSingleTap(int tapX) {
            Message msg = obtainMessage(ID_SINGLE_TAP, tapX, 0);
            msg.sendToTarget();
        }
        void runSingleTap(int tapX) {
            mParent.moveToTappedItem(tapX);
            if (mListener != null) {
                mListener.onSingleTap();
            }
        }
        /**
         * Returns whether a queued tap was withdrawn.
         */
        boolean removeRequestSingleTap() {
            if (hasMessages(ID_SINGLE_TAP)) {
                removeMessages(ID_SINGLE_TAP);
                return true;
            }
            return false;
        }

        public interface Listener {
            void onSingleTap();
        }
    }


    /**
     * Turns detector callbacks into drags, flings, taps and long presses, and keeps the shared
     * gesture flags in step.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final SingleTapHandler mSingleTapHandler = new SingleTapHandler(
                LoopHorizontalScrollView.this, new SingleTapHandler.Listener() {

            @Override
            public void onSingleTap() {
                // Clears the press after a tap. The detector reports that up as handled, so
                // onTouchEvent does not run stopScrolling for it.
                mIsDowned = false;
            }
        });

        /**
         * True until the first onScroll after a down.
         */
        private boolean mIsFirstScroll = true;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isShown()) {
                return true;
            }

            // The first scroll after a down is skipped, so the movement needed before the detector
            // recognised a drag does not make the strip jump.
            if (!mIsFirstScroll) {
                mAnimeManager.startScroll(distanceX);
            }
            mIsFirstScroll = false;

            mIsScrolling = true;
            mIsDowned = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isShown()) {
                // Turns px per second into a per-step distance. The sign flips because a leftward
                // swipe, which has negative velocity, must raise the scroll offset; -2000 px/s
                // gives 40 px per step.
                mAnimeManager.startFling(-velocityX / 50);
            }
            mIsDowned = false;
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch that stops a fling disables long press for this gesture, and its tap is
            // queued rather than run at once.
            if (mAnimeManager.stopFling()) {
                mGestureDetector.setIsLongpressEnabled(false);
            }
            mIsFirstScroll = true;

            mIsDowned = true;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int tapX = (int)e.getX();

            // A normal tap centers the item immediately.
            if (mGestureDetector.isLongpressEnabled()) {
                mSingleTapHandler.runSingleTap(tapX);
            } else {
                mSingleTapHandler.requestSingleTap(tapX);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // If the queued tap is still waiting, it is dropped and the strip snaps to the nearest
            // item instead.
            boolean stop = mSingleTapHandler.removeRequestSingleTap();

            if (!mGestureDetector.isLongpressEnabled() && stop) {
                LoopHorizontalScrollView.this.stopScrolling(false);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mIsLongPressed = true;
            mIsDowned = false;

            int x = (int)e.getX();
            onItemLongClick(x);
        }

        void onDownInIntercept(MotionEvent ev) {
            // Long press is re-enabled for each new gesture before onDown, which may disable it
            // again. When the detector later calls onDown for the same down, no fling is running,
            // so the setting stays.
            mGestureDetector.setIsLongpressEnabled(true);
            onDown(ev);
        }
    }
}
