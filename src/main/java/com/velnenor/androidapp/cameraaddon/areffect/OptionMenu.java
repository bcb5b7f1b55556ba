/*
 * Shows a popup with license, privacy and terms buttons inside a caller-supplied FrameLayout,
 * fades it in and out, and reports button taps and closing to an OnMenuActionListener. The popup
 * is inflated once in the constructor and reused by every showMenu call. mClosing is set by close
 * and cleared only when the posted removal runs, so taps during the fade-out do nothing and
 * isVisible reports false. setOrientation rotates and shifts the inner layout, and hideMenuItem
 * hides a button with its divider while lowering the item count that the portrait margin
 * calculation uses.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A popup representing the Option Menu
 */
 class OptionMenu {

     /**
      * Assigned by showMenu; close and forceClose reach it only after checking that the popup is
      * shown, which needs a prior showMenu.
      */
     private FrameLayout mParent;
    private final ViewGroup mPopup;
    private final LinearLayout mLayout;
    private boolean mClosing;
    private final OnMenuActionListener mListener;
    private final Context mContext;

    public interface OnMenuActionListener {
         void onClickLicenseButton();

         void onClickPrivacyButton();

         void onClickTermsButton();

         void onBeforeClose();
    }

    //constant
    private static final int MENU_ITEM_NUM = 3;

    //for orientation
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Number of items still visible; starts at MENU_ITEM_NUM, drops by one on each hideMenuItem
     * call, and feeds the portrait left margin.
     */
    private int mMenuItemCount;

     OptionMenu(Context context, OnMenuActionListener listener) {
        mContext = context;
        // mContext must already be set here, because createPopup inflates the layout through it.
        mPopup = createPopup();
        // The inflated root's first child must be a LinearLayout; it is the part that is animated,
        // rotated and given margins.
        mLayout = (LinearLayout) mPopup.getChildAt(0);
        mListener = listener;
        mMenuItemCount = MENU_ITEM_NUM;
    }

    /**
     * Show menu.
     * @param parent parent where to show menu
     */
     void showMenu(FrameLayout parent) {
        mClosing = false;
        mParent = parent;
        // Emptying the parent first makes the popup its only child and detaches the popup if it is
        // still attached there from an earlier show.
        mParent.removeAllViews();
        mParent.addView(mPopup);
        Animation animation = AnimationUtils
                .loadAnimation(mContext, R.anim.dialog_fade_in);
        mLayout.startAnimation(animation);
    }

    @SuppressLint("InflateParams")
    private ViewGroup createPopup() {
        ViewGroup group = (ViewGroup) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.option_menu, null, false);
        // A tap on the backdrop outside the buttons closes the menu without calling any button
        // callback.
        group.setOnClickListener(view -> {
            if (!mClosing) {
                close();
            }
        });
        View licenseButton = group.findViewById(R.id.license_btn);
        licenseButton.setOnClickListener(view -> {
            if (mClosing) {
                return;
            }
            // close runs first, so the listener gets onBeforeClose before onClickLicenseButton;
            // the other two buttons follow the same order.
            close();
            mListener.onClickLicenseButton();
        });
        View privacyButton = group.findViewById(R.id.privacy_btn);
        privacyButton.setOnClickListener(view -> {
            if (mClosing) {
                return;
            }
            close();
            mListener.onClickPrivacyButton();
        });
        View termsButton = group.findViewById(R.id.terms_btn);
        termsButton.setOnClickListener(view -> {
            if (mClosing) {
                return;
            }
            close();
            mListener.onClickTermsButton();
        });
        return group;
    }

    /**
     * Removal is posted to a Handler on the current thread's looper instead of run directly, so it
     * happens after the current callback, such as onAnimationEnd, has returned; mClosing clears
     * only then.
     */
    private void closeImpl() {
        Handler handler = new Handler();
        handler.post(() -> {
            mParent.removeView(mPopup);
            mClosing = false;
        });
    }

    /**
     * Returns false and does nothing when the popup is not on screen; otherwise it marks closing,
     * calls onBeforeClose, and removes the popup after the fade-out ends, or at once when
     * loadAnimation returns null.
     */
    boolean close() {
        if (!mPopup.isShown()) {
            return false;
        }
        mClosing = true;
        mListener.onBeforeClose();
        Animation animation = AnimationUtils
                .loadAnimation(mContext, R.anim.dialog_fade_out);
        if (animation == null) {
            closeImpl();
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    closeImpl();
                }
            });
            mLayout.startAnimation(animation);
        }
        return true;
    }

    /**
     * Acts only when the value changes; since mNowOrientation starts as landscape, a first
     * landscape call leaves the layout untouched.
     */
    public void setOrientation(int orientation) {

        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;

            // Any value other than landscape, portrait included, turns the layout by 270 degrees.
            int rotateValue = 270;
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotateValue = 0;
            }
            mLayout.setRotation(rotateValue);

            Resources resource = mContext.getResources();
            // The cast needs mLayout's parent in the inflated layout to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.leftMargin = 0;
            } else {
                // Calculate left margin from Option menu button width to menu width
                int itemTotalHeight = resource.getDimensionPixelSize(R.dimen.option_menu_item_total_height);

                //set padding
                int menuDividerHeight = resource.getDimensionPixelSize(R.dimen.option_menu_separator_height);
                // With one item left there is no divider to count.
                if (mMenuItemCount <= 1) {
                    menuDividerHeight = 0;
                }
                // One divider height is added whatever the item count; e.g. 3 items of 48px, a 2px
                // divider and a 40px menu size give 3*48+2-40 = 106px, and a single item gives
                // 48-40 = 8px.
                layoutParams.leftMargin = mMenuItemCount * itemTotalHeight + menuDividerHeight
                        - resource.getDimensionPixelSize(R.dimen.option_menu_size);
            }
            layoutParams.bottomMargin = 0;
            mLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reports false during the fade-out, even though the popup is still on screen then.
     */
    public boolean isVisible() {
        return !mClosing && mPopup.isShown();
    }

     void hideMenuItem(int index) {
        final ViewGroup buttonPlaceHolder = (ViewGroup) mPopup.getChildAt(0);
        final ViewGroup row = (ViewGroup) buttonPlaceHolder.getChildAt(0);

        // Row children alternate button, divider, button: button i sits at 2i and the divider
        // above it at 2i-1. E.g. index 2 hides children 4 and 3, while index 0 hides 0 and the
        // divider below it at 1.
        final View button = row.getChildAt(index * 2);
        button.setVisibility(View.GONE);

        // Also remove the divider
        row.getChildAt(index == 0 ? 1 : index * 2 - 1).setVisibility(View.GONE);

        if (index == 0) {
            // It's the first button, edit the next one background as it is the top button now
            View topButton = row.getChildAt(2);
            // Child 2 must exist here; it takes the top-button background, top margin and side
            // padding that the first button had.
            topButton.setBackgroundResource(R.drawable.custom_dialog_top_button_background);

            // Edit margin
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topButton.getLayoutParams();
            Resources res = mContext.getResources();
            params.topMargin = res.getDimensionPixelSize(R.dimen.option_menu_item_padding);

            int horizontalPadding = res.getDimensionPixelSize(R.dimen.option_menu_item_side_padding);
            topButton.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            topButton.setLayoutParams(params);
        }
        mMenuItemCount--;
    }

     /**
      * Skips the fade and the posted removal: calls onBeforeClose, then empties the parent at
      * once, removing any other views it holds too.
      */
     public void forceClose() {
        if (mPopup.isShown()) {
            mListener.onBeforeClose();
            mParent.removeAllViews();
            mClosing = false;
        }
    }
}
