/*
 * Shows and hides a popup palette of ten main action tiles (tags "mi0" to "mi9") and seven sub
 * tiles (tags "si0" to "si6"), and turns the current selection into a faceAction/toolMode pair for
 * the AR engine. The constructor inflates the palette once and wires click handlers that update
 * mSelectedItem and mSelectedSubItem, redraw focus rings and report the pair. showMenu attaches
 * the popup to a caller-supplied FrameLayout, and close fades it out and detaches it. The
 * listener's onClose fires only after that detach. setToolItem pushes a selection straight to
 * KmyRender and KmyArFun without going through the listener.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drararel.kmy.KmyArFun;
import com.drararel.kmy.KmyRender;

/**
 * アクションメニューUI制御
 * <p>
 * アクションボタンを押したときに表示されるポップアップメニューのUI制御を行う
 */
public class ActionPalette {
	/**
	 * English action name per main item index, read by getActionNameEn; its ten entries match the
	 * main tile indices 0 to 9.
	 */
	private static final String[] ACTION_NAMES = {
                                            "snow", "fire", "stars", "hearts",
                                            "bubbles", "text", "marker",
                                            "brush", "spray", "drag"
                                          };
	/**
	 * Sub palette pattern per main item index, used by setSubItem: 1 shows the seven colour tiles
	 * (items 5 to 8 here) and 0 hides the sub palette.
	 */
	private static final int[] SUB_ITEM_TYPE = {0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};

    /** コンテキスト */
    private final Activity mContext;
    /** アクションメニュー */
    private final ViewGroup mPopup;
    /** 制御アニメーション用 */
    private final LinearLayout mLayout;
    /** ポップアップメニューのアクション通知リスナ */
    private final OnMenuActionListener mListener;
    /** 選択中のメインアイテム種別 */
    private int mSelectedItem;
    /** 選択中のサブアイテム種別 */
    private int mSelectedSubItem;
    /** 現在の向き */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /** アクションメニュー親View */
    private FrameLayout mParent;
    /** 閉じる処理中 */
    private boolean mClosing;
    static final int MAX_ITEM = 10;
    /**
     * Number of main tiles that get click handlers, have their rings reset and have their colours
     * cleared; tags "mi0" to "mi9".
     */
    private static final int MAX_AVAILABLE_ITEM = 10;
    /**
     * Number of sub tiles, tags "si0" to "si6"; this matches the seven colours in setColor and
     * setMainItem.
     */
    private static final int MAX_SUBITEM = 7;
    /**
     * Upper bound (exclusive) for accepted sub tile clicks, reset by setSubItem: 7 when colours
     * are shown and 0 when the sub palette is hidden, so every sub click is then ignored.
     */
    private int mMaxAvailableSubItem = MAX_SUBITEM;
    /**
     * Index of the move tile; apply maps it to toolMode MOVE_MODE_NUMBER.
     */
    static final int MOVE_ITEM = 9;
    public static final int MOVE_MODE_NUMBER = 4;

    /**
     * アクションメニュー関連通知リスナ
     */
    public static interface OnMenuActionListener {
        /**
         * メニュークローズ完了通知
         */
        void onClose();
        /**
         * アクションボタンクリック通知
         */
        void onClickButton(int faceAction,int toolMode);
    }

    /**
     * Builds the view tree at once, so mContext must be set before createPopup runs, because
     * createPopup reads it to get the inflater.
     */
    ActionPalette(Activity context, OnMenuActionListener listener) {
        mContext = context;
        mPopup = createPopup();
        mLayout = (LinearLayout) mPopup.getChildAt(0);
        mListener = listener;
        // Starts on the move tile (9) with sub colour 4, so the first showMenu hides the sub
        // palette, because SUB_ITEM_TYPE[9] is 0.
        mSelectedItem = MOVE_ITEM;
        mSelectedSubItem = 4;
        // Tints the text, marker, brush and spray tiles (mi5 to mi8) with colour 4, the blue set,
        // so they already match the preset sub selection.
        setMainItem(mSelectedSubItem);
    }

    /**
     * Reattaches the same popup on each call; the parent is remembered so close can remove the
     * popup from it later.
     */
    void showMenu(FrameLayout parent) {
        mClosing = false;
        mParent = parent;
        // Clears the parent first so the popup is its only child; addView would throw if the popup
        // still had another parent.
        mParent.removeAllViews();
        mParent.addView(mPopup);
        Context appCtx = Util.getCoreContext();
        if (appCtx != null) {
            // アニメーション
            Animation animation = AnimationUtils.loadAnimation(appCtx, R.anim.dialog_fade_in);
            mLayout.startAnimation(animation);
        }
        // Restores the focus rings and sub palette for the saved selection, which setToolItem may
        // have changed while the menu was hidden.
        setSelectedItem(mSelectedItem, mSelectedSubItem);
        setSubItem(mSelectedItem);
    }

    /**
     * Looks up both tiles by tag ("mi"+item, "si"+sub), clears every ring, then marks these two;
     * the sub ring is set even when the sub palette is hidden.
     */
    private void setSelectedItem(int item, int sub) {

        PaletteImageView Item = (PaletteImageView) mLayout.findViewWithTag("mi"+String.valueOf(item));
        PaletteImageView SubItem = (PaletteImageView) mLayout.findViewWithTag("si"+String.valueOf(sub));

        // init runs after the lookups but before the new rings are set, so the rings from a
        // previous selection do not stay on screen.
        init();
        Item.setFocusRing(PaletteImageView.FOCUS_MAIN);
        SubItem.setFocusRing(PaletteImageView.FOCUS_SUB);
    }
    private void init(){
        for (int i = 0; i < MAX_AVAILABLE_ITEM; i++) {
            PaletteImageView Item = (PaletteImageView) mLayout.findViewWithTag("mi"+String.valueOf(i));
            Item.setFocusRing(PaletteImageView.FOCUS_NONE);
        }
        for (int i = 0; i < MAX_SUBITEM; i++) {
            PaletteImageView SubItem = (PaletteImageView) mLayout.findViewWithTag("si"+String.valueOf(i));
            SubItem.setFocusRing(PaletteImageView.FOCUS_NONE);
        }
    }
    /**
     * Swaps the icons of main tiles mi5 to mi8 to the tint of colour index sub, which follows the
     * sub tile order in setSubItem; an index outside 0 to 6 leaves the icons unchanged.
     */
    private void setMainItem(int sub){
        switch(sub){
            case 0: //Red
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_red);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_red);
                break;
            case 1: //Pink
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_pink);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_pink);
                break;
            case 2: //Yellow
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_yellow);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_yellow);
                break;
            case 3: //Green
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_green);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_green);
                break;
            case 4: //Blue
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_blue);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_blue);
                break;
            case 5: //Purple
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_purple);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_purple);
                break;
            case 6: //Black
                ((PaletteImageView) mLayout.findViewWithTag("mi5")).setImageResource(R.drawable.icon_texting_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi6")).setImageResource(R.drawable.icon_marker_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi7")).setImageResource(R.drawable.icon_brash_black);
                ((PaletteImageView) mLayout.findViewWithTag("mi8")).setImageResource(R.drawable.icon_spray_black);
                break;
        }
    }
    /**
     * Shows or hides the sub palette for main item index item and sets mMaxAvailableSubItem to
     * match; item must be a valid index into SUB_ITEM_TYPE.
     */
    private void setSubItem(int item) {
        // Example: item 6 gives pattern 1, which shows the seven colour swatches; item 0 gives
        // pattern 0, which hides the palette.
        int ItemPattern = SUB_ITEM_TYPE[item];
        switch (ItemPattern) {
        case 1:
            mLayout.findViewById(R.id.subItemSep).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.subItemPallete).setVisibility(View.VISIBLE);
            ((PaletteImageView) mLayout.findViewWithTag("si0")).setImageResource(R.drawable.icon_red);
            ((PaletteImageView) mLayout.findViewWithTag("si1")).setImageResource(R.drawable.icon_pink);
            ((PaletteImageView) mLayout.findViewWithTag("si2")).setImageResource(R.drawable.icon_yellow);
            ((PaletteImageView) mLayout.findViewWithTag("si3")).setImageResource(R.drawable.icon_green);
            ((PaletteImageView) mLayout.findViewWithTag("si4")).setImageResource(R.drawable.icon_blue);
            ((PaletteImageView) mLayout.findViewWithTag("si5")).setImageResource(R.drawable.icon_purple);
            ((PaletteImageView) mLayout.findViewWithTag("si6")).setImageResource(R.drawable.icon_black);
            mMaxAvailableSubItem = MAX_SUBITEM;
            break;
        case 2:
            mLayout.findViewById(R.id.subItemSep).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.subItemPallete).setVisibility(View.VISIBLE);
            ((PaletteImageView) mLayout.findViewWithTag("si0")).setImageResource(R.drawable.icon_star);
            ((PaletteImageView) mLayout.findViewWithTag("si1")).setImageResource(R.drawable.icon_heart);
            ((PaletteImageView) mLayout.findViewWithTag("si2")).setImageResource(R.drawable.icon_bubble);
            ((PaletteImageView) mLayout.findViewWithTag("si3")).setImageResource(R.drawable.icon_brank);
            ((PaletteImageView) mLayout.findViewWithTag("si4")).setImageResource(R.drawable.icon_brank);
            ((PaletteImageView) mLayout.findViewWithTag("si5")).setImageResource(R.drawable.icon_brank);
            ((PaletteImageView) mLayout.findViewWithTag("si6")).setImageResource(R.drawable.icon_brank);
            // Only the first three sub tiles are clickable in this pattern, and the rest show the
            // "brank" icon.
            mMaxAvailableSubItem = 3;
            break;
        case 0:
            mLayout.findViewById(R.id.subItemSep).setVisibility(View.GONE);
            mLayout.findViewById(R.id.subItemPallete).setVisibility(View.GONE);
            // With the palette gone, a value of 0 makes the sub click handler reject every index.
            mMaxAvailableSubItem = 0;
            break;
        }
    }

    /**
     * アクションメニューの生成
     * @return 参照
     */
    private ViewGroup createPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent; showMenu attaches it to a FrameLayout later, and mLayout is
        // taken as its first child in the constructor.
        ViewGroup popup = (ViewGroup) inflater.inflate(R.layout.palette, null, false);
        // A tap on the popup background, outside the tiles, closes the menu unless a close is
        // already running.
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 他の部分をタッチされたら閉じる
                if (!mClosing) {
                    close();
                }
            }
        });

        // Handlers are bound by tag, so each PaletteImageView in the palette layout must carry a
        // unique "mi" or "si" tag with an integer suffix.
        for (int i = 0; i < MAX_AVAILABLE_ITEM; i++) {
            PaletteImageView Item = (PaletteImageView) popup.findViewWithTag("mi" + String.valueOf(i));
            Item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index comes from the tag itself: "mi7" loses its first two characters
                    // and parses to 7.
                    int idNum = Integer.parseInt(((String)view.getTag()).substring(2));
                    if( idNum >= MAX_AVAILABLE_ITEM){
                        return;
                    }
                    // A main click selects the tile, refreshes the rings and the sub palette,
                    // reports the pair through apply and then closes the menu.
                    mSelectedItem = idNum;
                    setSelectedItem(mSelectedItem, mSelectedSubItem);
                    setSubItem(mSelectedItem);
                    apply();
                    if (!mClosing) {
                        close();
                    }
                }
            });
        }

        for (int i = 0; i < MAX_SUBITEM; i++) {
            PaletteImageView Item = (PaletteImageView) popup.findViewWithTag("si" + String.valueOf(i));
            Item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idNum = Integer.parseInt(((String)view.getTag()).substring(2));
                    // Rejects taps on hidden or blank tiles; for example, with pattern 2 set,
                    // index 5 is not below 3, so nothing changes.
                    if( idNum >= mMaxAvailableSubItem){
                        return;
                    }
                    // A sub click only changes the colour: it retints mi5 to mi8 and reapplies,
                    // but it leaves the menu open.
                    mSelectedSubItem = idNum;
                    setSelectedItem(mSelectedItem, mSelectedSubItem);
                    setMainItem(mSelectedSubItem);
                    apply();
                }
            });
        }

        return popup;
    }

    /**
     * Maps mSelectedItem to a faceAction/toolMode pair and reports it to the listener. Items 5 to
     * 8 also set the pen colour from mSelectedSubItem first.
     */
    void apply() {
        // Defaults that apply to cases with no override: for example Star (2) reports faceAction 0
        // with toolMode 1, and Spray (8) reports faceAction 4 with toolMode 1.
        int toolMode = 1;
        int faceAction = 0;
        switch (mSelectedItem) {
        case 0: //Snow
            faceAction = 3;
            break;
        case 1: //Fire
            faceAction = 2;
            break;
        case 2: //Star
            break;
        case 3: //Heart
            faceAction = 1;
            break;
        case 4: //Bubble
            faceAction = 5;
            break;
        case 5: //Text
            toolMode = 3;
            setColor(mSelectedSubItem);
            break;
        case 6: //Marker
            toolMode = 2;
            faceAction = 1;
            setColor(mSelectedSubItem);
            break;
        case 7: //Brush
            toolMode = 2;
            faceAction = 2;
            setColor(mSelectedSubItem);
            break;
        case 8: //Spray
            faceAction = 4;
            setColor(mSelectedSubItem);
            break;
        case MOVE_ITEM:
            toolMode = MOVE_MODE_NUMBER;
            break;
        // Any index outside 0 to 9 reports toolMode 0 with faceAction 0.
        default:
            toolMode = 0;
            break;
        }
        mListener.onClickButton(faceAction, toolMode);
    }

    /**
     * Sets the doodle pen to an RGB colour with components in 0 to 1 and alpha 1. colorNo follows
     * the sub tile order, and any other value gives black (0, 0, 0).
     */
    private void setColor(int colorNo){
      float r=0,g=0, b=0;
      switch(colorNo){
      case 0:
          // Components are 8-bit values scaled into 0 to 1; for example 224/255 is about 0.878.
          r=224.0f/ 255.0f;
          g=39.0f / 255.0f;
          b=49.0f / 255.0f;
          break;
      case 1:
          r=231.0f/ 255.0f;
          g= 56.0f/ 255.0f;
          b=141.0f/ 255.0f;
          break;
      case 2:
          r=245.0f/ 255.0f;
          g=196.0f/ 255.0f;
          b= 48.0f/ 255.0f;
          break;
      case 3:
          // Already-scaled values; for example 0.44313726 equals 113/255.
          r=0.44313726f;
          g=0.89411765f;
          b=0.5921569f;
          break;
      case 4:
          r=0.36078432f;
          g=0.74509805f;
          b=0.9882353f;
          break;
      case 5:
          r=0.67058825f;
          g=0.23529412f;
          b=0.9843137f;
          break;
      case 6:
          r=0.200f;
          g=0.200f;
          b=0.200f;
          break;
      default:
          r=0.0f;
          g=0.0f;
          b=0.0f;
          break;
      }
      KmyArFun.setDoodlePen(r, g, b, 1.0f);
    }
    /**
     * Starts a fade-out and returns true. It returns false and does nothing when a close is
     * already running or the popup is not on screen.
     */
    boolean close() {
        if (!mClosing && mPopup.isShown() ) {
            // Set before the animation starts so that background or tile taps during the fade do
            // not start a second close.
            mClosing = true;
            Context appCtx =  Util.getCoreContext();
            if (appCtx != null) {
                Animation animation = AnimationUtils.loadAnimation(appCtx, R.anim.dialog_fade_out);
                // When the fade ends, the detach is posted to the current thread's Handler, so it
                // runs on a later message loop pass instead of inside the animation callback. It
                // then clears mClosing and only after that calls onClose.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        // ビューの削除をPostかけて遅らせて行う
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mParent.removeView(mPopup);
                                mClosing = false;
                                mListener.onClose();
                            }
                        });
                    }
                });
                mLayout.startAnimation(animation);
            }
            return true;
        }
        return false;
    }

    /**
     * Reapplies the rotation and margins only when the orientation actually changes; the initial
     * value is landscape, so a first landscape call does nothing.
     */
    public void setOrientation(int orientation) {
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;

            // 90度傾ける
            int rotation = mNowOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 270;
            // Portrait turns the palette by 270 degrees, so it keeps its landscape layout but is
            // drawn rotated.
            mLayout.setRotation(rotation);

            // 横向きのとき
            Resources res = mContext.getResources();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Util.isTablet()) {
                    lp.leftMargin = 0;
                } else {
                    // Phones in landscape shift the palette right by half the difference between
                    // the inner size and the palette size. For example, sizes of 300 and 200 give
                    // a left margin of 50 px.
                    lp.leftMargin = (res.getDimensionPixelSize(R.dimen.action_palette_inner_size) -
                            res.getDimensionPixelSize(R.dimen.action_palette_size)) / 2;
                }
                lp.topMargin = 0;
            } else {
                lp.leftMargin = 0;
                if (Util.isTablet()) {
                    // Tablets in portrait shift the palette down by the full difference between
                    // the inner size and the palette size instead of half of it.
                    lp.topMargin = res.getDimensionPixelSize(R.dimen.action_palette_inner_size)
                            - res.getDimensionPixelSize(R.dimen.action_palette_size);
                } else {
                    lp.topMargin = 0;
                }
            }
            mLayout.setLayoutParams(lp);
        }
    }

    /**
     * Returns the current icon of the selected main tile, so for items 5 to 8 it carries the tint
     * last set by setMainItem.
     */
    Drawable getSelectedItemIcon() {
        return ((ImageView) mLayout.findViewWithTag("mi"+mSelectedItem)).getDrawable();
    }

    int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * mSelectedItem must be in 0 to 9 here, otherwise the array lookup throws.
     */
    String getActionNameEn() {
        return ACTION_NAMES[mSelectedItem];
    }

    /**
     * Calls clearFocusColor on all seventeen tiles, searching from mPopup rather than mLayout.
     */
    void clearFocus() {
        for (int i = 0; i < MAX_AVAILABLE_ITEM; i++) {
        	PaletteImageView Item = (PaletteImageView) mPopup.findViewWithTag("mi" + String.valueOf(i));
            Item.clearFocusColor();
        }
        for (int i = 0; i < MAX_SUBITEM; i++) {
        	PaletteImageView Item = (PaletteImageView) mPopup.findViewWithTag("si" + String.valueOf(i));
            Item.clearFocusColor();
        }
    }
    /**
     * Sets the selection without redrawing focus rings, without updating the sub palette and
     * without calling the listener. It pushes the pair straight to KmyRender and KmyArFun using
     * the same mapping as apply.
     */
    void setToolItem(int item, int sub) {
        mSelectedItem = item;
        mSelectedSubItem = sub;

        int toolMode = 1;
        int faceAction = 0;
        switch (mSelectedItem) {
        case 0: //Snow
            faceAction = 3;
            break;
        case 1: //Fire
            faceAction = 2;
            break;
        case 2: //Star
            break;
        case 3: //Heart
            faceAction = 1;
            break;
        case 4: //Bubble
            faceAction = 5;
            break;
        case 5: //Text
            toolMode = 3;
            setColor(mSelectedSubItem);
            break;
        case 6: //Marker
            toolMode = 2;
            faceAction = 1;
            setColor(mSelectedSubItem);
            break;
        case 7: //Brush
            toolMode = 2;
            faceAction = 2;
            setColor(mSelectedSubItem);
            break;
        case 8: //Spray
            faceAction = 4;
            setColor(mSelectedSubItem);
            break;
        case MOVE_ITEM:
            toolMode = MOVE_MODE_NUMBER;
            break;
        default:
            toolMode = 0;
            break;
        }
        // Only the tile tint is refreshed here; the rings and mMaxAvailableSubItem are brought in
        // line on the next showMenu.
        setMainItem(mSelectedSubItem);
        // The face action is sent before the tool mode; for items 5 to 8 setColor has already set
        // the pen colour before either call.
        KmyRender.setNowFaceAction(faceAction);
        KmyArFun.setToolMode(toolMode);
    }
}
