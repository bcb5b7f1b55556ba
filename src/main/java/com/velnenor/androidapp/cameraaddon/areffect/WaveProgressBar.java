/*
 * Shows a looping loading indicator from four child views, each paired with a container view. Each
 * pair is driven by a Node that chains alpha animations on the view and scale animations on the
 * container. Nodes are built once from keyframe tables in init(), and startAnim() looks the views
 * up by id and starts every chain at its first segment. Each segment's end listener starts the
 * next one and wraps back to the first. termAnim() sets a flag that the alpha chain checks before
 * it starts its next segment.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class WaveProgressBar extends RelativeLayout {
    /**
     * One node for each of the four view/container id pairs used in startAnim().
     */
    private static final int NODE_MAX = 4;
    private final Node[] mNodes = new Node[NODE_MAX];
    /**
     * The two-argument constructor delegates to the three-argument one, which already calls
     * init(), and then calls init() again; this flag makes the second call a no-op.
     */
    private boolean mInited = false;

    public static class Node {
        /**
         * One frame at 30 fps; integer division gives 33 ms, so every duration is a frame count
         * times 33.
         */
        private static final long frame_msec = 1000 / 30;
        private View mView;
        private View mContainer;
        private AlphaAnimation[] mAlphaAnims;
        private ScaleAnimation[] mScaleAnims;
        private int mCurrentScaleAnim = 0;
        private int mCurrentAlphaAnim = 0;
        private boolean mStopFlag = false;

        /**
         * Keytimes are cumulative frame numbers, and segment i animates values[i] to values[i+1],
         * so values needs at least keytimes.length + 1 entries and keytimes must not decrease.
         */
        public static Node create(int[] alpha_keytimes, float[] alpha_values,
                                  int[] scale_keytimes, float[] scale_values) {
            Node o = new Node();
            o.createAnim(alpha_keytimes, alpha_values, scale_keytimes, scale_values);
            return o;
        }

        private void createAnim(int[] alpha_keytimes, float[] alpha_values,
                                int[] scale_keytimes, float[] scale_values) {
            mScaleAnims = new ScaleAnimation[scale_keytimes.length];
            mAlphaAnims = new AlphaAnimation[alpha_keytimes.length];

            for (int i = 0; i < alpha_keytimes.length; i++) {
                AlphaAnimation a = new AlphaAnimation(alpha_values[i], alpha_values[i + 1]);
                a.setAnimationListener(mAlphaAnimListener);
                a.setInterpolator(new LinearInterpolator());
                // A segment lasts from the previous keytime to this one. For node 0's alpha {10,
                // 30, 30} this gives 330 ms fading 0 to 1, then 660 ms from 1 to 0, then 0 ms from
                // 0 to 0.
                a.setDuration(frame_msec *
                        (alpha_keytimes[i] - (i > 0 ? alpha_keytimes[i - 1] : 0)));
                mAlphaAnims[i] = a;
            }
            for (int i = 0; i < scale_keytimes.length; i++) {
                // The same factor applies on both axes, with the pivot at the container's centre,
                // so it grows and shrinks in place.
                ScaleAnimation s = new ScaleAnimation(scale_values[i], scale_values[i + 1],
                        scale_values[i], scale_values[i + 1],
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                s.setAnimationListener(mScaleAnimListener);
                s.setInterpolator(new LinearInterpolator());
                s.setDuration(frame_msec *
                        (scale_keytimes[i] - (i > 0 ? scale_keytimes[i - 1] : 0)));
                mScaleAnims[i] = s;
            }
        }

        /**
         * Resets both indices and starts both chains at their first segment; the view and
         * container must be non-null.
         */
        void startAnim(View view, View container) {
            mView = view;
            mContainer = container;
            mCurrentScaleAnim = 0;
            mCurrentAlphaAnim = 0;
            mContainer.startAnimation(mScaleAnims[mCurrentScaleAnim]);
            mView.startAnimation(mAlphaAnims[mCurrentAlphaAnim]);
            mStopFlag = false;
        }

        void termAnim() {
            mStopFlag = true;
        }

        private final Animation.AnimationListener mScaleAnimListener =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCurrentScaleAnim = (mCurrentScaleAnim + 1) % mScaleAnims.length;
                        mContainer.startAnimation(mScaleAnims[mCurrentScaleAnim]);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };

        private final Animation.AnimationListener mAlphaAnimListener =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After termAnim() the alpha chain stops once the current segment ends;
                        // startAnim() clears the flag and restarts it.
                        if (mStopFlag) {
                            return;
                        }
                        mCurrentAlphaAnim = (mCurrentAlphaAnim + 1) % mAlphaAnims.length;
                        mView.startAnimation(mAlphaAnims[mCurrentAlphaAnim]);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
    }

    public WaveProgressBar(Context context) {
        super(context);
        init();
    }

    public WaveProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public WaveProgressBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        init();
    }

    /**
     * Nodes 0 and 1 share identical tables. Nodes 2 and 3 scale over 30 frames (990 ms), from 0.4
     * to 1.9 and from 0 to 3.0 respectively, followed by two zero-length segments before their
     * loops restart.
     */
    private void init() {
        if (mInited) {
            return;
        }
        mNodes[0] = Node.create(
                new int[]{10, 30, 30},
                new float[]{0.0f, 1.0f, 0.0f, 0.0f},
                new int[]{7, 25, 30},
                new float[]{0.0f, 1.1f, 0.0f, 0.0f});
        mNodes[1] = Node.create(
                new int[]{10, 30, 30},
                new float[]{0.0f, 1.0f, 0.0f, 0.0f},
                new int[]{7, 25, 30},
                new float[]{0.0f, 1.1f, 0.0f, 0.0f});
        mNodes[2] = Node.create(
                new int[]{5, 30, 30},
                new float[]{0.0f, 1.0f, 0.0f, 0.0f},
                new int[]{30, 30, 30},
                new float[]{0.4f, 1.9f, 1.9f, 1.9f});
        mNodes[3] = Node.create(
                new int[]{5, 30, 30},
                new float[]{0.0f, 1.0f, 0.0f, 0.0f},
                new int[]{30, 30, 30},
                new float[]{0.0f, 3.0f, 3.0f, 3.0f});
        mInited = true;
    }

    /**
     * This layout must already contain views with all eight ids, or Node.startAnim receives null.
     */
    public void startAnim() {
        mNodes[0].startAnim(findViewById(R.id.load1_1), findViewById(R.id.container1_1));
        mNodes[1].startAnim(findViewById(R.id.load1_2), findViewById(R.id.container1_2));
        mNodes[2].startAnim(findViewById(R.id.load2_1), findViewById(R.id.container2_1));
        mNodes[3].startAnim(findViewById(R.id.load2_2), findViewById(R.id.container2_2));
    }

    /**
     * Only sets each node's stop flag; no animation is cancelled directly.
     */
    public void termAnim() {
        for (Node n : mNodes) {
            n.termAnim();
        }
    }
}
