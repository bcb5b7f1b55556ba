/*
 * Places one FaceCrop child per detected face over a pixel drawing area, turning each face's
 * fractional rotatedRect into screen coordinates. A new face list clears the children so fresh
 * crops are inflated. setConfiguration swaps the area and moves the existing crops in place. The
 * drawing area must be set before any face list arrives, because makeDisplayingRect reads it.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.areffect.R;

import java.util.List;

/**
 * Class to manage drawing of faces around
 */
public class FaceCropView extends RelativeLayout {

    private Rect mDrawingRect = null;
    private FaceCrop.TouchFaceListener mTouchFaceListener;
    private List<MaskEditorFaceController.MaskEditorFace> mDetectList = null;

    /**
     * Default Constructor
     * @param context Context
     */
    public FaceCropView(Context context) {
        super(context);
    }

    /**
     * Default Constructor
     * @param context Context
     * @param attrs Attribute set
     */
    public FaceCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the pixel area faces are mapped into without redrawing anything.
     */
    public void initView(Rect viewRect) {
        mDrawingRect = viewRect;
    }

    /**
     * Unlike initView, also repositions the current crops, reusing them rather than inflating new
     * ones.
     */
    public void setConfiguration(Rect viewRect) {
        mDrawingRect = viewRect;

        if (mDetectList != null) {
            updateFaceCrops();
        }
    }

    public void updateFaceCrops(List<MaskEditorFaceController.MaskEditorFace> faceList) {
        mDetectList = faceList;

        // Clearing first means the private pass inflates a fresh crop for every face, so a list of
        // another size never reuses stale children.
        if (getChildCount() > 0) {
            removeAllViews();
        }

        updateFaceCrops();
    }

    private void updateFaceCrops() {

        // A null or empty list removes every crop and stops.
        if (mDetectList == null || mDetectList.size() == 0) {
            if (getChildCount() > 0) {
                removeAllViews();
            }
            return;
        }

        // Existing crops are reused; new ones are inflated only when there are none yet.
        boolean createCropView = getChildCount() == 0;

        FaceCrop crop;
        for (int i = 0; i < mDetectList.size(); ++i) {
            MaskEditorFaceController.MaskEditorFace face = mDetectList.get(i);
            if (createCropView) {
                crop = (FaceCrop) View.inflate(getContext(), R.layout.face_crop, null);
                addView(crop);

                // The listener is attached only here at inflation, so crops reused later keep
                // whatever listener they already had.
                if (null != mTouchFaceListener) {
                    crop.setTouchFaceListener(mTouchFaceListener);
                }
            } else {
                // Children are matched to faces by index; this holds because only setConfiguration
                // reaches this branch, and it keeps the same list.
                crop = (FaceCrop) getChildAt(i);
            }

            crop.setFace(face);
            updateFaceCrop(crop, face);
        }
    }

    private void updateFaceCrop(FaceCrop faceCrop, final MaskEditorFaceController.MaskEditorFace face) {
        final Rect displayingRect = makeDisplayingRect(face.rotatedRect);

        faceCrop.setParams(displayingRect);
        faceCrop.setVisibility(View.VISIBLE);
    }

    private Rect makeDisplayingRect(RectF rect) {
        Rect displayingRect = new Rect();

        // Example: rect.left 0.25 in an area with left 100 and width 800 gives 0.25 * 800 + 100 =
        // 300; the cast truncates fractions.
        displayingRect.left = (int) (rect.left * mDrawingRect.width() + mDrawingRect.left);
        displayingRect.top = (int) (rect.top * mDrawingRect.height() + mDrawingRect.top);
        displayingRect.right = (int) (rect.right * mDrawingRect.width() + mDrawingRect.left);
        displayingRect.bottom = (int) (rect.bottom * mDrawingRect.height() + mDrawingRect.top);

        return displayingRect;
    }

    /**
     * set listener for touch event
     * @param listener Touch event listener
     */
    public void setTouchFaceListener(FaceCrop.TouchFaceListener listener) {
        // Reaches only crops inflated after this call.
        mTouchFaceListener = listener;
    }
}
