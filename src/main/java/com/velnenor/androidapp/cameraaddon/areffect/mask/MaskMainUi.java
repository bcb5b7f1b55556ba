/*
 * Drives the mask feature's screen. initialize configures the effect framework and creates the
 * Handler used for later posts, the launch methods start MaskEditorActivity for a result, and
 * onActivityResult turns the editor's extras into a new mask on MaskController. A guide text
 * appears after SHOW_GUIDE_TEXT_MS unless a face has been reported first. initialize and
 * setMaskController must run before clearPreviewStatus, the guide text timer methods or
 * onClosePreviewScreen, which use mHandler and mMaskController without null checks.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.velnenor.androidapp.cameraaddon.areffect.MainUi;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.areffect.ArEffectClient;

/**
 * This Ui is that main ui of Mask feature.
 */
public class MaskMainUi {
    private static final int SHOW_GUIDE_TEXT_MS = 3000;

    private Handler mHandler;
    private MaskController mMaskController;
    private Runnable mShowGuideTextRunnable;
    /**
     * Nothing here sets this back to false, so after setFaceDetect neither scheduling nor removal
     * of the guide timer happens.
     */
    private boolean mFirstDetected;

    public void initialize() {
        Util.changeFrameworkParameters(ArEffectClient.InitMode.HFG, null, 1, 1);
        // A Handler built without arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one, and posted work runs on that thread.
        mHandler = new Handler();
    }

    public void setMaskController(MaskController maskController) {
        mMaskController = maskController;
    }

    public void launchMaskEditorActivityFromTakePicture(Activity activity, int orientation, String filepath) {
        launchMaskEditor(activity, orientation, MaskEditorActivity.EXTRA_VALUE_TAKE_PICTURE, filepath);
    }

    public void launchMaskEditorActivityFromPickPicture(Activity activity, int orientation) {
        launchMaskEditor(activity, orientation, MaskEditorActivity.EXTRA_VALUE_PICK_PICTURE, null);
    }

    /**
     * A missing width or height extra falls back to 0, and a missing picture-select value falls
     * back to -1. Any result code other than RESULT_OK adds no mask.
     */
    public static void onActivityResult(int resultCode, Intent data, MaskController maskController) {
        if (resultCode == Activity.RESULT_OK) {
            maskController.addMask("tmpMaskImage"
                    , data.getIntExtra("extra_key_mask_editor_image_width", 0)
                    , data.getIntExtra("extra_key_mask_editor_image_height", 0)
                    , data.getFloatArrayExtra("extra_key_mask_editor_face_point")
                    , data.getIntExtra("extra_key_mask_editor_picture_select", -1));
        }
    }

    public void clearPreviewStatus() {
        // The reset is posted rather than run directly, so it happens on the Handler's thread
        // instead of the caller's.
        mHandler.post(() -> {
            mMaskController.clearDragDistance();
            mMaskController.clearScale();
        });
    }

    public boolean onClosePreviewScreen() {
        return mMaskController.onClosePreviewScreen();
    }

    public String getRenderMaskName() {
        if (mMaskController != null) {
            return mMaskController .getRenderMaskName();
        }
        return "";
    }
    /**
     * Set the timer to display the guide text.
     */
    public void setShowGuideTextTimer(MainUi ui) {
        if (!mFirstDetected) {
            mShowGuideTextRunnable = () -> {
                // The check at fire time keeps the guide text from being added twice if it is
                // already showing.
                if (!ui.isShowMaskGuideText()) {
                    ui.addMaskGuideText();
                }
            };
            mHandler.postDelayed(mShowGuideTextRunnable, SHOW_GUIDE_TEXT_MS);
        }
    }

    /**
     * Remove the timer to display the guide text.
     */
    public void removeShowGuideTextTimer() {
        if (!mFirstDetected && mShowGuideTextRunnable != null) {
            mHandler.removeCallbacks(mShowGuideTextRunnable);
        }
    }

    /**
     * Hide the guide text.
     */
    public void hideGuideText(MainUi ui) {
        if (ui.isShowMaskGuideText()) {
            ui.removeMaskGuideText();
        }
    }

    /**
     * Marks that a face has been detected.
     */
    public void setFaceDetect() {
        mFirstDetected = true;
    }

    private void launchMaskEditor(Activity activity, int orientation, int pictureSelect, String filepath) {
        Intent intent = new Intent(activity.getApplicationContext(), MaskEditorActivity.class);
        intent.putExtra("extra_key_mask_editor_picture_select", pictureSelect);
        intent.putExtra("extra_key_mask_editor_filepath", filepath);
        intent.putExtra("extra_key_mask_editor_orientation", orientation);
        // Picking a picture passes a null filepath, and request code 1 marks this launch in the
        // activity's result callback.
        activity.startActivityForResult(intent, 1);
    }

}
