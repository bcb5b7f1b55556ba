package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The class which controls hint.
 */
class Hint {

    /**
     * A handType equal to this hides the icon and the text, which leaves only the bare popup.
     */
    private static final int HINT_MOVE = 4;

    // whether each hint has already been shown
    private final boolean[] mHintShowed = new boolean[ActionPalette.MAX_ITEM];

    // flg for managing hint
    private boolean mClosing;

    // context
    private final Activity mContext;

    // Parent FrameLayout
    private FrameLayout mParent;

    // hint layout
    private final ViewGroup mPopup;

    // content which is actually shown
    private final ViewGroup mLayout;

    // variable for managing orientation
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Constructor.
     * @param context the activity
     */
    public Hint(Activity context) {
        mContext = context;
        mPopup = createPopup();
        mLayout = (ViewGroup) mPopup.findViewById(R.id.hint_container);
    }

    /**
     * The API for showing hint.
     * @param parent the parent layout
     * @param handType the type of hint to show.
     * @param index the index of effect using.
     */
    @SuppressWarnings("WeakerAccess")
    void showHint(FrameLayout parent, int handType, int index) {
        // index must be 0 to 9 to fit the array, or an ArrayIndexOutOfBoundsException follows.
        // Each index is shown at most once until setUnChecked clears it.
        if (mHintShowed[index]) {
            return ;
        }
        mHintShowed[index] = true;
        mClosing = false;

        mParent = parent;
        if (handType == HINT_MOVE) {
            mLayout.findViewById(R.id.hint_image).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.hint_text).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) mLayout.findViewById(R.id.hint_image)).setImageResource(R.drawable.cam_flic_spray_icn);
            ((TextView) mLayout.findViewById(R.id.hint_text)).setText(R.string.action_draw_hint);
            mLayout.findViewById(R.id.hint_image).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.hint_text).setVisibility(View.VISIBLE);
        }
        // All other children of the parent are removed, so the hint is its only child.
        mParent.removeAllViews();
        mParent.addView(mPopup);

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in);
        mLayout.startAnimation(animation);
    }

    /**
     * The method which create the popup.
     * @return The popup viewgroup.
     */
    private ViewGroup createPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup is inflated without a parent so it can be added to whichever FrameLayout is
        // passed to showHint.
        ViewGroup popup = (ViewGroup) inflater.inflate(R.layout.hint, null, false);

        // Any touch on the popup starts the close. Returning false leaves the event unconsumed,
        // and performClick on ACTION_UP keeps click semantics for accessibility.
        popup.setOnTouchListener((v, event) -> {
            if (!mClosing) {
                close();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });
        return popup;
    }

    /**
     * The setter of orientation.
     * @param orientation the new orientation.
     */
    public void setOrientation(int orientation) {
        if (mNowOrientation != orientation) {
            mNowOrientation  = orientation;
            // Landscape gives 0 degrees; any other orientation rotates the content by 270.
            int value = mNowOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 270;
            mLayout.setRotation(value);
        }
    }

     /**
     * The method which close hint.
     */
    private void close() {
        // Prevents a second fade-out while one is running, and prevents closing a popup that is
        // not on screen.
        if (mClosing || !mPopup.isShown()) {
            return;
        }
        mClosing = true;

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted to the current thread's looper, not done inside the callback.
                // mClosing stays true until it runs, so isVisible reports false during the fade.
                new Handler().post(() -> {
                    mParent.removeView(mPopup);
                    mClosing = false;
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        mLayout.startAnimation(animation);
    }

    /**
     * The getter of visibility
     * @return The visibility of hint.
     */
    public boolean isVisible() {
        // Returns false while the fade-out runs, even though the popup is still attached.
        return !mClosing && mPopup.isShown();
    }

    /**
     * Setting hint.
     *
     * @param id the id of hint.
     */
    void setChecked(int id) {
        // Marks the hint as already shown so that showHint skips it. The same 0 to 9 index range
        // applies.
        mHintShowed[id] = true;
    }

    /**
     * Setting hint.
     *
     * @param id the id of hint.
     */
    void setUnChecked(int id) {
        mHintShowed[id] = false;
    }
}
