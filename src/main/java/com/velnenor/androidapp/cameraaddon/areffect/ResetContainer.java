/*
 * Sizes the reset-button LinearLayout to one slot of the left icon pane in landscape, or to the
 * button's width plus twice the portrait top margin in portrait, and adjusts the button's left
 * margin to match. init() computes sizes at inflation, the setters supply margins, and
 * setOrientationForPhone() records orientation changes and requests a new layout so onMeasure()
 * applies them. blinkResetButton() toggles a separate blinking view.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 *
 * Container for the reset button with its background, supporting rotation and blinking.
 *
 */
public class ResetContainer extends LinearLayout {
    /**
     * Loaded in init(), so it stays null when the view is built without attributes.
     */
    private Animation mBlinkAnimation;
    /**
     * The two-argument constructor delegates to the three-argument one, which already runs init(),
     * so this flag turns the second init() call into a no-op.
     */
    private boolean mInited = false;
    /**
     * Only its height is used, in landscape onMeasure().
     */
    private LinearLayout.LayoutParams mParam = null;
    /**
     * Starts as landscape until setOrientationForPhone() reports otherwise.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private int mLandscapeLeftMargin = 0;
    private int mPortraitTopMargin = 0;
    private int mBackgroundHorizontalMargin;
    private int mBackgroundVerticalMargin;

    public ResetContainer(final Context context) {
        super(context);
        init(context, null);
    }

    public ResetContainer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ResetContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    /**
     * Set the margin for landscape.
     *
     * @param margin the margin for landscape.
     */
    public void setLandscapeLeftMargin(int margin) {
        mLandscapeLeftMargin = margin;
    }

    /**
     * Set the margin for portrait.
     *
     * @param margin the margin for portrait.
     */
    public void setPortraitTopMargin(int margin) {
        mPortraitTopMargin = margin;
    }

    /**
     * Without attributes nothing is initialized, and onMeasure() then has no mParam to read in
     * landscape.
     */
    private void init(final Context context, final AttributeSet attrs) {
        if (mInited || attrs == null) {
            return;
        }
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            return;
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int defaultIconSize = context.getResources().getDimensionPixelSize(
                R.dimen.icon_default_size);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ResetContainer);
        // The default icon size is used when the attribute is absent.
        final int width = typedArray.getDimensionPixelSize(R.styleable.ResetContainer_resetIconWidth, defaultIconSize);
        typedArray.recycle();
        // Change height so that layout for Reset Container becomes full-height
        final int numberOfIcon = getResources().getInteger(R.integer.number_of_icon_in_left_pane);
        // The shorter screen side is split across the pane's icons: 1080 px over 5 icons gives a
        // height of 216.
        final int mainSize = (size.x > size.y) ? size.y : size.x;
        final int height = mainSize / numberOfIcon;
        mParam = new LinearLayout.LayoutParams(width, height);

        // Keeps child order left to right whatever the locale's direction.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        mBlinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink_button);

        mInited = true;
        mBackgroundHorizontalMargin = getResources().getDimensionPixelSize(
                R.dimen.reset_background_horizontal_marign);
        mBackgroundVerticalMargin = getResources().getDimensionPixelSize(
                R.dimen.reset_background_vertical_margin);
    }

    /**
     * Layout params are rewritten before super.onMeasure() so this pass uses them; the button
     * sizes come from its previous layout and are 0 before the first one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View resetBt = findViewById(R.id.reset_btn);
        ViewGroup.LayoutParams param = getLayoutParams();
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            param.height = mParam.height;
        } else { // portrait
            param.height = resetBt.getWidth() + mPortraitTopMargin * 2; // for top and bottom
        }
        setLayoutParams(param);

        MarginLayoutParams params = (MarginLayoutParams)resetBt.getLayoutParams();
        params.leftMargin = mLandscapeLeftMargin - mBackgroundHorizontalMargin;
        // For example, a 120 × 80 button with a vertical margin of 10 gives 60 − (40 − 10) = 30,
        // subtracted from the left margin.
        if (mNowOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            // for portrait, imaging left margin of reset button
            // means the top mardin of reset button.
            int bottomMargin = resetBt.getWidth() / 2
                    - (resetBt.getHeight() / 2 - mBackgroundVerticalMargin);
            params.leftMargin -= bottomMargin;
        }
        resetBt.setLayoutParams(params);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set orientation for smartphone screen.
     *
     * @param rotation Rotation angle.
     * @param orientation screen orientation.
     */
    public void setOrientationForPhone(final int rotation, int orientation) {
         // The labels rotate on every call, but a new layout is requested only when the
         // orientation actually changes.
         findViewById(R.id.resetbtn_text).setRotation(rotation);
         findViewById(R.id.resetbtn_text_blink).setRotation(rotation);
         if (mNowOrientation != orientation) {
             mNowOrientation = orientation;
             View resetBt = findViewById(R.id.reset_btn);
             if (null != resetBt) {
                 resetBt.requestLayout();
             }
         }
    }

    public void setResetButtonOnClickListener(final OnClickListener listener) {
        View button = findViewById(R.id.resetbtn_text);
        button.setOnClickListener(listener);
    }

    /**
     * Make reset button blink.
     *
     * @param blink the switch of blink animation.
     */
    public void blinkResetButton(final boolean blink) {
        // Hidden with GONE, so the view takes no space when not blinking.
        View view = findViewById(R.id.resetbtn_text_blink);
        if (blink) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(mBlinkAnimation);
        } else {
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }
}
