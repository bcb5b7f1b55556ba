package com.velnenor.androidapp.cameraaddon.areffect.mask;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.velnenor.androidapp.cameraaddon.areffect.AREffectUiFragment;
import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog;
import com.velnenor.androidapp.cameraaddon.areffect.MainUi;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.areffect.StandardUiApi;

/**
 * MaskController class performs the following processing
 * 1. Management of classes related to Mask processing
 * 2. Relay of touch events to Mask related classes
 * 3. Request key event to Mask related class
 *
 */
public class MaskController implements MaskSelectorViewModel.Listener {

    // Used to manage mask data
    private MaskManager mMaskManager;

    // Used to rendering
    private MaskRenderer mRenderer;

    // Used to face touch detection
    private FaceManager mFaceManager;

    // Used to make motion event for MaskSelectorView
    private MaskSelectorViewModel mMaskSelectorViewModel;

    // Check if the application is in render state
    private boolean mIsRender;

    // Check if rendering is skipped during still image mode
    private boolean mSkipRenderer;

    // Used face event.
    private GestureDetector mGestureDetector;

    // Used to detect scale gestures
    private ScaleGestureDetector mScaleGestureDetector;

    // Used to judge whether a scale gesture is in progress
    private boolean isScaled = false;



    /**
     * Initialize
     * Called at OnCreate
     */
    public void initialize(Context context) {
        // Create instance
        mMaskManager = new MaskManager(context);
        mRenderer = new MaskRenderer();
        mFaceManager = new FaceManager();
        // The view model keeps references to both managers and to this listener, so they must be
        // created before it.
        mMaskSelectorViewModel = new MaskSelectorViewModel(mMaskManager, mFaceManager, this);
    }

    /**
     * Face state from before the pause is cleared here; render() fills it again from the next
     * detection result.
     */
    public void resume() {
        mMaskSelectorViewModel.initialize();
        mFaceManager.clear();
    }

    /**
     * Rendering process.
     * We don't perform rendering processing when the application skips the rendering process.
     */
    public void render() {
        // Between stopRender() and the next startRender() nothing at all happens here. In photo
        // mode the face result is still fetched and the face points recalculated; only drawing is
        // skipped.
        if (mIsRender) {
            // Get detected information
            mFaceManager.getFaceResult(mMaskSelectorViewModel);

            // Calculate point to use for render
            mFaceManager.calcFacePoint();

            // With no API available nothing is drawn, although the face data above was already
            // updated.
            StandardUiApi api = AREffectUiFragment.getApi();
            if (null != api) {
                boolean isFront = api.getCameraId() == 1;
                // Render only when a face is detected and rendering is not skipped in still image mode
                if (mFaceManager.getFaceNumber() > 0 && !mSkipRenderer) {
                    // Get rendering data
                    FaceManager.FaceRenderData[] renderData = mFaceManager.getFaceRenderData();
                    // Rendering is also skipped when the face manager has no render data despite a
                    // positive face count.
                    if (renderData != null) {
                        // Execute rendering process
                        mRenderer.render(renderData, isFront);
                    }
                }
            }
        }
    }

    /**
     * Call at release.
     * Release OpenGl ES resource.
     */
    public void release() {
        // Frees only the renderer's resources; mask data stays loaded until destroy().
        mRenderer.release();
    }

    /**
     * Release resource.
     * Call at onDestroy
     */
    public void destroy() {
        mMaskManager.release();
    }

    /**
     * Setup rendering mode.
     * Perform preparation required at rendering time.
     * Called at onResume
     */
    public void startRender() {
        // Skip this operation already in rendering mode
        if (mIsRender) {
            // Guard so a repeated start does not reload masks or attach the selector a second
            // time.
            return;
        }
        mIsRender = true;

        // Clear old information
        mMaskSelectorViewModel.clear();

        // Initialize data
        mMaskManager.load();

        // Get instance of MaskSelector
        MaskSelector maskSelector = MaskSelector.getInstance();
        // With no selector instance the view model runs without one, and a double tap does not
        // show one either.
        if (maskSelector != null) {
            // Register mask selector to MaskSelectorViewModel
            mMaskSelectorViewModel.attachSelector(maskSelector);
        }
    }

    /**
     * Stop rendering mode
     * Called at onPause
     */
    public void stopRender() {
        // Skip cleanup processing by leaving the rendering mode
        mIsRender = false;

        // Unregister selector
        mMaskSelectorViewModel.detachSelector();
    }

    /**
     * Process touch events
     * Other processing is arranged and the results are received to make final judgement.
     * @param event
     * @return true if the face is touched
     */
    public boolean onTouchEvent (MotionEvent event) {
        // Touches are ignored while not rendering, but the return value still reports the current
        // touched-face state. The scale detector runs first so isScaled is already set when
        // onScroll checks it. The face touch status is updated before the gesture detector reads
        // it.
        if (mIsRender) {
            // Pass event
            mScaleGestureDetector.onTouchEvent(event);

            // check touched face
            changeTouchedFaceStatus(event);

            // Perform gesture processing right after the face check process
            mGestureDetector.onTouchEvent(event);
        }

        // Check if face is touched
        return mFaceManager.hasTouchedFace();
    }

    /**
     * Pass preview position and size decided at OnResume and use it
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void setScreenSize(int x, int y, int width, int height) {
        mFaceManager.setScreenSize(x, y, width, height);
    }

    /**
     * Generate GestureDetector instance.
     * Call at OnCreate.
     * @param context
     */
    public void createGestureDetector(Context context){
        // Registering the same listener for double taps enables onSingleTapConfirmed. A single tap
        // is then confirmed only when no second tap follows.
        MaskOnGestureListener faceGesture = new MaskOnGestureListener();
        mGestureDetector = new GestureDetector(context, faceGesture);
        mGestureDetector.setOnDoubleTapListener(faceGesture);

        // Both detectors must exist before the first touch in render mode; onTouchEvent does not
        // check them for null.
        MaskOnScaleGestureListner listener = new MaskOnScaleGestureListner();
        mScaleGestureDetector = new ScaleGestureDetector(context, listener);
    }

    /**
     * reference MaskManger, add face mask
     * @param path
     * @param width
     * @param height
     * @param partPoint2Ds
     * @param maskCategory
     */
    void addMask(String path, int width, int height, float[] partPoint2Ds, int maskCategory) {
        mMaskManager.addStillMask(path, width, height, partPoint2Ds, maskCategory);
    }

    /**
     * Perform processing required to return from still image compositing state to original rendering state.
     */
    void clearDragDistance() {
        // Initialize face drag distance
        mFaceManager.clearDragDistance();
    }

    /**
     * Perform processing required to return from still image compositing state to original rendering state.
     */
    void clearScale(){
        // Initialize face scale
        mFaceManager.clearScale();
    }

    /**
     * Called when a key pressed
     * Properly developed aside from key event because not returning the above in case the key event was processed.
     * @return true if processed
     */
    boolean onClosePreviewScreen() {
        boolean ret = false;
        // Check if the touch status of a face has been cancelled during edit mode to
        // process because the event can not be received when returning to the preview screen after confirming the contents.
        boolean isTouched = mFaceManager.hasTouchedFace();
        // Returns true only when a touched face was actually cleared, so the caller can treat the
        // key as consumed.
        if (isTouched) {
            // Return to the original status by canceling the touch status of a face
            mFaceManager.clearTouchedStatus();

            ret = true;
        }
        return ret;
    }

    /**
     * Get mask name used for rendering process
     * @return mask name
     */
    String getRenderMaskName() {
        return mFaceManager.getRenderMaskName();
    }



    //////////////////////////////////
    //
    // MaskSelectorViewModel.Listener definition
    //
    //////////////////////////////////
    @Override
    public void onStillMaskSelected(int faceId, StillMask stillMask) {
        mFaceManager.updateMask(faceId, stillMask);
    }

    @Override
    public void onStillMaskLongSelected(final StillMask stillMask) {
        Context context = Util.getCoreContext();
        MainUi mainUi = MainUi.getSelf();
        if (context != null && mainUi != null) {
            // For an undeletable mask a long press is ignored and no dialog appears.
            if(!stillMask.isUnDeletable()) {
                ArEffectDialog.showNormal(mainUi.getDialogParent(), ArEffectDialog.EMPTY_RES_ID,
                        R.string.label_ar_mask_hint_confirm_deleting_mask_text,
                        new ArEffectDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose() {
                            }

                            @Override
                            public void onAccept() {
                                // The mask is deleted only on accept; every other way of closing
                                // leaves it in place.
                                mMaskSelectorViewModel.deleteStillMask(stillMask.getMaskId());
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onReject() {
                            }

                            @Override
                            public void onSkip() {
                            }
                        }, android.R.string.ok, android.R.string.cancel);
            }
        }
    }

    @Override
    public void onEnterPhotoMode() {
        // Face tracking continues in render() while drawing is suppressed.
        mSkipRenderer = true;
    }

    @Override
    public void onExitPhotoMode() {
        mSkipRenderer = false;
    }

    @Override
    public void onReachLimitStillMaskCount() {
        Context context = Util.getCoreContext();
        MainUi mainUi = MainUi.getSelf();
        if (context != null && mainUi != null) {
            ArEffectDialog.showNormal(mainUi.getDialogParent(), ArEffectDialog.EMPTY_RES_ID,
                    R.string.label_ar_mask_hint_delete_mask_text);
        }
    }



    //////////////////////////////////
    //
    // Gesture listener definition
    //
    //////////////////////////////////
    class MaskOnScaleGestureListner extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Set on every scale step, even outside post edit, so that onScroll drags are
            // suppressed while pinching.
            isScaled = true;
            MainUi ui = MainUi.getSelf();
            if (ui != null && ui.isShowPostEdit()) {
                mFaceManager.updateScaleFactor(detector.getScaleFactor());
            }
            // Returning false makes the detector keep accumulating, so getScaleFactor stays
            // relative to the gesture start. For example, fingers moving from 100 px apart to 150
            // px apart give 1.5, not the last step's ratio.
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaled = false;
            MainUi ui = MainUi.getSelf();
            if (ui != null && ui.isShowPostEdit()) {
                // The final cumulative factor of the gesture is committed as the new base scale.
                mFaceManager.updateBaseScaleFactor(detector.getScaleFactor());
            }
        }
    }

    class MaskOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            MainUi ui = MainUi.getSelf();
            // Tapping a face is handled only outside post edit, and only while the move item is
            // selected.
            if (ui != null && !ui.isShowPostEdit()
                    && ui.isSelectedActionPaletteMoveItem()) {
                // Get touched face
                FaceManager.FaceIdData touchedMaskData = mFaceManager.getTouchedMaskIdData(
                        (int) e.getX(),
                        (int) e.getY());
                if (touchedMaskData != null) {

                    // Update Mask by get next holding mask data. (loop)

                    StillMask stillMask = mMaskSelectorViewModel.getNextStillMask(touchedMaskData.maskId);
                    mFaceManager.updateMask(touchedMaskData.id, stillMask);
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            MainUi ui = MainUi.getSelf();
            if (ui != null && !ui.isShowPostEdit()
                    && ui.isSelectedActionPaletteMoveItem()) {
                // Get touched face
                FaceManager.FaceIdData touchedMaskData = mFaceManager.getTouchedMaskIdData((int) e.getX(), (int) e.getY());
                // Returns false only when no face was hit; in all other cases the double tap
                // counts as handled.
                if (touchedMaskData == null) {
                    return false;
                }
                // Show Selector for mask
                MaskSelector maskSelector = MaskSelector.getInstance();
                if (maskSelector != null) {
                    maskSelector.show(touchedMaskData.id, touchedMaskData.maskId);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            MainUi ui = MainUi.getSelf();
            if (ui != null && ui.isShowPostEdit()) {
                if (!isScaled) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // the signs are flipped. A finger moving 10 px right gives distanceX -10,
                    // which is passed on as +10.
                    mFaceManager.updateDragDistance(distanceX * -1, distanceY * -1);
                }
            }

            return false;
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP change the status. Second-finger, move and cancel actions
     * leave it unchanged.
     */
    private void changeTouchedFaceStatus(MotionEvent touchEvent) {
        // Perform the touch event processing only in edit mode
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null && mainUi.isShowPostEdit()) {
            final int action = touchEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mFaceManager.setTouchStatus((int) touchEvent.getX(), (int) touchEvent.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mFaceManager.clearTouchedStatus();
                    break;
                default:
                    break;
            }
        }
    }

}
