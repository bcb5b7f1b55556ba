/*
 * A frame layout that holds a horizontal and a vertical looping scroll view and forwards most
 * calls to the one matching the stored orientation. Both views share one layout of original items,
 * taken from the horizontal view when inflation finishes. That is why inflation has to finish
 * before any other call. Switching orientation clears the copy in the outgoing view, reverses the
 * item order and hands the items to the incoming view, centered on the same item. The listener and
 * item size go to both views, so they still apply after a switch.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnenor.androidapp.cameraaddon.areffect.R;

import java.util.ArrayList;
import java.util.List;

public class LoopScrollView extends FrameLayout {

    LoopHorizontalScrollView mHorizontal;
    LoopVerticalScrollView mVertical;
    /**
     * The shared list of original items. setOrientation reorders it in place and passes it to
     * whichever view becomes active.
     */
    LinearLayout mOriginalChildLayout;

    /**
     * Holds a Configuration orientation constant. Its default is 0, not ORIENTATION_LANDSCAPE, so
     * calls go to the vertical view until setOrientation is called.
     */
    int mOrientation;

    public LoopScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHorizontal = findViewById(R.id.horizontal_scroll_view);
        mVertical = findViewById(R.id.vertical_scroll_view);
        // Both views look up their children here, so both must be present in the inflated layout.
        mOriginalChildLayout = mHorizontal.getOriginalInnerLayout();
    }

    public void addItemView(View item, boolean clone) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.addItemView(item, clone);
        } else {
            mVertical.addItemView(item, clone);
        }
    }

    public void addItemView(View item, int positionFromSelected) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.addItemView(item, positionFromSelected);
        } else {
            mVertical.addItemView(item, positionFromSelected);
        }
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        // Nothing moves when the outgoing view's inner layout is empty. In that case only
        // mOrientation changes, and neither view's visibility is touched.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup inner = (ViewGroup) mVertical.getChildAt(0);
            if (inner.getChildCount() > 0) {
                inner.removeAllViews();
                mVertical.setVisibility(INVISIBLE);
                // Reverse the item order when moving between the vertical and horizontal views
                List<View> list = new ArrayList<>();
                for(int i = 0 ; i < mOriginalChildLayout.getChildCount() ; i++) {
                    list.add(mOriginalChildLayout.getChildAt(i));
                }
                mOriginalChildLayout.removeAllViews();
                // Re-adding from the last item to the first reverses the order. The scroll views
                // are expected to run in opposite directions, which this order change keeps in
                // step.
                for(int i = list.size() - 1 ; i >= 0 ; i--) {
                    ViewGroup parent = (ViewGroup) list.get(i);
                    mOriginalChildLayout.addView(parent);
                }
                mHorizontal.setOriginalInnerLayout(mOriginalChildLayout);
                // The outgoing index is mirrored to match the reversed order. With 5 items and a
                // vertical index of 1, the horizontal view gets 5 - 1 - 1 = 3, which is where that
                // item now sits.
                mHorizontal.moveToCenter(mOriginalChildLayout.getChildCount() - 1 - mVertical.getCurrentIndex());
                mHorizontal.setVisibility(VISIBLE);
            }
        } else {
            ViewGroup inner = (ViewGroup) mHorizontal.getChildAt(0);
            if (inner.getChildCount() > 0) {
                inner.removeAllViews();
                mHorizontal.setVisibility(INVISIBLE);
                List<View> list = new ArrayList<>();
                for(int i = 0 ; i < mOriginalChildLayout.getChildCount() ; i++) {
                    list.add(mOriginalChildLayout.getChildAt(i));
                }
                mOriginalChildLayout.removeAllViews();
                for(int i = list.size() - 1 ; i >= 0 ; i--) {
                    ViewGroup parent = (ViewGroup) list.get(i);
                    mOriginalChildLayout.addView(parent);
                }
                mVertical.setOriginalInnerLayout(mOriginalChildLayout);
                // The same mirroring as the landscape branch, reading the current index from the
                // horizontal view instead.
                mVertical.moveToCenter(mOriginalChildLayout.getChildCount() - 1 - mHorizontal.getCurrentIndex());
                mVertical.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The listener is set on both views, not only the active one, so it keeps working after an
     * orientation switch.
     */
    public void setListener(LoopScrollView.Listener listener) {
        mHorizontal.setListener(listener);
        mVertical.setListener(listener);
    }
    
    /**
     * The size goes to both views, while the item count and extra space below go only to the
     * active view.
     */
    public void setItemSize(int size) {
        mHorizontal.setItemSize(size);
        mVertical.setItemSize(size);
    }

    /**
     * Counts only the original items, which may differ from what the active view shows.
     */
    public int getOriginalChildCount() {
        return mOriginalChildLayout.getChildCount();
    }

    public void setItemNumAndExtraSpace(int num , float extraSpace) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.setItemNumAndExtraSpace(num , extraSpace);
        } else {
            mVertical.setItemNumAndExtraSpace(num, extraSpace);
        }
    }
    
    public View getOriginalChildAt(int index) {
        return mOriginalChildLayout.getChildAt(index);
    }

    public void removeOriginal(View selected) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.removeView(selected);
        } else {
            mVertical.removeView(selected);
        }
    }

    public void resetInnerView() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.resetInnerView();
        } else {
            mVertical.resetInnerView();
        }
    }

    public void moveToCenter(int positionFromCenter) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.moveToCenter(positionFromCenter);
        } else {
            mVertical.moveToCenter(positionFromCenter);
        }
    }

    public void abortScroll() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontal.abortScroll();
        } else {
            mVertical.abortScroll();
        }
    }

    /**
     * Returns the strip's thickness across its scroll axis. That is the horizontal view's height
     * in landscape and the vertical view's width otherwise.
     */
    public int getItemMeasuredHeight() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mHorizontal.getMeasuredHeight();
        } else {
            return mVertical.getMeasuredWidth();
        }
    }

    /**
     * isByTap separates a selection made by tapping from one reached another way, such as
     * scrolling.
     */
    public interface Listener {
        void onItemSelected(View view, boolean isByTap);

        void onItemLongClick(View view);
    }
}
