/*
 * Shows a balloon made of a text body, a pointer image and an invisible touch area beside one
 * control of the root view, picked by a target keyword. If the target exists but is not currently
 * shown, show registers a global-layout listener and calls Callback.retryShow once the target
 * appears, so the caller can call show again. While shown, onLayoutChange places the three views
 * by translation relative to the container's parent, and setRotation swaps their drawables and
 * rotation. hide removes every listener and view and nulls the fields. A non-null
 * mBalloonContainer means a balloon is up, and a non-null mRequestTargetView means a retry is
 * pending.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class IconBalloon implements View.OnLayoutChangeListener {
    private final ViewGroup mRootView;
    private final Callback mCallback;
    /**
     * Pixel offset that shifts the pointer toward the body when the balloon is rotated.
     */
    private final int mJointCorrectionSize;
    private ImageView mNozzle;
    private TextView mBody;
    private View mInvisibleHideButton;
    private View mTargetView;
    private ViewGroup mBalloonContainer;
    private ViewGroup mParentBalloonContainer;
    /**
     * Target waiting to become shown; non-null only while a retry is pending.
     */
    private View mRequestTargetView;
    /**
     * Degrees passed to setRotation; the layout math only distinguishes zero from non-zero.
     */
    private int mRotation;

    public IconBalloon(ViewGroup rootView, Callback callback) {
        mRootView = rootView;
        mCallback = callback;
        mJointCorrectionSize = mRootView.getResources().getDimensionPixelSize(
                R.dimen.icon_balloon_body_nozzle_joint_correction);
    }

    @SuppressLint("RtlHardcoded")
    public void show(LayoutInflater inflater, String screen, String target, final String[] text) {
        // Drops any earlier pending request so that only the latest show call can trigger a retry.
        cancelRequestShow();

        View targetView = getTargetView(target);
        // An unknown keyword or a missing view ends the call here, before hide, so any balloon
        // already on screen stays.
        if (targetView == null) {
            return;
        }

        hide();

        // The old balloon has already been removed; nothing is attached to a hidden target, and
        // the caller is notified through retryShow once it appears.
        if (!targetView.isShown()) {
            requestShow(targetView);
            return;
        }

        // "postedit" selects its own container; any other screen value, including null, uses the
        // viewfinder container.
        if ("postedit".equals(screen)) {
            mBalloonContainer = (ViewGroup) mRootView.findViewById(
                    R.id.balloon_container_for_postedit);
        } else {
            mBalloonContainer = (ViewGroup) mRootView.findViewById(
                    R.id.balloon_container_for_viewfinder);
        }

        // This parent is the coordinate origin for getTop and getLeft and the bounds for vertical
        // clamping.
        mParentBalloonContainer = (ViewGroup) mBalloonContainer.getParent();
        mTargetView = targetView;
        mTargetView.addOnAttachStateChangeListener(mOnAttachStateChangeListener);

        ViewTreeObserver viewTreeObserver = mTargetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListenerForHide);
        }

        mBody = (TextView) inflater.inflate(R.layout.icon_balloon_body,
                mBalloonContainer, false);
        // text must hold at least one string. Each tap on the body moves to the next string; with
        // three strings, taps one and two show text[1] and text[2], and the third tap hides the
        // balloon.
        mBody.setText(text[0]);
        mBody.setOnClickListener(new View.OnClickListener() {
            private int mIndex;

            @Override
            public void onClick(View v) {
                mIndex++;
                if (text.length > mIndex) {
                    if (v instanceof TextView) {
                        ((TextView) v).setText(text[mIndex]);
                    }
                } else {
                    hide();
                }
            }
        });

        Context context = mRootView.getContext();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left gravity pins each view to the container's left edge, so the translations set in
        // onLayoutChange act as absolute x offsets.
        layoutParams.gravity = Gravity.LEFT;
        mNozzle = new ImageView(context);
        mNozzle.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        mInvisibleHideButton = new View(context);
        mInvisibleHideButton.setLayoutParams(layoutParams);
        // hide is posted rather than called directly, so the views are not removed during touch
        // dispatch. Returning false leaves the touch unconsumed, so dispatch can continue to views
        // beneath.
        mInvisibleHideButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Handler handler = v.getHandler();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    });
                }
                v.performClick();
                return false;
            }
        });

        // Children added later draw on top, so the invisible touch area lies above the body and
        // pointer.
        mBalloonContainer.addView(mBody);
        mBalloonContainer.addView(mNozzle);
        mBalloonContainer.addView(mInvisibleHideButton);

        // reset_btn stays invisible while a balloon points at menu_btn; hide makes it visible
        // again.
        if (mTargetView.getId() == R.id.menu_btn) {
            mRootView.findViewById(R.id.reset_btn).setVisibility(View.INVISIBLE);
        }

        // Positions are computed only in onLayoutChange, so the views stay at the container's
        // origin until the root next lays out.
        mRootView.addOnLayoutChangeListener(this);

        updateRotation();

        mCallback.onShow(screen);
    }

    /**
     * A rotated view keeps its layout box but is drawn turned about its centre, so its visible
     * width becomes its height. For a 300x100 body on the left side, bodyLeft moves back by
     * (300-100)/2 = 100, which puts the visible left edge on the target's right edge.
     */
    @Override
    public void onLayoutChange(View v,
            int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (mBalloonContainer == null) {
            return;
        }

        int rootWidth = mParentBalloonContainer.getWidth();
        int targetViewWidth = mTargetView.getWidth();
        int targetViewHeight = mTargetView.getHeight();
        int targetViewTop = getTop(mTargetView);
        int targetViewLeft = getLeft(mTargetView);
        int targetViewRight = targetViewLeft + targetViewWidth;
        // A target whose left edge lies in the left half of the parent gets the balloon on its
        // right, and the reverse for the right half.
        boolean inLeftSide = targetViewLeft < rootWidth / 2;

        int bodyWidth = mBody.getWidth();
        int bodyHeight = mBody.getHeight();
        int bodyLeft;
        if (inLeftSide) {
            bodyLeft = targetViewRight;
            if (mRotation != 0) {
                bodyLeft -= (bodyWidth - bodyHeight) / 2;
            }
        } else {
            bodyLeft = targetViewLeft - bodyWidth;
            if (mRotation != 0) {
                bodyLeft += (bodyWidth - bodyHeight) / 2;
            }
        }
        int bodyTop = targetViewTop + (targetViewHeight - bodyHeight) / 2;
        // Half of the body's visible height: its height when upright, its width when rotated.
        int bodyBottomHalf = (mRotation == 0 ? bodyHeight : bodyWidth) / 2;
        int rootHeight = mParentBalloonContainer.getHeight();
        int centerY = targetViewTop + targetViewHeight / 2;
        // Keeps the body inside the parent vertically. With the target centre at y=40 and a
        // half-height of 100, the body moves down 60; if the bottom would pass rootHeight, it
        // moves up by the overflow.
        if (centerY < bodyBottomHalf) {
            bodyTop += bodyBottomHalf - centerY;
        } else if (rootHeight < centerY + bodyBottomHalf) {
            bodyTop -= (centerY + bodyBottomHalf - rootHeight);
        }
        mBody.setTranslationX(bodyLeft);
        mBody.setTranslationY(bodyTop);

        int nozzleWidth = mNozzle.getWidth();
        int nozzleHeight = mNozzle.getHeight();
        int nozzleLeft;
        // The pointer uses the same side rule and is centred on the target without clamping. When
        // rotated, it is offset by mJointCorrectionSize from the edge-aligned position, toward the
        // body on either side.
        if (inLeftSide) {
            nozzleLeft = targetViewRight;
            if (mRotation != 0) {
                nozzleLeft -= (nozzleWidth - nozzleHeight) / 2 - mJointCorrectionSize;
            }
        } else {
            nozzleLeft = targetViewLeft - nozzleWidth;
            if (mRotation != 0) {
                nozzleLeft += (nozzleWidth - nozzleHeight) / 2 - mJointCorrectionSize;
            }
        }
        int nozzleTop = targetViewTop + (targetViewHeight - nozzleHeight) / 2;
        mNozzle.setTranslationX(nozzleLeft);
        mNozzle.setTranslationY(nozzleTop);

        // Covers the target's own box; its size is set in updateRotation.
        mInvisibleHideButton.setTranslationX(targetViewLeft);
        mInvisibleHideButton.setTranslationY(targetViewTop);
    }

    /**
     * Restyles the balloon immediately; positions are recomputed the next time the root lays out.
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
        updateRotation();
    }

    /**
     * Maps a keyword to a view id; an unknown keyword, or an id not found under the root, gives
     * null.
     */
    private View getTargetView(String target) {
        int viewId = 0;
        if ("theme".equals(target)) {
            viewId = R.id.menu_btn;
        } else if ("reset".equals(target)) {
            viewId = R.id.reset_btn;
        } else if ("guide".equals(target)) {
            viewId = R.id.show_guide;
        } else if ("switch".equals(target)) {
            viewId = R.id.cam_switch;
        } else if ("menu".equals(target)) {
            viewId = R.id.menu;
        } else if ("thumbnail".equals(target)) {
            viewId = R.id.thumbnail;
        } else if ("capture".equals(target)) {
            viewId = R.id.capture_btn;
        } else if ("record".equals(target)) {
            viewId = R.id.record_btn;
        } else if ("mode".equals(target)) {
            viewId = R.id.mode_btn;
        } else if ("edit".equals(target)) {
            viewId = R.id.edit_btn;
        } else if ("share".equals(target)) {
            viewId = R.id.share_btn;
        } else if ("delete".equals(target)) {
            viewId = R.id.delete_btn;
        }

        return viewId != 0 ? mRootView.findViewById(viewId) : null;
    }

    /**
     * Does nothing while no balloon is shown. The pointer image is chosen from the target's side
     * and whether the balloon is rotated.
     */
    private void updateRotation() {
        if (mBalloonContainer == null) {
            return;
        }

        int rootWidth = mBalloonContainer.getWidth();
        int targetViewLeft = getLeft(mTargetView);
        boolean inLeftSide = targetViewLeft < rootWidth / 2;

        mNozzle.setImageResource(inLeftSide
                ? (mRotation == 0 ? R.drawable.popup_l_icon : R.drawable.popup_u_icon)
                : (mRotation == 0 ? R.drawable.popup_r_icon : R.drawable.popup_d_icon)
        );
        mNozzle.setRotation(mRotation);

        mBody.setBackgroundResource(mRotation == 0 ? R.drawable.popup_v_icon
                : R.drawable.popup_h_icon);
        mBody.setRotation(mRotation);

        // Sizes the touch area to the target by editing its layout params in place.
        mInvisibleHideButton.getLayoutParams().width = mTargetView.getWidth();
        mInvisibleHideButton.getLayoutParams().height = mTargetView.getHeight();
        mInvisibleHideButton.setRotation(mRotation);
    }

    /**
     * Adds each ancestor's top until it reaches the root or the balloon container's parent. For a
     * view at top 20 inside a bar at top 500, the result is 520. The view must lie inside one of
     * those two views.
     */
    private int getTop(View view) {
        if (view == mRootView || view == mParentBalloonContainer) {
            return 0;
        }

        return view.getTop() + getTop((View) view.getParent());
    }

    private int getLeft(View view) {
        if (view == mRootView || view == mParentBalloonContainer) {
            return 0;
        }

        return view.getLeft() + getLeft((View) view.getParent());
    }

    /**
     * Safe to call repeatedly; once the fields are nulled, later calls return at the null check.
     */
    private void hide() {
        if (mBalloonContainer == null) {
            return;
        }

        mRootView.removeOnLayoutChangeListener(this);
        if (mTargetView.getId() == R.id.menu_btn) {
            mRootView.findViewById(R.id.reset_btn).setVisibility(View.VISIBLE);
        }

        ViewTreeObserver viewTreeObserver = mTargetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListenerForHide);
        }
        mTargetView.removeOnAttachStateChangeListener(mOnAttachStateChangeListener);

        mBalloonContainer.removeView(mInvisibleHideButton);
        mBalloonContainer.removeView(mNozzle);
        mBalloonContainer.removeView(mBody);

        mBody = null;
        mNozzle = null;
        mInvisibleHideButton = null;
        mTargetView = null;
        mBalloonContainer = null;
        mParentBalloonContainer = null;
    }

    /**
     * If the observer is no longer alive, nothing is registered and no retry will follow.
     */
    private void requestShow(View targetView) {
        ViewTreeObserver viewTreeObserver = targetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            mRequestTargetView = targetView;
            viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListenerForRequest);
            mRequestTargetView.addOnAttachStateChangeListener(mOnAttachStateChangeListener);
        }
    }

    /**
     * Removes both listeners from the pending target and clears it; does nothing when no request
     * is pending.
     */
    private void cancelRequestShow() {
        if (mRequestTargetView != null) {
            mRequestTargetView.removeOnAttachStateChangeListener(mOnAttachStateChangeListener);

            ViewTreeObserver viewTreeObserver = mRequestTargetView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListenerForRequest);
            }
            mRequestTargetView = null;
        }
    }

    /**
     * Registered on both the shown target and the pending target. Detaching either one cancels the
     * pending request and hides the balloon.
     */
    private final View.OnAttachStateChangeListener mOnAttachStateChangeListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    cancelRequestShow();
                    hide();
                }
            };

    /**
     * Fires on every global layout while shown and hides the balloon once the target stops being
     * shown.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListenerForHide =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mTargetView != null && !mTargetView.isShown()) {
                        hide();
                    }
                }
            };

    /**
     * Cancels before calling back, so the listener fires once and a show call made from retryShow
     * starts from a clean state.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListenerForRequest =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mRequestTargetView != null && mRequestTargetView.isShown()) {
                        cancelRequestShow();
                        mCallback.retryShow();
                    }
                }
            };

    /**
     * onShow receives the screen after the views are added; retryShow signals that a pending
     * target is now shown.
     */
    public interface Callback {
        void onShow(String screen);

        void retryShow();
    }
}
