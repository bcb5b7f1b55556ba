/*
 * Builds and drives the camera-screen UI of the AR effect activity, and forwards the activity's
 * lifecycle and key events to the sub-controllers it creates. onCreate inflates the layout and
 * wires the buttons to theme selection, capture, recording, mode switching and dialogs. The
 * activity and the MainUi are held only in static weak references, which getActivity and getSelf
 * read, so listeners and static callbacks from the drawing loop can reach them. In the core app,
 * startup runs as a chain: terms dialog, permission description, runtime permissions, then
 * startUpImpl, which picks the tutorial theme, an intent-driven theme or the theme selector. Theme
 * changes go through changeTheme, which either asks the StandardUiApi client to switch or loads a
 * preinstalled theme in the activity, relaunching it when outside the core app. Most screens
 * switch the overlay buttons with the hideViewfinderItem and showViewfinderItem pair.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.drararel.kmy.KmyArFun;
import com.drararel.kmy.KmyRender;
import com.drararel.kmy.KmyScan3d;
import com.drararel.kmy.KmyTutorial;
import com.velnenor.androidapp.cameraaddon.areffect.common.ErrorDialogActivity;
import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;
import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker;
import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskController;
import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskMainUi;
import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskSelector;
import com.velnenor.androidapp.cameraaddon.areffect.permission.RequestPermissions;
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi;
import com.velnenor.areffect.ArEffectClient;
import com.velnenor.areffect.StandardUiApi;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * The main UI of the plugin.
 *
 * There are some rules to implement:
 * -must not hold the Activity instance.
 */
@SuppressWarnings("deprecation")
public class MainUi implements WindowHook.AREffectKeyListener {

    /**
     * Records which page opened the mode selector. onCloseModeSelector shows the viewfinder when
     * the value is NORMAL and reopens the theme selector for any other value.
     */
    enum PageType {
        NORMAL,
        THEME_SELECTOR,
        MODE_SELECTOR
    }

    private static final String PACKAGE_NAME = "com.velnenor.androidapp.cameraaddon.areffect";

    /**
     * Intent action that onNewIntent checks. Together with THEME_LAUNCH_EXTRA, which carries a
     * theme name looked up with getThemeId, it switches straight to that theme without showing the
     * selector.
     */
    private static final String THEME_LAUNCH_ACTION
            = "com.velnenor.androidapp.cameraaddon.areffect.action.LAUNCH_THEME";

    private static final String THEME_LAUNCH_EXTRA
            = "com.velnenor.androidapp.cameraaddon.areffect.extra.TARGET_THEME";

    /**
     * Boolean extra. When it is true and onNewIntent is not running during the first
     * create-and-resume pass, the theme list is fetched again.
     */
    private static final String EXTRA_FETCH_THEME
            = "com.velnenor.androidapp.cameraaddon.areffect.extra.FETCH_THEME";

    /**
     * Extra key that changePreinTheme sets to the next theme's name_en when it relaunches outside
     * the core app. onNewIntent reads it back, and an empty value keeps mNextTheme instead of
     * looking up a name.
     */
    private static final String PRE_IN_THEME_LAUNCH_EXTRA = "theme name en";

    /**
     * Startup codes carried through the permission dialogs to startUpImpl: CONFIREMD when terms
     * were accepted on an earlier run, ACCEPTED when they are accepted now or the install is from
     * the market, PREINSTALLED otherwise. Only their distinctness matters.
     */
    private static final int START_UP_CONFIREMD  = 256;
    private static final int START_UP_ACCEPTED   = 257;
    private static final int START_UP_PREINSTALLED  = 258;

    /**
     * Screen name reported by Util.sendAppViewGa each time the theme selector or the preview
     * screen closes.
     */
    private static final String APP_VIEW_NAME = "ViewFinder";
    /**
     * Sentinel for setCamera that toggles between camera ids 0 and 1 instead of naming a camera.
     */
    private static final int FLIP_CAMERA = -1;
    /**
     * The two values handed to Util.checkAndLockUI: the longer one while a picture is being taken
     * or saved, the shorter one once saving ends, is canceled, or a preview opens or closes.
     */
    private static final int LONG_WAIT_FOR_UI = 600;
    private static final int SHORT_WAIT_FOR_UI = 16;
    /**
     * Paint alpha on the 0 to 255 scale, so roughly half opacity, used for the disabled capture
     * image that setCaptureButtonDrawable builds before Lollipop.
     */
    private static final int DISABLE_CAPTURE_BUTTON_ALPHA = 127;

    /**
     * Bound to the looper of the thread that constructs MainUi. Delayed UI work such as tutorial
     * steps, guide text timers, voice-call polling and camera checks is posted here, and onPause
     * removes the camera checkers.
     */
    final Handler mHandler = new Handler();
    /**
     * Cover screen shown in onPause and during a voice call, and hidden again in onResume or when
     * the call ends.
     */
    private final CameraCoverScreen mBlankScreen = new CameraCoverScreen();
    /**
     * Kept weak so the last toast can be rotated and canceled without keeping it alive. It starts
     * out holding null.
     */
    private WeakReference<RotatableToast> mRotatableToast = new WeakReference<>(null);

    /**
     * Returns the container of the preview screen.
     */
    private ViewGroup getPreviewParent() {
        // Only valid after onCreate has inflated mView.
        return (ViewGroup) mView.findViewById(R.id.preview_container);
    }

    /**
     * The {@link View} which treats capturing progress in the UI.
     */
    private ProgressBar mCapturingProgress;

    /**
     * Holds reference to the {@link Activity} and this instance.
     */
    private static WeakReference<Activity> sActivity;
    /**
     * Read by getSelf so that static entry points such as onEndDrawFrame and awaitCaptured can
     * reach the live instance. onDestroy clears both references.
     */
    private static Reference<MainUi> sMainUi;

    private PreviewScreen mPreviewScreen;
    private RecordingUi mRecordingUi;

    /**
     * True from onCreate until the end of the first onResume. Because onCreate already fetched the
     * themes, onResume and onNewIntent skip refetching while it is set.
     */
    private boolean mFirst;
    /**
     * Set when onCreate leaves early for the error activity and creates no views. onDestroy then
     * skips every sub-controller release.
     */
    private boolean mIsDataPartitionFull;

    View mView;
    private View mUiRootView;
    /**
     * Non-null while a tutorial is shown. onBackPressed checks it to offer leaving the tutorial,
     * and changePreinTheme ends it for any non-tutorial theme.
     */
    public Tutorial mTutorial;
    private ModeSelector mModeSelector;
    /**
     * Fills mSelector with the theme list on each fetch. checkInstalledThemes and
     * checkNotInstalledThemes also ask it which packages are installed.
     */
    ThemeCollector mCollector;
    private LastCapturedImageThumbnail mThumbController;
    private ThemeSelector mSelector;
    private ResetContainer mResetContainer;
    private ActionPaletteGroup mActionPaletteGroup;
    private CharacterBalloon mCharacterBalloon;
    private OptionMenu mOptionMenu;
    private MaskMainUi mMaskMainUi;
    private ScanMainUi mScanMainUi;
    private MaskSelector mMaskSelector;
    private RequestPermissions mRequestPermissions;
    private SurfaceRecognizer mSurfaceRecognizer;
    private NavigationBarController mNavigationBarController;

    private ImageView mCaptureButtonForMask;
    private ImageView mMenuBtn;
    /**
     * Half the difference between the menu button's height and width, measured on the first layout
     * pass. It is used as the portrait top margin of the reset buttons and of each new Tutorial.
     */
    private int mMenuTopMargin;
    /**
     * Ids into mSelector. mCurrentTheme is the theme in effect, and mNextTheme is the pending
     * choice that the selector's onClose applies.
     */
    private int mCurrentTheme;
    private int mNextTheme;
    /**
     * 0 until the terms are accepted, then 1. The value mirrors the "terms_confirmed_for_privacy"
     * preference and decides which startup code is used.
     */
    private int mTermsConfirmed = 0;
    /**
     * 0 or 1, mirrored in the "TutorialCompleted" state. 0 makes a confirmed-terms startup begin
     * with the tutorial theme.
     */
    private int mTutorialCompleted = 0;
    /**
     * While true, showViewfinderItem returns at once so the tutorial keeps the overlay buttons
     * hidden.
     */
    private Boolean mTutorialNow = false;
    /**
     * True only while showTutorialBackMenu closes the selector. It stops the selector's onClose
     * from moving the tutorial to its bye step.
     */
    private Boolean mTutorialThemeSelectorBackPressed = false;
    /**
     * Orientation value handed to tutorials, toasts, guide texts, the mask capture button and the
     * mask editor so they start out matching the screen.
     */
    int mCurrentOrientation = 0;
    private WaveProgressBar mWaveProgress;
    /**
     * True between onResume and onPause. The delayed camera check, the camera error toast and the
     * voice-call dialog do nothing while it is false.
     */
    private boolean mIsResumed;
    /**
     * Set by setIsHeatedOverCritical. A saved recording then finishes the activity and clears the
     * flag, and back while the theme selector is shown returns false.
     */
    private boolean mIsHeatedOverCritical;
    /**
     * True between setupPhotoModeUi and removePhotoModeUi. It routes capture results to the mask
     * editor and disables only the mask capture button during saving.
     */
    private boolean mPhotoMode;
    private TextView mMaskGuideTextForLandscape;
    private TextView mMaskGuideTextForPortrait;
    private TextView mHandDetectionGuideTextForLandscape;
    private TextView mHandDetectionGuideTextForPortrait;
    private PageType mPastPageType = PageType.NORMAL;
    /**
     * Last surface state acted on. onRecognizedSurface reacts only when a new report differs from
     * it.
     */
    private boolean mIsRecognizing;

    /**
     * Given to the mask selector in the core app to keep the viewfinder, photo-mode capture button
     * and guide texts in step with the selector.
     */
    private final MaskSelector.UiListener mOnShowHideListener = new MaskSelector.UiListener() {
        @Override
        public boolean onShowMaskSelector() {
            // Hides the viewfinder items only when no recording, capture progress or preview is
            // showing and no popup is open, and returns whether it did.
            if (MainUi.this.isShowViewfinder() && !MainUi.this.isShowPopup()) {
                MainUi.this.hideViewfinderItem();
                return true;
            }
            return false;
        }

        @Override
        public void onHideMaskSelector() {
            MainUi.this.showViewfinderItem();
        }

        @Override
        public void onChangeMaskSelectorMode(boolean photoMode,
                boolean isPlaneOrBox) {
            // Render-through follows photo mode: on while photo mode is on, off otherwise.
            AREffectApp app = (AREffectApp) MainUi.getActivity();
            if (app != null) {
                app.setRenderThrough(photoMode);
            }
            if (photoMode) {
                setupPhotoModeUi(isPlaneOrBox);
            } else {
                removePhotoModeUi();
            }
        }

        @Override
        public void onFaceDetected(boolean detected) {
            // Outside photo mode and without a mask UI there is nothing to update.
            if (!mPhotoMode && mMaskMainUi == null) {
                return;
            }
            // Outside photo mode a face report ends the mask guide: text already shown is hidden,
            // or the pending timer that would show it is canceled.
            if (!mPhotoMode) {
                if (isShowMaskGuideText()) {
                    mMaskMainUi.hideGuideText(MainUi.this);
                } else {
                    mMaskMainUi.removeShowGuideTextTimer();
                }
                mMaskMainUi.setFaceDetect();
            }
            // The capture button follows detection, so with no face it is disabled.
            // updateMaskGuideText then hides both guide texts whenever the button is enabled.
            if (mCaptureButtonForMask != null) {
                mCaptureButtonForMask.setEnabled(detected);
            }
            updateMaskGuideText(mCurrentOrientation);
        }
    };

    /**
     * Shows the theme selector once its container has been laid out horizontally long
     * while the keyguard is unlocked.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mThemeSelectorGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can arrive before the activity exists or while the keyguard is locked,
            // and those passes are ignored.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(
                    Context.KEYGUARD_SERVICE);
            if (keyguardManager == null) {
                return;
            }
            // Runs its body once. After the keyguard unlocks and the container is wider than tall,
            // it removes itself and sizes the selector.
            if (!keyguardManager.isKeyguardLocked() && mSelector.isHorizontallyLong()) {
                removeThemeSelectorGlobalLayoutListener(this);
                mSelector.setLayoutSize();
                // Set by showThemeSelector, so the selector appears here only if it was requested
                // while this listener was still waiting.
                if (mFirstShowThemeSelector) {
                    hideViewfinderItem();
                    doShowThemeSelector();
                }
                // Null lets showThemeSelector show the selector directly from now on, and stops
                // onResume from re-registering this listener.
                mThemeSelectorGlobalLayoutListener = null;
            }
        }
    };

    /**
     * Sets the reference of {@link Activity} and this instance.
     *
     * @param activity This plug-in's {@link Activity}.
     */
    private static void setSelf(MainUi mainUi, Activity activity) {
        // Both references are replaced on every onCreate, so getActivity and getSelf always see
        // the latest pair.
        sActivity = new WeakReference<Activity>(activity);
        sMainUi = new WeakReference<MainUi>(mainUi);
    }

    /**
     * Does nothing. onCreate must run before any other method, because every view and controller
     * is created there.
     */
    public MainUi() {
    }

    /**
     * Creates the UI of the plugin.
     *
     * @param activity This plug-in's {@link Activity} bound.
     * @param inflater A inflater which has a context given by
     *     the framework side via {@link StandardUiApi} interface.
     */
    @SuppressLint("InflateParams")
    public void onCreate(Activity activity, LayoutInflater inflater) {
        // Locks the UI at once. Click handlers bail out whenever Util.checkAndLockUI returns true,
        // and onEndDrawFrame unlocks the UI after each drawn frame.
        Util.setUp();
        Util.checkAndLockUI();

        // Done early so getActivity works for the listeners and controllers created below, and for
        // hideNavigationBar.
        setSelf(this, activity);

        Context context = inflater.getContext();

        // The theme is applied to the inflater's context before inflation so the layout resolves
        // AppTheme attributes.
        context.setTheme(R.style.AppTheme);

        // Don't support on the Data Partition is full
        if (Util.isDataPartitionFull()) {
            // onCreate returns here with every view still null, and this flag makes onDestroy skip
            // them.
            mIsDataPartitionFull = true;
            activity.startActivity(new Intent(context, ErrorDialogActivity.class));
            activity.finish();
            return;
        }

        if (Util.isCoreApp()) {
            Util.enableCrashlytics(activity);
        }

        // Outside the core app, the activity content is resized for wide screens on a black
        // background, and the client's GL view is given the same rectangle.
        if (!Util.isCoreApp()) {
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);

            Rect rect = Util.changeViewSizeForWideScreen(context, contentView.getChildAt(0));
            int color = ContextCompat.getColor(activity, android.R.color.black);
            contentView.setBackgroundColor(color);

            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.setGlViewSize(rect);
            }
        }

        mFirst = true;

        mSurfaceRecognizer = new SurfaceRecognizer(this);

        mView = inflater.inflate(R.layout.smart_ui, null);

        // While the bar is meant to be hidden, any visibility change other than exactly
        // low-profile re-applies hide-navigation plus low-profile one second later.
        mView.setOnSystemUiVisibilityChangeListener(flags -> {
            if (isHiddenNavigationBar() && (flags != View.SYSTEM_UI_FLAG_LOW_PROFILE)) {
                mHandler.postDelayed(() -> mView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE), 1000);
            }
        });

        mUiRootView = mView.findViewById(R.id.ui_root);

        mNavigationBarController = new NavigationBarController(activity);
        // hideNavigationBar does nothing unless getActivity is non-null, which setSelf above
        // guarantees here.
        hideNavigationBar();

        // Resizes the guide text container without its right-hand area, and passes the resulting
        // rectangle to the client outside the core app.
        Rect rect = Util.changeViewSizeForWideScreenExcludeRight(context,
                mView.findViewById(R.id.guide_text_container));

        if (!Util.isCoreApp()) {
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.setGlViewSizeExcludeRightArea(rect);
            }
        }

        // Dialogs are initialized with the navigation bar controller and the core context.
        // onResume initializes them again.
        ArEffectDialog.init(mNavigationBarController, Util.getCoreContext());

        SharedPreferences pref = context.getSharedPreferences("general_shared_preferences",
                Context.MODE_PRIVATE);

        // Missing keys read as 0, so a first run counts as neither terms accepted nor tutorial
        // completed.
        mTermsConfirmed = pref.getInt("terms_confirmed_for_privacy", 0);
        mTutorialCompleted = Util.getState("TutorialCompleted");

        // Make the timer extended when operating in any place of the application.
        mView.findViewById(R.id.no_operation_detector).setOnTouchListener((v, event) -> {
            v.performClick();
            Util.extendTimer();
            // Returning false leaves the touch unconsumed, so the views underneath still get it.
            // Each touch only extends the timer.
            return false;
        });

        mMenuBtn = (ImageView) mView.findViewById(R.id.menu_btn);
        // Opens the theme selector in normal mode unless the UI is locked.
        mMenuBtn.setOnClickListener(v -> {
            if (Util.checkAndLockUI()) {
                return;
            }
            showThemeSelector(ThemeSelector.Mode.NORMAL);
        });

        // Listener through which the preview screen reports editing, saving, canceling and closing
        // of a capture.
        mPreviewScreen = new PreviewScreen(context, mHandler, getPreviewParent(),
                new PreviewScreen.Listener() {

            @Override
            public void onEnterEditMode() {
                showStillImagePreviewScreen(true);
            }

            @Override
            public void onEnterViewMode() {
                showStillImagePreviewScreen(false);
            }

            @Override
            public void onSavingPicture(boolean hasProgress) {
                // The longer lock covers saving. Progress is shown only when the preview reports
                // that it has some.
                Util.checkAndLockUI(LONG_WAIT_FOR_UI);
                if (hasProgress) {
                    showCapturingProgress();
                }
            }

            @Override
            public void onSavedPicture(String path, boolean isEdited, boolean hasProgress) {
                Util.checkAndLockUI(SHORT_WAIT_FOR_UI);
                if (hasProgress) {
                    closeCapturingProgress();
                }
                // In photo mode only an edited picture goes on, with its saved path, to the mask
                // editor. Outside photo mode an edited save shows a toast and an unedited one
                // reveals the thumbnail.
                if (mPhotoMode) {
                    if (isEdited) {
                        Activity activity = getActivity();
                        // The activity might be killed
                        if (activity != null) {
                            mMaskMainUi.launchMaskEditorActivityFromTakePicture(activity,
                                    mCurrentOrientation, path);
                        }
                    }
                } else {
                    if (isEdited) {
                        showToast(R.string.text_toast_saved);
                    } else {
                        mThumbController.show();
                    }
                }
            }

            @Override
            public void onRemoveView() {
                showViewfinderItem();
            }

            @Override
            public void onClose() {
                onClosePreviewScreen();
            }

            @Override
            public void onPictureCanceled(boolean hasProgress) {
                // Unlocks soon, tidies the photo-mode views or reveals the thumbnail, then calls
                // api.onResume to balance the api.onPause made in takePicture.
                Util.checkAndLockUI(SHORT_WAIT_FOR_UI);
                if (hasProgress) {
                    closeCapturingProgress();
                }
                if (mPhotoMode) {
                    if (mMaskSelector != null) {
                        mMaskSelector.forceClose();
                    }
                    // To hide object select view
                    if (mScanMainUi != null) {
                        mScanMainUi.hideObjectSelectView();
                    }
                } else {
                    mThumbController.show();
                }
                StandardUiApi api = AREffectUiFragment.getApi();
                if (api != null) {
                    api.onResume();
                }
            }

            @Override
            public void onPictureScanned() {
                // The thumbnail reloads once the media scan of the new picture finishes.
                mThumbController.load(false);
            }
        });

        // Mode selector callbacks: closing the option menu on open, finishing on fatal errors or
        // on finish, and returning to the page that opened it.
        mModeSelector = new ModeSelector(activity,
                (ViewGroup) mView.findViewById(R.id.modeselector_container),
                new ModeSelector.Listener() {

            @Override
            public void onOpenModeSelector() {
                // The option menu is force-closed before the viewfinder hides so it does not stay
                // over the mode selector.
                mOptionMenu.forceClose();
                hideViewfinderItem();
            }

            @Override
            public void onOpenModeSelectorError(Exception e) {
                // Only ClassNotFoundException and SecurityException finish the activity. Any other
                // exception is ignored here.
                if (e instanceof ClassNotFoundException) {
                    Util.debugLog("Camera add-on library not found." +
                            " Handle the exception, eg. finish the activity.");
                    Log.e("AR_effect", "Mode Selector is not found", e);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                } else if (e instanceof SecurityException) {
                    Util.debugLog("Camera add-on permission is not granted. Handle the exception.");
                    Log.e("AR_effect", "Mode Selector permission is not granted", e);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onModeSelect() {
                showViewfinderItem();
            }

            @Override
            public void onModeFinish() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onCloseModeSelector() {
                if (mPastPageType == PageType.NORMAL) {
                    showViewfinderItem();
                } else {
                    showThemeSelector(ThemeSelector.Mode.NORMAL);
                }
            }
        });
        // Marks NORMAL as the origin so closing the mode selector shows the viewfinder again.
        mUiRootView.findViewById(R.id.mode_btn).setOnClickListener((v) -> {
            mModeSelector.open(activity);
            mPastPageType = PageType.NORMAL;
        });

        // Theme selector callbacks. onSelectTheme records the choice and returns whether the
        // selector should close, and onClose applies it.
        mSelector = new ThemeSelector(context, (FrameLayout) mView.findViewById(
                R.id.themeselector_container), new ThemeSelector.OnSelectThemeListener() {

            // Shared by both callbacks of this listener. onSelectTheme sets it when a real change
            // is chosen, and onClose applies mNextTheme only while it is set, then clears it.
            boolean bChange = false;

            @Override
            public boolean onSelectTheme(int index) {
                // Before the first changeTheme, mFirstSelectTheme skips the UI lock check so a
                // selection made during launch is not blocked.
                if (!mFirstSelectTheme && Util.checkAndLockUI()) {
                    return false;
                }

                ThemeSelector.ThemeItem themeItem = mSelector.getThemeItem(index);
                if (themeItem == null) {
                    return false;
                }
                // Returned as the result. Only when it is true are the viewfinder items shown
                // again.
                boolean isClose = false;
                Activity activity = getActivity();

                // In lock task mode the core app accepts only preinstalled themes. A non-core app
                // accepts only the current theme, which closes the selector without a change, and
                // any other choice returns false.
                if (Util.isInLockTaskMode(activity)) {
                    if (Util.isCoreApp()) {
                        // Only preinstalled themes are allowed in lock task mode
                        if (ThemeSelector.isPreInstalledTheme(themeItem.flag)) {
                            // A tutorial theme forces a change even when the current theme is
                            // chosen again.
                            if (mCurrentTheme != index || themeItem.flag == ThemeSelector.TYPE_TUTORIAL_THEME) {
                                bChange = true;
                            }
                            mNextTheme = index;
                            // KmyRender.startLoadingCount runs when a preinstalled theme is
                            // picked, before changeTheme applies it on close.
                            KmyRender.startLoadingCount();
                            isClose = true;
                        }
                    } else {
                        // The current theme doesn't need to be changed.
                        if (mCurrentTheme == index) {
                            isClose = true;
                        }
                    }
                } else {
                    // The get-more item calls showPlayNowChina and finishes. A downloadable theme
                    // opens the item's path as a URI only if some activity resolves it, and the
                    // selector stays open.
                    if (themeItem.flag == ThemeSelector.TYPE_GET_MORE) {
                        Util.showPlayNowChina();

                        if (activity != null) {
                            activity.finish();
                        }
                    } else if (themeItem.flag == ThemeSelector.TYPE_DOWNLOADABLE_THEME) {
                        if (activity != null) {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(themeItem.path));
                            PackageManager packageManager = activity.getPackageManager();
                            List<ResolveInfo> resolveInfos =
                                    packageManager.queryIntentActivities(intent, 0);
                            if (resolveInfos.size() > 0) {
                                activity.startActivity(intent);
                            }
                        }
                    } else {
                        // For example, with theme 3 current, picking 5 sets bChange. Picking 3
                        // again leaves bChange as it was unless 3 is the tutorial theme, though
                        // mNextTheme becomes 3 either way.
                        if (mCurrentTheme != index || themeItem.flag == ThemeSelector.TYPE_TUTORIAL_THEME) {
                            bChange = true;
                        }
                        mNextTheme = index;

                        if (ThemeSelector.isPreInstalledTheme(themeItem.flag)) {
                            KmyRender.startLoadingCount();
                        }
                        isClose = true;
                    }
                }
                if (isClose) {
                    showViewfinderItem();
                }
                return isClose;
            }

            @Override
            public void onClose() {
                // During a tutorial, a close that was not triggered by back moves the tutorial to
                // its bye step. 4000 ms later the tutorial is marked completed, ended, and
                // mNextTheme is applied.
                if (mTutorialNow) {
                    if (mSelector.getThemeItem(mCurrentTheme) != null &&
                            mTutorialThemeSelectorBackPressed == false) {
                        KmyTutorial.sTutorialNo = Tutorial.TUTORIAL_BYE;
                        mTutorial.close(Tutorial.DELAY_BYE);
                        mHandler.postDelayed(() -> {
                            mTutorialCompleted = 1;
                            Util.setState("TutorialCompleted",mTutorialCompleted);
                            returnFromTutorial(false);
                            showViewfinderItem();
                            changeTheme(mNextTheme);
                            bChange = false;
                        }, 4000);
                    }
                } else {
                    if (bChange) {
                        mIsSelectingThemeInLaunch = false;
                        // If the current theme has left the list, the default theme is applied in
                        // place of mNextTheme.
                        if (mSelector.getThemeItem(mCurrentTheme) == null) {
                            mNextTheme = mSelector.getDefaultThemeId();
                        }
                        changeTheme(mNextTheme);
                        bChange = false;
                    }
                }
                // Every close reports the viewfinder screen, whether or not the theme changed.
                Util.sendAppViewGa(APP_VIEW_NAME);
            }
        });

        // Marks THEME_SELECTOR as the origin so closing the mode selector reopens the theme
        // selector.
        mSelector.setOnModeButtonClickListener(v -> {
            mModeSelector.open(activity);
            mPastPageType = PageType.THEME_SELECTOR;
        });

        // Thumbnail of the last capture. Its file path stays null until a capture exists, and
        // clicks are ignored until then.
        mThumbController = new LastCapturedImageThumbnail(
                activity, (ViewGroup) mView.findViewById(R.id.thumbnail_container));

        // Starts on the default theme before the list is fetched. Outside the core app it is
        // replaced later with the client's current theme.
        mCurrentTheme = mSelector.getDefaultThemeId();
        mNextTheme = mCurrentTheme;
        if (!Util.isCoreApp()) {
            IconCache.clear(activity.getApplicationContext());
        }
        mCollector = new ThemeCollector(mSelector);
        // First fetch of the theme list. mFirst keeps the first onResume from repeating it.
        mCollector.fetch();

        // The thumbnail and its click are set up only when storage access is already granted.
        // Otherwise onRequestPermissionsResult sets them up after the grant.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res == PackageManager.PERMISSION_GRANTED) {
                initAfterStoragePermissionGranted();
            }
        } else {
            // WRITE_EXTERNAL_STORAGE permission is always granted on pre-M.
            initAfterStoragePermissionGranted();
        }

        View camSwitch = mView.findViewById(R.id.cam_switch);
        camSwitch.setOnClickListener((v) -> {
            if (Util.checkAndLockUI()) {
                return;
            }
            if (mCharacterBalloon != null) {
                mCharacterBalloon.close();
            }
            setCamera(FLIP_CAMERA);
        });
        // Without a front camera the switch is made fully transparent and loses its click handler,
        // but it still takes up its place in the layout.
        if (!activity.getPackageManager().hasSystemFeature
                (PackageManager.FEATURE_CAMERA_FRONT)) {
            camSwitch.setAlpha(0.0f);
            camSwitch.setOnClickListener(null);
        }

        mResetContainer = (ResetContainer) mView.findViewById(R.id.reset_container);
        mResetContainer.setLandscapeLeftMargin(context.getResources().getDimensionPixelSize(
                R.dimen.reset_button_left_margin));

        // One-shot listener: on the first layout pass it derives mMenuTopMargin and removes
        // itself. For example, a 120 px tall, 80 px wide button gives (120 - 80) / 2 = 20.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // mRecordingUi is assigned further down in onCreate, so this depends on the first
                // layout pass running after onCreate returns.
                mMenuTopMargin = (mMenuBtn.getHeight() - mMenuBtn.getWidth()) / 2;
                mResetContainer.setPortraitTopMargin(mMenuTopMargin);
                mRecordingUi.setResetPortraitTopMargin(mMenuTopMargin);
                mMenuBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        mMenuBtn.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Shared by the reset container and the recording UI. It restarts the recognition timer,
        // asks the client to reset recognition, and reloads the current theme in the core app.
        View.OnClickListener resetButtonOnClickListener = (v) -> {
            Util.debugLog("Click the reset button.\n");
            if (Util.checkAndLockUI()) {
                return;
            }
            // Skipped when the UI is locked, so repeated taps during a reset are dropped.
            Util.resetRecognitionTimer();
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.resetRecognition();
            }
            reloadTheme();
        };

        mResetContainer.setResetButtonOnClickListener(resetButtonOnClickListener);

        mRecordingUi = new RecordingUi(mView, mHandler, resetButtonOnClickListener);
        // Restores the viewfinder when recording stops, and shows the saved movie in the preview
        // screen.
        mRecordingUi.setRecordingListener(new RecordingUi.Listener() {
            @Override
            public void onStop(long duration) {
                if (mScanMainUi != null) {
                    mScanMainUi.hideObjectSelectView();
                }
                showViewfinderItem();
                if (mScanMainUi != null) {
                    mScanMainUi.setRecording(false);
                }
            }

            @Override
            public void onSave(String path) {
                Activity activity = getActivity();
                StandardUiApi api = AREffectUiFragment.getApi();
                File file = new File(path);
                // A path whose file does not exist is dropped with no preview.
                if (!file.exists()) {
                    return;
                }
                // The client is paused and the thumbnail hidden while the preview shows the movie.
                // The media scan callback reloads the thumbnail on the UI thread.
                if (activity != null && api != null) {
                    api.onPause();

                    mThumbController.hide();
                    Util.scanFile(path, (scanPath, uri) -> {
                        activity.runOnUiThread(() -> {
                            mIsVideoScanCompleted = true;
                            mThumbController.load(true);
                        });
                    });
                    // Stays false until the scan callback runs. onResume and onClosePreviewScreen
                    // only reload the thumbnail after it is set back to true.
                    mIsVideoScanCompleted = false;
                    Util.debugLog("Movie stored: " + path);
                    mPreviewScreen.setPath(path, PreviewScreen.IMAGE_TYPE_MOVIE, false, false);
                    showPreviewScreen();

                    // After overheating, the activity finishes once the preview has been set up,
                    // and the flag is cleared.
                    if (mIsHeatedOverCritical) {
                        activity.finish();
                        mIsHeatedOverCritical = false;
                    }
                }
            }
        });

        Util.changeRightButtonAreaForWideScreen(mView.findViewById(R.id.preview_right_button_area));

        // Shared with the mask capture button in photo mode. Both go through
        // mCaptureButtonOnClickListener.
        ImageView captureButton = (ImageView) mView.findViewById(R.id.capture_btn);
        setCaptureButtonDrawable(captureButton, context.getResources());
        captureButton.setOnClickListener(mCaptureButtonOnClickListener);

        View recordButton = (ImageView) mView.findViewById(R.id.record_btn);
        recordButton.setOnClickListener(v -> {
            if (Util.checkAndLockUI()) {
                return;
            }
            startRecording();
        });

        FilteredImageView optionBtn = (FilteredImageView) mView.findViewById(R.id.menu);
        mOptionMenu = new OptionMenu(context, new OptionMenu.OnMenuActionListener() {

            @Override
            public void onClickPrivacyButton() {
                hideViewfinderItem();
                DialogWrapper.OnCloseListener listener = () -> showViewfinderItem();
                // The core app and the packages that Util.isSomcPackage accepts get the privacy
                // dialog. Other clients get the terms dialog variant instead.
                if (Util.isCoreApp() || Util.isSomcPackage(activity)) {
                    DialogWrapper.showPrivacyDialog(mHandler, getDialogParent(), listener );
                } else {
                    DialogWrapper.showUnityTermsDialog(getDialogParent(), listener);
                }
            }

            @Override
            public void onClickTermsButton() {
                Activity activity = getActivity();
                Context context = Util.getCoreContext();
                if (activity == null || context == null) {
                    return;
                }
                String url = context.getString(R.string.terms_url);
                Util.showLink(activity, url);
            }
            
            @Override
            public void onClickLicenseButton() {
                if (Util.getCoreContext() == null) {
                    return;
                }
                hideViewfinderItem();
                DialogWrapper.OnCloseListener listener = () -> showViewfinderItem();
                if (Util.isCoreApp() || Util.isSomcPackage(activity)) {
                    DialogWrapper.showLicenseDialog(getDialogParent(), listener);
                } else {
                    DialogWrapper.showUnityLicenseDialog(getDialogParent(), listener);
                }
            }

            @Override
            public void onBeforeClose() {
                Context context = Util.getCoreContext();
                if (context == null) {
                    return;
                }
                // Restores the normal background that the click handler below replaced while the
                // menu was open.
                optionBtn.setBackground(ResourceUtil.getDrawable(context.getResources(),
                        R.drawable.button_background));
            }
        });

        optionBtn.setOnClickListener((v) -> {
            StandardUiApi api = AREffectUiFragment.getApi();
            // Ignored when the UI is locked or there is no client API.
            if (!Util.checkAndLockUI() && api != null) {
                // When the client provides neither EULA nor ToU, the client handles the menu.
                boolean hideEula = false;
                boolean hideTermsOfUse = false;
                if (!Util.isCoreApp()) {
                    String eula = api.getEula();
                    if (TextUtils.isEmpty(eula)) {
                        hideEula = true;
                    }
                    String termsOfUse = api.getTermsOfUse();
                    if (TextUtils.isEmpty(termsOfUse)) {
                        hideTermsOfUse = true;
                    }
                }

                // Outside the core app and outside packages accepted by isSomcPackage, a client
                // that supplies neither EULA nor terms and whose version is not 1 handles the menu
                // itself through onMenuButtonPressed.
                if ((!Util.isCoreApp() && !Util.isSomcPackage(activity))
                        && (hideEula && hideTermsOfUse)
                        && api.getClientVersion() != 1) {
                    Util.debugLog("Call Menu");
                    api.onMenuButtonPressed();
                } else {
                    // Otherwise the built-in popup menu opens, and the button shows its pressed
                    // background until onBeforeClose resets it.
                    FrameLayout popupContainer = (FrameLayout) mView
                            .findViewById(R.id.popup_container);
                    mOptionMenu.showMenu(popupContainer);
                    Context coreContext = Util.getCoreContext();
                    if (coreContext == null) {
                        return;
                    }
                    optionBtn.setBackground(ResourceUtil.getDrawable(coreContext.getResources(),
                            R.drawable.cam_shortcut_icon_pressed_square_bg_icn));
                }
            }
        });


        // The mask selector exists only in the core app, which is why every use of mMaskSelector
        // checks for null.
        if (Util.isCoreApp()) {
            mMaskSelector = (MaskSelector) mView.findViewById(R.id.mask_selector);
            mMaskSelector.attachParentView();
            mMaskSelector.setOnShowHideListener(mOnShowHideListener);

            Util.setPaddingForNavigationBar(mView.findViewById(R.id.mask_root));
            Util.changeViewSizeForWideScreenExcludeRight(
                    context, mView.findViewById(R.id.mask_guide_text_container));
            Util.changeRightButtonAreaForWideScreen(
                    mView.findViewById(R.id.mask_photomode_button_area));
        }

        // Without a client API, onCreate stops here, so the capture listeners, key hook,
        // permission checks and theme startup are all skipped.
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }

        // When exactly one of EULA and terms of use is missing, only that menu entry is hidden.
        // The case where both are missing is handled by the menu button's click handler.
        if (!Util.isCoreApp() && !Util.isSomcPackage(activity)) {
            String eula = api.getEula();
            boolean hideEula = TextUtils.isEmpty(eula);
            String termsOfUse = api.getTermsOfUse();
            boolean hideTermsOfUse = TextUtils.isEmpty(termsOfUse);
            if (hideEula && !hideTermsOfUse) {
                //Hide Eula
                mOptionMenu.hideMenuItem(0);
            } else if (!hideEula && hideTermsOfUse) {
                //Hide Terms Of Use
                mOptionMenu.hideMenuItem(1);
            }
        }

        // The preview screen receives the client's capture callbacks. The resume and camera error
        // callbacks post the runnables that onPause removes from mHandler.
        api.setCaptureListener(mPreviewScreen);
        api.setResumeListener(() -> mHandler.post(mCameraAvailableChecker));
        api.setCameraErrorListener(errorCode -> mHandler.post(mCameraError));
        // The unsupported-hand-detection dialog appears at most once, guarded by the flag that
        // Util keeps.
        api.setUseHandDetectionListener(useHandDetection -> {
            mHandler.post(() -> {
                if (useHandDetection) {
                    if (!Util.isAvailableHandAreaDetection()) {
                        if (!Util.isShowUnsupportedHandDetectionDialog()) {
                            ArEffectDialog.showNormal(getDialogParent(), ArEffectDialog.EMPTY_RES_ID,
                                    R.string.label_unsupport_plam_recognition_text);
                            Util.setIsShowUnsupportedHandDetectionDialog();
                        }
                    }
                }
            });
        });

        // Routes shutter and back keys to onShutterPressed and onBackPressed. onDestroy removes
        // the hook.
        WindowHook.setHook(activity, this);

        // Prevents to executing camera functions when Camera is disabled
        if (Util.isCameraDisabled(activity)) {
            // The activity finishes with a toast before any permission or theme startup runs.
            Toast.makeText(activity, context.getResources().getString(
                    R.string.error_camera_toast_text), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        // Below M, mRequestPermissions stays null, and hasNeedRequestPermissions then returns
        // false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRequestPermissions = new RequestPermissions(activity.getApplicationContext(),
                    RequestPermissions.PermissionInfo.PERMISSION_INFO_AR_EFFECT);
        }
        // Outside the core app, missing permissions lead to the continue dialog, which sends the
        // user to the app's settings.
        if (!Util.isCoreApp()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mRequestPermissions.hasNeedRequestPermissions(activity)) {
                showPermissionContinueDialog();
            }
        }

        // Outside the core app, takes over the client's current theme.
        if (!Util.isCoreApp()) {
            // Maps the client's theme index to a selector id. If no item matches, onCreate returns
            // before the guide button is wired.
            int previousThemeIndex = api.getCurrentThemeIndex();

            mCurrentTheme = mSelector.getThemeId(previousThemeIndex);
            mNextTheme = mCurrentTheme;
            Util.debugLog("THEME : " + mCurrentTheme);
            ThemeSelector.ThemeItem themeItem = mSelector.getThemeItem(mCurrentTheme);
            if (themeItem == null) {
                return;
            }
            mMenuBtn.setImageDrawable(themeItem.icon);
        } else {
            coreStartup(activity);
        }

        ImageView showGuide = (ImageView) mView.findViewById(R.id.show_guide);
        // In the core app the guide button becomes an action palette button. Elsewhere it opens
        // the guide dialog.
        if (Util.isCoreApp()) {
            mCharacterBalloon = new CharacterBalloon(activity);
            mActionPaletteGroup = new ActionPaletteGroup(activity, mView);
            mActionPaletteGroup.setOnActionPaletteButtonListener((v) -> {
                mCharacterBalloon.close();
            });
            mActionPaletteGroup.registerActionPaletteButton(showGuide);
            mRecordingUi.setPaletteButtonListener(mActionPaletteGroup);

            showGuide.setContentDescription(
                    context.getString(R.string.desc_action_palette));
            ViewGroup.LayoutParams params = showGuide.getLayoutParams();
            params.width = params.height = context.getResources().getDimensionPixelSize(
                    R.dimen.icon_action_palette_size);
            showGuide.setLayoutParams(params);

            // The core app starts with face action 0 and the palette's move tool selected.
            KmyRender.setNowFaceAction(0);
            KmyArFun.setToolMode(ActionPalette.MOVE_MODE_NUMBER);
        } else {
            showGuide.setOnClickListener(v -> {
                if (Util.checkAndLockUI()) {
                    return;
                }
                showGuideDialog();
            });
        }
    }

    /**
     * May run twice, from onCreate and after a storage grant. Each run reloads the thumbnail and
     * replaces the frame's click listener.
     */
    private void initAfterStoragePermissionGranted() {
        mThumbController.load(false);
        View view = mView.findViewById(R.id.thumbnail_frame);
        view.setOnClickListener(v -> {
            // Clicks before any capture exists are ignored. Otherwise the gallery opens unless the
            // UI is locked.
            if (mThumbController.mFilePath == null) {
                return;
            }
            if (!Util.checkAndLockUI()) {
                launchAlbum(mThumbController.getUri());
            }
        });
    }

    void hideSoftKeyBoard() {
        if (mActionPaletteGroup != null) {
            mActionPaletteGroup.hideSoftKeyBoard();
        }
    }

    private void showPermissionContinueDialog() {
        // The viewfinder is hidden even when the dialog cannot be shown because the activity or
        // core context is gone.
        hideViewfinderItem();
        Context context = Util.getCoreContext();
        Activity activity = getActivity();
        if (activity == null || context == null) {
            return;
        }
        String title = mRequestPermissions.getTitleText(context);
        String body = mRequestPermissions.getBodyText(context);

        int positive = R.string.runtimepermission_strings_somc_dialog2_continue_btn_txt;
        int negative = android.R.string.cancel;
        // The positive button opens this app's details page in system settings, then finishes.
        // Cancel finishes as well.
        DialogWrapper.OnClickPositiveButtonListener listener =
                () -> {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(i);
                    activity.finish();
                };

        DialogWrapper.showPermissionDialog(getDialogParent(),
                title, body, positive, negative, listener, activity::finish);
    }

    private void showPermissionDescriptionDialog(Activity activity, final int startUp) {
        hideViewfinderItem();
        Context context = Util.getCoreContext();
        if (activity == null || context == null) {
            return;
        }
        String title = context.getString(
                R.string.runtimepermission_strings_somc_dialog1_title_txt,
                context.getString(R.string.app_name));
        // The body lists every permission and gains the network notice when CTAChecker asks for
        // it.
        String body = RequestPermissions.getFullBodyText(context);

        if (CTAChecker.shouldShowText(context)) {
            body += CTAChecker.networkText(context);
        }

        final int positive = R.string.cta_dialog_continue_txt;
        final int negative = R.string.cta_dialog_quit_txt;
        // Accepting records the flag in the preferences provider so later launches skip this
        // dialog, then continues to the runtime request with the same startup code.
        DialogWrapper.OnClickPositiveButtonListener positiveListener = () -> {
            Util.setBooleanFromPreferencesProvider(
                    activity.getContentResolver(), PreferencesProvider.GENERAL_CONTENT_URI,
                    "accepted_permission_description_dialog", true);
            startUpRuntimePermission(activity, startUp);
        };

        DialogWrapper.showPermissionDialog(getDialogParent(),
                title, body, positive, negative, positiveListener, activity::finish);
    }

    /**
     * Handles the result of the runtime permission request.
     */
    void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only PERMISSIONS_REQUEST is handled; other codes are ignored.
        switch (requestCode) {
            // Returns without handling anything if the activity is gone.
            case RequestPermissions.PERMISSIONS_REQUEST: {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Each entry is marked as requested. The first denial shows the continue dialog
                // and stops, so later entries are not allowed. For example, CAMERA granted and
                // STORAGE denied allows CAMERA only.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    mRequestPermissions.setRequested(activity.getApplicationContext(), permission);
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        showPermissionContinueDialog();
                        return;
                    }
                    mRequestPermissions.allow(permission);
                }
                // With camera access granted, the shutter sound is muted unless the device can
                // disable it by other means.
                if (Arrays.asList(permissions).contains(Manifest.permission.CAMERA)) {
                    if (!Util.isAbleToDisableShutterSound()) {
                        Util.mute();
                    }
                }
                // WRITE_EXTERNAL_STORAGE permission is granted.
                if (Arrays.asList(permissions)
                          .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The thumbnail is set up now that storage is granted, and the viewfinder
                    // stays hidden while startup goes on.
                    initAfterStoragePermissionGranted();
                    hideViewfinderItem();
                }
                // Requests again while permissions are still missing. Otherwise, if requests were
                // shown, it resumes startup with a code derived from the terms state and install
                // source.
                if (mRequestPermissions.hasNeedRequestPermissions()) {
                    mRequestPermissions.showRequestPermissions(activity);
                } else if (mRequestPermissions.isShowRequested()) {
                    Context context = Util.getCoreContext();
                    if (context != null) {
                        if (mTermsConfirmed == 0) {
                            if (Util.isThisFromMarket()) {
                                startUpImpl(activity, START_UP_ACCEPTED);
                            } else {
                                startUpImpl(activity, START_UP_PREINSTALLED);
                            }
                        } else {
                            startUpImpl(activity, START_UP_CONFIREMD);
                        }
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    private void coreStartup(Activity activity) {
        // Accepting the terms stores them and marks them confirmed before the permission
        // description step, using the ACCEPTED code.
        Runnable acceptListener = () -> {
            updateTermsConfirmed();
            mTermsConfirmed = 1;
            startUpPermissionDescription(activity,START_UP_ACCEPTED);
        };
        // Declining finishes the activity unless the theme selector popup is open.
        Runnable declineListener = () -> {
            if (!mSelector.isPopupShown()) {
                activity.finish();
            }
        };

        // Unconfirmed terms keep the viewfinder hidden and make getThemeNameEn report "Default"
        // until a theme is chosen.
        if (mTermsConfirmed == 0) {
            hideViewfinderItem();
            mIsSelectingThemeInLaunch = true;
            DialogWrapper.showInitTermsDialog(mHandler,
                    getDialogParent(),
                    acceptListener::run,
                    declineListener::run);
        } else {
            startUpPermissionDescription(activity, START_UP_CONFIREMD);
        }
    }

    /**
     * The description dialog appears only until it has been accepted once, tracked through the
     * preferences provider.
     */
    private void startUpPermissionDescription(Activity activity, final int startUp) {
        if (!Util.getBooleanFromPreferencesProvider(
                activity.getContentResolver(), PreferencesProvider.GENERAL_CONTENT_URI,
                "accepted_permission_description_dialog")) {
            showPermissionDescriptionDialog(activity, startUp);
        } else {
            startUpRuntimePermission(activity, startUp);
        }
    }

    /**
     * On M and later, missing permissions are requested and the result comes back through
     * onRequestPermissionsResult. Otherwise startup goes straight on.
     */
    private void startUpRuntimePermission(Activity activity, final int startUp) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mRequestPermissions.hasNeedRequestPermissions()) {
                mRequestPermissions.showRequestPermissions(activity);
            } else {
                startUpImpl(activity, startUp);
            }
        } else {
            startUpImpl(activity, startUp);
        }
    }

    /**
     * Unknown codes do nothing.
     */
    private void startUpImpl(Activity activity, int startUp) {
        switch (startUp) {
            case START_UP_CONFIREMD:
                startupTermsConfirmed(activity);
                break;
            case START_UP_ACCEPTED:
                startupTermsAccept();
                break;
            case START_UP_PREINSTALLED:
                startupPreInstalled(activity);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the terms and starts the tutorial theme. mIsFirstLoadedTheme stops closeWaveProgress
     * from showing the viewfinder over the tutorial.
     */
    private void startupTermsAccept() {
        updateTermsConfirmed();
        mTermsConfirmed = 1;
        mIsFirstLoadedTheme = true;
        changeTheme(Tutorial.sTutorialThemeId);
    }

    private void startupTermsConfirmed(Activity activity) {
        Intent intent = activity.getIntent();
        // The tutorial starts if it was never completed, unless the launch is an ACTION_SEND
        // share, which onNewIntent handles instead.
        if (mTutorialCompleted == 0 && !Intent.ACTION_SEND.equals(intent.getAction())) {
            mIsFirstLoadedTheme = true;
            changeTheme(Tutorial.sTutorialThemeId);
        } else {
            // onNewIntent returns true when the intent picked no theme. The selector is then shown
            // at launch, and getThemeNameEn reports "Default".
            if (onNewIntent(intent)) {
                mIsSelectingThemeInLaunch = true;
                mIsSentAppLaunchRequest = true;
                showThemeSelector(ThemeSelector.Mode.NORMAL);
            }
        }
    }

    /**
     * Terms are set confirmed before onNewIntent, which would otherwise return true at once
     * because mTermsConfirmed is 0.
     */
    private void startupPreInstalled(Activity activity) {
        mTermsConfirmed = 1;
        updateTermsConfirmed();
        if (onNewIntent(activity.getIntent())) {
            mIsFirstLoadedTheme = true;
            changeTheme(Tutorial.sTutorialThemeId);
        }
    }

    /**
     * Writes the same preference file and key that onCreate reads. It does nothing if the core
     * context is gone.
     */
    private void updateTermsConfirmed() {
        Context context =  Util.getCoreContext();
        if (context == null) {
            return;
        }
        String generalPreferencesName = "general_shared_preferences";
        SharedPreferences pref = context.getSharedPreferences(
                generalPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("terms_confirmed_for_privacy", 1);
        editor.apply();
    }

    /**
     * True while a theme is being chosen during launch. getThemeNameEn then returns "Default".
     */
    private boolean mIsSelectingThemeInLaunch = false;
    private boolean mIsSentAppLaunchRequest = false;
    /**
     * While false, closeWaveProgress may show the viewfinder. It is set true at the end of each
     * closeWaveProgress and by the tutorial startups.
     */
    private boolean mIsFirstLoadedTheme;
    /**
     * False from a recording save until its media scan finishes.
     */
    private boolean mIsVideoScanCompleted = true;

    /**
     * Shows a menu containing theme list. The menu can change the theme.
     */
    void showThemeSelector(ThemeSelector.Mode mode) {
        // The flag lets the deferred layout listener show the selector if it is still waiting.
        mFirstShowThemeSelector = true;
        hideViewfinderItem();
        mSelector.setMode(mode);

        // While the layout listener is still registered, the selector is shown later by that
        // listener.
        if (mThemeSelectorGlobalLayoutListener == null) {
            doShowThemeSelector();
        }
    }

    /**
     * The list is refetched before each showing so newly installed themes appear.
     */
    private void doShowThemeSelector() {
        mCollector.fetch();
        mSelector.show();
    }

    /**
     * Shows Tutorial description.
     */
    public void showTutorial(boolean isUiVisible, boolean newTheme, int tutorialNo) {
        showTutorial(isUiVisible, newTheme, tutorialNo, 0);
    }

    /**
     * For a new theme it enters tutorial mode and hides the overlay. A visible step creates a
     * fresh Tutorial. Otherwise the existing one closes after delay and the next step appears 100
     * + delay ms later, for example 400 ms for a delay of 300.
     */
    public void showTutorial(
            boolean isUiVisible, boolean newTheme, final int tutorialNo, int delay) {
        if (newTheme) {
            mTutorialNow = true;
            hideForTutorial();
        }
        if (isUiVisible) {
            KmyTutorial.setTutorialNo(tutorialNo);
            mTutorial = new Tutorial(Util.getCoreContext());
            mTutorial.setResetPortraitTopMargin(mMenuTopMargin);
            mTutorial.showTutorial((FrameLayout) mView.findViewById(R.id.tutorial_container),
                    tutorialNo, mCurrentOrientation);
        } else {
            // This branch expects a Tutorial from an earlier visible step. The delayed step is
            // skipped if mTutorial was cleared in the meantime.
            mTutorial.close(delay);
            mHandler.postDelayed(() -> {
                if (mTutorial != null) {
                    KmyTutorial.setTutorialNo(tutorialNo);
                    mTutorial.showTutorial(
                            (FrameLayout) mView.findViewById(R.id.tutorial_container),
                            tutorialNo, mCurrentOrientation);
                }
            }, 100 + delay);
        }
    }

    void returnFromTutorial(boolean isDeletingResources) {
        if (mTutorial != null) {
            if(isDeletingResources) {
                mTutorial.close(0);
            }
            // KmyTutorial's step is set to -1 so notifyLostSurfaceToTutorial stops forwarding, and
            // render-through is restored.
            mTutorial.term();
            mTutorial = null;
        }
        mTutorialNow = false;
        KmyTutorial.setTutorialNo(-1);

        Activity activity = getActivity();
        if (activity != null) {
            ((AREffectApp) activity).setRenderThrough(true);
        }
    }

    private void showTutorialBackMenu() {
        // If back arrives while the theme selector is open during the tutorial, the selector
        // closes with the guard flag set and the theme step is shown again.
        if (mSelector.isPopupShown()) {
            mTutorialThemeSelectorBackPressed = true;
            mSelector.close();
            mTutorial.showTutorial((FrameLayout) mView.findViewById(R.id.tutorial_container),
                    Tutorial.TUTORIAL_THEME, mCurrentOrientation);
            mTutorialThemeSelectorBackPressed = false;
        }
        if (Util.getCoreContext() == null) {
            return;
        }
        ArEffectDialog.OnCloseDialogListener onCloseDialogListener
                = new ArEffectDialog.OnCloseDialogListener() {
            @Override
            public void onAccept() {
                // Accepting records completion and leaves the tutorial. The mTutorialCompleted
                // field as it stood before then decides between the selector and finishing.
                Util.setState("TutorialCompleted", 1);
                if (mTutorial != null) {
                    returnFromTutorial(true);
                    showViewfinderItem();
                }
                if (mTutorialCompleted != 0) {
                    showThemeSelector(ThemeSelector.Mode.NORMAL);
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
            @Override
            public void onCancel() {}
            @Override
            public void onReject() {}
            @Override
            public void onClose() {}
            @Override
            public void onSkip() {}
        };
        ArEffectDialog.showNormal(getDialogParent(),
                R.string.dialog_exit_tutorial_title_text,
                R.string.dialog_exit_tutorial_body_text,
                onCloseDialogListener,
                android.R.string.ok,
                android.R.string.cancel);
    }

    /**
     * Shows character balloon.
     */
    public void showCharacterBalloon(String[] assetPaths) {
        if (mCharacterBalloon != null) {
            FrameLayout layout = (FrameLayout) mView.findViewById(
                    R.id.balloon_container_for_character);
            mCharacterBalloon.show(layout, assetPaths);
        }
    }

    private void showGuideDialog() {
        hideViewfinderItem();
        if (mActionPaletteGroup != null) {
            mActionPaletteGroup.closeHint(false);
        }

        // Closing the guide dialog restores the viewfinder items.
        DialogWrapper.showGuideDialog(getDialogParent(),
                () -> {
                    showViewfinderItem();
                    showViewfinderItem();
                }, mHandler);
    }

    /**
     * Parent container for all dialogs and the option menu popup.
     */
    public ViewGroup getDialogParent() {
        return (ViewGroup) mView.findViewById(R.id.popup_container);
    }

    private void showCapturingProgress() {
        Activity activity = getActivity();
        Context context = Util.getCoreContext();
        if (activity == null || context == null) {
            return;
        }
        // A fresh ProgressBar is created for each capture and added to the progress container.
        // closeCapturingProgress clears the container and the field.
        mCapturingProgress = new ProgressBar(activity);
        final int size = context.getResources().getDimensionPixelSize(R.dimen.progress_bar_size);
        ViewGroup progressContainer =
                (ViewGroup) mView.findViewById(R.id.progress_container);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        progressContainer.addView(mCapturingProgress, params);

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.theme_selector_fade_in);
        mCapturingProgress.startAnimation(anim);

        // In photo mode only the mask capture button is disabled. Otherwise the whole overlay
        // hides.
        if (mPhotoMode) {
            setViewState(mCaptureButtonForMask, false);
        } else {
            hideViewfinderItem();
        }
        Util.checkAndLockUI();
    }

    /**
     * Closes capturing progress.
     */
    private void closeCapturingProgress() {
        // Does nothing without a progress bar, so repeated calls, such as the one in onPause, are
        // harmless.
        if (mCapturingProgress == null) {
            return;
        }
        ViewGroup progressContainer =
                (ViewGroup) mView.findViewById(R.id.progress_container);
        progressContainer.removeAllViews();
        mCapturingProgress = null;

        // Outside photo mode the viewfinder returns with the thumbnail hidden, so the preview or a
        // later load can reveal it.
        if (!mPhotoMode) {
            showViewfinderItem();
            mThumbController.hide();
        }
    }

    void showWaveProgress() {
        Util.checkAndLockUI();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        mWaveProgress = (WaveProgressBar) inflater.inflate(R.layout.progress, (ViewGroup) mView,
                false);
        ((ViewGroup) mView.findViewById(R.id.progress_container)).addView(mWaveProgress);
        // An empty click listener swallows taps so they do not reach the views beneath the
        // progress.
        mWaveProgress.setOnClickListener(v -> {});

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.theme_selector_fade_in);
        mWaveProgress.startAnimation(anim);

        mWaveProgress.startAnim();
    }

    void closeWaveProgress() {
        if (mWaveProgress == null) {
            return;
        }
        Activity activity = getActivity();
        StandardUiApi api = AREffectUiFragment.getApi();
        if (activity == null || api == null) {
            return;
        }
        // Fades out, then removes the view on mHandler. Both checks for a null mWaveProgress guard
        // against a second close.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.theme_selector_fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.post(() -> {
                    if (mWaveProgress == null) {
                        return;
                    }
                    mWaveProgress.termAnim();
                    mWaveProgress = null;
                    ViewGroup progress = (ViewGroup) mView.findViewById(R.id.progress_container);
                    if (progress == null) {
                        return;
                    }
                    progress.removeAllViews();
                    // With no popup, the viewfinder returns only when not recording, no scan UI
                    // exists and mIsFirstLoadedTheme is false. With a popup, only the flag
                    // matters.
                    if (!isShowPopup()) {
                        if (!mRecordingUi.isVisible() && !mIsFirstLoadedTheme
                                && mScanMainUi == null) {
                            showViewfinderItem();
                        }
                    } else {
                        if (!mIsFirstLoadedTheme) {
                            showViewfinderItem();
                        }
                    }
                    mIsFirstLoadedTheme = true;
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        mWaveProgress.startAnimation(anim);
    }

    /**
     * Launches Gallery app to view the latest captured image.
     *
     * @param uri The content to view.
     */
    private void launchAlbum(final Uri uri) {
        Util.debugLog("Thumbnail click!");

        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        // The MIME type comes from the URI's file extension and is null when the extension is
        // unknown.
        String comMime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));

        // Try to launch com.sonyericsson.album.
        final Intent intent = new Intent("com.android.camera.action.REVIEW");
        // The first intent targets one gallery package directly. If it does not resolve, a generic
        // ACTION_VIEW is tried, and a failure toast appears when neither resolves or starting
        // throws.
        intent.setPackage("com.sonyericsson.album");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, comMime);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, R.string.error_operation_failed_toast_text,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Try to launch a default viewer.
        final Intent viewerIntent = new Intent(android.content.Intent.ACTION_VIEW);
        viewerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        viewerIntent.setDataAndType(uri, comMime);
        if (viewerIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(viewerIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, R.string.error_operation_failed_toast_text,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // If not found, just show toast.
        Toast.makeText(activity, R.string.error_operation_failed_toast_text,
                Toast.LENGTH_LONG).show();
    }

    /**
     * hides viewfinder buttons when overlap button is tapped.
     */
    public void hideViewfinderItem() {
        // The popup container is hidden only while the option menu is open, so dialogs already in
        // it stay visible.
        setViewState(mView.findViewById(R.id.ui_root), false);
        if (mOptionMenu.isVisible()) {
            setViewState(mView.findViewById(R.id.popup_container), false);
        }
        if (mActionPaletteGroup != null) {
            mActionPaletteGroup.hide();
        }
        if (mCharacterBalloon != null) {
            mCharacterBalloon.close();
        }
    }

    /**
     * Unlike hideViewfinderItem, this leaves the popup, palette and balloon untouched.
     */
    private void hideForTutorial() {
        setViewState(mView.findViewById(R.id.ui_root), false);
    }

    /**
     * Shows viewfinder buttons when overlap is closed.
     */
    public void showViewfinderItem() {
        // Tutorial mode keeps the overlay hidden. Otherwise the root and popup container are both
        // shown and enabled.
        if (mTutorialNow) {
            return;
        }
        setViewState(mView.findViewById(R.id.ui_root), true);
        setViewState(mView.findViewById(R.id.popup_container), true);
        if (mActionPaletteGroup != null) {
            mActionPaletteGroup.show();
        }
    }

    public void showRecordingUiForMiniaturesSelectObject() {
        mRecordingUi.showForMiniaturesSelectObject();
    }

    public void hideRecordingUiForMiniaturesSelectObject() {
        mRecordingUi.hideForMiniaturesSelectObject();
    }

    /**
     * Sets {@code android.view.View#setVisibility(int)} and
     * {@code android.view.View#setEnabled(boolean)}.
     */
    private void setViewState(View view, boolean state) {
        // INVISIBLE keeps the view's space in the layout, so showing it again does not shift the
        // other views.
        view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        view.setEnabled(state);
    }

    /**
     * True when the theme selector, an ArEffectDialog or the mode selector is on screen.
     */
    public boolean isShowPopup() {
        return mSelector.isPopupShown()
                || ArEffectDialog.getInstance().isVisible()
                || mModeSelector.isShownModeSelector();
    }

    /**
     * Rotates all controls according to the device orientation.
     */
    void rotateAllControl(int angle, int orientation) {
        // Buttons rotate by the angle. Composite controls receive both the angle and the
        // orientation.
        setViewRotation(mUiRootView.findViewById(R.id.mode_btn), angle);
        setViewRotation(mView.findViewById(R.id.menu_btn), angle);
        setViewRotation(mView.findViewById(R.id.capture_btn), angle);
        setViewRotation(mView.findViewById(R.id.cam_switch), angle);
        setViewRotation(mView.findViewById(R.id.thumbnail_container), angle);
        setViewRotation(mView.findViewById(R.id.show_guide), angle);
        setViewRotation(mView.findViewById(R.id.menu), angle);
        setViewRotation(mView.findViewById(R.id.record_btn), angle);
        setViewRotation(mView.findViewById(R.id.record_stop_btn), angle);
        setViewRotation(mView.findViewById(R.id.themeselector_progress), angle);

        mResetContainer.setOrientationForPhone(angle, orientation);
        mSelector.setOrientation(orientation);
        mRecordingUi.rotate(angle, orientation);
        if (mActionPaletteGroup != null) {
            mActionPaletteGroup.rotate(angle, orientation);
        }
        ArEffectDialog.getInstance().setOrientation(orientation);
        mOptionMenu.setOrientation(orientation);
        mPreviewScreen.setOrientation(orientation);
        mModeSelector.setOrientation(orientation);
        RotatableToast t = mRotatableToast.get();
        if (t != null) {
            t.setOrientation(orientation);
        }

        if (mTutorial != null) {
            mTutorial.setOrientation(orientation);
        }
        if (mCharacterBalloon != null) {
            mCharacterBalloon.setOrientation(orientation);
        }
        if (mMaskSelector != null) {
            mMaskSelector.setOrientation(orientation);
        }
        if (mScanMainUi != null) {
            mScanMainUi.setOrientation(orientation);
        }

        // setViewRotation ignores null, so this is a no-op outside photo mode.
        setViewRotation(mCaptureButtonForMask, angle);
        updateMaskGuideText(orientation);
        updateHandDetectionGuideText(orientation);

        Context context = Util.getCoreContext();
        if (context != null) {
            // The capture button's background has separate portrait and landscape images.
            ImageView view = (ImageView) mView.findViewById(R.id.cap_btn_bg);
            view.setImageDrawable(ResourceUtil.getDrawable(
                    context.getResources(),
                    (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    R.drawable.cam_capture_button_photo_video_bg_port_icn :
                    R.drawable.cam_capture_button_photo_video_bg_icn));
        }
    }

    /**
     * Sets rotation degree.
     */
    private void setViewRotation(View v, int angle) {
        if (v != null) {
            v.setRotation(angle);
        }
    }

    /**
     * Changes camera front and back.
     *
     * @param id
     *     The camera id, or {@link #FLIP_CAMERA} to flip the camera.
     */
    void setCamera(int id) {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }
        int cameraId = api.getCameraId();
        // For example, with camera 0 active, FLIP_CAMERA becomes 1. Any other active id flips to
        // 0.
        if (id == FLIP_CAMERA) {
            if (cameraId == 0) {
                id = 1;
            } else {
                id = 0;
            }
        }
        // The recognition timer restarts because the new camera has to recognize again.
        Util.resetRecognitionTimer();
        api.changeCamera(id);
    }

    /**
     * Changes framework's initialization parameters then re-creates the {@link ArEffectClient}
     * instance in the framework side.
     *
     * @param mode {@link ArEffectClient.InitMode}.
     * @param paths The qualified file paths.
     * @param cameraId The camera to use (Camera.CameraInfo.CAMERA_FACING_*).
     * @param requestedFeatures The requested framework features (a bit set).
     *
     * @see ArEffectClient
     */
    void changeFrameworkParameters(ArEffectClient.InitMode mode,
            String[] paths, int cameraId, int requestedFeatures) {
        // Does nothing without a client API.
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api != null) {
            api.recreate(mode, paths, cameraId, requestedFeatures);
        }
    }

    void setPaletteItem(int item, int subItem) {
        if (mActionPaletteGroup != null) {
            mActionPaletteGroup.setPaletteItem(item, subItem);
        }
    }

    boolean isRotationLock() {
        return mActionPaletteGroup != null && mActionPaletteGroup.isRotationLock();
    }

    /**
     * Without a palette, the move item counts as selected.
     */
    public boolean isSelectedActionPaletteMoveItem() {
        if (mActionPaletteGroup == null) {
            return true;
        }
        return mActionPaletteGroup.isSelectedActionPaletteMoveItem();
    }

    @Override
    public boolean onShutterPressed() {
        // The shutter key does nothing while the palette is editing, recording is on or a preview
        // is shown, and returns false then.
        if (mActionPaletteGroup != null && mActionPaletteGroup.isEditing()) {
            return false;
        }
        if (mRecordingUi.isVisible()) {
            return false;
        }
        if (mPreviewScreen.isVisible()) {
            return false;
        }
        // Clicks the normal capture button, or the mask one when the normal one is hidden or
        // disabled. It returns true only when a click happened.
        return callOnClick(mView.findViewById(R.id.capture_btn))
                || callOnClick(mCaptureButtonForMask);
    }

    @Override
    public boolean onBackPressed() {
        // Each branch that consumes the press returns false. True is returned only when the view
        // is not shown or the theme selector is already up without overheating.
        if (mCapturingProgress != null) {
            return false;
        }
        if (!mView.isShown()) {
            return true;
        }
        // Order matters: dialogs, menu, preview, mask selector, scan UI, palette, recording,
        // tutorial and mode selector each get the first chance to consume back.
        if (ArEffectDialog.getInstance().close()) {
            return false;
        }
        if (mOptionMenu.close()) {
            return false;
        }
        if (mPreviewScreen.close()) {
            return false;
        }
        if (mMaskSelector != null) {
            if (mMaskSelector.onBackPressed()) {
                return false;
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            if (mScanMainUi != null) {
                if (mScanMainUi.onBackPressed(activity)) {
                    return false;
                }
            }
        }
        if (mActionPaletteGroup != null) {
            if (mActionPaletteGroup.onBackPressed()) {
                return false;
            }
        }
        if (mRecordingUi.onBackPressed()) {
            return false;
        }
        // The bye step is excluded; at any other step back asks whether to leave the tutorial.
        if (mTutorial != null && KmyTutorial.sTutorialNo != Tutorial.TUTORIAL_BYE) {
            showTutorialBackMenu();
            return false;
        }
        // With nothing else to close, back opens the theme selector. When it is already open, back
        // returns true unless overheating.
        if (mModeSelector.close()) {
            return false;
        }
        if (mSelector.isPopupShown()) {
            return !mIsHeatedOverCritical;
        }
        showThemeSelector(ThemeSelector.Mode.NORMAL);
        return false;
    }

    /**
     * Releases all resources. This is called in Activity's onDestroy and
     * must be called in main thread.
     */
    void onDestroy() {
        Activity activity = getActivity();
        // Skipped when onCreate left early for a full data partition, because none of the views
        // exist then.
        if (activity != null && !mIsDataPartitionFull) {
            if (Util.isCoreApp()) {
                KmyScan3d.clearAll3dObjectData();
            }
            mThumbController.deleteBitmap();
            if (mTutorial != null) {
                returnFromTutorial(true);
            }
            mRecordingUi.onDestroy();
            // The toast reference is cleared before cancelling, so rotateAllControl no longer
            // finds it.
            RotatableToast t = mRotatableToast.get();
            mRotatableToast.clear();
            if (t != null) {
                t.cancel();
            }
            Util.debugLog("save state done.");

            WindowHook.removeHook(activity);
        }

        // Should be cleared after the Activity is used because sActivity is needed in
        // this block
        sActivity.clear();
        sMainUi.clear();
    }

    void onResume() {
        // onStart runs first if the lifecycle skipped it, so the navigation bar padding is set.
        if (!mCalledFirstOnStart) {
            onStart();
        }
        Activity activity = getActivity();

        if (activity != null) {
            mIsResumed = true;

            // Don't display a previous blank screen in the UI.
            mBlankScreen.hide();
            // Each resume locks the UI until the next drawn frame, and restarts the inactivity and
            // recognition timers.
            Util.checkAndLockUI();
            Util.extendTimer();
            Util.resetRecognitionTimer();

            ArEffectDialog.init(mNavigationBarController, Util.getCoreContext());

            mPreviewScreen.onResume();
            // With no scan UI active, undecided 3D object data is cleared in the core app.
            if (Util.isCoreApp() && mScanMainUi == null) {
                KmyScan3d.clearUndesided3dObjectData();
            }
            if (mScanMainUi != null) {
                mScanMainUi.onResume();
            }

            // Posted so the popup container redraws and dialogs refresh after the resume pass.
            mHandler.post(() -> {
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.popup_container).invalidate();
                }
                ArEffectDialog.getInstance().refresh();
            });

            // Later resumes refetch themes and reload the thumbnail, unless a movie scan is still
            // pending.
            if (!mFirst) {
                mCollector.fetch();

                if (mThumbController != null && mThumbController.mFilePath != null
                        && mIsVideoScanCompleted) {
                    mThumbController.load(false);
                }
            }
            mHandler.post(() -> {
                if (mResetContainer != null) {
                    mResetContainer.requestLayout();
                }
            });

            mRecordingUi.onResume();

            // During a voice call the cover is shown. After 500 ms, if still resumed, a dialog
            // appears whose OK or cancel finishes the activity.
            if (Util.isDuringVoiceCall(activity)) {
                mHandler.post(() -> {
                    Context context = Util.getCoreContext();
                    if (context == null) {
                        return;
                    }
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    mBlankScreen.show(getActivity(), inflater);
                });
                mHandler.postDelayed(new Runnable() {
                    private Runnable mWatchToCalling;
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        Context context = Util.getCoreContext();
                        if (activity == null || context == null || !mIsResumed) {
                            return;
                        }
                        Resources res = context.getResources();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(res.getText(
                                R.string.cam_strings_error_message_during_voice_call_title));
                        builder.setMessage(res.getText(
                                R.string.cam_strings_error_message_during_voice_call_txt));
                        builder.setPositiveButton(
                                res.getText(R.string.error_dialog_ok),
                                (dialog, which) -> getActivity().finish());
                        builder.setOnCancelListener(
                                (dialog) -> getActivity().finish());
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // Polls every 100 ms. When the call ends it dismisses the dialog, hides
                        // the cover and, in the core app, posts the activity's resumer.
                        mWatchToCalling = () -> {
                            final Activity activity1 = getActivity();
                            if (activity1 == null) { return; }
                            if (!Util.isDuringVoiceCall(activity1)) {
                                dialog.dismiss();
                                mBlankScreen.hide();
                                if (Util.isCoreApp()) {
                                    mHandler.post(((AREffectApp) activity1).
                                            mSmartViewResumer);
                                }
                            } else {
                                mHandler.postDelayed(mWatchToCalling, 100);
                            }
                        };
                        mHandler.postDelayed(mWatchToCalling, 100);
                    }
                }, 500);
            }

            if (RequestPermissions.isGranted(activity.getApplicationContext(),
                    Manifest.permission.CAMERA)) {
                if (!Util.isAbleToDisableShutterSound()) {
                    Util.mute();
                }
            }
            
            // Re-attaches the selector's layout listener that onPause removed, unless it already
            // finished its work.
            if (mThemeSelectorGlobalLayoutListener != null) {
                mView.findViewById(R.id.themeselector_container).getViewTreeObserver()
                        .addOnGlobalLayoutListener(mThemeSelectorGlobalLayoutListener);
            }

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Cleared even when the activity is gone, so later resumes count as repeat resumes.
        mFirst = false;
    }

    boolean onNewIntent(Intent intent) {
        // Returns true when the intent picked no theme, letting the caller decide what to show,
        // and false when it handled a theme. Unconfirmed terms return true before anything else.
        if (mTermsConfirmed == 0) {
            return true;
        }

        if (!mFirst && intent.getBooleanExtra(EXTRA_FETCH_THEME, false)) {
            mCollector.fetch();
        }

        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        // A notification-style launch switches only when the named theme differs from the current
        // one.
        if (extras != null && action != null && action.equals(THEME_LAUNCH_ACTION)) {
            String name_en = extras.getString(THEME_LAUNCH_EXTRA);
            int id = mSelector.getThemeId(name_en);
            if (id != mCurrentTheme) {
                directChangeTheme(id);
            }
            Util.sendAppViewGa("Notification");
            return false;
        } else if (extras != null && extras.containsKey(PRE_IN_THEME_LAUNCH_EXTRA)) {
            String name_en = extras.getString(PRE_IN_THEME_LAUNCH_EXTRA, "");
            // An empty name keeps mNextTheme. Otherwise the theme is looked up by name.
            int id = "".equals(name_en) ? mNextTheme : mSelector.getThemeIdByName(name_en);
            directChangeTheme(id);
            Util.sendAppViewGa();
            return false;
        } else if (extras != null && Intent.ACTION_SEND.equals(action)) {
            Activity activity = getActivity();
            if (activity == null) {
                Util.sendAppViewGa();
                return true;
            }
            if (mTutorial != null) {
                returnFromTutorial(true);
                showViewfinderItem();
            }
            Resources res = activity.getResources();
            String miniatureTheme = res.getString(R.string.theme_minitures_en);
            // directChangeTheme creates mScanMainUi in the core app when this theme's name
            // matches, so the scan UI checks below can pass.
            int id = mSelector.getInternalThemeId(miniatureTheme);

            showViewfinderItem();
            directChangeTheme(id);
            if (mScanMainUi != null) {
                mScanMainUi.enableIsLaunchedFromActionSend();
            }
            Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mScanMainUi != null && parcelable != null) {
                mScanMainUi.saveReceiveData(ScanMainUi.DataSourceType.SEND, activity,
                        (Uri) parcelable, activity.getContentResolver().getType((Uri) parcelable));
            }
            return false;
        }
        Util.sendAppViewGa();
        return true;
    }

    void onPause(LayoutInflater inflater) {
        Activity activity = getActivity();
        if (activity != null) {
            mIsResumed = false;

            // The cover hides the camera surface while paused. onResume hides it again.
            mBlankScreen.show(activity, inflater);

            if (RequestPermissions.isGranted(
                    activity.getApplicationContext(), Manifest.permission.CAMERA)) {
                if (!Util.isAbleToDisableShutterSound()) {
                    Util.unmute();
                }
            }

            // Each sub-controller is paused or force-closed so nothing stays open across the
            // pause.
            mPreviewScreen.onPause();
            mRecordingUi.onPause();

            mOptionMenu.forceClose();

            mModeSelector.release();

            if (mActionPaletteGroup != null) {
                mActionPaletteGroup.onPause();
            }

            if (mCharacterBalloon != null) {
                mCharacterBalloon.close();
            }

            if (mMaskSelector != null) {
                mMaskSelector.forceClose();
            }

            if (mScanMainUi != null) {
                mScanMainUi.onPause();
            }

            // Pending camera checks are dropped so they cannot toast or finish while paused.
            mHandler.removeCallbacks(mCameraAvailableChecker);
            mHandler.removeCallbacks(mCameraError);

            Util.stopTimer();

            // Clears any capture progress left over from a capture in flight.
            closeCapturingProgress();

            // Removed here and re-added in onResume while it still has work to do.
            if (mThemeSelectorGlobalLayoutListener != null) {
                removeThemeSelectorGlobalLayoutListener(mThemeSelectorGlobalLayoutListener);
            }

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void onStop() {}

    void onStart() {
        // Pads the root and recording UI for the navigation bar. onResume calls this itself if it
        // has not run yet.
        mCalledFirstOnStart = true;

        Util.setPaddingForNavigationBar(mView.findViewById(R.id.ui_root));
        Util.setPaddingForNavigationBar(mView.findViewById(R.id.record_ui));
    }

    void onActivityResultForMaskEditor(final int resultCode, final Intent data,
            final MaskController maskController) {
        // Static, so it works even when this MainUi has no mask UI.
        MaskMainUi.onActivityResult(resultCode, data, maskController);
    }

    void onActivityResultForScan(Activity activity, final int resultCode, final Intent data) {
        if (mScanMainUi != null) {
            // Only passed on when a scan UI exists and data is present.
            if (data != null) {
                mScanMainUi.onActivityResult(activity, resultCode, data);
            }
        }
    }

    /**
     * Sets the mask controller used for {@code MainUi}.
     *
     * @param maskController A mask controller which implement the MaskController interface.
     * @see MaskController
     */
    void setMaskController(MaskController maskController) {
        if (mMaskMainUi != null) {
            mMaskMainUi.setMaskController(maskController);
        }
    }

    private void resetTheme(int id) {
        // Forwards to the activity with the item for id, which may be null.
        AREffectApp app = (AREffectApp) getActivity();
        ThemeSelector.ThemeItem themeItem = mSelector.getThemeItem(id);
        if (app != null) {
            app.resetTheme(themeItem);
        }
    }

    private void changeTheme(int id) {
        // Clears the launch exemption from the UI lock in onSelectTheme. Nothing happens if the
        // item, activity or client API is missing.
        mFirstSelectTheme = false;
        ThemeSelector.ThemeItem themeItem = mSelector.getThemeItem(id);
        Activity activity = getActivity();
        StandardUiApi api = AREffectUiFragment.getApi();
        if (themeItem != null && activity != null && api != null) {
            mMenuBtn.setImageDrawable(themeItem.icon);
            hideGuideText();
            if (themeItem.flag == ThemeSelector.TYPE_ADDITIONAL_THEME) {
                // For an additional theme the path must hold a decimal integer, or parseInt throws
                // NumberFormatException. Choosing the client's current index is a no-op.
                int themeId = Integer.parseInt(themeItem.path);
                // Changing to an additional theme in the core app finishes this activity.
                if (themeId == api.getCurrentThemeIndex()) {
                    return;
                }
                api.changeTheme(themeId);
                if (Util.isCoreApp()) {
                    activity.finish();
                }
            } else {
                // Preinstalled themes load through changePreinTheme, then KmyRender is told a
                // theme changed.
                changePreinTheme(api, activity, id, themeItem);
                KmyRender.setThemeChanged();
            }
        }
    }

    private void changePreinTheme(StandardUiApi api, @NonNull Activity activity,
            int id, ThemeSelector.ThemeItem themeItem) {
        // In the core app, mCurrentTheme is set here, and the mask UI and scan UI are created or
        // dropped to match the theme before the activity loads it.
        if (Util.isCoreApp()) {
            mCurrentTheme = id;
            if (themeItem.flag == ThemeSelector.TYPE_NOKMY_PREINSTALLED_THEME) {
                // The mask UI is created once on entering this theme and dropped on entering
                // any other theme.
                if (mMaskMainUi == null) {
                    mMaskMainUi = new MaskMainUi();
                    mMaskMainUi.initialize();
                    mMaskMainUi.setShowGuideTextTimer(this);
                }
            } else {
                if (mMaskMainUi != null) {
                    mMaskMainUi = null;
                }
            }
            Resources resources = activity.getResources();
            String scanTheme = resources.getString(R.string.theme_minitures_en);
            if (scanTheme.equals(themeItem.name_en)) {
                if (mScanMainUi == null) {
                    mScanMainUi = new ScanMainUi();
                    mScanMainUi.initialize(activity, this, mCurrentOrientation);
                }
            } else {
                // The scan UI is paused and released before it is dropped.
                if (mScanMainUi != null) {
                    mScanMainUi.onPause();
                    mScanMainUi.release();
                    mScanMainUi = null;
                }
            }
            ((AREffectApp) activity).changeTheme(themeItem);

            // A tutorial theme hides the viewfinder and starts the tutorial at its loading step.
            // Every other theme ends any running tutorial.
            if (themeItem.flag == ThemeSelector.TYPE_TUTORIAL_THEME) {
                hideForTutorial();
                showTutorial(true, true, Tutorial.TUTORIAL_LOADING);
            } else {
                KmyTutorial.setTutorialNo(-1);
                if (mTutorial != null) {
                    mTutorial.term();
                    mTutorial = null;
                }
                if (mCharacterBalloon != null) {
                    mCharacterBalloon.close();
                }
            }
        } else {
            // Outside the core app, this package's main activity is relaunched with the theme name
            // extra and the client's parameters, and the current activity finishes.
            Context context = Util.getCoreContext();
            if (context == null) {
                return;
            }
            ThemeSelector.ThemeItem nextTheme = mSelector.getThemeItem(id);
            if (nextTheme == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PRE_IN_THEME_LAUNCH_EXTRA, nextTheme.name_en);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            api.setupIntentParameters(intent);

            activity.startActivity(intent);
            activity.finish();
        }
    }

    private void reloadTheme() {
        // Only the core app reloads the current theme when reset is pressed.
        if (Util.isCoreApp()) {
            resetTheme(mCurrentTheme);
        }
    }

    private void directChangeTheme(int id) {
        // Closes any open selector first so its onClose does not apply an older pending theme.
        if (mSelector.isVisible()) {
            mSelector.forceClose();
        }
        mNextTheme = id;
        changeTheme(mNextTheme);
        // mCurrentTheme is set after changeTheme, including the non-core case where
        // changePreinTheme does not set it.
        mCurrentTheme = id;
    }

    /**
     * Takes a picture and stores it.
     */
    private void takePicture() {
        // Returns with no action when the storage health check returns true.
        if (Util.checkHealthOfExternalStorage()) {
            return;
        }

        // With storage full, photo mode closes the mask selector and object view before the
        // memory-full dialog.
        if (Util.isExternalStorageFull()) {
            if (mPhotoMode) {
                if (mMaskSelector != null) {
                    mMaskSelector.forceClose();
                }
            }
            // To hide object select view
            if (mPhotoMode) {
                if (mScanMainUi != null) {
                    mScanMainUi.hideObjectSelectView();
                }
            }
            ArEffectDialog.showNormal(
                    getDialogParent(),
                    R.string.error_memory_full_title,
                    R.string.error_memory_full_text);
            return;
        }

        // The picture directory is created if missing. If creation fails, nothing is captured.
        File dirImage = new File(Util.getPictPath());
        if (!dirImage.exists()) {
            if (!dirImage.mkdirs()) {
                return;
            }
        }

        Util.checkAndLockUI(LONG_WAIT_FOR_UI);

        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }
        // Progress shows and the client pauses before the capture is issued. The preview
        // listener's save, cancel and close callbacks undo both.
        showCapturingProgress();
        api.onPause();

        // The output file is the picture directory, a separator, and a name from
        // Util.genPictFileName.
        String outputPath = Util.getPictPath() + File.separator + Util.genPictFileName();

        ThemeSelector.ThemeItem nextTheme = mSelector.getThemeItem(mCurrentTheme);
        if (nextTheme == null) {
            return;
        }

        // Effects are editable only when the client asks for image editing and photo mode is off.
        boolean enableEffect = api.isRequestedImageEdit() && !mPhotoMode;

        mPreviewScreen.setPath(outputPath, PreviewScreen.IMAGE_TYPE_PHOTO, enableEffect, mPhotoMode);
        api.takePicture(new File(outputPath));
    }

    private void showStillImagePreviewScreen(boolean isEnableEffect) {
        Util.checkAndLockUI(SHORT_WAIT_FOR_UI);
        // An unedited preview is skipped while the theme selector is open.
        if (!isEnableEffect && mSelector.isPopupShown()) {
            return;
        }
        closeCapturingProgress();
        showPreviewScreen();
    }

    private void showPreviewScreen() {
        // Closes the option menu and hides the overlay before the preview loads and appears.
        if (mOptionMenu.isVisible()) {
            mOptionMenu.forceClose();
        }
        hideViewfinderItem();
        mPreviewScreen.loadImage();
        mPreviewScreen.show();
    }

    private void removeThemeSelectorGlobalLayoutListener(
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Null is ignored, so callers may pass the field after it has been cleared.
        if (listener != null) {
            mView.findViewById(R.id.themeselector_container).getViewTreeObserver()
                    .removeOnGlobalLayoutListener(listener);
        }
    }

    private void onClosePreviewScreen() {
        // Resumes the client paused for capture or recording and clears the mask preview status.
        Util.checkAndLockUI(SHORT_WAIT_FOR_UI);

        StandardUiApi api = AREffectUiFragment.getApi();
        if (api != null) {
            api.onResume();
        }
        if (mMaskMainUi != null) {
            mMaskMainUi.clearPreviewStatus();
        }

        showViewfinderItem();
        mThumbController.hide();
        // The thumbnail reloads only when no movie scan is pending. Otherwise the scan callback
        // loads it.
        if (mIsVideoScanCompleted) {
            mThumbController.load(true);
        }
        Util.sendAppViewGa(APP_VIEW_NAME);

    }

    private void startRecording() {
        hideViewfinderItem();
        if (mScanMainUi != null) {
            mScanMainUi.setRecording(true);
        }
        // If the recorder is not ready, the viewfinder returns at once.
        boolean isReady = mRecordingUi.prepare();
        if (!isReady) {
            showViewfinderItem();
        }
    }

    void stopRecording() {
        mRecordingUi.stop();
    }

    boolean isRecording() {
        return mRecordingUi.isVisible();
    }

    /**
     * Native hooks for the capture handshake in the drawing loop.
     */
    private static native boolean isCaptured();
    private static native void setTextureReady();

    private static void awaitCaptured() {
        final MainUi ui = getSelf();
        if (ui == null) {
            return;
        }
        // Polls up to 1000 times, sleeping 1 ms each, and stops early once the frame is captured
        // or recording stops. An interrupt is logged and polling continues.
        for (int ii = 0; (ii < 1000) && (ui.mRecordingUi.isStarted()); ++ii) {
            if (isCaptured()) {
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Log.e("AR_effect", "", ex);
            }
        }
    }

    /**
     * This function should be called by JNI at the end of each loop of
     * drawing
     */
    public static void onEndDrawFrame() {
        // The UI unlocks after each frame, which ends every lock taken through
        // Util.checkAndLockUI.
        Util.unlockUI();
        final MainUi ui = getSelf();
        if (ui == null) {
            return;
        }
        // While recording, the frame is marked ready and the drawing thread waits for its capture
        // before moving the recorder on.
        if (ui.mRecordingUi.isStarted()) {
            setTextureReady();
            awaitCaptured();
        }
        // Prepared recorders start and stopped ones finish, one step per frame. forceStopIfError
        // then runs on every frame.
        if (ui.mRecordingUi.isPrepared()) {
            ui.mRecordingUi.start();
        } else if (ui.mRecordingUi.isStopped()) {
            ui.mRecordingUi.finish();
        }
        ui.mRecordingUi.forceStopIfError();
    }

    public static Activity getActivity() {
        // Null before onCreate, and after onDestroy or once the activity has been collected.
        if (sActivity == null) {
            return null;
        }
        return sActivity.get();
    }

    public View getView() {
        return mView;
    }

    public static MainUi getSelf() {
        if (sMainUi == null) {
            return null;
        }
        return sMainUi.get();
    }

    /**
     * False when no permission helper exists, for example below M.
     */
    public boolean hasNeedRequestPermissions(Context context) {
        if (mRequestPermissions != null) {
            return mRequestPermissions.hasNeedRequestPermissions(context);
        }
        return false;
    }

    boolean isResumed() {
        return mIsResumed;
    }

    void setIsHeatedOverCritical() {
        mIsHeatedOverCritical = true;
    }

    @NonNull
    public String getThemeNameEn() {
        // "Default" while a theme is being chosen during launch. Otherwise the current theme's
        // name, or "" if unknown.
        if (mIsSelectingThemeInLaunch) {
            return "Default";
        }
        return getThemeNameEn(mCurrentTheme);
    }

    @NonNull
    private String getThemeNameEn(final int id) {
        if (mSelector == null) {
            return "";
        }
        ThemeSelector.ThemeItem themeItem = mSelector.getThemeItem(id);
        if (themeItem == null) {
            return "";
        }
        return themeItem.name_en;
    }

    public boolean isShowMaskGuideText() {
        // Both texts are added and removed together, so one null check on each is enough.
        return mMaskGuideTextForLandscape != null && mMaskGuideTextForPortrait != null;
    }

    public void addMaskGuideText() {
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.guide_text_container);
        LayoutInflater inflater = LayoutInflater.from(mView.getContext());
        mMaskGuideTextForLandscape = (TextView) inflater.inflate(
                R.layout.photo_mode_guide_text_for_landscape, container, false);
        container.addView(mMaskGuideTextForLandscape);
        mMaskGuideTextForPortrait = (TextView) inflater.inflate(
                R.layout.photo_mode_guide_text_for_portrait, container, false);
        container.addView(mMaskGuideTextForPortrait);

        // Shown at once for the current orientation, or hidden if the mask capture button is
        // enabled.
        updateMaskGuideText(mCurrentOrientation);
    }

    public void removeMaskGuideText() {
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.guide_text_container);
        container.removeView(mMaskGuideTextForLandscape);
        container.removeView(mMaskGuideTextForPortrait);

        mMaskGuideTextForLandscape = null;
        mMaskGuideTextForPortrait = null;
    }

    boolean isShowHandDetectionGuideText() {
        return mHandDetectionGuideTextForLandscape != null
                && mHandDetectionGuideTextForPortrait != null;
    }

    private void addHandDetectionGuideText() {
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.guide_text_container);
        LayoutInflater inflater = LayoutInflater.from(mView.getContext());
        mHandDetectionGuideTextForLandscape = (TextView) inflater.inflate(
                R.layout.hand_detection_guide_text_for_landscape, container, false);
        container.addView(mHandDetectionGuideTextForLandscape);
        mHandDetectionGuideTextForPortrait = (TextView) inflater.inflate(
                R.layout.hand_detection_guide_text_for_portrait, container, false);
        container.addView(mHandDetectionGuideTextForPortrait);

        updateHandDetectionGuideText(mCurrentOrientation);
    }

    void removeHandDetectionGuideText() {
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.guide_text_container);
        container.removeView(mHandDetectionGuideTextForLandscape);
        container.removeView(mHandDetectionGuideTextForPortrait);

        mHandDetectionGuideTextForLandscape = null;
        mHandDetectionGuideTextForPortrait = null;
    }

    /**
     * Adds the hand guide texts when the timer fires, unless they are already shown.
     */
    private final Runnable mShowHandDetectionTimer = () -> {
        if (isShowHandDetectionGuideText()) {
            return;
        }
        addHandDetectionGuideText();
    };

    void setHandDetectionGuideTextTimer() {
        // Fires 5000 ms later unless removeHandDetectionGuideTextTimer or hideGuideText cancels
        // it.
        mHandler.postDelayed(mShowHandDetectionTimer, 5000);
    }

    void removeHandDetectionGuideTextTimer() {
        mHandler.removeCallbacks(mShowHandDetectionTimer);
    }

    private boolean mFirstShowThemeSelector = false;
    private boolean mFirstSelectTheme = true;

    private static class SurfaceRecognizer extends Handler {

        /**
         * Debounces surface reports on the main looper. Recognition is delivered at once and loss
         * only after LOST_DELAY_MS, and each new report cancels both pending messages.
         */
        private static final int ID_RECOGNIZED_SURFACE = 1;
        private static final int ID_LOST_SURFACE = 2;
        /**
         * For example, a loss at 0 ms followed by recognition at 50 ms delivers only the
         * recognition, because the loss message is removed first.
         */
        private static final long LOST_DELAY_MS = 100;
        private final WeakReference<MainUi> mMainUi;

        SurfaceRecognizer(MainUi ui) {
            super(Looper.getMainLooper());
            mMainUi = new WeakReference<MainUi>(ui);
        }

        void recognizedSurface(boolean recognize) {
            removeMessages(ID_RECOGNIZED_SURFACE);
            removeMessages(ID_LOST_SURFACE);
            if (recognize) {
                sendEmptyMessage(ID_RECOGNIZED_SURFACE);
            } else {
                sendEmptyMessageDelayed(ID_LOST_SURFACE, LOST_DELAY_MS);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets the MainUi be collected. Messages arriving after that are
            // dropped.
            MainUi ui = mMainUi.get();
            if (ui != null) {
                ui.onRecognizedSurface(msg.what == ID_RECOGNIZED_SURFACE);
            }
        }
    }

    void notifyRecognizedSurface(boolean recognized) {
        mSurfaceRecognizer.recognizedSurface(recognized);
    }

    private void onRecognizedSurface(boolean recognized) {
        // Surface reports are ignored while the mask UI is active.
        if (mMaskMainUi != null) {
            return;
        }
        // Only transitions act. Losing the surface starts the reset buttons blinking and tells the
        // tutorial, and regaining it stops the blinking.
        if (recognized && !mIsRecognizing) {
            mIsRecognizing = true;
            mResetContainer.blinkResetButton(false);
            mRecordingUi.enableResetButtonBlink(false);
            notifyLostSurfaceToTutorial(false);
        } else if (!recognized && mIsRecognizing) {
            mIsRecognizing = false;
            mResetContainer.blinkResetButton(true);
            mRecordingUi.enableResetButtonBlink(true);
            notifyLostSurfaceToTutorial(true);
        }
    }

    private void notifyLostSurfaceToTutorial(boolean lost) {
        // The tutorial hears about losses only while a step is active, that is while KmyTutorial's
        // step is not -1.
        if (KmyTutorial.sTutorialNo != -1 && mTutorial != null) {
            mTutorial.lost(lost);
        }
    }

    void onResetRecognition() {
        // After a reset the buttons stop blinking and the next recognition counts as a transition.
        mResetContainer.blinkResetButton(false);
        mRecordingUi.enableResetButtonBlink(false);
        mIsRecognizing = false;
    }

    /**
     * Inflates the mask capture button and both guide texts into their containers. The flag sets
     * the button's initial enabled state.
     */
    private void setupPhotoModeUi(boolean enable) {
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.mask_photomode_button_area);
        ViewGroup guideTextContainer = (ViewGroup) mView.findViewById(R.id.mask_guide_text_container);
        LayoutInflater inflater = LayoutInflater.from(guideTextContainer.getContext());
        mCaptureButtonForMask = (ImageView) inflater.inflate(R.layout.capture_button_for_mask, container,
                false);
        mCaptureButtonForMask.setOnClickListener(mCaptureButtonOnClickListener);
        container.addView(mCaptureButtonForMask);
        mMaskGuideTextForLandscape = (TextView) inflater.inflate(
                R.layout.photo_mode_guide_text_for_landscape, guideTextContainer, false);
        guideTextContainer.addView(mMaskGuideTextForLandscape);
        mMaskGuideTextForPortrait = (TextView) inflater.inflate(
                R.layout.photo_mode_guide_text_for_portrait, guideTextContainer, false);
        guideTextContainer.addView(mMaskGuideTextForPortrait);

        mCaptureButtonForMask.setEnabled(enable);
        mCaptureButtonForMask.setRotation(Util.getAngle(mCurrentOrientation));
        updateMaskGuideText(mCurrentOrientation);

        // Face-view sound effects are off in photo mode and turned back on in removePhotoModeUi.
        mMaskSelector.setFaceViewSoundEffectEnabled(false);

        mPhotoMode = true;
    }

    private void removePhotoModeUi() {
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.mask_photomode_button_area);
        ViewGroup guideTextContainer = (ViewGroup) mView.findViewById(R.id.mask_guide_text_container);
        container.removeView(mCaptureButtonForMask);
        guideTextContainer.removeView(mMaskGuideTextForLandscape);
        guideTextContainer.removeView(mMaskGuideTextForPortrait);

        mCaptureButtonForMask = null;
        mMaskGuideTextForLandscape = null;
        mMaskGuideTextForPortrait = null;

        mMaskSelector.setFaceViewSoundEffectEnabled(true);

        mPhotoMode = false;
    }

    private void updateMaskGuideText(int orientation) {
        // Returns when there are no guide texts. Otherwise it hides both while capture is enabled,
        // or shows the one matching the orientation.
        if (mMaskGuideTextForLandscape == null) {
            return;
        }
        if (mCaptureButtonForMask != null && mCaptureButtonForMask.isEnabled()) {
            mMaskGuideTextForLandscape.setVisibility(View.GONE);
            mMaskGuideTextForPortrait.setVisibility(View.GONE);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mMaskGuideTextForLandscape.setVisibility(View.GONE);
                mMaskGuideTextForPortrait.setVisibility(View.VISIBLE);
            } else {
                mMaskGuideTextForLandscape.setVisibility(View.VISIBLE);
                mMaskGuideTextForPortrait.setVisibility(View.GONE);
            }
        }
    }

    private void updateHandDetectionGuideText(int orientation) {
        // Portrait shows the portrait text. Every other orientation value shows the landscape one.
        if (mHandDetectionGuideTextForLandscape == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mHandDetectionGuideTextForLandscape.setVisibility(View.GONE);
            mHandDetectionGuideTextForPortrait.setVisibility(View.VISIBLE);
        } else {
            mHandDetectionGuideTextForLandscape.setVisibility(View.VISIBLE);
            mHandDetectionGuideTextForPortrait.setVisibility(View.GONE);
        }
    }

    String getAdditionalThemes() {
        if (mSelector != null) {
            return mSelector.getAdditionalThemes();
        } else {
            return "";
        }
    }

    int getThemesNumber() {
        if (mSelector != null) {
            // Counts only the additional themes.
            return mSelector.countThemesByType(ThemeSelector.TYPE_ADDITIONAL_THEME);
        } else {
            return 0;
        }
    }

    public boolean isShowViewfinder() {
        // False while recording, capturing or previewing.
        return !(mRecordingUi.isVisible() || mCapturingProgress != null || mPreviewScreen.
                isVisible());
    }

    public boolean isShowPostEdit() {
        return mPreviewScreen.isShowPostEdit();
    }

    int getFaceCount() {
        return Util.getFaceNum();
    }

    /**
     * True when every package is an installed theme (the in-app message constraint theme_in).
     */
    boolean checkInstalledThemes(String[] packageNames) {
        // An empty array yields true.
        for (String packageName : packageNames) {
            if (!mCollector.isInstalled(packageName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when none of the packages is an installed theme (the constraint theme_out).
     */
    boolean checkNotInstalledThemes(String[] packageNames) {
        // An empty array yields true here too, so both checks pass for an empty list.
        for (String packageName : packageNames) {
            if (mCollector.isInstalled(packageName)) {
                return false;
            }
        }
        return true;
    }

    boolean isAvailableHandAreaDetection() {
        return Util.isAvailableHandAreaDetection();
    }

    private void showToast(int resourceId) {
        Activity activity = getActivity();
        Context context = Util.getCoreContext();
        if (activity == null || context == null) {
            return;
        }
        // Keeps only a weak reference so rotateAllControl can rotate the toast and onDestroy can
        // cancel it.
        mRotatableToast = new WeakReference<>(RotatableToast.show(activity,
                context, mView.findViewById(R.id.ui_root),
                resourceId, mCurrentOrientation));
    }

    /**
     * Set Capture Button Image.
     */
    private void setCaptureButtonDrawable(ImageView captureButton, Resources resources) {
        // From Lollipop on, the drawable is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Before Lollipop, adds a translucent image for the disabled state.
        Bitmap orgImage = BitmapFactory.decodeResource(resources,
                R.drawable.cam_capture_button_photo_icn);
        Bitmap newImage = Bitmap.createBitmap(orgImage.getWidth(),
                orgImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        Paint paint = new Paint();
        // Draws a copy of the icon at half alpha, for the drawable state that is not enabled.
        paint.setAlpha(DISABLE_CAPTURE_BUTTON_ALPHA);
        canvas.drawBitmap(orgImage, 0, 0, paint);
        // The button's drawable must be a StateListDrawable or this cast throws.
        StateListDrawable drawable = (StateListDrawable)captureButton.getDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled},
                new BitmapDrawable(resources, newImage));
    }

    private final View.OnClickListener mCaptureButtonOnClickListener = (v) -> {
        // Returns when the UI is already locked, and otherwise locks it before capturing.
        if (Util.isUiLocked()) {
            return;
        }
        Util.checkAndLockUI();
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }
        // Takes a picture only when the client reports the camera as open.
        if (api.isCameraOpened()) {
            takePicture();
        }
    };

    public void launchMaskEditorFromPickPicture() {
        Activity activity = getActivity();
        if (activity != null) {
            // Expects the mask UI to exist, which holds only while the matching preinstalled theme
            // is active.
            mMaskMainUi.launchMaskEditorActivityFromPickPicture(activity, mCurrentOrientation);
        }
    }

    boolean onCloseMaskPreviewScreen() {
        return mMaskMainUi != null && mMaskMainUi.onClosePreviewScreen();
    }

    public View get3dObjectAddButtonContainer() {
        return mView.findViewById(R.id.add_scan_object_container);
    }

    @NonNull String get3dObjectTypes() {
        if (mScanMainUi == null) {
            return "";
        }
        return mScanMainUi.getObjectTypes();
    }

    @NonNull String get3dObjectMotions() {
        if (mScanMainUi == null) {
            return "";
        }
        return mScanMainUi.getMotions();
    }

    @NonNull String get3dObjectBodies() {
        if (mScanMainUi == null) {
            return "";
        }
        return mScanMainUi.getBodies();
    }

    @NonNull String get3dObjectFacerigs() {
        if (mScanMainUi == null) {
            return "";
        }
        return mScanMainUi.getFacerigs();
    }

    private static boolean callOnClick(View view) {
        // A view counts as clickable only when it is non-null, shown on screen and enabled.
        if (view == null || !view.isShown() || !view.isEnabled()) {
            return false;
        }
        view.callOnClick();
        return true;
    }

    void showNavigationBar() {
        final Activity activity = getActivity();
        if (activity != null) {
            mNavigationBarController.show();
            Util.debugLog("System UI is shown");
        }
    }

    void hideNavigationBar() {
        final Activity activity = getActivity();
        if (activity != null) {
            mNavigationBarController.hide();
            Util.debugLog("System UI is hidden");
        }
    }

    private boolean isHiddenNavigationBar() {
        return mNavigationBarController.isHidden();
    }

    private final Runnable mCameraAvailableChecker = new Runnable() {
        @Override
        public void run() {
            // After a resume, if the camera still is not open, an error toast is shown and the
            // activity finishes.
            if (!mIsResumed) {
                return;
            }
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api == null || api.isCameraOpened()) {
                return;
            }
            showCameraErrorToast();
        }
    };

    private void showCameraErrorToast() {
        final Activity activity = getActivity();
        final Context context = Util.getCoreContext();
        if (activity == null || context == null || !mIsResumed) {
            return;
        }
        Toast.makeText(activity,
                context.getString(R.string.error_camera_text), Toast.LENGTH_LONG)
                .show();
        // Finishing is posted so the toast is shown first.
        mHandler.post(activity::finish);
    }

    private final Runnable mCameraError = this::showCameraErrorToast;

    private void hideGuideText() {
        // Hides shown guide texts, or cancels their pending timers, for both the mask guide and
        // the hand detection guide.
        if (mMaskMainUi != null) {
            if (isShowMaskGuideText()) {
                mMaskMainUi.hideGuideText(this);
            } else {
                mMaskMainUi.removeShowGuideTextTimer();
            }
        }
        if (isShowHandDetectionGuideText()) {
            removeHandDetectionGuideText();
        } else {
            removeHandDetectionGuideTextTimer();
        }
    }

    /**
     * Set by onStart. onResume checks it to run onStart itself when that has not happened yet.
     */
    private boolean mCalledFirstOnStart;
}
