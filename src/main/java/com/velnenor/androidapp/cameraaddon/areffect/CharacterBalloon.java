/*
 * Displays a paged speech balloon inside a caller-supplied FrameLayout and keeps it pinned to a
 * screen position read from KmyBalloon. The public show stores the message array and passes the
 * first page to the private show, which sets the text and restarts mTranslator on mHandler.
 * mTranslator then reruns every MOVE_TIME ms: it decodes the position, attaches and fades in the
 * popup on the first nonzero reading, and afterwards calls reposition. Tapping the balloon moves
 * to the next page or calls close, which stops the loop and removes the popup after a fade-out.
 * setOrientation rotates the balloon and swaps its nozzle and background for portrait.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drararel.kmy.KmyBalloon;

/**
 *  KmyBalloon用オブジェクト管理
 */

class CharacterBalloon {
    /**
     * Fixed-point scale for the packed position: a 16-bit coordinate of 16384 maps to the full
     * screen width or height.
     */
    private static final int COEFF_FOR_BALLOON_POS = 16384;
    /**
     * Scale for the horizontal offset, so an offset of 32768 equals the screen width; for example,
     * 3277 on a 1080-pixel screen gives 3277*1080/32768 = 108 pixels.
     */
    private static final int CORFF_FOR_BALLOON_OFFSET = 32768;
    /**
     * Integer arithmetic gives 2000/60 = 33 ms, used both as the delay between position updates
     * and as the duration of an animated move.
     */
    private static final int MOVE_TIME = 2 * 1000/60;
    /**
     * Edge margins in pixels, read from dimension resources, that reposition uses to keep the
     * balloon away from the screen edges.
     */
    private final int mTopLimit;
    private final int mLowLimit;

    private final ViewGroup mPopup;
    private final ViewGroup mLayout;
    private final Handler mHandler ;
    private final Activity mContext;

    /**
     * Set by each private show call and used to attach, reattach and remove the popup; it is null
     * until the first show.
     */
    private FrameLayout mParent;

    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE ;
    private int mBalloonOffsetX = 0;
    private int mBalloonX = 0;
    private int mBalloonY = 0;
    /**
     * True from show until the first tick that sees a nonzero position; while it is set the popup
     * is not yet attached.
     */
    private boolean mFirst = false;
    /**
     * True while the fade-out runs, so isVisible reports false and taps or repeated close calls do
     * nothing.
     */
    private boolean mClosing;

    private String[] mMessages;
    private int mCurrentPage = 0;

    /** 表示制御用ランナブル */
    private final Runnable mTranslator = new Runnable(){
        public void run(){
            // The position is read again on every tick, so the balloon follows it as it moves.
            int index = KmyBalloon.getBalloonPosition();

            // Returning here skips the postDelayed at the end, so tracking stops until show runs
            // again.
            Point screen = Util.getScreenSize();
            if (screen == null) {
                return;
            }

            // Example decode: if the low 16 bits are 8192 on a 1080-pixel-wide screen, x =
            // 8192*1080/16384 = 540, the horizontal centre; the high 16 bits give y the same way.
            int x = (index & 0xffff ) * screen.x / COEFF_FOR_BALLOON_POS;
            int y = ((index >> 16) & 0xffff ) * screen.y / COEFF_FOR_BALLOON_POS;

            mBalloonX = x;
            mBalloonY = y;

            mBalloonOffsetX = KmyBalloon.getBalloonOffset() * screen.x / CORFF_FOR_BALLOON_OFFSET;
            // The anchor is shifted left by the offset, and reposition may add it back twice to
            // mirror the balloon to the other side.
            mBalloonX -= mBalloonOffsetX;

            // In portrait the layout is rotated 270 degrees, so its width is what extends
            // vertically on screen.
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mBalloonY = mBalloonY + mLayout.getHeight() / 2 ;
            } else {
                mBalloonY = mBalloonY - mLayout.getWidth() / 2 ;
            }

            if (mFirst) {
                // A zero sum means no position has been reported yet; the popup stays detached and
                // the check repeats on the next tick.
                if (x + y > 0) {
                    mFirst = false;

                    // Removes every child of the parent, including this popup if an earlier page
                    // attached it, so addView never receives a view that already has a parent.
                    mParent.removeAllViews();
                    mParent.addView(mPopup);

                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in );
                    mLayout.startAnimation(anim);

                    reposition(false);
                }
            } else {
                // Visibility is judged on the raw decoded point, before the offset and height
                // adjustments.
                if (x > screen.x || x < 0 || y > screen.y || y < 0) {
                    mLayout.setVisibility(View.INVISIBLE);
                } else {
                    mLayout.setVisibility(View.VISIBLE);
                }
                reposition(false);
            }

            // Rescheduling makes this a loop that ends only through removeCallbacks in show or
            // close, or when the screen size is unavailable.
            mHandler.postDelayed(this, MOVE_TIME);
        }
    };

    /**
     * コンストラクタ
     * @param ctxt 吹き出しを表示するコンテキスト
     */
    CharacterBalloon(Activity ctxt ) {
        final Resources r = ctxt.getResources();
        mTopLimit = r.getDimensionPixelSize(R.dimen.character_balloon_top_margin_limit);
        mLowLimit = r.getDimensionPixelSize(R.dimen.character_balloon_low_margin_limit);
        // The Handler binds to the looper of the constructing thread, so the object must be built
        // on a thread that has a looper, normally the UI thread.
        mHandler  = new Handler();
        mContext  = ctxt;
        mPopup    = createPopup();
        mLayout   = (ViewGroup) mPopup.findViewById(R.id.character_balloon_container);

        // Re-places the balloon whenever its bounds change, for example after a new page's text;
        // all-zero bounds mean it has no layout yet and are skipped.
        mLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                return;
            }
            CharacterBalloon.this.reposition(false);
        });

        mLayout.setOnClickListener((v) -> {
            final String[] messages = mMessages;
            // The next page goes through the private show, which reruns the first-attach path and
            // fades the balloon in again; on the last page a tap closes it unless a close is
            // already running.
            if (messages != null && messages.length > mCurrentPage + 1) {
                show(mParent, messages[ ++mCurrentPage ]);
            } else if( false == mClosing ){
                close();
            }
        });
    }

    /**
     * Precondition: messages must hold at least one entry, because page 0 is read without a check.
     */
    public void show(FrameLayout layout, String[] messages) {
        mCurrentPage = 0;
        mMessages = messages;
        show(layout, messages[ mCurrentPage ] );
    }

    /**
     * KmyBalloon の画面への追加処理
     * KmyBalloon の位置制御用のrunnableを開始する
     * @param layout 画面の基礎となるレイアウト
     * @param message 表示するメッセージ
     */
    private void show(final FrameLayout layout, final String message ) {
        mFirst   = true;
        mClosing = false;
        mParent  = layout ;

        ((TextView)mLayout.findViewById(R.id.balloon_text)).setText( message );

        // Removing before posting leaves a single pending mTranslator, so repeated show calls do
        // not start parallel update loops.
        mHandler.removeCallbacks(mTranslator);
        mHandler.post(mTranslator);
    }

    /**
     * 画面に追加された KmyBalloon を吹き出しのインデックス値の位置へ移動させる。
     * @param animate 位置移動させる際にアニメーションするか否かを表すフラグ
     */
    private void reposition(boolean animate){
        Point screen = Util.getScreenSize();

        if (screen == null) {
            return;
        }
        int x, y;

        // Nozzle defaults are the right nozzle in landscape and the bottom nozzle in portrait; the
        // landscape left-edge case below switches to the left one.
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayout.findViewById(R.id.nozzle_bottom).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.nozzle_left).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.nozzle_right).setVisibility(View.VISIBLE);
        } else {
            mLayout.findViewById(R.id.nozzle_bottom).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.nozzle_left).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.nozzle_right).setVisibility(View.INVISIBLE);
        }

        // 吹き出しの横位置決定
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE && mBalloonX - mTopLimit < mLayout.getWidth()) {
            mLayout.findViewById(R.id.nozzle_left).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.nozzle_right).setVisibility(View.INVISIBLE);
            // When the landscape anchor is too close to the left edge, the balloon flips to the
            // anchor's right with the left nozzle, adding the offset back twice, and falls back to
            // mTopLimit if the result is still negative.
            x = mBalloonX + mBalloonOffsetX * 2;
            if (x < 0) {
                x = mTopLimit;
            }
        } else if (mNowOrientation != Configuration.ORIENTATION_LANDSCAPE && mBalloonX - mTopLimit < mLayout.getHeight() ) {
            // Portrait left-edge placement combines both layout dimensions with mTopLimit, because
            // the 270-degree rotation exchanges them on screen.
            x = -mLayout.getWidth() + mLayout.getHeight() + mTopLimit ;
        } else if (mBalloonX + mLowLimit > screen.x) {
            // The right-edge clamp keeps mLowLimit pixels between the balloon and the screen edge.
            x = screen.x - mLayout.getWidth() - mLowLimit;
        } else {
            // By default the balloon's right edge sits on the anchor; for example, mBalloonX 1000
            // and width 400 give x = 600 when neither edge test above matched.
            x = mBalloonX - mLayout.getWidth();
        }

        // 吹き出しの縦位置決定
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE && mBalloonY < mLayout.getHeight()) {
            // In landscape, y is clamped so the balloon stays between the top and bottom screen
            // edges; the portrait clamps below use both dimensions because of the rotation.
            y = 0;
        } else if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE && mBalloonY > screen.y) {
            y = screen.y - mLayout.getHeight();
        } else if (mNowOrientation != Configuration.ORIENTATION_LANDSCAPE && mBalloonY < 0) {
            y = -mLayout.getHeight();
        } else if (mNowOrientation != Configuration.ORIENTATION_LANDSCAPE && mBalloonY + mLayout.getWidth() > screen.y) {
            y = screen.y - mLayout.getHeight() - mLayout.getWidth() ;
        } else {
            // By default the balloon's bottom edge sits on mBalloonY.
            y = mBalloonY - mLayout.getHeight();
        }

        if (animate) {
            mLayout.animate().x(x).y(y).setDuration(MOVE_TIME);
        } else {
            mLayout.setX(x);
            mLayout.setY(y);
        }

        // Puts the pivot at the bottom-right corner, which the 270-degree rotation set in
        // setOrientation turns around.
        mLayout.setPivotX(mLayout.getWidth());
        mLayout.setPivotY(mLayout.getHeight());

    }

    /**
     * 吹き出し用のレイアウトを生成する
     * @return 生成したレイアウト
     */
    private ViewGroup createPopup(){
        // Inflated with no parent and attachToRoot false, so the popup stays detached until
        // mTranslator adds it to mParent.
        return (ViewGroup) ((LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.character_balloon, null, false);
    }

    /**
     * Orientation 変更を反映させる。
     */
    public void setOrientation(int orientation) {
        // Only a change has any effect; since the field starts as landscape, a first landscape
        // call does nothing, and any other value is treated as portrait.
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation ;
            int rotation = (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 270;

            mLayout.setRotation(rotation);
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mLayout.findViewById(R.id.balloon_text).setBackgroundResource(R.drawable.popup_v_icon);
            } else {
                mLayout.findViewById(R.id.balloon_text).setBackgroundResource(R.drawable.popup_h_icon);
            }
            reposition(false);
        }
    }


    /**
     * 画面に追加された吹き出しをフェードアウトさせ、
     * 親レイアウトから削除する
     */
    boolean close() {
        // Starts a fade-out only when none is running and the popup is on screen; the return value
        // says whether it did.
        if (false == mClosing && mPopup.isShown()) {
            // Dropping the messages makes a later tap close the balloon instead of paging.
            mMessages = null;

            mClosing = true;
            mHandler.removeCallbacks(mTranslator);
            KmyBalloon.setBalloonObject(0);

            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_out );
            anim.setAnimationListener( new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {}
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Removal is posted instead of done inside the animation callback, and
                    // mClosing stays true until the popup has actually been removed.
                    new Handler().post(() -> {
                        mParent.removeView(mPopup);
                        mClosing = false;
                    });
                }
            });

            mLayout.startAnimation(anim);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false during the fade-out even though the popup is still on screen.
     */
    public boolean isVisible() {
        return (false == mClosing && mPopup.isShown());
    }
}
