/*
 * Measures the grid so that every child gets the same width: the grid's own width is settled
 * first, then each child's layout width is set to an equal share per column before the stock
 * GridLayout measuring runs.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

/**
 * GridLayout which will try to layout all children with equal width.
 * This is done by resizing the positions to (MeasuredWidth / ColumnCount).
 */
public class EqualSpacingGridLayout extends GridLayout {

    /**{@inheritDoc}**/
    public EqualSpacingGridLayout(Context context) {
        super(context);
    }

    /**{@inheritDoc}**/
    public EqualSpacingGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**{@inheritDoc}**/
    public EqualSpacingGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**{@inheritDoc}**/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = resolveSize(Math.max(getSuggestedMinimumWidth(),
                MeasureSpec.getSize(widthMeasureSpec)), widthMeasureSpec);
        int measuredHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // This must come before the loop, because the loop reads getMeasuredWidth() and would
        // otherwise see the previous pass's width.
        setMeasuredDimension(measuredWidth, measuredHeight);

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED);

        int numberOfChildren = getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            View child = getChildAt(i);
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) child.getLayoutParams();
            // Integer division drops any remainder; for example, 1000 px over 3 columns gives 333
            // px each, leaving 1 px unused.
            layoutParams.width = (getMeasuredWidth() / getColumnCount());
            child.setLayoutParams(layoutParams);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        // GridLayout then measures again using the widths written above, and its own result
        // replaces the dimension set earlier.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
