/*
 * Makes a vertical list of items appear to scroll endlessly by stacking the real item layout
 * between two CloneViews that draw it and forward input to it, and by jumping back or forward one
 * copy height whenever the scroll position nears either end. Touch events pass through a
 * GestureDetector to OnGestureListener, which moves the view directly on drags and hands flings
 * and snap animations to AnimeManager, a step-decay loop plus a Scroller. When movement ends, a
 * delayed runnable snaps the nearest item into place, reports it to the LoopScrollView.Listener
 * and stores it in mCurrentIndex, which add and remove calls shift so it keeps naming the same
 * item. Positions are derived from mItemSize, mItemNum and mExtraSpace, so setItemSize must give a
 * nonzero size before gestures or centering use the integer divisions. draw erases a gradient band
 * at the top and bottom edges inside an offscreen layer.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * A view for vertical scroll.
 */
public class LoopVerticalScrollView extends ScrollView {

    /**
     * Duration for scroll action. (millisecond)
     */
    public static final int SMOOTH_SCROLL_DURATION_MS = 60;

    /**
     * Delay before the snap runnable runs; requestMoveToCenter removes any pending copy first, so
     * several requests within this window run the snap only once.
     */
    private static final int DELAY_MS = 10;
    /**
     * Upper bound of mExtraSpace used by getCenterItemY: the top padding is (MAX_EXTRA_SPACE -
     * mExtraSpace) half items, so an extra space of 2 gives none.
     */
    private static final float MAX_EXTRA_SPACE = 2f;

    private final AnimeManager mAnimeManager;
    private final OnGestureListener mOnGestureListener;
    private final GestureDetector mGestureDetector;
    private final Paint mFadePaint;
    private final Matrix mFadeMatrix;
    /**
     * Both gradients are defined over the unit square and scaled to the fade band by mFadeMatrix
     * in drawFade; this one is opaque at y=0 and clear at y=1, so the topmost pixels are erased
     * most.
     */
    private final Shader mTopShader;
    /**
     * Mirror of the top gradient: clear at y=0 and opaque at y=1, so the bottom edge is erased
     * most.
     */
    private final Shader mBottomShader;

    /**
     * Posted by requestMoveToCenter and removed by cancelMoveToCenter; calls the no-argument
     * moveToCenter, which snaps to the nearest item.
     */
    private final Runnable mMoveToCenterRunner = () -> moveToCenter();

    private LoopScrollView.Listener mListener;
    private LinearLayout mOriginalInnerLayout;
    /**
     * Set only for an UP or CANCEL already handled in onInterceptTouchEvent, and read and cleared
     * by the next onTouchEvent, so stopScrolling is not called twice for one release.
     */
    private boolean mIsIntercepted;
    private boolean mIsScrolling;
    private boolean mIsFlinging;
    private boolean mIsDowned;
    private boolean mIsLongPressed;
    /**
     * -1 means no item has been centered yet; the size-change handler re-centers only once it is 0
     * or more.
     */
    private int mCurrentIndex = -1;
    private int mItemNum;
    private float mExtraSpace;
    private int mItemSize;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param attrs Attribute set.
     */
    public LoopVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimeManager = new AnimeManager(context);
        mOnGestureListener = new OnGestureListener();
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mFadePaint = new Paint();
        // DST_OUT keeps the already drawn pixels only where the paint is transparent, so the
        // opaque end of each gradient erases the list there.
        mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mFadeMatrix = new Matrix();
        mTopShader = new LinearGradient(
                0, 1, 0, 0, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
        mBottomShader = new LinearGradient(
                0, 0, 0, 1, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);

        // Holds the real item views; the two clones only mirror it.
        mOriginalInnerLayout = new LinearLayout(context);
        mOriginalInnerLayout.setOrientation(LinearLayout.VERTICAL);
        // The top layout holds mOriginalInnerLayout between two clones of it,
        // so that the items appear to loop.
        LinearLayout topInnerLayout = new LinearLayout(context) {

                // Keep the current item centered when the size changes.
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    if (mCurrentIndex >= 0) {
                        // Re-applies the stored index so a new layout size does not leave the
                        // current item off center; skipped while a touch or scroll is active.
                        moveToCenter(mCurrentIndex);
                    }
                }
            };

        topInnerLayout.setOrientation(LinearLayout.VERTICAL);
        topInnerLayout.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Clone above, original in the middle and clone below give three equal stacked copies,
        // which AnimeManager relies on when it divides the scroll range by three.
        topInnerLayout.addView(new CloneView(context, mOriginalInnerLayout),
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        topInnerLayout.addView(mOriginalInnerLayout,
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        topInnerLayout.addView(new CloneView(context, mOriginalInnerLayout),
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The stack becomes the ScrollView's single child; requestInnerLayout and
        // setOriginalInnerLayout later reach it with getChildAt(0).
        super.addView(topInnerLayout);
    }

    /**
     * Replace the original inner layout.
     *
     * @param newView Original InnerLayout.
     */
    public void setOriginalInnerLayout(LinearLayout newView) {
        newView.setOrientation(LinearLayout.VERTICAL);
        ViewGroup topInnerLayout = (ViewGroup) getChildAt(0);
        // Removes both clones and the previous item layout before rebuilding the clone, original,
        // clone stack around the new layout.
        topInnerLayout.removeAllViews();
        mOriginalInnerLayout = newView;
        Context context = getContext();
        topInnerLayout.addView(new CloneView(context, mOriginalInnerLayout));
        topInnerLayout.addView(mOriginalInnerLayout,
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        topInnerLayout.addView(new CloneView(context, mOriginalInnerLayout));
    }

    /**
     * Initialize listener.
     *
     * @param listener LoopScrollView.Listener.
     */
    public void setListener(LoopScrollView.Listener listener) {
        mListener = listener;
    }

    /**
     * Set size for each item including space.
     *
     * @param itemSize ItemSize.
     */
    public void setItemSize(int itemSize) {
        mItemSize = itemSize;
    }

    /**
     * Refresh item number and extra space which should be added to both ends.
     *
     * @param itemNum Item number wanted to display.
     * @param extraSpace Extra space which should be added to both ends.
     */
    public void setItemNumAndExtraSpace(int itemNum, float extraSpace) {
        if ((itemNum != mItemNum) || (extraSpace != mExtraSpace)) {
            // keep last ideal scroll position
            mAnimeManager.stopSmoothScroll();
            int oldItemNum = mItemNum;
            float oldExtraSpace = mExtraSpace;

            // change item number
            mItemNum = itemNum;
            mExtraSpace = extraSpace;
            ViewGroup topInnerLayout = (ViewGroup) getChildAt(0);
            // The clones are shown only while at least one item is to be displayed; with zero they
            // are GONE and only the original remains.
            for (int i = 0; i < topInnerLayout.getChildCount(); i++) {
                if (topInnerLayout.getChildAt(i) != mOriginalInnerLayout) {
                    topInnerLayout.getChildAt(i).setVisibility(
                            (mItemNum > 0) ? VISIBLE : GONE);
                }
            }

            // keep same center item position
            float offsetY = (oldItemNum - mItemNum + oldExtraSpace - mExtraSpace) / 2f * mItemSize;
            scrollTo(0, (int) (getScrollY() + offsetY));
        }
    }

    /**
     * Remove all original inner views.
     */
    public void resetInnerView() {
        mOriginalInnerLayout.removeAllViews();
        // The clones copy the original's measured size, so all three children are asked to lay out
        // again.
        requestInnerLayout();
    }

    /**
     * Return number of original inner views.
     *
     * @return Number of original inner views.
     */
    public int getOriginalChildCount() {
        return mOriginalInnerLayout.getChildCount();
    }

    /**
     * Return original view indicated by the index.
     *
     * @param index Index of child view.
     * @return Original view which has the index specified.
     */
    public View getOriginalChildAt(int index) {
        return mOriginalInnerLayout.getChildAt(index);
    }

    /**
     * Return index of the currently centered original view.
     *
     * @return Currently centered original index.
     */
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Scroll to the item corresponding to the index, unless a scroll is in progress.
     *
     * @param index The index will be centered.
     */
    public void moveToCenter(int index) {
        // Ignored while a drag, fling or touch-down is active so an outside call does not fight
        // the user's gesture; mCurrentIndex is then left unchanged.
        if (!mIsScrolling && !mIsFlinging && !mIsDowned) {
            // Picks the row that must sit at the top so the item lands in the middle copy; with 10
            // items, index 2 and mItemNum 5 this is 10 + 2 - 3 = 9, and with itemSize 100 and
            // extra space 0 the scroll goes to 9 * 100 + 100 = 1000.
            int center = getOriginalChildCount() + index - (mItemNum / 2 + 1);
            int centerY = getCenterItemY(center);
            scrollTo(0, centerY);
            mCurrentIndex = index;
        }
    }

    /**
     * Add an item displayed in the view.
     *
     * @param child The child to be added.
     * @param isFirst If it is true, the child will be added at first.
     */
    public void addItemView(View child, boolean isFirst) {
        if (isFirst) {
            mOriginalInnerLayout.addView(child, 0);
            // The new first item pushes every existing one down by one, so the index is bumped to
            // keep pointing at the same item.
            mCurrentIndex++;
        } else {
            mOriginalInnerLayout.addView(child);
        }
        requestInnerLayout();
    }

    /**
     * Add an item displayed in the view.
     *
     * @param child The child to be added.
     * @param index Where the child will be added in.
     */
    public void addItemView(View child, int index) {
        mOriginalInnerLayout.addView(child, index);
        // Inserting at or before the current item shifts it down one place; inserting after it
        // changes nothing.
        if (index <= mCurrentIndex) {
            mCurrentIndex++;
        }
        requestInnerLayout();
    }

    // Removes an item from the original inner layout; other views are ignored.
    @Override
    public void removeView(View view) {
        int index = -1;
        for (int i = 0; i < getOriginalChildCount(); i++) {
            if (view == getOriginalChildAt(i)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }

        mOriginalInnerLayout.removeView(view);
        // Only items above the current one move its index; removing the current item itself leaves
        // the index on whatever now occupies that slot.
        if (mCurrentIndex > index) {
            mCurrentIndex--;
        }
        requestInnerLayout();
    }

    /**
     * An ACTION_DOWN that reaches this method is fed to onDownInIntercept, which re-enables long
     * press and records the touch-down; on release or cancel the gesture is ended here and
     * mIsIntercepted tells onTouchEvent not to end it again. A hidden view stops at once instead
     * of snapping.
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
     * Returning true for every event means ScrollView's own drag and fling handling never runs;
     * all motion comes from the gesture listener and AnimeManager.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isIntercepted = mIsIntercepted;
        mIsIntercepted = false;

        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }

        // Settle on an item when the gesture ends without being handled by the detector.
        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // A long press ends without snapping, and the flag is cleared for the next gesture.
            if (!isIntercepted && !mIsLongPressed) {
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

    @Override
    public void draw(Canvas canvas) {
        int w = getRight() - getLeft();
        int h = getBottom() - getTop();
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // The offscreen layer covers exactly the visible area in scrolled coordinates, so the
        // DST_OUT fades erase only this view's pixels rather than what lies behind it in the
        // window.
        canvas.saveLayer(scrollX, scrollY, w + scrollX, h + scrollY, null);
        super.draw(canvas);
        drawFade(canvas, scrollX, scrollY, w + scrollX, h + scrollY, false);
        drawFade(canvas, scrollX, scrollY, w + scrollX, h + scrollY, true);
        canvas.restore();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances the snap animation each frame; smoothScrollTo starts it with
        // postInvalidateOnAnimation, which leads back here.
        mAnimeManager.computeScroll();
    }

    /**
     * Request stop scroll without move to center process.
     */
    public void abortScroll() {
        stopScrolling(true);
    }

    private void requestInnerLayout() {
        ViewGroup child = (ViewGroup) getChildAt(0);
        for (int i = 0; i < child.getChildCount(); i++) {
            // Each of the three children is invalidated, because a clone only learns the
            // original's new size when it measures again.
            child.getChildAt(i).requestLayout();
        }
    }

    private void drawFade(Canvas canvas, int scrollX, int scrollY, int right, int bottom,
                          boolean isBottom) {
        // The band is a quarter of an item tall, e.g. 25 px for itemSize 100, and sits at the top
        // or bottom of the visible area.
        int length = mItemSize / 4;
        float y = isBottom ? bottom - length : scrollY;
        Shader shader = isBottom ? mBottomShader : mTopShader;
        mFadeMatrix.setScale(getWidth(), length);
        mFadeMatrix.postTranslate(scrollX, y);
        shader.setLocalMatrix(mFadeMatrix);
        mFadePaint.setShader(shader);
        // The whole visible rect is drawn, but with CLAMP the gradient keeps its clear end beyond
        // the band, so only the band is erased.
        canvas.drawRect(scrollX, scrollY, right, bottom, mFadePaint);
    }

    private void stopScrolling(boolean immediate) {
        // Immediate stop drops flings, a running snap and any pending snap; otherwise a snap is
        // requested only after a drag or a bare touch-down, since a fling requests its own snap
        // when it decays.
        if (immediate) {
            mAnimeManager.abortScroll();
            cancelMoveToCenter();
        } else if (mIsScrolling || mIsDowned) {
            requestMoveToCenter();
        }
        // All gesture flags are cleared in both branches, so the next touch starts fresh.
        mIsScrolling = false;
        mIsFlinging = false;
        mIsDowned = false;
    }

    private void requestMoveToCenter() {
        removeCallbacks(mMoveToCenterRunner);
        postDelayed(mMoveToCenterRunner, DELAY_MS);
    }

    private void cancelMoveToCenter() {
        removeCallbacks(mMoveToCenterRunner);
    }

    private void moveToCenter() {
        double scrollY = getScrollY();
        double ratio = 1.0 - mExtraSpace;
        // Subtracts half an item, scaled by the missing extra space, so truncation rounds to the
        // nearest row: with itemSize 100 and extra space 0, scrollY 1040 gives 990 and row 9
        // (target 1000), while 1060 gives 1010 and row 10 (target 1100).
        double itemY = scrollY - ratio * mItemSize / 2;
        int index = (int) itemY / mItemSize; // truncate before the integer division
        int dstY = getCenterItemY(index);
        mAnimeManager.smoothScrollTo(dstY);
        // Converts the top row back to an item index, e.g. (9 + 3) % 10 = 2 with mItemNum 5 and 10
        // items; at least one item must exist because the count is the divisor.
        int originalIndex = (index + (mItemNum / 2 + 1)) % getOriginalChildCount();
        if (mListener != null) {
            // false marks a selection reached by scrolling; a tap reports true.
            mListener.onItemSelected(getOriginalChildAt(originalIndex), false);
        }
        mCurrentIndex = originalIndex;
    }

    private void moveToTappedItem(int y) {
        if (getOriginalChildCount() == 0) {
            return;
        }
        int scrollY = getScrollY();
        // Use mOriginalInnerLayout, not getChildAt(0).
        int h = mOriginalInnerLayout.getHeight();
        // When the view sits mostly in the top or bottom clone, it jumps one copy height toward
        // the middle; the copies look alike, so nothing visibly moves, e.g. with h 1000 and a 500
        // px view, scrollY 700 becomes 1700.
        if (scrollY <= h - getHeight() / 2) {
            scrollTo(0, scrollY + h);
        } else if (scrollY >= h * 2 - getHeight() / 2) {
            scrollTo(0, scrollY - h);
        }
        // The tap y is in view coordinates and is read after the jump, so it maps to the row now
        // under the finger.
        y += getScrollY();
        int index = y / mItemSize;
        // Backs up the same number of rows moveToCenter uses so the tapped row ends in the middle,
        // e.g. scrollY 1000, tap 250 and itemSize 100 give row 12, top row 9 and target 1000.
        int center = index - (mItemNum / 2 + 1);
        int dstY = getCenterItemY(center);
        mAnimeManager.smoothScrollTo(dstY);
        int originalIndex = index % getOriginalChildCount();
        if (mListener != null) {
            mListener.onItemSelected(getOriginalChildAt(originalIndex), true);
        }
        mCurrentIndex = originalIndex;
    }

    private void onItemLongClick(int y) {
        if (null != mListener) {
            y += getScrollY();
            // Maps the press to a row of the three-copy strip and then to its original item,
            // without the wrap jump that taps use.
            int index = y / mItemSize;
            int originalIndex = index % getOriginalChildCount();
            mListener.onItemLongClick(getOriginalChildAt(originalIndex));
        }
    }

    private int getCenterItemY(int index) {
        // Top padding in pixels: one item for extra space 0, half an item for 1, none for 2; the
        // row's offset is added and the sum truncated to an int.
        float space = (MAX_EXTRA_SPACE - mExtraSpace) * mItemSize / 2f;
        int y = (int) (index * mItemSize + space);
        return y;
    }

    /**
     * Handler which runs a single tap on the main looper.
     */
    private static class SingleTapHandler extends Handler {
        /**
         * Messages carry the tap y in arg1, so a queued tap is run later on the main thread with
         * the position it had.
         */
        private final static int ID_SINGLE_TAP = 1;
        private final LoopVerticalScrollView mParent;
        private final Listener mListener;
        SingleTapHandler(LoopVerticalScrollView parent, Listener listener) {
            super(Looper.getMainLooper());
            mParent = parent;
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            runSingleTap(msg.arg1);
        }

        void requestSingleTap(int tapY) {
            // Queues the tap instead of running it, so it runs after the current touch event has
            // been handled.
            obtainMessage(ID_SINGLE_TAP, tapY, 0).sendToTarget();
        }

        void runSingleTap(int tapY) {
            mParent.moveToTappedItem(tapY);
            if (mListener != null) {
                // Runs after the view has moved to the tapped item.
                mListener.onSingleTap();
            }
        }

        /**
         * Removing a requested SingleTap.
         *
         * @return true if there was a requested SingleTap, which has been removed now.
         * false otherwise.
         */
        boolean removeRequestSingleTap() {
            if (hasMessages(ID_SINGLE_TAP)) {
                removeMessages(ID_SINGLE_TAP);
                return true;
            }

            return false;
        }

        public interface Listener {
            /**
             * Called when received single tap.
             */
            void onSingleTap();
        }
    }

    private static class CloneView extends ViewGroup {
        private final ViewGroup mOriginal;

        /**
         * Keeps only a reference; all size, drawing and input come from the shared original
         * layout.
         */
        public CloneView(Context context, ViewGroup original) {
            super(context);
            mOriginal = original;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Key events go to the original so either copy acts on the real items.
            return mOriginal.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The original gets the event in the clone's own coordinates, which line up because
            // both have the same size; the clone is redrawn so its copy shows any state change.
            boolean ret = mOriginal.dispatchTouchEvent(ev);
            invalidate();
            return ret;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Takes the original's last measured size, so the stack's three copies are equally
            // tall.
            setMeasuredDimension(
                    mOriginal.getMeasuredWidth(), mOriginal.getMeasuredHeight());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Paints the original into the clone's canvas instead of drawing any children of its
            // own.
            mOriginal.draw(canvas);
        }
    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final SingleTapHandler mSingleTapHandler = new SingleTapHandler(
            LoopVerticalScrollView.this,
            new SingleTapHandler.Listener() {
                @Override
                public void onSingleTap() {
                    // Clears the touch-down flag once a tap has moved to its item, so the release
                    // that follows does not request a second snap.
                    mIsDowned = false;
                }
            });
            /**
             * Reset in onDown; the first onScroll after each touch-down is skipped, so its
             * distance, which includes the travel before the drag was recognized, does not jump
             * the list.
             */
            private boolean mIsFirstScroll = true;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isShown()) {
                    return true;
                }
                // distanceY is float number and can be not only plus number but also minus number,
                // though ScrollView.scrollBy method only accepts integer number.
                // Therefore cascade error can occur.
                if (!mIsFirstScroll) {
                    mAnimeManager.startScroll(distanceY);
                }
                mIsFirstScroll = false;

                mIsScrolling = true;
                mIsDowned = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (isShown()) {
                    // Velocity is in pixels per second and is flipped so an upward swipe increases
                    // scrollY; -2000 gives a first step of 40 px, and at 0.8 decay the steps total
                    // roughly 200 px over about 17 intervals of 50 ms.
                    mAnimeManager.startFling(-velocityY / 50);
                }
                mIsDowned = false;
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // A touch that stops a running fling cannot become a long press, and a tap during
                // it is queued through the handler instead of run at once.
                if (mAnimeManager.stopFling()) {
                    mGestureDetector.setIsLongpressEnabled(false);
                }
                mIsFirstScroll = true;
                mIsDowned = true;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Tap position along the scroll axis.
                int y = (int) e.getY();
                // With long press enabled the tap is handled at once; otherwise it is posted to
                // the handler, so onSingleTapConfirmed can still remove it.
                if (mGestureDetector.isLongpressEnabled()) {
                    mSingleTapHandler.runSingleTap(y);
                } else {
                    mSingleTapHandler.requestSingleTap(y);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A still pending single tap means it was requested from onSingleTapUp,
                // so scrolling has to be stopped here.
                boolean requested = mSingleTapHandler.removeRequestSingleTap();
                if (!mGestureDetector.isLongpressEnabled() && requested) {
                    // A still queued tap is dropped and the view settles on an item instead.
                    stopScrolling(false);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Makes onTouchEvent skip the snap on release; onTouchEvent clears the flag.
                mIsLongPressed = true;
                mIsDowned = false;
                onItemLongClick((int) e.getY());
            }

        void onDownInIntercept(MotionEvent e) {
            // Long press is re-enabled before onDown, so onDown can still turn it off again when
            // this touch stops a fling.
            mGestureDetector.setIsLongpressEnabled(true);
            onDown(e);
        }
    }

    private class AnimeManager {
        /**
         * Fling step multiplier applied every INTERVAL_MS until a step is one pixel or less.
         */
        private static final float ATTENUATION_RATE = 0.8f;
        private static final int INTERVAL_MS = 50;
        private static final int CHILD_VIEW_NUM = 3;
        private static final float FRONT_THRESHOLD = 0.2f;
        /**
         * With three copies this is 1.8, so wrapping keeps the position between 0.2 and 1.8 copy
         * heights, mostly inside the middle copy.
         */
        private static final float BACK_THRESHOLD = 1f + CHILD_VIEW_NUM / 3f - FRONT_THRESHOLD;

        private final Scroller mScroller;
        private final Runnable mUpdateRunner = () -> onUpdate();

        private float mDelta;

        AnimeManager(Context context) {
            mScroller = new Scroller(context);
            mDelta = 0;
        }

        void startScroll(float newDelta) {
            stopFling();
            cancelMoveToCenter();
            if (!loopScrollPosition()) {
                // The drag delta is truncated to whole pixels, and when a wrap jump happened on
                // this event the delta is not applied.
                scrollBy(0, (int) newDelta);
            }
        }

        void startFling(float delta) {
            mDelta = delta;
            mIsFlinging = true;
            mIsScrolling = false;
            cancelMoveToCenter();
            // The first fling step runs one interval later rather than immediately.
            update();
        }

        boolean stopFling() {
            // Returns whether a fling was running; the already posted step is not removed and ends
            // the loop when it sees the zero delta.
            boolean ret = mIsFlinging;
            mDelta = 0;
            mIsFlinging = false;
            return ret;
        }

        /**
         * Scroll up or down smoothly. It is dependent on the destination position.
         *
         * @param dstY The destination position.
         * @see Scroller#startScroll
         */
        void smoothScrollTo(int dstY) {
            mScroller.abortAnimation();
            int startY = getScrollY();
            // Each snap restarts from the current position and always lasts
            // SMOOTH_SCROLL_DURATION_MS regardless of distance.
            mScroller.startScroll(0, startY, 0, dstY - startY, SMOOTH_SCROLL_DURATION_MS);
            postInvalidateOnAnimation();
        }

        void computeScroll() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postInvalidateOnAnimation();
            }
        }

        void stopSmoothScroll() {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                // Lands on the snap's destination instead of where the animation was.
                scrollTo(mScroller.getFinalX(), mScroller.getFinalY());
            }
        }

        void abortScroll() {
            mDelta = 0;
            // Removes any pending fling step so no more steps run.
            removeCallbacks(mUpdateRunner);
            stopSmoothScroll();
        }

        private boolean loopScrollPosition() {
            int scrollY = computeVerticalScrollOffset();
            // One copy height; e.g. with 1000, positions above 1800 jump back to 800 and below 200
            // jump forward to 1200.
            int size = computeVerticalScrollRange() / CHILD_VIEW_NUM;
            if (scrollY > size * BACK_THRESHOLD) {
                scrollTo(0, scrollY - size);
                return true;
            }

            if (scrollY < size * FRONT_THRESHOLD) {
                scrollTo(0, scrollY + size);
                return true;
            }
            return false;
        }

        private void update() {
            postDelayed(mUpdateRunner, INTERVAL_MS);
        }

        private void onUpdate() {
            if (Math.abs(mDelta) > 1) {
                // Moves by the truncated step, decays it and wraps before scheduling the next one,
                // so a long fling never reaches the end of the strip.
                scrollBy(0, (int) mDelta);
                mDelta *= ATTENUATION_RATE;
                loopScrollPosition();
                update();
            } else {
                // The snap is requested only if the fling ended by decaying; a fling stopped by a
                // touch or stopScrolling has already cleared this flag.
                if (mIsFlinging) {
                    requestMoveToCenter();
                }
                stopFling();
            }
        }
    }
}
