/*
 * Manages a full-screen popup that lists downloadable themes as a grid of ThemeButtonRemote views
 * inside a caller-supplied FrameLayout. The constructor inflates the popup once. show() attaches
 * it, lays it out for the current orientation and animates it in. It then either reports a network
 * error or starts a sync; the sync callback rebuilds mThemeList and the grid only when the joined
 * package names differ from the last string seen. check() runs the same sync without any UI, and
 * close() animates out and detaches the popup on a later handler post, with mClosing guarding taps
 * and reopening in between.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of additional theme management.
 * It will hold and display ThemeButtonRemote item(s).
 */
public class AdditionalThemeCatalog {
    private static final String LOG_TAG = "AdditionalThemeCatalog";

    /**
     * Callback to the owner: onSelectTheme receives a ThemeItem id from a grid button, and onClose
     * fires from close() or forceClose().
     */
    public interface OnCatalogSelectThemeListener {
        public void onSelectTheme(int id);

        public void onClose();
    }

    /**
     * Receives the sync result as one string of package names, each followed by a slash, plus the
     * installed theme names read before the sync started.
     */
    public interface OnCheckListener {
        public void onSuccess(String lastestThemeNames, String[] installThemeNames);
    }

    /**
     * Bits OR'd into ThemeItem.flag; ThemeButtonRemote shows the installed caption rather than the
     * new caption when both bits are set.
     */
    protected static final int FLAG_NEW = 0x1;
    protected static final int FLAG_INSTALLED = 0x1 << 1;
    private Context mContext;
    private FrameLayout mParent;
    private ViewGroup mLayout;
    private ViewGroup mPopup;
    private ArrayList<ThemeSelector.ThemeItem> mThemeList;
    private OnCatalogSelectThemeListener mListener;
    private OnCheckListener mCheckListener;
    /**
     * Starts at landscape; show() sets this to -1 for a moment so that setOrientation always
     * reapplies size, rotation and columns.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Next id handed out by addThemeItem and never reset, so ids keep growing across syncs, e.g. a
     * second sync of 3 items after a first of 3 yields ids 3 to 5.
     */
    private int mCurrentId = 0;
    private int mWidth, mHeight;
    /**
     * True from the start of the close() fade-out until the posted removal runs; show() during
     * that window reuses the still-attached popup instead of adding it again.
     */
    private boolean mClosing = false;
    private boolean mPlayNowChinaShowed;
    private LoadingCounter mCounter;
    private View mProgress;
    /**
     * Last joined package-name string; show() compares against it to skip rebuilding when a sync
     * returns the same list.
     */
    private String mLatestThemeNames;

    /**
     * Counts pending loads and shows the progress indicator while any are running.
     */
    static class LoadingCounter {
        private int mCount;
        private AdditionalThemeCatalog mParent;

        public LoadingCounter(AdditionalThemeCatalog parent) {
            mParent = parent;
            mCount = 0;
        }

        /**
         * Any increment leaves the count positive, so the progress view is shown; this relies on
         * show() having already looked up mProgress.
         */
        public void inc() {

            mCount++;

            if (mCount > 0 && mParent != null) {

                mParent.mProgress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clamps at zero so that an extra dec cannot drive the count negative; the view hides once
         * every inc is matched, e.g. the sync plus two icon loads need three dec calls.
         */
        public void dec() {
            mCount--;
            if (mCount <= 0) {
                mCount = 0;
                if (mParent != null) {

                    mParent.mProgress.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Clears the count without changing the progress view's visibility.
         */
        public void reset() {
            mCount = 0;
        }
    }

    /**
     * Constructor
     *
     * @param context
     *            Current activity context.
     * @param parent
     *            Parent layout.
     * @param listener
     *            Listener for signal.
     */
    public AdditionalThemeCatalog(Context context, FrameLayout parent, OnCatalogSelectThemeListener listener) {
        mContext = context;
        mParent = parent;
        mListener = listener;
        mThemeList = new ArrayList<ThemeSelector.ThemeItem>();
        // createPopup also creates mCounter, so show(), close() and setOrientation() all work on
        // this one popup and counter for the life of the object.
        mPopup = createPopup();
    }

    /**
     * showImmediately.
     */
    public void showImmediately() {
        // Attaches the popup only when it is not already a child of the parent, with no layout
        // params, orientation pass, animation or sync.
        if (mPopup.getParent() != mParent) {
            mParent.addView(mPopup);
            Util.addSystemUiHide(true);
        }
    }

    /**
     * Show management.
     */
    public void show() {
        mCounter.reset();
        // On this branch the popup is never attached; the activity is finished and isVisible()
        // reports true through mPlayNowChinaShowed until close() or forceClose() runs.
        if (Util.isChinaVersion()) {
            Util.showPlayNowChina();
            Util.getActivity().finish();
            mPlayNowChinaShowed = true;
        } else {
            Util.getScreenSize();
            Log.d(LOG_TAG, "show() IN ");
            // A popup that is already attached and not closing makes this call do nothing.
            if (mClosing || mPopup.getParent() != mParent) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if (!mClosing) {
                    mParent.addView(mPopup, param);
                }
                mClosing = false;
                // The parent's measured size is taken as the landscape width and height;
                // setOrientation swaps them for portrait.
                mWidth = mParent.getMeasuredWidth();
                mHeight = mParent.getMeasuredHeight();

                // Forcing -1 makes setOrientation see a change, so the layout is reapplied even
                // when the orientation itself did not change.
                int orientation = mNowOrientation;
                mNowOrientation = -1;
                setOrientation(orientation);

                Util.addSystemUiHide(true);

                Animation popupAnimation = AnimationUtils.loadAnimation(mContext, R.anim.theme_selector_fade_in);
                mPopup.startAnimation(popupAnimation);

                Animation gridAnimation = AnimationUtils.loadAnimation(mContext, R.anim.theme_grid_fade_in);
                mLayout.startAnimation(gridAnimation);

                // mProgress must be assigned before mCounter.inc(), which sets its visibility.
                mProgress = mPopup.findViewById(R.id.syncProgressBar);

                // One count for the sync, decremented immediately when there is no network or
                // otherwise in onSyncFinished.
                mCounter.inc();
                // With no network the grid is emptied, and either button of the error dialog
                // closes the catalog.
                if (!Util.isWanAvailable()) {
                    mThemeList.clear();
                    setupItems();
                    mCounter.dec();
                    final AdditionalThemeCatalog catalog = this;
                    new ErrorDialog(Util.getCoreContext(), mParent, R.string.error_dialog_title,
                            R.string.error_networkdown, 0, new ErrorDialog.OnCloseDialogListener() {

                                @Override
                                public void onClose() {
                                    catalog.close();
                                }

                                @Override
                                public void onAccept() {
                                    catalog.close();
                                }

                            });

                } else {
                    Log.d(LOG_TAG, "show(), getSonySelectAgent and start sync");
                    // Installed names are read before the sync starts and are passed on with its
                    // result.
                    final String[] installedThemeNames = MainUi.getSelf().mCollector.getInstalledThemeNameList();
                    final AdditionalThemeCatalog catalog = this;
                    MainUi.getSelf().getSonySelectAgent()
                    .startSync(new SonySelectAgent.AdditionalThemeSyncListener() {

                        @Override
                        public void onSyncFinished(List<AdditionalThemeItem> itemList, int result) {

                            Log.d(LOG_TAG, "onSyncFinished(), result = " + result);
                            // The decrement comes before every early return, so the progress bar
                            // hides on every outcome.
                            mCounter.dec();
                            // Any nonzero result is shown as a network error and leaves the
                            // current list and grid untouched.
                            if (result != 0) {

                                new ErrorDialog(Util.getCoreContext(), mParent, R.string.error_dialog_title,
                                        R.string.error_networkdown, 0, new ErrorDialog.OnCloseDialogListener() {

                                            @Override
                                            public void onClose() {
                                                catalog.close();
                                            }

                                            @Override
                                            public void onAccept() {
                                                catalog.close();
                                            }

                                        });

                                Log.d(LOG_TAG, "onSyncFinished(), result != 0 , RETURN");
                                return;
                            }

                            // An empty result shows the empty text but keeps mThemeList, the grid
                            // and mLatestThemeNames as they were.
                            if (itemList == null || itemList.size() == 0) {
                                mPopup.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
                                Log.d(LOG_TAG, "onSyncFinished(), list == null || list.size() == 0 , RETURN");
                                return;
                            } else {
                                // Joins the package names with a trailing slash each, e.g.
                                // packages a and b give "a/b/"; this string is the change key.
                                StringBuffer buf = new StringBuffer();
                                for (AdditionalThemeItem item : itemList) {
                                    buf.append(item.getPackageName() + "/");
                                }

                                String themeNames = buf.toString();

                                // An identical string leaves the existing buttons and their
                                // already-loaded icons alone.
                                if (mLatestThemeNames == null || !mLatestThemeNames.equals(themeNames)) {
                                    mPopup.findViewById(R.id.emptyText).setVisibility(View.INVISIBLE);

                                    Log.d(LOG_TAG, "onSyncFinished(), Loop over items, addThemeItem and setupItems");

                                    mLatestThemeNames = themeNames;
                                    mThemeList.clear();
                                    for (AdditionalThemeItem item : itemList) {
                                        addThemeItem(item.getTitle()
                                                , item.getDeveloper()
                                                , item.getIconUri()
                                                , item.getUri());
                                    }

                                    // mCheckListener is stored by check(), so check() must have
                                    // run before a changed list arrives here.
                                    mCheckListener.onSuccess(themeNames, installedThemeNames);

                                    // The listener runs before the buttons are built, so flag
                                    // changes it makes through setItemDetails are picked up by the
                                    // new buttons.
                                    setupItems();
                                } else {
                                    Log.d(LOG_TAG, "onSyncFinished(), mLatestThemeNames == themeNames , RETURN");
                                    return;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs a sync without touching the popup and stores the listener that show() also uses. It
     * forwards the joined names only on a zero result with a nonempty list, and it does not update
     * mLatestThemeNames. Failures and empty lists are silent, and nothing runs when
     * Util.isChinaVersion() is true.
     */
    public void check(OnCheckListener listener) {
        mCheckListener = listener;
        final String[] installedThemeNames = MainUi.getSelf().mCollector.getInstalledThemeNameList();
        if (!Util.isChinaVersion()) {

            MainUi.getSelf().getSonySelectAgent()
                    .startSync(new SonySelectAgent.AdditionalThemeSyncListener() {

                        @Override
                        public void onSyncFinished(List<AdditionalThemeItem> itemList, int result) {

                            Log.d(LOG_TAG, "onSyncFinished(), result = " + result);

                            if (result != 0) {

                                Log.d(LOG_TAG, "onSyncFinished(), result != 0 , RETURN");
                                return;
                            }

                            if (itemList == null || itemList.size() == 0) {
                                Log.d(LOG_TAG, "onSyncFinished(), list == null || list.size() == 0 , RETURN");
                                return;
                            } else {
                                StringBuffer buf = new StringBuffer();
                                for (AdditionalThemeItem item : itemList) {
                                    buf.append(item.getPackageName() + "/");
                                }

                                String themeNames = buf.toString();

                                Log.d(LOG_TAG, "onSyncFinished()");

                                mCheckListener.onSuccess(themeNames, installedThemeNames);
                            }
                        }
                    });
        }
    }

    /**
     * Add a theme item.
     *
     * @param name
     *            Name of the theme.
     * @param developer
     *            Developer of the theme.
     * @param iconUri
     *            URI of the theme icon.
     * @param uri
     *            URI of the theme.
     */
    public void addThemeItem(String name, String developer, String iconUri, String uri) {
        Log.d(LOG_TAG, "addThemeItem(), name = " + name + ", uri = " + uri);
        ThemeSelector.ThemeItem item = new ThemeSelector.ThemeItem();
        // Each item gets a fresh id from mCurrentId; getThemeItem and the buttons' select
        // callbacks use that id.
        item.id = mCurrentId++;
        item.name = name;
        // The developer string is stored in name_en, which ThemeButtonRemote shows as the
        // developer line.
        item.name_en = developer;
        item.path = iconUri;
        // The theme URI goes into pkg, which the setItemDetails methods match by substring.
        item.pkg = uri;
        addThemeItem(item);
    }

    private void addThemeItem(ThemeSelector.ThemeItem item) {
        mThemeList.add(item);
    }

    /**
     * Get the ThemeItem.
     *
     * @param id
     *            The index of the theme, which will be helpful to find the
     *            ThemeItem object.
     * @return ThemeItem object
     */
    public ThemeSelector.ThemeItem getThemeItem(int id) {
        // Searches by id rather than by index, since ids keep growing across rebuilds; returns
        // null when no item has the id.
        for (ThemeSelector.ThemeItem item : mThemeList) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Re-binds the existing buttons in list order and assumes the grid's children match mThemeList
     * one for one, as setupItems builds them; no views are added or removed.
     */
    public void refreshItemDetails() {
        int count = 0;
        for (ThemeSelector.ThemeItem item : mThemeList) {
            ThemeButtonRemote button = (ThemeButtonRemote) mLayout.getChildAt(count);
            // setInfo starts another icon load, counted on mCounter, for each item that still has
            // no icon.
            button.setInfo(item, mCounter, new ThemeSelector.OnSelectThemeListener() {

                @Override
                public void onSelectTheme(int id) {
                    // Taps made while the popup is closing are dropped.
                    if (!mClosing) {

                        mListener.onSelectTheme(id);
                    }
                }

                @Override
                public void onClose() {
                }
            });
            count++;
        }
    }

    /**
     * Theme layout setting.
     */
    public void setupItems() {

        // Old buttons are discarded and a new one is made per item; each new button starts its own
        // icon load when its item has no icon.
        mLayout.removeAllViews();

        for (ThemeSelector.ThemeItem item : mThemeList) {
            ThemeButtonRemote button = new ThemeButtonRemote(mContext);
            button.setInfo(item, mCounter, new ThemeSelector.OnSelectThemeListener() {

                @Override
                public void onSelectTheme(int id) {
                    if (!mClosing) {

                        mListener.onSelectTheme(id);
                    }
                }

                @Override
                public void onClose() {

                }
            });

            mLayout.addView(button);
        }
    }

    /**
     * Close management.
     *
     * @return true if closing was started, else false.
     */
    public boolean close() {
        // Cleared before the check, so isVisible() turns false even when no fade-out starts.
        mPlayNowChinaShowed = false;
        // Only an attached, shown popup that is not already fading out starts closing; otherwise
        // this returns false and the listener is not called.
        if (mPopup.isShown() && !mClosing) {
            Animation gridAnimation = AnimationUtils.loadAnimation(mContext, R.anim.theme_grid_fade_out);
            mLayout.startAnimation(gridAnimation);

            Animation popupAnimation = AnimationUtils.loadAnimation(mContext, R.anim.theme_selector_fade_out);
            popupAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            // mClosing clears only after the view is gone, so show() and
                            // isVisible() treat the whole fade-out as closing.
                            mParent.removeView(mPopup);
                            mClosing = false;
                        }
                    });
                }
            });

            mPopup.startAnimation(popupAnimation);
            // The listener is told at once, before the fade-out ends and the popup is removed.
            mListener.onClose();
            mClosing = true;
            Util.addSystemUiHide(false);
            return true;
        }
        return false;
    }

    private ViewGroup createPopup() {
        // The counter is created here because the constructor calls this method and show() resets
        // the counter before anything else.
        mCounter = new LoadingCounter(this);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.get_more_selector, null, false);

        // mLayout is the grid that setupItems fills and setOrientation reflows.
        mLayout = (ViewGroup) layout.findViewById(R.id.themeGrid);

        ImageView back = (ImageView) layout.findViewById(R.id.backArrow);
        // Resolves a platform back-arrow drawable by resource name at runtime.
        back.setImageResource(
                mContext.getResources().
                getIdentifier("@*android:drawable/ic_ab_back_holo_dark", null, null));

        layout.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mClosing) {

                    close();
                }
            }
        });

        return layout;
    }

    /**
     * Set the orientation.
     *
     * @param orientation
     *            The value of the orientation(such as
     *            Configuration.ORIENTATION_PORTRAIT. Configuration.ORIENTATION_LANDSCAPE)
     *            that you want to change to.
     */
    public void setOrientation(int orientation) {
        // Does nothing when the orientation is unchanged; show() sets -1 first to get past this
        // check.
        if (mNowOrientation != orientation) {
            mNowOrientation = orientation;

            // Portrait is drawn by rotating the whole popup 270 degrees with its size swapped,
            // e.g. a 1920x1080 parent gives a 1080x1920 popup rotated 270.
            int rot = (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 270;

            int numColumns;
            EqualSpacingGridLayout grid = (EqualSpacingGridLayout) mPopup.findViewById(R.id.themeGrid);

            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mPopup.getLayoutParams();
            // Params stay null until the popup has a parent, so the size is applied only once it
            // is attached.
            if (param != null) {
                if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    param.width = mWidth;
                    param.height = mHeight;
                } else {
                    param.width = mHeight;
                    param.height = mWidth;
                }
                mPopup.setLayoutParams(param);
            }

            // Column counts: 4 for a tablet in landscape, 2 for a phone in landscape or a tablet
            // in portrait, and 1 for a phone in portrait.
            if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Util.isTablet()) {
                    numColumns = 4;
                } else {
                    numColumns = 2;
                }
            } else {
                if (Util.isTablet()) {
                    numColumns = 2;
                } else {
                    numColumns = 1;
                }
            }
            // While the column count is temporarily large, every child gets default GridLayout
            // params, which clears any cell positions before the real count is set.
            grid.setColumnCount(100);
            for (int i = mLayout.getChildCount() - 1; i >= 0; i--) {
                mLayout.getChildAt(i).setLayoutParams(new GridLayout.LayoutParams());
            }
            grid.setColumnCount(numColumns);

            mPopup.setRotation(rot);
            grid.forceLayout();
        }
    }

    /**
     * Check already show or not.
     *
     * @return boolean. True if menu is already show, else return false.
     */
    public boolean isVisible() {
        // True while the Util.showPlayNowChina branch is active, or while the popup is attached
        // and not fading out.
        return (mPlayNowChinaShowed || (!mClosing && mPopup.getParent() == mParent));
    }

    /**
     * force close the layout.
     */
    public void forceClose() {
        // Unlike close(), this skips the animation, removes every child of the parent frame and
        // not only the popup, and notifies the listener even when nothing was shown.
        mPlayNowChinaShowed = false;
        Util.addSystemUiHide(false);
        mParent.removeAllViews();
        mListener.onClose();
    }

    /**
     * Matches by substring of item.pkg, so every item whose URI contains name is updated; FLAG_NEW
     * is set when the theme is not well known, and FLAG_INSTALLED follows isInstalled. Buttons
     * show the change only after setupItems or refreshItemDetails.
     */
    public void setItemDetails(String name, boolean isWellKnown, boolean isInstalled) {
        for (ThemeSelector.ThemeItem item : mThemeList) {
            if (item.pkg.indexOf(name) != -1) {
                if (!isWellKnown) {
                    item.flag |= FLAG_NEW;
                } else {
                    item.flag &= ~FLAG_NEW;
                }
                if (isInstalled) {
                    item.flag |= FLAG_INSTALLED;
                } else {
                    item.flag &= ~FLAG_INSTALLED;
                }
            }
        }
    }

    public String getLatestThemeNames() {
        return mLatestThemeNames;
    }
    
    /**
     * Uses the same substring match but changes only FLAG_NEW, leaving FLAG_INSTALLED as it was.
     */
    public void setItemDetails(String name, boolean isWellKnown) {
        for (ThemeSelector.ThemeItem item : mThemeList) {
            if (item.pkg.indexOf(name) != -1) {
                if (!isWellKnown) {
                    item.flag |= FLAG_NEW;
                } else {
                    item.flag &= ~FLAG_NEW;
                }
            }
        }
    }

    /**
     * Uses the same substring match but changes only FLAG_INSTALLED.
     */
    public void setItemDetailsOfInstalled(String name, boolean isInstalled) {
        for (ThemeSelector.ThemeItem item : mThemeList) {
            if (item.pkg.indexOf(name) != -1) {
                if (isInstalled) {
                    item.flag |= FLAG_INSTALLED;
                } else {
                    item.flag &= ~FLAG_INSTALLED;
                }
            }
        }
    }

    /**
     * Overwrites the change key, so a later sync returning this same string does not rebuild the
     * grid; passing null forces a rebuild on the next non-empty result.
     */
    public void setCurrentLastThemeNames(String lastThemeNames) {
        mLatestThemeNames = lastThemeNames;
    }
}
