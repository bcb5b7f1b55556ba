/*
 * Builds and runs a popup that lists selectable themes as buttons in a scrolling grid, and reports
 * the user's choice to an OnSelectThemeListener. The constructor inflates the layout, detaches the
 * scroll view and fills mThemeList with the built-in themes. Other code then adds, removes or
 * sorts items and calls setupItems to turn the list into ThemeButtons. A theme ID is simply an
 * index into mThemeList, so IDs change whenever items are removed or sorted. show() attaches and
 * fades the popup in, close() fades it out and detaches it once the animation ends, and
 * setOrientation lays the grid out in landscape rows or portrait columns using the size cached by
 * setLayoutSize. Every access to mThemeList is synchronized on the list itself.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * Shows thumbnails of themes.
 */
public class ThemeSelector {

    /**
     * Argument passed to Util.checkAndLockUI each time show() runs.
     */
    private static final int UNLOCK_FOR_UI = 0;

    /**
     * Listener for theme selection and closing of the selector.
     */
    public interface OnSelectThemeListener {
        /**
         * Called when a theme is selected.
         *
         * @param themeId the theme
         * @return true, if closing is available
         */
        boolean onSelectTheme(int themeId);

        /**
         * Called when the selector closes.
         */
        void onClose();
    }

    public static final String UNSELECTED_THEME_NAME = "Default";
    /** Theme type flags. */
    static final int TYPE_GET_MORE                  = 1;
    /** @see #isPreInstalledTheme(int) */
    static final int TYPE_TUTORIAL_THEME            = 2;
    /**
     * ThemeComparator treats this value as equal to TYPE_PREINSTALLED_THEME, and
     * isPreInstalledTheme accepts both. The numeric order of all these flags is the order that
     * sort() produces.
     */
    static final int TYPE_NOKMY_PREINSTALLED_THEME  = 3;
    private static final int TYPE_PREINSTALLED_THEME = 4;
    static final int TYPE_ADDITIONAL_THEME          = 5;
    static final int TYPE_DOWNLOADABLE_THEME        = 6;
    /**
     * If either of these packages is installed, the constructor adds the Mini-mes theme.
     */
    private static final String SPHINX_BETA_PACKAGE_NAME    = "com.velnenor.sphinx.xperialabs";
    private static final String SPHINX_RELEASE_PACKAGE_NAME = "com.velnenor.scan3d";
    private static final boolean DEBUG = false;
    /**
     * The index of an item is its theme ID. All reads and writes lock on this list.
     */
    private final ArrayList<ThemeItem> mThemeList;
    private final Context mContext;
    /** The parent layout. */
    private final ViewGroup mParent;
    /**
     * Root of the inflated layout. It is a child of mParent only between show() and removePopup(),
     * which isCreated() relies on.
     */
    private final ViewGroup mPopup;
    /**
     * The constructor takes this out of mPopup, and show() puts it back at index 0. removePopup()
     * detaches it again so the next show() can re-add it.
     */
    private final UniversalScrollView mScrollView;
    private final View mModeButton;
    /**
     * Assigned inside createPopup() rather than in the constructor, so it cannot be final.
     * setOrientation casts it to GridLayout.
     */
    private ViewGroup mLayout;
    /** The position of the tutorial theme in mThemeList. */
    private final int mDefaultThemeId;
    private final OnSelectThemeListener mListener;
    /**
     * True from close() until the fade-out's posted callback calls removePopup(). A show() in that
     * window clears it, which stops the pending removal.
     */
    private boolean mClosing = false;
    /**
     * mWidth and mHeight stay 0 until setLayoutSize() is called, and setOrientation's margin
     * arithmetic reads them.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /** The current orientation and initial value is HORIZONTAL. */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * The Enum Mode.
     */
    public enum Mode {
        /** Shows all themes. */
        NORMAL,
        /** Hides downloadable themes and the get-more item. */
        TUTORIAL
    }
    /**
     * Only setupItems reads this, so a call to setMode takes effect on the next setupItems.
     */
    private Mode mMode = Mode.NORMAL;

    /**
     * Creates the selector and adds the built-in themes.
     *
     * @param mContext the context
     * @param parent the parent layout
     * @param listener the listener
     */
    public ThemeSelector(Context mContext, FrameLayout parent, OnSelectThemeListener listener) {
        this.mContext  = mContext;
        this.mParent    = parent;
        this.mListener = listener;
        mThemeList = new ArrayList<>();
        // createPopup also assigns mLayout, so it must run before anything that touches the grid.
        mPopup     = createPopup();
        mScrollView = mPopup.findViewById(R.id.scrollView);
        mModeButton = mPopup.findViewById(R.id.mode_btn);
        // The popup therefore starts without its scroll view; show() reinserts it through
        // mScrollView.get().
        mPopup.removeView(mScrollView);

        Resources res = mContext.getResources();

        // add special "get more" item (appears before internal themes)
        if (Util.isChinaVersion()) {
            if (Util.isCoreApp()) {
                if (Util.isInstalledPlayNowChina()) {
                    addThemeItem(res.getString(R.string.getmore_label),
                            res.getString(R.string.getmore_label),
                            ResourceUtil.getDrawable(res, R.drawable.icon_getmore),
                            /*path=*/"", /*pkg=*/"", TYPE_GET_MORE);
                }
            }
        }

        // The tutorial is the next item to be added, so this is 1 when the get-more item exists
        // and 0 when it does not.
        mDefaultThemeId = mThemeList.size();

        final String pkg = this.mContext.getPackageName();
        // Publishes the same index so Tutorial can refer to the tutorial theme by its ID.
        Tutorial.sTutorialThemeId = mDefaultThemeId;
        addThemeItem(res.getString(R.string.label_tutorial_name),
                res.getString(R.string.theme_tutorial_en),
                ResourceUtil.getDrawable(res, R.drawable.icon_tutorial),
                "tutorial", pkg, TYPE_TUTORIAL_THEME);

        // The loop body runs exactly once, with step 0, so each theme below is added a single
        // time.
        for (int step = 0; step < 1; step++) {
            // When the Mini-mes theme is added, every theme after it in this block moves up by one
            // index.
            if (Util.isInstalled(mContext, SPHINX_BETA_PACKAGE_NAME)
                    || Util.isInstalled(mContext, SPHINX_RELEASE_PACKAGE_NAME)) {
                // Mini-mes
                addThemeItem(res.getString(R.string.theme_minitures),
                                res.getString(R.string.theme_minitures_en),
                                ResourceUtil.getDrawable(res, R.drawable.icon_avatar),
                                "avt001", pkg, TYPE_PREINSTALLED_THEME);
            }
            // Comic
            addThemeItem(res.getString(R.string.theme_comic),
                            res.getString(R.string.theme_comic_en),
                            ResourceUtil.getDrawable(res, R.drawable.icon_comic),
                            "cmc001", pkg, TYPE_PREINSTALLED_THEME);
            // Masks
            addThemeItem(res.getString(R.string.theme_mask),
                            res.getString(R.string.theme_mask_en),
                            ResourceUtil.getDrawable(res, R.drawable.icon_mask),
                            "mask", pkg, TYPE_NOKMY_PREINSTALLED_THEME);
            // Marchen
            addThemeItem(res.getString(R.string.theme_marchen),
                            res.getString(R.string.theme_marchen_en),
                            ResourceUtil.getDrawable(res, R.drawable.icon_marchen),
                            "kid001", pkg, TYPE_PREINSTALLED_THEME);
            // Dive
            addThemeItem(res.getString(R.string.theme_dive),
                            res.getString(R.string.theme_dive_en),
                            ResourceUtil.getDrawable(res, R.drawable.icon_dive),
                            "ntr001", pkg, TYPE_PREINSTALLED_THEME);
            // Dinosaur
            addThemeItem(res.getString(R.string.theme_dinosaur),
                            res.getString(R.string.theme_dinosaur_en),
                            ResourceUtil.getDrawable(res, R.drawable.icon_dinosaur),
                            "adv001", pkg, TYPE_PREINSTALLED_THEME);
            // Masquerade Party
            addThemeItem(res.getString(R.string.theme_masquerade),
                            res.getString(R.string.theme_masquerade_en),
                            ResourceUtil.getDrawable(res, R.drawable.icon_masqueradeparty),
                            "prt001", pkg, TYPE_PREINSTALLED_THEME);
        }
    }

    /**
     * Show selector.
     */
    public void show() {
        // Already attached and not closing means nothing to do. If a close is in progress,
        // execution continues and cancels it by clearing mClosing.
        if (!mClosing && isCreated()) {
            return;
        }
        // While closing, the popup and scroll view are still attached. Adding them again would
        // fail because a view cannot have two parents, so they are added only on a fresh show.
        if (!mClosing) {
            mPopup.addView(mScrollView.get(), 0);

            // show Popup
            mParent.addView(mPopup);
        }
        mClosing = false;
        // Setting mNowOrientation to -1 defeats setOrientation's "unchanged" shortcut, so the
        // current orientation's layout is applied again.
        int orientation = mNowOrientation;
        mNowOrientation = -1;
        setOrientation(orientation);

        // Background animation
        Animation fadein = AnimationUtils.loadAnimation(mContext, R.anim.theme_selector_fade_in);
        mPopup.startAnimation(fadein);

        // Animation to GridLayout
        Animation gridFadein = AnimationUtils.loadAnimation(mContext, R.anim.theme_grid_fade_in);
        mLayout.startAnimation(gridFadein);

        Util.showNavigationBar();
        Util.checkAndLockUI(UNLOCK_FOR_UI);
        Util.sendAppViewGa(this.getClass().getSimpleName());
    }

    /**
     * The two package-private overloads feed this method: one passes a Drawable with a null URI,
     * the other a URI with a null Drawable.
     */
    private void addThemeItem(String name, String name_en, Drawable icon,
            String path, String pkg, int flag, String icon_uri) {
        addThemeItem(new ThemeItem(name, name_en, icon, path, pkg, flag, icon_uri));
    }

    void addThemeItem(String name, String name_en, Drawable icon,
            String path, String pkg, int flag) {
        addThemeItem(name, name_en, icon, path, pkg, flag, null);
    }

    void addThemeItem(String name, String name_en, String icon_uri,
            String path, String pkg, int flag) {
        addThemeItem(name, name_en, null, path, pkg, flag, icon_uri);
    }

    /**
     * Every insertion goes through here under the list lock.
     */
    private void addThemeItem(ThemeItem item) {
        synchronized (mThemeList) {
            mThemeList.add(item);
        }
    }

    /**
     * Retrieve the theme item at a certain index.
     *
     * @param position the index
     * @return the theme item
     */
    ThemeItem getThemeItem(int position) {
        synchronized (mThemeList) {
            // A position at or past the end yields null instead of an exception.
            return mThemeList.size() > position ? mThemeList.get(position) : null;
        }
    }

    /**
     * Sets selector mode.
     *
     * @param mode to run
     */
    public void setMode(Mode mode) {
        this.mMode = mode;
    }

    /**
     * Lists the themes.
     */
    void setupItems() {
        // Buttons are rebuilt from scratch on every call, so repeated calls do not duplicate them.
        mLayout.removeAllViews();

        // The same timestamp and downloadable count are passed to every button created in this
        // pass.
        long now = System.currentTimeMillis();

        final int dnldThemesCount = countThemesByType(TYPE_DOWNLOADABLE_THEME);
        synchronized (mThemeList) {
            for (int i = 0; i < mThemeList.size(); i++) {
                final ThemeItem item = mThemeList.get(i);
                // In tutorial mode, downloadable and get-more items are skipped. Each button still
                // receives its index i in the full list, so IDs stay valid even when items are
                // hidden.
                if (mMode == Mode.TUTORIAL) {
                    if (item.flag == TYPE_DOWNLOADABLE_THEME || item.flag == TYPE_GET_MORE) {
                        continue;
                    }
                }
                ThemeButton buttom = new ThemeButton(mContext);
                // Each callback captures its own item, so the flag checks below refer to the
                // button that was tapped.
                buttom.setInfo(i, item, new OnSelectThemeListener() {

                    @Override
                    public boolean onSelectTheme(int theme) {
                        final MainUi mainUi = MainUi.getSelf();
                        // Taps are ignored while closing or when no MainUi exists. Returning false
                        // tells the button that closing is not available.
                        if (mClosing || mainUi == null) {
                            return false;
                        }
                        // For a downloadable theme whose package is not installed, the listener is
                        // still told about the tap, but the selector stays open.
                        if (item.flag == TYPE_DOWNLOADABLE_THEME) {
                            if (mainUi.mCollector.isInstalled(item.pkg)) {
                                mainUi.mCollector.fetch();
                                // Just in a case resolve theme ID again
                                theme = getThemeId(item.pkg);
                            } else {
                                mListener.onSelectTheme(theme);
                                return false;
                            }
                        }
                        boolean ok = mListener.onSelectTheme(theme);
                        // A get-more tap is reported to the listener but never closes the
                        // selector, whatever the listener returns.
                        if (item.flag == TYPE_GET_MORE) {
                            return false;
                        }
                        if (!ok) {
                            return ok;
                        }
                        // For any other item, the selector closes only when the listener accepts
                        // the choice.
                        close();
                        return ok;
                    }

                    @Override
                    public void onClose() {
                    }
                }, dnldThemesCount, now);
                mLayout.addView(buttom);
            }
        }

        // Forces setOrientation to run fully again so the newly created buttons get rotation and
        // layout params.
        int orientation = mNowOrientation;
        mNowOrientation = -1;
        setOrientation(orientation);
    }

    /**
     * Close theme selector.
     */
    public void close() {
        // This makes repeated calls, and calls while the popup is hidden or detached, no-ops.
        if (!mPopup.isShown() || mClosing) {
            return;
        }
        // Animation to GridLayout
        Animation gridFadeout = AnimationUtils.loadAnimation(mContext, R.anim.theme_grid_fade_out);
        mLayout.startAnimation(gridFadeout);

        // Background animation
        Animation fadeout = AnimationUtils.loadAnimation(mContext, R.anim.theme_selector_fade_out);
        // On animation end, the removal is posted to the current thread's Handler. It is skipped
        // if show() has cleared mClosing in the meantime, so reopening during the fade keeps the
        // popup.
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                 // NOSONAR -- lambda
                new Handler().post(() -> {
                    if (mClosing) {
                        removePopup();
                    }
                });
            }
        });
        mPopup.startAnimation(fadeout);

        // The listener is told immediately, before the fade finishes. mClosing is set afterwards
        // to mark the pending removal.
        mListener.onClose();
        mClosing = true;

        Util.hideNavigationBar();
    }

    /**
     * Removes the popup at once, without animation. It does nothing while an animated close is
     * pending, because that close will remove the popup itself.
     */
    public void forceClose() {
        if (mClosing) {
            // already closing
            return;
        }
        mListener.onClose();
        removePopup();
        Util.hideNavigationBar();
    }

    /**
     * Detaching the scroll view here lets the next show() re-add it without a parent conflict.
     */
    private void removePopup() {
        mScrollView.removeParent();
        mParent.removeView(mPopup);
        mClosing = false;
    }

    /**
     * Create theme layout.
     *
     * @return layout
     */
    @SuppressLint("InflateParams")
    private ViewGroup createPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the XML root's layout params are applied only when the
        // view is added to mParent.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.theme_selector, null, false);

        mLayout = (ViewGroup) layout.findViewById(R.id.themeGrid);

        Util.setPaddingForNavigationBar(layout);

        return layout;
    }

    /**
     * Rotate the selector.
     *
     * @param orientation configuration
     */
    public void setOrientation(int orientation) {
        // The scroll view is told the orientation even when it has not changed.
        mScrollView.setCurrentOrientation(orientation);

        // Callers that need a re-layout with the same orientation first set mNowOrientation to -1.
        if (mNowOrientation == orientation) {
            return;
        }
        mNowOrientation = orientation;

        // Buttons and the mode button stay upright in landscape and are turned 270 degrees in
        // portrait.
        final int rot = mNowOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 270;
        final GridLayout layout = ((GridLayout) mLayout);
        final int columnCount;
        final int rowsCount;
        // Landscape fixes the column count, 6 on tablets and 4 otherwise, and lets rows grow.
        // Portrait fixes the row count, 4 or 3, and lets columns grow. 100 serves as the unbounded
        // count.
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = Util.isTablet() ? 6 : 4;
            rowsCount   = 100;
        } else {
            rowsCount   = Util.isTablet() ? 4 : 3;
            columnCount = 100;
        }
        layout.requestLayout();
        layout.setOrientation((mNowOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL));
        // Both counts are raised to 100 while children receive new row and column specs. The real
        // counts are set after the loop.
        layout.setRowCount(100);
        layout.setColumnCount(100);

        Resources res = mContext.getResources();
        int paddingPx = res
                .getDimensionPixelSize(R.dimen.theme_selector_scroll_padding);

        // This divides the usable width evenly among the columns. For example, with mWidth 1920,
        // padding 40, navigation bar 120 and side margin 20, the result is (1920-40-120-40)/4 =
        // 430.
        final int itemsWidth = (mWidth - paddingPx
                - res.getDimensionPixelSize(R.dimen.navigation_bar_size)
                - res.getDimensionPixelSize(R.dimen.theme_selector_side_margin) * 2)
                / columnCount;

        // Used as top and bottom margins in landscape and as left and right margins in portrait,
        // where the buttons are rotated.
        final int sideMargin = res.getDimensionPixelSize(R.dimen.theme_button_top_bottom_margin);
        int i;
        final int cnt = mLayout.getChildCount();
        for (i = cnt - 1; i >= 0; i--) {
            ThemeButton view = ((ThemeButton) mLayout.getChildAt(i));
            view.setRotation(rot);

            GridLayout.LayoutParams params =
                    new GridLayout.LayoutParams();
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The leftover width is split across both sides. For example, 430 - 300 = 130
                // gives 65 on each side. Integer division drops an odd remainder.
                final int margin = itemsWidth - view.getCalcedWidth();
                params.topMargin = sideMargin;
                params.bottomMargin = sideMargin;
                params.leftMargin = margin / 2;
                params.rightMargin = margin / 2;
            } else {
                params.leftMargin = sideMargin;
                params.rightMargin = sideMargin;
                // A portrait button is turned 270 degrees, so its calculated width is its vertical
                // extent. For example, with mHeight 1080 and 3 rows, each row gets 360, and a
                // width of 300 leaves 30 above and 30 below.
                final int topBottomMargin = ((mHeight / rowsCount)
                        - view.getCalcedWidth()) / 2;
                params.topMargin = topBottomMargin;
                params.bottomMargin = topBottomMargin;
                // Scrolls from the bottom, so spec of row must be reversed
                params.rowSpec  = GridLayout.spec(rowsCount - (i % rowsCount) - 1);
                params.columnSpec  = GridLayout.spec(i / rowsCount);
            }
            view.setLayoutParams(params);
        }

        layout.setRowCount(rowsCount);
        layout.setColumnCount(columnCount);

        // On these versions, the left margin is applied only when the grid sits in a FrameLayout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // set the left margin of the GridLayout on older versions
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).leftMargin = res
                        .getDimensionPixelSize(R.dimen.theme_selector_side_margin);
                layout.setLayoutParams(lp);
            }
        }
        // The right padding leaves room for the scroll bar, which overlays outside the content.
        mScrollView.get().setPadding(0, 0, paddingPx, 0);
        mScrollView.get().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // rotate mode switch button too
        mModeButton.setRotation(rot);
    }

    /**
     * Checks if visible.
     *
     * @return true, if popup is shown
     */
    boolean isPopupShown() {
        // View.isShown also requires the popup to be attached and every ancestor to be visible.
        return mPopup.isShown();
    }

    public boolean isVisible() {
        // Checks only the popup's own visibility flag, so this is true even while the popup is
        // detached.
        return mPopup.getVisibility() == View.VISIBLE;
    }

    /**
     * Checks if view has created.
     *
     * @return true, if view was created
     */
    boolean isCreated() {
        // Still true during the fade-out, because the popup is detached only after the animation
        // ends.
        return mPopup.getParent() == mParent;
    }

    /**
     * Gets a pre-installed theme based on its English name.
     *
     * @param name the theme internal name
     * @return the theme index, or 0 if not found
     */
    int getInternalThemeId(String name) {
        // Only tutorial and pre-installed items are matched by English name. If none matches, the
        // result is 0.
        synchronized (mThemeList) {
            for (int i = 0; i < mThemeList.size(); ++i) {
                ThemeItem item = mThemeList.get(i);
                if (isPreInstalledTheme(item.flag)) {
                    if (item.name_en.equals(name)) {
                        return i;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Gets a theme based on its package name.
     *
     * @param pkg the pkg
     * @return the theme index, or 0 if not found
     */
    int getThemeId(String pkg) {
        // Every built-in theme uses the app's own package, so passing that package returns the
        // tutorial's index, the first such item. The get-more item has an empty package.
        synchronized (mThemeList) {
            for (int i = 0; i < mThemeList.size(); ++i) {
                if (mThemeList.get(i).pkg.equals(pkg)) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Gets a theme based on its English name.
     *
     * @param name the theme name
     * @return the theme index, or 0 if not found
     */
    int getThemeIdByName(String name) {
        synchronized (mThemeList) {
            for (int i = 0; i < mThemeList.size(); ++i) {
                if (mThemeList.get(i).name_en.equals(name)) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Gets a theme based on its numeric path.
     *
     * @param id the identifier
     * @return the theme index, or 0 if not found
     */
    int getThemeId(int id) {
        // Items whose pkg is the marker literal below are matched by comparing their path text
        // with the decimal form of id, so a path of "007" does not match 7. Other items parse
        // their path as an integer. A non-numeric path such as "cmc001" or "tutorial" is skipped.
        synchronized (mThemeList) {
            for (int i = 0; i < mThemeList.size(); ++i) {
                ThemeItem item = mThemeList.get(i);
                if (item.pkg.equals("!!NFW!!")) {
                    if (item.path.equals("" + id)) {
                        return i;
                    }
                } else {
                    try {
                        final int path = Integer.parseInt(item.path);
                        if (path != id) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        // path is not numeric, skip this theme
                        continue;
                    }
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Remove theme by flag given.
     *
     * @param flag the theme flag
     */
    void removeThemesByType(int flag) {
        synchronized (mThemeList) {
            // Walking backwards means each removal shifts only indices that have already been
            // visited.
            for (int i = mThemeList.size() - 1; i >= 0; --i) {
                ThemeItem item = mThemeList.get(i);
                if (item.flag == flag) {
                    mThemeList.remove(i);
                }
            }
        }
    }

    /**
     * Counts themes by flag given.
     *
     * @param flag the theme flag
     * @return the number of themes with the flag
     */
    int countThemesByType(int flag) {
        synchronized (mThemeList) {
            int res = 0;
            for (ThemeItem item : mThemeList) {
                if (item.flag == flag) {
                    res += 1;
                }
            }
            return res;
        }
    }

    /**
     * An immutable record for one list entry. The addThemeItem overloads make sure it has either
     * an icon or an icon_uri, never both.
     */
    public static class ThemeItem {
        public final String name;
        final String name_en;
        public final Drawable icon;
        public final String path;
        final String pkg;
        public final int flag;
        final String icon_uri;

        ThemeItem(String name, String name_en, Drawable icon,
                String path, String pkg, int flag, String icon_uri) {
            this.name = name;
            this.name_en = name_en;
            this.icon = icon;
            this.path = path;
            this.pkg  = pkg;
            this.flag = flag;
            this.icon_uri = icon_uri;
        }
    }

    public static class ThemeComparator implements Comparator<ThemeItem>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(ThemeItem arg0, ThemeItem arg1) {
            int arg0Flag = arg0.flag;
            int arg1Flag = arg1.flag;
            // Mapping this flag onto TYPE_PREINSTALLED_THEME makes the two kinds sort as equals.
            if (arg0.flag == TYPE_NOKMY_PREINSTALLED_THEME) {
                arg0Flag = TYPE_PREINSTALLED_THEME;
            }
            if (arg1.flag == TYPE_NOKMY_PREINSTALLED_THEME) {
                arg1Flag = TYPE_PREINSTALLED_THEME;
            }

            return Integer.compare(arg0Flag, arg1Flag);
        }
    }

    /**
     * Sort theme list
     */
    void sort() {
        // Both sort calls are stable, so items with equal flags keep their insertion order.
        // Because IDs are indices, IDs handed out before sorting refer to the old order.
        synchronized (mThemeList) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mThemeList.sort(new ThemeComparator());
            } else {
                Collections.sort(mThemeList, new ThemeComparator());
            }
        }
    }

    /**
     * Removes the theme at a position.
     *
     * @param pos theme position
     */
    void removeTheme(int pos) {
        synchronized (mThemeList) {
            // A position at or past the end is silently ignored.
            if (mThemeList.size() > pos) {
                mThemeList.remove(pos);
            }
        }
    }

    /**
     * getWidth and getHeight are 0 until the parent has been laid out, so call this afterwards and
     * before setOrientation needs the sizes.
     */
    void setLayoutSize() {
        mWidth = mParent.getWidth();
        mHeight = mParent.getHeight();
    }

    /**
     * Returns true if the parent layout is wider than it is tall
     *
     * @return true if the horizontal
     */
    boolean isHorizontallyLong() {
        // Reads the parent's live size, not the values cached by setLayoutSize.
        return mParent.getWidth() > mParent.getHeight();
    }

    int getDefaultThemeId() {
        return mDefaultThemeId;
    }

    /**
     * Returns added additional theme tokens, ";" delimited
     */
    String getAdditionalThemes() {
        // The TreeSet sorts and de-duplicates the tokens. For example, packages "b", "a" and "b"
        // give "a;b".
        final TreeSet<String> additionalTokens = new TreeSet<>();
        addAdditionalThemes(additionalTokens);
        if (additionalTokens.size() == 0) {
            return "";
        }
        final StringBuilder res = new StringBuilder();
        for (String token : additionalTokens) {
            res.append(token);
            res.append(';');
        }
        // Deletes the trailing ';' left by the loop. The empty-set case returns earlier, so there
        // is always one to delete.
        res.deleteCharAt(res.length() - 1);
        return res.toString();
    }

    /**
     * Populates set of additional theme tokens
     */
    private void addAdditionalThemes(Collection<String> additionalTokens) {
        synchronized (mThemeList) {
            for (final ThemeItem theme : mThemeList) {
                // For additional themes, the package name serves as the token.
                if (theme.flag == TYPE_ADDITIONAL_THEME) {
                    additionalTokens.add(theme.pkg);
                }
            }
        }
    }

    /**
     * Gets the progress bar of the selector.
     */
    ProgressBar getProgressBar() {
        return mPopup.findViewById(R.id.themeselector_progress);
    }

    /**
     * Set mode button handler
     */
    void setOnModeButtonClickListener(final View.OnClickListener clickListener) {
        // The installed handler runs the caller's listener and then closes the selector with
        // animation.
        if ((mModeButton != null)) {
            // NOSONAR -- lambda
            mModeButton.setOnClickListener((final View v) -> {
                clickListener.onClick(v);
                close();
            });
        }
    }

    /**
     * Checks if is a pre-installed theme.
     *
     * @param delegateFlag theme delegateFlag
     * @return true if is a pre-installed theme
     */
    static boolean isPreInstalledTheme(int delegateFlag) {
        // The tutorial counts as pre-installed here, so getInternalThemeId can find it by English
        // name.
        return delegateFlag == TYPE_TUTORIAL_THEME
            || delegateFlag == TYPE_PREINSTALLED_THEME
            || delegateFlag == TYPE_NOKMY_PREINSTALLED_THEME;
    }
}
