package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Toast that supports to rotate.
 */
public class RotatableToast extends FrameLayout implements Animation.AnimationListener {
    /**
     * The toast stays fully shown for 4.5 s before the fade animation starts; it is removed when
     * that animation ends.
     */
    private static final long FADEOUT_OFFSET_TIME_MS = 4500;

    /**
     * Kept in a field so cancel() can remove exactly this pending callback.
     */
    private final Runnable mStartAnimation = () -> startAnimation();
    private ViewGroup mBackgroundView;
    private TextView mTextView;
    private Rect mToastRect;
    private ViewGroup mLayoutRoot;
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Show Rotatable Toast.
     *
     * @param activity {@link Activity} to show this toast.
     * @param context context used to inflate the toast layout.
     * @param showTo the {@link View} for showing this toast. It's used to determine the position.
     *         It should be a view that doesn't rotate.
     * @param toastTextResId resource id of the toast text.
     * @param orientation screen orientation.
     * @return Toast.
     */
    public static RotatableToast show(final Activity activity, final Context context,
            final View showTo, int toastTextResId, int orientation) {
        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RotatableToast toast = (RotatableToast)layoutInflater.inflate(R.layout.rotatable_toast, null);
        // Bounds in showTo's parent coordinates, so showTo should not be rotated.
        Rect rect = new Rect(showTo.getLeft(),
            showTo.getTop(),
            showTo.getRight(),
            showTo.getBottom()
        );
        // exclude the right padding of the view
        rect.right -= showTo.getPaddingRight();
        toast.mToastRect = rect;
        // Added to the decor view so the toast draws over the whole window.
        toast.mLayoutRoot = (ViewGroup)activity.getWindow().getDecorView();

        toast.mTextView.setText(toastTextResId);

        toast.setOrientation(orientation);
        toast.show();

        return toast;
    }

    public RotatableToast(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBackgroundView = (ViewGroup)findViewById(R.id.rotatable_toast_text_background);
        mTextView = (TextView)findViewById(R.id.rotatable_toast_text);
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Removal is posted rather than done inside the animation callback, which runs while the
        // view is being drawn.
        post(() -> removeFromWindow());
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    /**
     * Set the display orientation.
     */
    public void setOrientation(final int orientation) {
        mOrientation = orientation;
        update();
    }

    public void cancel() {
        setVisibility(View.GONE);

        Animation animation = getAnimation();
        if (animation != null) {
            // A started animation ends through clearAnimation(), and onAnimationEnd then removes
            // the view; only an unstarted one is removed here.
            boolean removeFromWindow = !animation.hasStarted() && !animation.hasEnded();
            clearAnimation();
            if (removeFromWindow) {
                removeFromWindow();
            }
        } else {
            // No animation yet means the delayed start is still pending; it is dropped so it
            // cannot run on a detached toast.
            removeCallbacks(mStartAnimation);

            removeFromWindow();
        }
    }

    private void show() {
        addToWindow();
        update();
        this.postDelayed(mStartAnimation, FADEOUT_OFFSET_TIME_MS);
    }

    private void addToWindow() {
        // Removing first and re-adding puts the toast on top; removal is skipped when it has no
        // parent.
        removeFromWindow();
        // re-add this view to put at the front
        mLayoutRoot.addView(this);
    }

    private void removeFromWindow() {
        if (this.getParent() != null) {
            mLayoutRoot.removeView(this);
        }
    }

    private void update() {
        mTextView.setMaxWidth(getResources().getDimensionPixelSize(
                (mOrientation == Configuration.ORIENTATION_PORTRAIT) ?
                        R.dimen.rotatable_toast_max_width_for_port
                        : R.dimen.rotatable_toast_max_width_for_land));

        // rotate the background
        float angle = Util.getAngle(mOrientation);
        mBackgroundView.setRotation(angle);

        final Rect containerRect = getContainerRect();
        // Translations are relative to the screen centre; see getContainerRect().
        mBackgroundView.setTranslationX(containerRect.centerX());
        mBackgroundView.setTranslationY(containerRect.centerY());
    }

    private Rect getContainerRect() {
        final int numberOfIcon = getResources().getInteger(R.integer.number_of_icon_in_left_pane);
        // One icon slot, e.g. a 1000 px tall rect with 5 icons gives 200.
        final int mainSize = mToastRect.height() / numberOfIcon;

        final Rect rect;
        // Portrait uses a strip one slot wide just left of the capture button. Landscape uses a
        // strip one slot tall along the bottom edge.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // assume that we are in right area
            int moveToRight = getResources().getDimensionPixelSize(R.dimen.capture_button_size);
            int right = mToastRect.right - moveToRight;
            int left = right - mainSize;
            rect = new Rect(left, mToastRect.top, right, mToastRect.bottom);

        } else {
            rect = new Rect(mToastRect.left, mToastRect.bottom - mainSize,
                    mToastRect.right, mToastRect.bottom);
        }

        // Translate rect:
        // the top-left of mLayoutRoot is the origin of the coordinate system (before translation),
        // but mBackgroundView shall be placed considering that the center of the screen
        // to be the origin. So, the query rect has to be translated
        // to make mBackgroundView placed correctly.
        rect.offset(-mLayoutRoot.getWidth() / 2,
                    -mLayoutRoot.getHeight() / 2);

        return rect;
    }

    private void startAnimation() {
        Animation anim = AnimationUtils.loadAnimation(
                getContext(), R.anim.rotatable_toast_anime);
        anim.setAnimationListener(this);
        startAnimation(anim);
    }
}
