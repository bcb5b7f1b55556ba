/*
 * Runs a camera screen that draws themed 3D AR content over the live preview and lets the user
 * take photos, record movies, pick themes and open guide, terms and license dialogs. onCreate
 * builds the SmartView with its KmyContentDrawer and wires the buttons to handlers that hide or
 * restore the controls and open dialogs. It then either restores the last UI state or starts with
 * the theme selector or the terms dialog. Control visibility is shared through the mAllHide
 * counter, and the UI lock in Util keeps most actions from running on repeated taps. onDestroy
 * packs the open dialog and selector state into one integer and saves it with a timestamp, so a
 * restart within two seconds can reopen the same screen.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GAServiceManager;
import com.drararel.kmy.KmyRender;
import com.draratro.smartar.devapp.ArEffectImageCapture;
import com.draratro.smartar.devapp.ContentDrawer;
import com.draratro.smartar.devapp.InitMode;
import com.draratro.smartar.devapp.RecognitionMode;
import com.draratro.smartar.devapp.SmartView;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.io.File;
import java.util.List;

/**
 * Lifecycle callbacks test mActivity for null. onCreate sets it to null and finishes early when
 * the camera is disabled, so onStart, onResume, onPause, onStop and onDestroy then skip the work
 * that needs SmartView and the wired views.
 */
public class MainActivity extends Activity {
    private static final String TAG = "AR Effect";

    // Google Analytics constants
    private static final String EVENT_UI_ACTION = "ui_action";
    /**
     * Reported under EVENT_UI_ACTION by the weekly analytics send in onResume, with the current
     * theme's English name as label and its id as value.
     */
    private static final String ACTION_SELECT_THEME = "select_theme";
    /**
     * Passed to setCamera in place of a facing value to toggle between back and front; -1 cannot
     * clash with the facing constants 0 and 1.
     */
    private static final int FLIP_CAMERA = -1;
    /**
     * Broadcast action announcing a saved photo; it is sent with PERMISSION_AUTO_UPLOAD, so only
     * receivers holding that permission get it.
     */
    private static String ACTION_CAMERA_NEW_PICTURE = "com.velnenor.android.camera.action.NEW_PICTURE";
    private static String PERMISSION_AUTO_UPLOAD = "com.velnenor.permission.SOMC_AUTO_UPLOADER";
    public AdditionalThemeCatalog mCatalog;
    public OptionMenu mOptionMenu;
    /**
     * Current Camera.CameraInfo facing, back or front; setCamera writes it and hands it to
     * SmartView.setCameraId.
     */
    public int mCameraFacing;
    private static final int DIALOG_TYPE_GUIDE = 1;
    private static final int DIALOG_TYPE_LICENSE = 2;
    protected static final int DIALOG_TYPE_MODE = 3;
    protected static final int DIALOG_TYPE_TERMS = 4;
    /**
     * Keys for values kept across launches through Util.getState/setState and
     * Util.getLongState/setLongState.
     */
    private static final String PARAM_LAST_USED_TIME = "LastUsedTime";
    private static final long CONTINUE_TIMEOUT = 2000; // msec
    private static final String PARAM_LAST_GA_SEND_TIME = "LastGASendTime";
    private static final boolean CAPTURE_SCREEN = false;
    private static final String PARAM_TERMS_CONFIRMED = "TermsConfirmed";
    private static final String PARAM_GUIDE_SHOWN = "GuideShown";
    private static final String PARAM_CURRENT_THEME = "CurrentTheme";
    private static final String PARAM_UI_STATE = "UIState";
    /**
     * The saved UI state keeps the dialog type in its low four bits (mask 0x0f) and these two
     * flags above them. For example, a mode dialog is saved as 0x20 | 3 = 35, and onCreate reads
     * 35 & 0x0f = 3 back as the dialog type.
     */
    private static final int STATE_FLAG_DIALOG = (1 << 5);
    private static final int STATE_FLAG_THEME_SELECTOR = (1 << 4);
    /**
     * Non-null only while a movie is recording; startOrStopRecording sets and clears it, and
     * closeProgress, onBackPressed and onPause test it to tell whether recording is running.
     */
    protected MovieRecorder mRecorder;
    /**
     * Handed to the movie encoder as the orientation when recording starts; -1 means no
     * orientation has been set yet.
     */
    protected int mCurrentOrientation = -1;
    /**
     * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
     * thread, including the results posted back from the recording thread.
     */
    Handler mHandler = new Handler();
    private SystemUiVisibilityWrapper mSysUiWrapper;
    private KmyContentDrawer mDrawer;
    private WaveProgressBar mProgress;
    private ImageView mMenuBtn;
    private LastCapturedImageThumbnail mThumbController;
    private ProgressBar mShutterProgress;
    private Activity mActivity;
    private SmartView mSmartView;
    public ThemeSelector mSelector;
    private boolean mSmartViewResumed = false;
    /**
     * Resumes SmartView in a posted step after onResume has returned. If that throws, it shows a
     * camera error toast and finishes the activity. mSmartViewResumed then tells the capture
     * button that taps may go through, and tells onPause whether to pause SmartView or only cancel
     * this runnable.
     */
    private Runnable mSmartViewResumer = new Runnable() {
        @Override
        public void run() {
            try {
                mSmartView.onResume();
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(mActivity,
                        getResources().getString(R.string.error_camera_text),
                        Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
            }
            mSmartViewResumed = true;
        }
    };
    private ResetContainer mResetContainer;
    private RelativeLayout mRecordTimecontainer;
    private MediaActionSound mRecSound;
    /**
     * Persisted 0/1 flags: mGuideShown turns 1 when the first-run guide opens from the theme
     * selector, and mTermsConfirmed is stored as 1 when the initial terms are accepted.
     */
    private int mGuideShown = 0;
    private int mTermsConfirmed = 0;
    /** when zero, control UI is shown. but when a dialog is opened, thease UI is hidden. */
    private int mAllHide = 0;
    /**
     * Index passed to ThemeSelector.getThemeItem. The menu button sets it to -1 while the selector
     * is open, so a close without a choice restores the controls instead of changing theme.
     */
    private int mCurrentTheme = 0;
    /**
     * Set when the theme selector closes. The next closeProgress then restores the controls even
     * when its other visibility checks fail, and clears the flag.
     */
    private boolean mIsFromThemeSelector = false;
    /**
     * True when onCreate runs within CONTINUE_TIMEOUT of the last onDestroy; only then is the
     * saved UI state restored.
     */
    private boolean mIsContinue = false;
    /**
     * Bit-packed UI state saved by the last onDestroy; see STATE_FLAG_DIALOG for the layout.
     */
    private int mLastUIState = 0;
    /**
     * Type of the dialog opened last. Each dialog opener writes it, and onDestroy merges it into
     * the saved state.
     */
    protected int mLastDialogType = 0;
    /**
     * Passed to both capture calls; it takes no action on the shutter event.
     */
    private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };
    /**
     * Called with the saved photo file. It undoes the capture UI that takePicture set up (spinner,
     * hidden controls, hidden mode button) and announces the file. It then has Util scan the path
     * so the photo shows up in the media store.
     */
    private final ArEffectImageCapture.OnPictureTakenListener mPictureTakenListener = new ArEffectImageCapture.OnPictureTakenListener() {
        @Override
        public void onPictureTaken(File file) {
            closeShutterProgress();
            showAllControl();
            showModeButton();
            sendUploadIntent(file);
            mThumbController.hide();
            Util.scanFile(file.getAbsolutePath());
            Util.debugLog(TAG, "Picture stored: " + file.getAbsolutePath());
        }

        // Sends two broadcasts for the same file URI: the permission-guarded one for the auto
        // uploader, then the platform's standard new-picture action.
        private void sendUploadIntent(File file) {
            // Announce the new picture, including to the auto uploader.
            Intent intent = new Intent(ACTION_CAMERA_NEW_PICTURE, Uri.fromFile(file));
            // Lets receivers in apps that are in the stopped state get this broadcast too.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(intent, PERMISSION_AUTO_UPLOAD);
            sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", Uri.fromFile(file)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The continuation test runs before anything else in onCreate. For example, if the last
        // onDestroy saved time t and the activity starts at t + 1500 ms, then t + 1500 < t + 2000
        // and mIsContinue is true; a start at t + 2500 ms is a fresh start.
        Util.debugLog("load state done.");
        // is the application continued?
        if (System.currentTimeMillis() < Util.getLongState(PARAM_LAST_USED_TIME)
                + CONTINUE_TIMEOUT) {
            mIsContinue = true;
        }
        super.onCreate(savedInstanceState);

        // Called here only for its side effect of taking the shared UI lock; in the click handlers
        // a true result makes them ignore the tap.
        Util.checkAndLockUI();

        // allow any operation on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Disk and storage calls made from the handlers on the UI thread are then not flagged by
        // StrictMode.
        StrictMode.setThreadPolicy(policy);
        // Kept non-null as the marker that setup went ahead; the disabled-camera branch below
        // clears it.
        mActivity = this;
        // setup GA
        Util.setupGav2();
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.smart, null);
        setContentView(container);
        mSysUiWrapper = SystemUiVisibilityWrapper.newInstance(container);

        mGuideShown = Util.getState(PARAM_GUIDE_SHOWN);
        mTermsConfirmed = Util.getState(PARAM_TERMS_CONFIRMED);
        mAllHide = 0;
        mCurrentTheme = Util.getState(PARAM_CURRENT_THEME);
        mLastUIState = Util.getState(PARAM_UI_STATE);
        // The low four bits hold the dialog type from the last session; the flag bits above them
        // are tested later in onCreate.
        mLastDialogType = mLastUIState & 0x0f;
        // check camera availability
        if (Util.isCameraDisabled()) {
            // can't take a picture.
            mActivity = null;
            // mActivity is already null at this point, so every lifecycle callback skips its work;
            // SmartView and the button handlers are never created.
            Toast.makeText(this, getResources().getString(R.string.error_camera_toast_text),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mSmartView = new SmartView(this, InitMode.HFG); // set HFG mode.
        /** content drawer for the 3d rendering. */
        mDrawer = new KmyContentDrawer(this, mSmartView);
        mSmartView.setContentDrawer(mDrawer);
        mSmartView.setEGLContextClientVersion(2);
        // 0 is CAMERA_FACING_BACK, so the activity starts on the back camera with the reset button
        // shown.
        setCamera(0);

        // Both sounds are loaded up front so that play() at record start and stop does not wait
        // for loading.
        mRecSound = new MediaActionSound();
        mRecSound.load(MediaActionSound.START_VIDEO_RECORDING);
        mRecSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        mSmartView.setOnCameraOpenedListener(new SmartView.OnCameraOpenedListener() {
            @Override
            public void onCameraOpened(android.hardware.Camera camera) {
                // A null camera means it could not be opened; the user gets an error toast and the
                // activity ends.
                if (camera == null) {
                    Toast.makeText(mActivity,
                            getResources().getString(R.string.error_camera_text),
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // set the optimal camera picture size.
                Camera.Parameters param = camera.getParameters();
                List<Camera.Size> nCameraSizes = param.getSupportedPictureSizes();
                if (nCameraSizes != null && nCameraSizes.size() > 0) {
                    // pick the size closest to 1920 x 1080.
                    Camera.Size cSize = null;
                    int nScore = 0;
                    // Each size scores the sum of its width and height distances from 1920 x 1080,
                    // and the lowest score wins; on a tie the earlier size is kept. For example,
                    // 1920x1080 scores 0, 2048x1536 scores 128 + 456 = 584, and 1280x720 scores
                    // 640 + 360 = 1000.
                    for (Camera.Size size : nCameraSizes) {
                        int nSc = Math.abs(size.width - 1920)
                                + Math.abs(size.height - 1080);
                        if (cSize == null || nSc < nScore) {
                            cSize = size;
                            nScore = nSc;
                        }
                    }
                    if (cSize == null) {
                        cSize = nCameraSizes.get(0);
                    }
                    // set camera picture resolution.
                    param.setPictureSize(cSize.width, cSize.height);
                    // The picture size only takes effect once the modified Parameters are written
                    // back to the camera.
                    camera.setParameters(param);
                    Util.debugLog(TAG, "camera picture size: " + cSize.width + " x " + cSize.height);
                }
                ContentDrawer drawer = mSmartView.getContentDrawer();
                boolean currentDrawerIsKmy = drawer instanceof KmyContentDrawer;
            }
        });
        mSmartView.setOnCameraReleasedListener(new SmartView.OnCameraReleasedListener() {
            @Override
            public void onCameraReleased() {
                ContentDrawer drawer = mSmartView.getContentDrawer();
                boolean currentDrawerIsKmy = drawer instanceof KmyContentDrawer;
            }
        });
        mSmartView.setRecognitionMode(RecognitionMode.HFG); // Always HFG.
        mSmartView.setLandmarkEnabled(true);

        // hide system ui panels again after they are shown
        View dummy = findViewById(R.id.dummyFullView);
        dummy.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the system bars leave low-profile mode, such as after the user reveals
                // them, low profile is applied again one second later, as long as SmartView
                // exists.
                if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mSmartView != null) {
                                mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
                                mSysUiWrapper.apply();
                            }
                        }
                    }, 1000L);
                }
            }
        });
        dummy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch extends the Util timer. Returning false leaves the touch unconsumed,
                // so other handlers still get it.
                Util.extendTimer();
                return false;
            }
        });
        mMenuBtn = (ImageView)findViewById(R.id.menu_btn);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the controls raises mAllHide; the selector's close path restores them
                // through changeTheme and closeProgress, or through showAllControl directly.
                MainActivity.this.hideAllControl();
                mCurrentTheme = -1;
                mSelector.show();
            }
        });

        // Choosing a catalog entry opens its pkg string as a URI with ACTION_VIEW. Closing the
        // catalog brings the theme selector back.
        mCatalog = new AdditionalThemeCatalog(this,
                (FrameLayout)findViewById(R.id.themeselector_container),
                new AdditionalThemeCatalog.OnCatalogSelectThemeListener() {
                    @Override
                    public void onSelectTheme(int buttonIdx) {
                        // get item.
                        ThemeSelector.ThemeItem theme = mCatalog.getThemeItem(buttonIdx);
                        if (theme != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theme.pkg));
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onClose() {
                        mSelector.show();
                    }
                });

        mSelector = new ThemeSelector(this, (FrameLayout)findViewById(R.id.themeselector_container),
                new ThemeSelector.OnSelectThemeListener() {
                    @Override
                    public void onSelectTheme(int themeId) {
                        // A true lock result drops the selection. Otherwise the theme is
                        // remembered, and it is applied at once only when the guide has already
                        // been shown.
                        if (Util.checkAndLockUI()) {
                            return;
                        }
                        mCurrentTheme = themeId;// update current theme.
                        if (mGuideShown != 0) {
                            changeTheme(mCurrentTheme, true);
                        }
                    }

                    @Override
                    public void onClose() {
                        // On the first close the guide flag is stored before the dialogs open. Two
                        // guide dialogs are shown in sequence, and the chosen theme is applied
                        // only when the second one closes.
                        if (mGuideShown == 0) {
                            // show guide first.
                            mLastDialogType = DIALOG_TYPE_GUIDE;
                            hideModeButton();
                            mGuideShown = 1;
                            Util.setState(PARAM_GUIDE_SHOWN, mGuideShown);
                            new ErrorDialog(mActivity, R.string.app_name,
                                    R.layout.custom_guide_dialog, DIALOG_TYPE_LICENSE,
                                    new ErrorDialog.OnCloseDialogListener() {
                                        @Override
                                        public void onClose() {
                                            // Posting the second dialog lets the first dialog's
                                            // close callback finish before the next dialog opens.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new ErrorDialog(mActivity, R.string.app_name,
                                                            R.layout.custom_guide_dialog_2, 2,
                                                            new ErrorDialog.OnCloseDialogListener() {
                                                                @Override
                                                                public void onClose() {
                                                                    Util.checkAndLockUI();
                                                                    showModeButton();
                                                                    changeTheme(mCurrentTheme, true);
                                                                    mIsFromThemeSelector = true;
                                                                }

                                                                @Override
                                                                public void onAccept() {
                                                                }
                                                            });
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAccept() {
                                        }
                                    });
                        } else {
                            // While the catalog is visible, the selector closed in order to show
                            // it, so neither a theme change nor a control restore happens here.
                            if (mCatalog.isVisible() == false) {
                                if (mCurrentTheme != -1) {
                                    changeTheme(mCurrentTheme, true);
                                } else {
                                    // no theme was chosen.
                                    showAllControl();
                                }
                            }
                            mIsFromThemeSelector = true;
                        }
                    }
                });
        mSelector.setupItems();

        // thumbnail
        ImageView thumb = (ImageView)findViewById(R.id.thumbnail);
        // The controller loads the last captured file into the thumbnail. Its mFilePath stays null
        // when no file is found, which the click handler below checks.
        mThumbController = new LastCapturedImageThumbnail(this, thumb,
                (ViewGroup)findViewById(R.id.thumbnail_container));
        mThumbController.load();
        ImageView thumbFrame = (ImageView)findViewById(R.id.thumbnail_frame);
        thumbFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The review screen opens only when there is a last file and the UI lock was free.
                // The blind view covers the screen until onResume hides it again.
                if (mThumbController.mFilePath != null && !Util.checkAndLockUI()) {
                    findViewById(R.id.blind).setVisibility(View.VISIBLE);
                    launchAlbum(mThumbController.getUri(),
                            Util.getMIMEType(mThumbController.mFilePath));
                }
            }
        });

        // camera switch
        View vCamSwich = findViewById(R.id.cam_switch);
        vCamSwich.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.checkAndLockUI()) {
                    return;
                }
                // The facing is toggled first, then the renderer reloads its scene for the new
                // camera.
                setCamera(FLIP_CAMERA);
                mDrawer.mRender.reload();
            }
        });
        // without a front camera, hide the cam_switch
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // Alpha is used rather than visibility because showAllControl and hideAllControl
            // switch cam_switch between visible and invisible; removing the listener makes the
            // hidden view ignore taps.
            vCamSwich.setAlpha(0.f);
            vCamSwich.setOnClickListener(null);
        }

        // reset button
        View resetButton = findViewById(R.id.resetbtn_text);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.debugLog(getPackageName(), "Click the reset button.\n");
                if (Util.checkAndLockUI()) {
                    return;
                }

                // The reload flag on KmyRender is static, and the recognition mode is set to HFG
                // again.
                KmyRender.setReloadARScene(true);
                mSmartView.setRecognitionMode(RecognitionMode.HFG);
            }
        });
        mResetContainer = (ResetContainer)findViewById(R.id.reset_container);

        // capture button
        View cameraButton = findViewById(R.id.capture_btn);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is only tested first, and taken afterwards, so taps while another
                // action holds the lock or before SmartView has resumed are dropped.
                if (Util.isUiLocked() || mSmartViewResumed == false) {
                    return;
                }
                Util.checkAndLockUI();
                takePicture();
            }
        });

        // start guide
        View startGuide = findViewById(R.id.show_guide);
        startGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mLastDialogType = DIALOG_TYPE_GUIDE;
                hideAllControl();
                hideModeButton();
                new ErrorDialog(mActivity, R.string.app_name, R.layout.custom_guide_dialog,
                        DIALOG_TYPE_LICENSE, new ErrorDialog.OnCloseDialogListener() {
                            // Tells the two close paths apart: after an accept, the second guide
                            // dialog restores the controls when it closes; after a plain dismiss,
                            // this listener restores them itself.
                            private boolean accepted = false;

                            @Override
                            public void onClose() {
                                if (!accepted) {
                                    showAllControl();
                                    showModeButton();
                                }
                            }

                            @Override
                            public void onAccept() {
                                accepted = true;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ErrorDialog(mActivity, R.string.app_name,
                                                R.layout.custom_guide_dialog_2, 2,
                                                new ErrorDialog.OnCloseDialogListener() {
                                                    @Override
                                                    public void onClose() {
                                                        showAllControl();
                                                        showModeButton();
                                                    }

                                                    @Override
                                                    public void onAccept() {
                                                    }
                                                });
                                    }
                                });

                            }
                        });
            }
        });

        // The record timer container starts hidden; startRecordTimeUI shows it and
        // stopRecordTimeUI hides it.
        mRecordTimecontainer = (RelativeLayout)findViewById(R.id.record_time_container);
        mRecordTimecontainer.setVisibility(View.INVISIBLE);
        ImageView recBtn = (ImageView)findViewById(R.id.record_btn);
        recBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The record and stop buttons both toggle, and startOrStopRecording decides the
                // direction from mRecorder.
                startOrStopRecording();
            }
        });
        ImageView recStopBtn = (ImageView)findViewById(R.id.record_stop_btn);
        recStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startOrStopRecording();
            }
        });
        recStopBtn.setVisibility(View.INVISIBLE);

        final FilteredImageView optionBtn = (FilteredImageView)findViewById(R.id.menu);

        mOptionMenu = new OptionMenu(this, new OptionMenu.OnMenuActionListener() {
            @Override
            public void onClose() {

            }

            @Override
            public void onBeforeClose() {
                // Restores the option button's normal background, which the click handler below
                // swaps while the menu is open.
                optionBtn.setBackground(getResources().getDrawable(R.drawable.button_background));
            }

            @Override
            public void onClickTermsButton() {
                mLastDialogType = DIALOG_TYPE_TERMS;
                hideAllControl();
                hideModeButton();
                new ErrorDialog(mActivity, R.string.app_name, R.layout.custom_terms_dialog,
                        5, new ErrorDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose() {
                                showAllControl();
                                showModeButton();
                            }

                            @Override
                            public void onAccept() {
                            }
                        });

            }

            @Override
            public void onClickLicenseButton() {
                mLastDialogType = DIALOG_TYPE_LICENSE;
                hideAllControl();
                hideModeButton();
                new ErrorDialog(mActivity, R.string.app_name, R.layout.custom_license_dialog,
                        DIALOG_TYPE_MODE, new ErrorDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose() {
                                showAllControl();
                                showModeButton();
                            }

                            @Override
                            public void onAccept() {
                            }
                        });
            }
        });
        optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOptionMenu.showMenu((FrameLayout)findViewById(R.id.popup_container));
                optionBtn.setBackground(getResources().getDrawable(
                        R.drawable.cam_shortcut_dialog_background_icn));
            }
        });

        Util.checkHealthOfExternalStorage();
        // A continuation reopens the selector or reapplies the saved theme, then reopens the
        // dialog recorded in the saved state. A fresh start, or terms never confirmed, takes the
        // else branch.
        if (mIsContinue && mTermsConfirmed == 1) {
            if ((mLastUIState & STATE_FLAG_THEME_SELECTOR) != 0) {
                hideAllControl();
                mSelector.showImmediately();
            } else {
                changeTheme(mCurrentTheme, false);
            }
            if ((mLastUIState & STATE_FLAG_DIALOG) != 0) {
                // Only the guide is reopened as a dialog. The license case only hides the selector
                // container, and the mode case posts a click on mode_btn when that view exists in
                // the layout.
                switch (mLastDialogType) {
                    case DIALOG_TYPE_GUIDE:
                        findViewById(R.id.show_guide).callOnClick();
                        break;
                    case DIALOG_TYPE_LICENSE:
                        findViewById(R.id.themeselector_container).setVisibility(View.INVISIBLE);
                        break;
                    case DIALOG_TYPE_MODE:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (findViewById(R.id.mode_btn) != null)
                                    findViewById(R.id.mode_btn).callOnClick();
                            }
                        });
                        break;
                }
            }
        } else {
            // On a fresh start the controls stay hidden until a theme is applied. A market install
            // whose terms are not yet confirmed shows the terms dialog first.
            hideAllControl();
            if (Util.isThisFromMarket() && mTermsConfirmed == 0) {
                new ErrorDialog(mActivity, R.string.app_name, R.layout.custom_init_terms_dialog,
                        DIALOG_TYPE_TERMS, new ErrorDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose() {
                                // Closing the terms dialog without accepting leaves the selector
                                // hidden, so the activity finishes.
                                if (!mSelector.isVisible()) {
                                    finish();
                                }
                            }

                            @Override
                            public void onAccept() {
                                Util.setState(PARAM_TERMS_CONFIRMED, 1);
                                mSelector.show();
                            }
                        });
            } else {
                mSelector.show();
            }
        }
    }

    /**
     * Adds a new 60 dp ProgressBar centred in progress_container with a fade-in.
     * closeShutterProgress removes it again.
     */
    public void showShutterProgress() {
        mShutterProgress = new ProgressBar(MainActivity.this);
        int progressSize = Util.dpToPx(60);
        ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
        container.addView(mShutterProgress, new FrameLayout.LayoutParams(progressSize, progressSize,
                Gravity.CENTER));
        Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.theme_selector_fade_in);
        mShutterProgress.startAnimation(a);
    }

    /**
     * Removes every child of progress_container, which also removes a WaveProgressBar placed there
     * by showProgress.
     */
    public void closeShutterProgress() {
        ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
        container.removeAllViews();
        mShutterProgress = null;
    }

    /**
     * Takes the UI lock, then inflates and starts the wave progress bar over the preview;
     * closeProgress fades it out and may restore the controls.
     */
    public void showProgress() {
        Util.checkAndLockUI();

        mProgress = (WaveProgressBar)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress, null, false);
        ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
        container.addView(mProgress);
        // The empty listener makes the bar clickable, so taps on it are consumed and do not reach
        // views underneath.
        mProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.theme_selector_fade_in);
        mProgress.startAnimation(a);
        mProgress.startAnim();
    }

    public void closeProgress() {
        if (mProgress != null) {
            // Runs only when a progress bar is showing. It resets recognition to HFG, then removes
            // the bar after the fade-out, in a step posted from onAnimationEnd.
            mSmartView.setRecognitionMode(RecognitionMode.HFG);
            Animation a = AnimationUtils.loadAnimation(this, R.anim.theme_selector_fade_out);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgress != null) {
                                mProgress.termAnim();
                                mProgress = null;
                                ViewGroup container = (ViewGroup)findViewById(R.id.progress_container);
                                if (container != null) {
                                    container.removeAllViews();
                                    // Controls are restored after a theme selection, or when no
                                    // selector or dialog is open and the mode button is visible.
                                    // They are never restored while a recording runs, since
                                    // recording manages its own control visibility.
                                    if (mIsFromThemeSelector
                                            || (mSelector.isVisible() == false
                                                    && ErrorDialog.isVisible() == false && findViewById(
                                                    R.id.mode_btn).getVisibility() == View.VISIBLE)) {
                                        if (mRecorder == null) {
                                            showAllControl();
                                        }
                                        mIsFromThemeSelector = false;
                                    }
                                }
                            }
                        }
                    });
                }
            });
            mProgress.startAnimation(a);
        }
    }

    /**
     * Opens the review screen for the given file, using the URI and MIME type supplied by the
     * thumbnail controller.
     */
    private void launchAlbum(Uri uri, String mimetype) {
        Intent intent = new Intent("com.android.camera.action.REVIEW");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimetype);
        startActivity(intent);
    }

    /**
     * Each call raises mAllHide, so nested hides need the same number of showAllControl calls
     * before the controls return. The selector and option menu containers are hidden only while
     * those overlays are visible.
     */
    protected void hideAllControl() {
        mAllHide++;
        findViewById(R.id.menu_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.capture_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.reset_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.thumbnail_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.cam_switch).setVisibility(View.INVISIBLE);
        findViewById(R.id.show_guide).setVisibility(View.INVISIBLE);
        findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        findViewById(R.id.record_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cap_btn_bg).setVisibility(View.INVISIBLE);
        if (mSelector.isVisible()) {
            findViewById(R.id.themeselector_container).setVisibility(View.INVISIBLE);
        }
        if (mOptionMenu.isVisible()) {
            findViewById(R.id.popup_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lowers mAllHide and shows the controls once it reaches zero, clamping negative values to 0.
     * For example, two hides give 2, and one show leaves 1, so the controls stay hidden.
     */
    protected void showAllControl() {

        // These two overlay containers are made visible on every call, whatever the counter is.
        findViewById(R.id.themeselector_container).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_container).setVisibility(View.VISIBLE);
        mAllHide--;
        if (mAllHide <= 0) {
            mAllHide = 0;
            findViewById(R.id.menu_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.capture_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.reset_container).setVisibility(View.VISIBLE);
            findViewById(R.id.thumbnail_container).setVisibility(View.VISIBLE);
            findViewById(R.id.cam_switch).setVisibility(View.VISIBLE);
            findViewById(R.id.show_guide).setVisibility(View.VISIBLE);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            findViewById(R.id.record_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.cap_btn_bg).setVisibility(View.VISIBLE);
        }
    }

    protected void hideModeButton() {
        findViewById(R.id.mode_btn).setVisibility(View.INVISIBLE);
    }

    protected void showModeButton() {
        findViewById(R.id.mode_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Rotates each control by r degrees and passes the configuration orientation to the record
     * timer, reset container, selector, catalog, dialogs and option menu.
     */
    protected void rotateAllControl(int r, int currentOrientation) {
        setViewRotation(findViewById(R.id.mode_btn), r);
        setViewRotation(findViewById(R.id.menu_btn), r);
        setViewRotation(findViewById(R.id.capture_btn), r);
        setViewRotation(findViewById(R.id.resetbtn_bg), r);
        setViewRotation(findViewById(R.id.resetbtn_text), r);
        setViewRotation(findViewById(R.id.cam_switch), r);
        setViewRotation(findViewById(R.id.thumbnail_container), r);
        setViewRotation(findViewById(R.id.show_guide), r);
        setViewRotation(findViewById(R.id.menu), r);
        setViewRotation(findViewById(R.id.record_btn), r);
        setViewRotation(findViewById(R.id.record_stop_btn), r);
        setViewRotation(mRecordTimecontainer, r);

        setRecordTimeContainerOrientation(currentOrientation);
        mResetContainer.setOrientationForPhone(currentOrientation);
        mSelector.setOrientation(currentOrientation);
        mCatalog.setOrientation(currentOrientation);
        ErrorDialog.setOrientation(currentOrientation);
        mOptionMenu.setOrientation(currentOrientation);
        ImageView capBtnBg = (ImageView)findViewById(R.id.cap_btn_bg);
        // The capture button background has separate portrait and landscape drawables, which are
        // swapped here.
        capBtnBg.setImageDrawable(getResources().getDrawable(
                currentOrientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.cam_capture_button_photo_video_bg_port_icn
                        : R.drawable.cam_capture_button_photo_video_bg_icn));

    }

    /**
     * In portrait, the container is shifted by half the difference between its width and height.
     * For example, w = 200 and h = 40 give leftMargin = -100 + 20 = -80 and bottomMargin = 100 -
     * 20 = 80, which lines a quarter-turned container up with the bottom left corner. In landscape
     * both margins are 0.
     */
    protected void setRecordTimeContainerOrientation(final int orientation) {
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)mRecordTimecontainer
                .getLayoutParams();
        int w = mRecordTimecontainer.getMeasuredWidth();
        int h = mRecordTimecontainer.getMeasuredHeight();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Util.debugLog("size: " + mRecordTimecontainer.getWidth() + " , "
                    + mRecordTimecontainer.getHeight());
            // A width of 0 means the container has not been measured yet. The zero-based margins
            // are applied now, and a posted call recomputes them on a later pass.
            if (w == 0) {
                // not measured yet; try again later.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRecordTimeContainerOrientation(orientation);

                    }
                });
            }

            layout.leftMargin = -w / 2 + (h / 2);
            layout.bottomMargin = (w / 2) - (h / 2);
        } else {
            layout.leftMargin = 0;
            layout.bottomMargin = 0;
        }
        mRecordTimecontainer.setLayoutParams(layout);
    }

    /**
     * Null views are skipped, so controls missing from a layout do not break the rotation.
     */
    private void setViewRotation(View v, int r) {
        if (v != null) {
            v.setRotation(r);
        }
    }

    /**
     * FLIP_CAMERA swaps back and front, and any other value is used as the facing. For example,
     * starting at back (0), a flip gives front (1) and hides the reset button.
     */
    protected void setCamera(int cameraId) {
        if (cameraId == FLIP_CAMERA) {
            mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            mCameraFacing = cameraId;
        }
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            findViewById(R.id.reset_btn).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.reset_btn).setVisibility(View.VISIBLE);
        }
        mSmartView.setCameraId(mCameraFacing);
    }

    /**
     * Recursively detaches background drawable callbacks and removes the children of each
     * ViewGroup.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * Only the first event of a held camera key is handled. It clicks the capture button when that
     * button is visible, and the key is consumed even when it is not.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CAMERA:
                    View button = findViewById(R.id.capture_btn);
                    if (button.getVisibility() == View.VISIBLE) {
                        button.callOnClick();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each overlay's close is tried in turn until one returns true. Only when none closes anything
     * does Back stop a running recording, or else take the default action.
     */
    @Override
    public void onBackPressed() {
        Util.extendTimer();
        if (!mSelector.close() && !ErrorDialog.close() && !mCatalog.close()
                && !mOptionMenu.close()) {
            if (mRecorder != null) {
                startOrStopRecording();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The saved state combines the flags with mLastDialogType. For example, a visible dialog after
     * the license dialog gives 0x10 | 0x20 | 2 = 50.
     */
    @Override
    protected void onDestroy() {
        int flagExceptionalState = 0;
        if (mActivity != null) {
            if (mLastDialogType == DIALOG_TYPE_LICENSE || mSelector.isVisible()) {
                flagExceptionalState |= STATE_FLAG_THEME_SELECTOR;
            }
            if (ErrorDialog.isVisible() || mLastDialogType == DIALOG_TYPE_MODE) {
                flagExceptionalState |= STATE_FLAG_DIALOG;
            }
            flagExceptionalState |= mLastDialogType;
            mThumbController.terminate();
            mRecSound.release();
            // When the posted resume step never ran, the GL view is paused directly before
            // SmartView is destroyed.
            if (!mSmartViewResumed) {
                GLSurfaceView smartViewRenderer = (GLSurfaceView)findViewById(R.id.glview);
                smartViewRenderer.onPause();
            }
            mSmartView.onDestroy();
        }
        super.onDestroy();
        // The state is saved after super.onDestroy, together with the current time that the next
        // onCreate compares against CONTINUE_TIMEOUT.
        if (mActivity != null) {
            unbindDrawables(findViewById(R.id.rootview));
            Util.setLongState(PARAM_LAST_USED_TIME, System.currentTimeMillis());
            Util.setState(PARAM_UI_STATE, flagExceptionalState);
            Util.debugLog("save state done.");
        }
    }

    @Override
    protected void onResume() {
        if (mActivity != null) {
            findViewById(R.id.blind).setVisibility(View.INVISIBLE);
            Util.checkAndLockUI();
            // The blind is hidden and the UI lock taken. If reloading was disallowed, the renderer
            // reloads before super.onResume; reloading is then allowed again.
            if (!mDrawer.mRender.isAllowReload()) {
                mDrawer.mRender.reload();
            }
        }
        super.onResume();
        if (mActivity != null) {
            mDrawer.mRender.setAllowReload(true);
            // Clearing the flag before posting the resumer keeps the capture button inert until
            // SmartView.onResume has run.
            mSmartViewResumed = false;
            mHandler.post(mSmartViewResumer);
            Util.extendTimer();
            // One second later the reset container lays itself out again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mResetContainer.requestLayout();
                }
            }, 1000L);
        }
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in int. Analytics are sent only
        // when more than a week has passed since the stored send time, and the new time is stored
        // before sending.
        final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
        if (Util.getLongState(PARAM_LAST_GA_SEND_TIME) + ONE_WEEK < System.currentTimeMillis()) {
            // once in a week.
            Util.setLongState(PARAM_LAST_GA_SEND_TIME, System.currentTimeMillis());
            ThemeSelector.ThemeItem theme = mSelector.getThemeItem(mCurrentTheme);
            if (theme != null) {
                Util.sendEventGav2(EVENT_UI_ACTION, ACTION_SELECT_THEME, theme.name_en, theme.id);
            }
            GAServiceManager.getInstance().dispatch();
        }
    }

    /**
     * Stops a running recording, closes the option menu, aborts loading and stops the timer before
     * the activity pauses.
     */
    @Override
    protected void onPause() {
        if (mActivity != null) {
            if (mRecorder != null) {
                startOrStopRecording();
            }
            mOptionMenu.forceClose();
            KmyRender.setAbortLoading();
            Util.stopTimer();
            mDrawer.mRender.setAllowReload(false);
            // A capture still in progress has its spinner and hidden controls undone here, since
            // its listener would otherwise restore them later.
            if (mShutterProgress != null) {
                closeShutterProgress();
                showAllControl();
                showModeButton();
                findViewById(R.id.thumbnail_container).setVisibility(View.INVISIBLE);
                mThumbController.hide();
            }

            // With no overlay open and the mode button shown, the counter is lowered once more.
            if (mCatalog.isVisible() == false && mSelector.isVisible() == false
                    && ErrorDialog.isVisible() == false
                    && findViewById(R.id.mode_btn).getVisibility() == View.VISIBLE) {
                showAllControl();
            }
            // SmartView is paused only if its posted resume step ran; otherwise that pending step
            // is cancelled.
            if (mSmartViewResumed) {
                mSmartView.onPause();
            } else {
                mHandler.removeCallbacks(mSmartViewResumer);
            }
        }
        super.onPause();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onStart() {
        super.onStart();
        if (mActivity != null) {
            Util.setStateGav2(true);
            // From KitKat on, the status and navigation bars are made translucent through window
            // flags; older versions use the wrapper's hide-navigation and translucent settings.
            // Both paths set low profile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mSysUiWrapper.setTranslucentBackgroundOpacity(PixelFormat.TRANSPARENT);
                mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
                mSysUiWrapper.apply();

                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().setAttributes(params);
            } else {
                mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true)
                        .setTranslucentBackground(true)
                        .setTranslucentBackgroundOpacity(PixelFormat.TRANSPARENT);
                mSysUiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
                mSysUiWrapper.apply();
            }
        }
    }

    @Override
    public void onStop() {
        if (mActivity != null) {
            Util.setStateGav2(false);
        }
        super.onStop();
    }

    /**
     * Touches on the activity are forwarded to the renderer when it exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDrawer.mRender != null) {
            mDrawer.mRender.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing for an index with no theme item. Otherwise it updates the menu icon, points the
     * renderer at the theme's path and package, reloads it, and saves the theme id under
     * CurrentTheme.
     */
    private void changeTheme(int buttonIdx, boolean bSendEvent) {
        // get item.
        ThemeSelector.ThemeItem theme = mSelector.getThemeItem(buttonIdx);

        if (theme != null) {
            // update menu.bt drawable.
            mMenuBtn.setImageDrawable(theme.icon);

            // set JSON and composite file path.
            mDrawer.mRender.setPath(theme.path, theme.pkg);
            mDrawer.mRender.reload();

            // decorate parameters;
            Util.setState(PARAM_CURRENT_THEME, theme.id);
        }
    }

    /**
     * Capture proceeds only when the health check returns false and at least 60 * 1024 * 1024 =
     * 62,914,560 bytes are free; with less free space, an out-of-memory dialog is shown. Only a
     * KmyContentDrawer can take pictures.
     */
    private void takePicture() {
        if (Util.checkHealthOfExternalStorage() == false) {
            long freeSpace = Util.getFreeSpaceOfExternalStorage();
            if (freeSpace < 60L * 1024L * 1024L) {
                // error: no memory space.
                new ErrorDialog(this, R.string.error_memory_full_title,
                        R.string.error_memory_full_text, 0);
            } else {
                // take a picture and save it if it is a KmyContentDrawer.
                ContentDrawer drawer = mSmartView.getContentDrawer();
                if (drawer instanceof KmyContentDrawer) {
                    boolean captured = ((KmyContentDrawer)drawer).takePicture(Util.getPictPath(),
                            Util.genPictFileName(), mShutterCallback, mPictureTakenListener);
                    // A false result from the drawer hides the controls and mode button and shows
                    // the shutter spinner; the picture-taken listener reverses this.
                    if (captured == false) {

                        hideAllControl();
                        hideModeButton();
                        Util.checkAndLockUI();
                        showShutterProgress();
                    }
                } else {
                    Util.debugLog(TAG, "not supported at this ContentDrawer");
                }
            }
        }
    }

    /**
     * Like takePicture, but calls the drawer's capture method, with no storage checks and no
     * capture UI.
     */
    private void captureScreen() {
        ContentDrawer drawer = mSmartView.getContentDrawer();
        if (drawer instanceof KmyContentDrawer) {
            ((KmyContentDrawer)drawer).capture(Util.getPictPath(), Util.genPictFileName(),
                    mShutterCallback, mPictureTakenListener);
        } else {
            Util.debugLog(TAG, "not supported at this ContentDrawer");
        }
    }

    /**
     * Returns true only when this call started a recording. Stopping restores the controls and
     * stop button state directly, without going through the mAllHide counter.
     */
    public boolean startOrStopRecording() {
        boolean recording = false;
        Util.checkAndLockUI();

        if (mRecorder != null) {
            mRecSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
            mRecorder.stopEncode();
            mRecorder = null;
            KmyRender.setVideoMode(false);
            findViewById(R.id.menu_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.reset_container).setVisibility(View.VISIBLE);
            findViewById(R.id.cam_switch).setVisibility(View.VISIBLE);
            findViewById(R.id.show_guide).setVisibility(View.VISIBLE);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            findViewById(R.id.mode_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.capture_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.record_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.cap_btn_bg).setVisibility(View.VISIBLE);
            findViewById(R.id.record_stop_btn).setVisibility(View.INVISIBLE);
            stopRecordTimeUI();
            ((ImageView)findViewById(R.id.record_btn)).setImageDrawable(getResources().getDrawable(
                    R.drawable.video_record));

        } else {
            // Starting uses the same storage health check and 60 MiB free-space limit as
            // takePicture.
            if (Util.checkHealthOfExternalStorage() == false) {
                long freeSpace = Util.getFreeSpaceOfExternalStorage();
                if (freeSpace < 60L * 1024L * 1024L) {
                    // error: no memory space.
                    new ErrorDialog(this, R.string.error_memory_full_title,
                            R.string.error_memory_full_text, 0);
                } else {
                    mRecSound.play(MediaActionSound.START_VIDEO_RECORDING);
                    mRecorder = new MovieRecorder();
                    // The thread keeps its own reference, so it still holds the recorder after a
                    // stop clears mRecorder.
                    final MovieRecorder recorder = mRecorder;
                    KmyRender.setVideoMode(true);
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File dirEntry = new File(Util.getMoviePath());
                            // Nothing is encoded unless the movie directory exists or can be
                            // created.
                            if (dirEntry.exists() || dirEntry.mkdirs()) {
                                final String path = Util.getMoviePath() + File.separator
                                        + Util.genMovieFileName();

                                recorder.encodeCameraToMpeg(path, 30, 5,
                                        mCurrentOrientation);
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Back on the UI thread: a missing output file brings the
                                        // thumbnail back, and an existing one is scanned into the
                                        // media store.
                                        File p = new File(path);
                                        if (!p.exists()) {
                                            // no file
                                            findViewById(R.id.thumbnail_container).setVisibility(
                                                    View.VISIBLE);
                                        } else {
                                            // show
                                            mThumbController.hide();
                                            Util.scanFile(path);
                                            Util.debugLog(TAG, "Picture stored: " + path);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    th.start();

                    // hide all controls
                    findViewById(R.id.menu_btn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.reset_container).setVisibility(View.INVISIBLE);
                    findViewById(R.id.cam_switch).setVisibility(View.INVISIBLE);
                    findViewById(R.id.show_guide).setVisibility(View.INVISIBLE);
                    findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                    findViewById(R.id.mode_btn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.thumbnail_container).setVisibility(View.INVISIBLE);
                    findViewById(R.id.capture_btn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.record_btn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.cap_btn_bg).setVisibility(View.INVISIBLE);
                    findViewById(R.id.record_stop_btn).setVisibility(View.VISIBLE);
                    startRecordTimeUI();
                    ((ImageView)findViewById(R.id.record_btn)).setImageDrawable(getResources()
                            .getDrawable(R.drawable.video_record_stop));
                    // Set only on the path that actually started the encoder thread.
                    recording = true;
                }
            }
        }
        return recording;
    }

    /**
     * Updates the timer text from the recorder's elapsed value, read as seconds, and reposts
     * itself every 100 ms until mRecorder is null. For example, 125 shows "REC 02:05", and 3725
     * shows "REC 01:02:05".
     */
    private void startRecordTimeUI() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mRecorder != null) {
                    if (mRecordTimecontainer.getVisibility() == View.INVISIBLE) {
                        mRecordTimecontainer.setVisibility(View.VISIBLE);
                    }
                    int elapsedTime = mRecorder.getElapsed();
                    TextView tv = (TextView)mRecordTimecontainer.findViewById(R.id.time_text);
                    int hours, minutes, seconds;
                    hours = elapsedTime / 3600;
                    minutes = elapsedTime / 60 % 60;
                    seconds = elapsedTime % 60;
                    if (hours > 0)
                        tv.setText(String.format("REC %02d:%02d:%02d", hours, minutes, seconds));
                    else
                        tv.setText(String.format("REC %02d:%02d", minutes, seconds));
                    mHandler.postDelayed(this, 100);
                }
            }
        });
    }

    /**
     * Hides the timer text; the update loop stops by itself once mRecorder is null.
     */
    private void stopRecordTimeUI() {
        mRecordTimecontainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns null when onCreate finished early because the camera was disabled.
     */
    public SmartView getSmartView() {
        return mSmartView;
    }

    public void fetchTheme() {
    }

}
