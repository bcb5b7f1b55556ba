package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

import com.draratro.smartar.devapp.ContentDrawer;
import com.draratro.smartar.devapp.InitMode;
import com.draratro.smartar.devapp.SmartView;
import com.drararel.kmy.KmyContentDrawer;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.Installation;
import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskController;
import com.velnenor.androidapp.cameraaddon.areffect.permission.PermissionActivity;
import com.velnenor.areffect.ArEffectBase;
import com.velnenor.areffect.ArEffectClient;

/**
 * The AR Effect camera: hosts the GL view through {@link SmartView}, draws the themes with
 * {@link KmyContentDrawer} and binds the AR core with an {@link ArEffectClient}. The core then
 * creates the standard UI ({@link MainUi}) on this activity.
 */
public class AREffectApp extends PermissionActivity {
    private static final int REQUEST_MASK_EDITOR = 1;
    private static final int REQUEST_SCAN_PICTURE = 2;

    private final Handler mHandler = new Handler();
    private SmartView mSmartView;
    private KmyContentDrawer mDrawer;
    private final MaskController mMaskController = new MaskController();
    /** Masks are drawn only while a mask theme is shown. */
    private boolean mMaskTheme;

    /**
     * Posted from onResume, so SmartView.onResume runs only after the activity's own onResume has
     * completed. onPause removes it if it has not run yet.
     */
    final Runnable mSmartViewResumer = new Runnable() {
        @Override
        public void run() {
            try {
                mSmartView.onResume();
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(AREffectApp.this, R.string.error_camera_text, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The installation's UUID signs every request to the messaging server (the push token's
        // registration among them); a restore from the backup gets the time until the core is up.
        Installation.generateUuid(this);
        setContentView(R.layout.main);

        mDrawer = new KmyContentDrawer(this, getAssets(), true);
        mSmartView = new SmartView(this, InitMode.HFG);
        mMaskController.initialize(this);
        mMaskController.createGestureDetector(this);
        // The masks are drawn over the theme on the GL thread.
        mSmartView.setContentDrawer(new ContentDrawer() {
            @Override
            public void onRenderStart(RenderStartEvent event) {
                mDrawer.onRenderStart(event);
                mMaskController.setScreenSize(0, 0, event.mSurfaceWidth, event.mSurfaceHeight);
            }

            @Override
            public void onDrawFrame(DrawFrameEvent event) {
                mDrawer.onDrawFrame(event);
                mMaskController.render();
            }

            @Override
            public void onRenderStop(RenderStopEvent event) {
                mDrawer.onRenderStop(event);
                mMaskController.release();
            }
        });
        // Must be set before the GL surface is created.
        mSmartView.setClient(ArEffectClient.create(createInitParam()));
    }

    /**
     * The parameters the core reads: this activity, the mode, and the callbacks that hand the
     * core's events, capture and recording frames to the drawer.
     */
    ArEffectClient.InitParam createInitParam() {
        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mActivity = this;
        param.mInitMode = ArEffectClient.InitMode.HFG;
        param.mRequestedFeatures = ArEffectBase.FEATURE_IMAGE_EDIT;
        param.mEventListener = event -> {
            switch (event.mType) {
                case PAUSE:
                    mDrawer.onPauseViewfinder();
                    break;
                case RESUME:
                    mDrawer.onResumeViewfinder();
                    break;
                case CAMERA_CHANGED:
                    mDrawer.onChangedCamera();
                    break;
                default:
                    break;
            }
        };
        param.mErrorListener = errorCode -> runOnUiThread(() -> {
            Toast.makeText(this, R.string.error_camera_text, Toast.LENGTH_LONG).show();
            finish();
        });
        param.mCaptureCallback = new ArEffectClient.CaptureCallback() {
            @Override
            public void onPrepareFrame(int width, int height) {
                mDrawer.onPicturePrepareFrame(width, height);
            }

            @Override
            public void onDrawFrame() {
                mDrawer.onPictureDrawFrame();
                mMaskController.render();
            }

            @Override
            public void onDrawFinished() {
                mDrawer.onPictureDrawFinished();
            }
        };
        param.mVideoRecordingCallback = new ArEffectClient.VideoRecordingCallback() {
            @Override
            public int onStartVideoRecording() {
                mDrawer.onStartVideoRecording();
                // The frame is recorded from the default render target.
                return 0;
            }

            @Override
            public void onEndVideoRecording() {
                mDrawer.onEndVideoRecording();
            }
        };
        return param;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMaskController.resume();
        if (mMaskTheme) {
            mMaskController.startRender();
        }
        mHandler.post(mSmartViewResumer);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mSmartViewResumer);
        mSmartView.onPause();
        mMaskController.stopRender();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSmartView.onDestroy();
        mMaskController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handed on after onResume, whose reload of the masks would list a mask added before it
        // twice.
        mHandler.post(() -> {
            MainUi mainUi = MainUi.getSelf();
            // The mask and scan sides read the result code.
            if (mainUi != null && requestCode == REQUEST_MASK_EDITOR) {
                mainUi.onActivityResultForMaskEditor(resultCode, data, mMaskController);
            } else if (mainUi != null && requestCode == REQUEST_SCAN_PICTURE) {
                mainUi.onActivityResultForScan(this, resultCode, data);
            }
        });
    }

    /**
     * Touches that no view takes go to a touched mask, else to the AR scene.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mMaskController.onTouchEvent(event)) {
            mDrawer.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void setRenderThrough(boolean renderThrough) {
        mDrawer.setRenderThrough(renderThrough);
    }

    void changeTheme(ThemeSelector.ThemeItem item) {
        // The next theme is drawn again (the tutorial's end left rendering passed through).
        mDrawer.setRenderThrough(false);
        mDrawer.setPath(item.path, item.pkg);
        // MainUi has created its mask UI for a mask theme just before this.
        mMaskTheme = item.flag == ThemeSelector.TYPE_NOKMY_PREINSTALLED_THEME;
        MainUi mainUi = MainUi.getSelf();
        if (mMaskTheme && mainUi != null) {
            mainUi.setMaskController(mMaskController);
            mMaskController.startRender();
        } else {
            mMaskController.stopRender();
        }
    }

    /**
     * Applies the current theme again: the scene is reset or reloaded.
     */
    void resetTheme(ThemeSelector.ThemeItem item) {
        changeTheme(item);
    }

    public void reloadPackageSet() {
        mDrawer.loadDownloadPackage(this, getAssets());
    }
}
