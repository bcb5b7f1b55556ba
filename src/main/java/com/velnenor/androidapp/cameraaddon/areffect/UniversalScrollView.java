package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Linear layout whose child is moved into a vertical or a horizontal
 * scroll view depending on the current orientation.
 */
public class UniversalScrollView extends LinearLayout {
    private ScrollView mVScroll;
    private HorizontalScrollView mHScroll;
    /**
     * Neither portrait nor landscape, so at first the child stays inside this layout.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Constructor.
     *
     * @param context the context
     * @param attrs   the attributes
     */
    public UniversalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        mVScroll = new ScrollView(context);
        mHScroll = new HorizontalScrollView(context);

        mVScroll.setVerticalFadingEdgeEnabled(true);
        mHScroll.setHorizontalFadingEdgeEnabled(true);
        // Makes the horizontal scrollbar as thick as the vertical one.
        mHScroll.setScrollBarSize(mHScroll.getVerticalScrollbarWidth());
    }

    /**
     * Landscape hosts the child in the vertical scroll view. Any other orientation hosts it in the
     * horizontal one.
     */
    public void setCurrentOrientation(int orientation) {
        if (mCurrentOrientation == orientation) {
            return;
        }

        ViewGroup parent = null;
        View view = null;

        // The previous orientation tells which container currently holds the child.
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = mVScroll.getChildAt(0);
            parent = (ViewGroup) mVScroll.getParent();

        } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            view = mHScroll.getChildAt(0);
            parent = (ViewGroup) mHScroll.getParent();

        } else {
            view = this.getChildAt(0);
            parent = (ViewGroup) this.getParent();
        }

        // mCurrentOrientation is not updated here, so a later call retries the move.
        if (parent == null) {
            return; // It has not been attached to the layout yet.
        }

        // Move the child view into the scroll view for the new orientation.
        removeParent();
        // The child is removed from every possible host, so addView() below does not fail on an
        // existing parent.
        mVScroll.removeView(view);
        mHScroll.removeView(view);
        this.removeView(view);
        mCurrentOrientation = orientation;

        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mVScroll.addView(view);
            // Index 0 puts the wrapper first among the parent's children.
            parent.addView(mVScroll, 0);
        } else {
            mHScroll.addView(view);
            parent.addView(mHScroll, 0);
        }
    }

    /**
     * Returns whichever view currently hosts the child.
     */
    public View get() {
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mVScroll;
        } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return mHScroll;
        } else {
            return this;
        }
    }

    public void removeParent() {
        ViewGroup view = (ViewGroup) mVScroll.getParent();
        if (view != null) {
            view.removeView(mVScroll);
        }

        view = (ViewGroup) mHScroll.getParent();
        if (view != null) {
            view.removeView(mHScroll);
        }

        view = (ViewGroup) this.getParent();
        if (view != null) {
            view.removeView(this);
        }
    }
}
