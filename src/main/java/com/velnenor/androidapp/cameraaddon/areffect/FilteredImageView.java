/*
 * ImageView that darkens itself with a translucent black color filter while pressed or focused,
 * and clears the filter on release or when focus is lost.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * タッチ時とフォーカス時に色味を変えるImageView
 */
public class FilteredImageView extends ImageView {
    public FilteredImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilteredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilteredImageView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            // 0x66000000 is ARGB black at alpha 0x66, about 40 percent opacity, drawn over the
            // image.
            setColorFilter(0x66000000);
        } else {
            setColorFilter(Color.TRANSPARENT);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up switch the filter; other actions leave it unchanged, and every event
        // still reaches the normal ImageView handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setColorFilter(0x66000000);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setColorFilter(Color.TRANSPARENT);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns true after the normal click handling, whatever the superclass returned.
     */
    @Override
    public boolean performClick() {
        super.performClick();

        return true;
    }
}
