/*
 * A LinearLayout that gives its first child a fixed size, computed once from the display. The
 * width comes from the iconWidth attribute, or a default dimension when it is not set. The height
 * is a display length divided by the configured number of left-pane icons. Before each measure
 * pass, onMeasure copies the child's left margin and gravity into the stored params, applies them
 * to the child, and then measures.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class IconContainer extends LinearLayout {

    private LayoutParams mParam = null;
    private boolean mInited = false;

    public IconContainer(Context context) {
        super(context);
        init(context, null);
    }


    public IconContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public IconContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // The delegated constructor has already run init, and mInited makes this second call
        // return early.
        init(context, attrs);
    }
    /**
     * Sets up the layout params for the first child from the display size.
     *
     * @param context Android context
     * @param attrs   The specification of layout.
     */
    private void init(Context context, AttributeSet attrs) {
        if (mInited == true || attrs == null) {
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Display disp = wm.getDefaultDisplay();
        Point outSize = new Point();
        disp.getSize(outSize);
        int width = context.getResources().getDimensionPixelSize(R.dimen.icon_left_default_size);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IconContainer);
        width = attributes.getDimensionPixelSize(R.styleable.IconContainer_iconWidth, width);
        attributes.recycle();
        int max = getResources().getInteger(R.integer.number_of_icon_in_left_pane);
        // This takes the shorter display side, so a 1080x1920 screen gives 1080.
        int l = (outSize.x > outSize.y) ? outSize.y : outSize.x;
        if (Util.isTablet() == true) {
            // On tablets, the width is scaled by 1080/1920 instead; for example, 2560 becomes
            // 1440.
            l = outSize.x * 1080 / 1920;
        }
        // Integer division is used; for example, 1080 with 6 icons gives each child a height of
        // 180.
        mParam = new LayoutParams(width, l / max);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        mInited = true;
    }

    /**
     * The method which is called when onMeasure().
     *
     * @param widthMeasureSpec  The width.
     * @param heightMeasureSpec The height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first child is resized. After the first pass its params are mParam itself, so
        // the copy that follows reads back the same values.
        View child = getChildAt(0);
        if (child != null) {
            LayoutParams margin = (LayoutParams) child.getLayoutParams();
            mParam.leftMargin = margin.leftMargin;
            mParam.gravity = margin.gravity;
            child.setLayoutParams(mParam);
        }
        // The params are set before measuring so that this pass already uses the new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
