package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.areffect.R;

/**
 * This class inflates face area view called a FaceCrop,
 * and holds its face corresponding to the FaceCrop.
 * This class set the coordinates and shape of the FaceCrop ,
 * and delegates touch event to handler.
 */
public class FaceCrop extends RelativeLayout implements View.OnClickListener {

    /**
     * This interface allows to receive a face corresponding to the FaceCrop.
     */
    public interface TouchFaceListener {
        /**
         * invoked when face corresponding to FaceCrop touched.
         *
         * @param selectedFace selected face
         */
        void touchFace(MaskEditorFaceController.MaskEditorFace selectedFace);
    }

    private TouchFaceListener mTouchFaceListener;
    private MaskEditorFaceController.MaskEditorFace mFace;
    private View mRectangle;

    /**
     * Constructor for FaceCrop.
     */
    public FaceCrop(Context context) {
        super(context);
    }

    /**
     * Constructor for FaceCrop.
     */
    public FaceCrop(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor for FaceCrop.
     */
    public FaceCrop(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a view with id rect. Otherwise this is null and the
        // next line throws a NullPointerException.
        mRectangle = findViewById(R.id.rect);
        mRectangle.setOnClickListener(this);

        // The rectangle is marked selected from inflation onward, and nothing in this class clears
        // that state.
        mRectangle.setSelected(true);
    }

    /**
     * set the coordinates and shape of the FaceCrop.
     *
     * @param rect the coordinate and shape of FaceCrop.
     */
    public void setParams(Rect rect) {
        // A null rect leaves both the size and the position unchanged.
        if (null != rect) {
            ViewGroup.LayoutParams lp = mRectangle.getLayoutParams();
            // Without layout params only the position is updated, and the size keeps its previous
            // value.
            if (null != lp) {
                lp.height = rect.height();
                lp.width = rect.width();
                mRectangle.setLayoutParams(lp);
            }
            // The size goes on the inner rectangle, but the position goes on this whole container
            // through setX/setY.
            setFacePosition(rect.left, rect.top);
        }
    }

    /**
     * Set a detected face to the FaceCrop
     *
     * @param face Face detected by the native(Illusion)
     */
    public void setFace(MaskEditorFaceController.MaskEditorFace face) {
        mFace = face;
    }

    /**
     * Set a handler that receives a event when FaceCrop touched.
     *
     * @param listener a handler that receives a event when FaceCrop touched.
     */
    public void setTouchFaceListener(TouchFaceListener listener) {
        mTouchFaceListener = listener;
    }

    private void setFacePosition(int x, int y) {
        setX(x);
        setY(y);
    }

    /**
     * FaceCrop becomes hidden.
     */
    public void hide() {
        // Visibility is changed only when it differs, which avoids a redundant call.
        if (getVisibility() != INVISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored. mFace is passed as is, even when setFace was
        // never called.
        if (null != mTouchFaceListener) {
            mTouchFaceListener.touchFace(mFace);
        }
    }
}
