/*
 * An ImageView that dims itself with a translucent black color filter while it holds focus or
 * while a touch is held down, and can show one of two ring backgrounds or none. The filter is set
 * on focus gain and ACTION_DOWN and cleared on focus loss and ACTION_UP. clearFocusColor clears it
 * directly.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view that darkens while focused or pressed and can show a focus ring
 */
public class PaletteImageView extends ImageView{

    /**
     * ARGB colors: translucent black for the dimmed state, and fully transparent to clear it.
     */
    private static final int FOCUS_COLOR = 0x66000000;
    private static final int FOCUS_CLEAR_COLOR = 0x00000000;

    public static final int FOCUS_NONE = -1;
    public static final int FOCUS_SUB = 0;
    public static final int FOCUS_MAIN = 1;

    /**
     * {@inheritDoc}
     */
    public PaletteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    public PaletteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public PaletteImageView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        if (gainFocus) {
            // The filter changes before the superclass handles the focus change.
            setColorFilter(FOCUS_COLOR);
        } else {
            setColorFilter(FOCUS_CLEAR_COLOR);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setColorFilter(FOCUS_COLOR);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setColorFilter(FOCUS_CLEAR_COLOR);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Reports the click as handled whether or not a click listener ran.
        super.performClick();
        return true;
    }

    /**
     * FOCUS_SUB and FOCUS_MAIN each pick a ring drawable; FOCUS_NONE or any other value removes
     * the background.
     */
    public void setFocusRing(int action) {
        if (action == FOCUS_SUB) {
            setBackgroundResource(R.drawable.pressed2);
        } else if (action == FOCUS_MAIN) {
            setBackgroundResource(R.drawable.pressed3);
        } else {
            // Remove the background from this view
            setBackground(null);
        }
    }

    public void clearFocusColor() {
        setColorFilter(FOCUS_CLEAR_COLOR);
    }
}
