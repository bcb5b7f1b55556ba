/*
 * Runs a step-by-step tutorial overlay on a camera AR view. One popup is inflated in the
 * constructor and reused, and showTutorial switches which hints, images, blinking buttons and
 * sensor listeners are active for a given step code. Steps advance through
 * KmyTutorial.gotoTutorial, which is called from button clicks, from gravity or accelerometer
 * callbacks that follow how the device is tilted, and from polling KmyDetector's recognition
 * state. The step code in mTutorialType is shared state read by the click listeners, setStepText,
 * lost and close. close fades the layout out after an optional delay and removes the popup, and
 * term unregisters sensors and cancels pending handler work.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drararel.kmy.KmyDetector;
import com.drararel.kmy.KmyRender;
import com.drararel.kmy.KmyTutorial;
import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;
import com.velnenor.areffect.StandardUiApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single popup view tree for its whole lifetime. Every step reuses the same views and only
 * changes their text, visibility and animations, so each step's setup has to undo what earlier
 * steps left visible; allHide exists for that.
 */
public class Tutorial {
    /**
     * Negative step codes are handled by showTutorial and setStepText. The sensor callbacks, the
     * handler runnables and the button listeners in this class never pass a negative code to
     * KmyTutorial.gotoTutorial.
     */
    public static final int TUTORIAL_LOADING = -7;
    public static final int TUTORIAL_WELCOME = -6;

    public static final int TUTORIAL_HIDE = -1;
    public static final int TUTORIAL_LETS_LEARN = -2;
    private static final int TUTORIAL_FACE_MSG = -3;
    private static final int TUTORIAL_3DOBJ_MSG = -4;
    private static final int TUTORIAL_WELCOME2 = -5;
    /**
     * Posted by the orientation listener once the device has been held level for
     * TIME_FOR_KEEP_ORIENTATION ms. It drops all sensor listeners before moving to the detection
     * step, so the orientation callbacks stop driving the dots. It is cancelled again if the tilt
     * leaves the level band first, and term also removes it.
     */
    private final Runnable mUnregistSensorStep = () -> {
        setSensorListener(null);
        KmyTutorial.gotoTutorial(TUTORIAL_DETECTION);
    };
    private final ResetContainer mResetContainer;
    private final FrameLayout mResetBtn;
    /*package*/ boolean mClosing;
    /*package*/ FrameLayout mParent;
    /**
     * Current step code. showTutorial sets it, and the button listeners, setStepText, lost and
     * close branch on it.
     */
    private int mTutorialType;
    /**
     * Records that surface tracking was reported lost. During the detection step it is only
     * stored, and showTutorial replays it as lost(true) when the click or drag step starts.
     */
    private boolean mLost = false;
    /**
     * Polls the recognition state every 100 ms on mHandler until a face count appears, then
     * advances to the face-click step. showTutorial starts it for the face-detection step, and
     * term removes any pending repost.
     */
    private final Runnable mCheckFaceDetection = new Runnable() {
        @Override
        public void run() {
            int stateBits = KmyDetector.getRecognitionState();
            // The face count is taken from the bits above the low eight. For example, a state of
            // 0x201 shifted right by 8 gives 2, so the step advances.
            int faces = stateBits >> 8;
            if (faces > 0) {
                KmyTutorial.gotoTutorial(TUTORIAL_FACE_CLICK);
            } else {
                // Reposts itself, so polling goes on until a face is seen or term removes the
                // callback.
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Builds the popup and caches its views, then sizes the two text views and the main layout
     * from the screen size. It also creates the circle colour animator and wires the theme, reset
     * and camera buttons. If Util.getScreenSize returns null, all size adjustments are skipped and
     * the layout keeps its XML sizes.
     */
    public Tutorial(Context context) {
        mContext = context;
        mPopup = createPopup();
        Point screenSize = Util.getScreenSize();
        if (screenSize != null) {
            // Text width is the smaller of a 16:9 slice of the screen width and the screen height,
            // less a margin on each side. For 1920x1080 with a 24 px margin, min(1080, 1080) − 48
            // gives 1032. The product screenSize.x * 9 is computed in int before the division.
            int width = Math.min(screenSize.x * 9 / 16, screenSize.y);
            width -= (mContext.getResources().getDimensionPixelSize(
                    R.dimen.tutorial_lower_text_margin) * 2);

            TextView tv = (TextView) mPopup.findViewById(R.id.tutorial_lower_text_v);
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tv.getLayoutParams();
            params.width = width;
            // The negative margin equals a third of the computed width; with 1032 it is −344. The
            // upper text below gets the same shift on its left side.
            params.rightMargin = -width / 3;
            tv.setLayoutParams(params);

            tv = (TextView) mPopup.findViewById(R.id.tutorial_upper_text_v);
            params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            params.width = width;
            params.leftMargin = -width / 3;
            tv.setLayoutParams(params);

        }
        mLayout = (ViewGroup) mPopup.findViewById(R.id.tutorial_layout);

        if (screenSize != null) {
            // Only wide screens change the layout. A 2400x1080 screen gives a ratio of about 2.22,
            // so it gets the default icon left margin and a width of 2400 minus twice that margin.
            // Below a ratio of 2 the XML layout parameters stay untouched.
            float ratio = (float) screenSize.x / screenSize.y;
            if (ratio >= 2f) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mLayout.getLayoutParams();
                lp.leftMargin = mContext.getResources().getDimensionPixelSize(
                        R.dimen.icon_left_default_size);
                if (ratio >= 2.3333333f) {
                    // At or above this ratio the width is capped to a 16:9 box of the screen
                    // height; a 1080-pixel height gives 1920.
                    lp.width = (int) ((screenSize.y * 16f) / 9f);
                } else {
                    lp.width = screenSize.x - (lp.leftMargin * 2);
                }
                mLayout.setLayoutParams(lp);
            }
        }

        // The popup's generic menu button stays hidden for the whole tutorial; the theme step uses
        // the separate tut_theme_btn instead.
        mPopup.findViewById(R.id.menu_btn).setVisibility(View.INVISIBLE);

        // Kept so setSensorListener and the detection listener can register and unregister against
        // the same gravity-or-accelerometer sensor.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Fades the centre circle's colour filter from the circle colour to the alignment colour.
        // It runs over the same 1000 ms that the device must be held level. The orientation
        // listener starts and cancels it.
        mCircleAnimator = ObjectAnimator.ofObject(
                (ImageView) mLayout.findViewById(R.id.tutorial_center_circle_image),
                "colorFilter",
                new ArgbEvaluator(),
                ResourceUtil.getColor(mContext, R.color.tutorial_circle_valid_color),
                ResourceUtil.getColor(mContext, R.color.tutorial_align_valid_color)
        );
        mCircleAnimator.setDuration(TIME_FOR_KEEP_ORIENTATION);

        mMenuBtn = (ImageView) mPopup.findViewById(R.id.tut_theme_btn);
        // Theme button. In the theme step it opens the theme selector in tutorial mode. Any other
        // step stores TutorialCompleted = 1, returns from the tutorial and opens the normal
        // selector.
        mMenuBtn.setOnClickListener(v -> {
            // A true result from Util.checkAndLockUI makes the click a no-op, which drops taps
            // while the UI is locked.
            if (Util.checkAndLockUI()) {
                return;
            }
            MainUi mainui = MainUi.getSelf();
            // While MainUi shows a popup, the click is ignored before any view is hidden. This
            // leaves the button and its blink in place for a later tap.
            if (mainui != null && mainui.isShowPopup()) {
                return;
            }
            mMenuBtn.setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
            stopBlink(mPopup.findViewById(R.id.tut_theme_btn_light));
            if (mainui == null) {
                return;
            }
            // mTutorialType is read at click time, not when the listener is created, so the same
            // listener serves every step.
            if (mTutorialType == Tutorial.TUTORIAL_THEME) {
                mainui.showThemeSelector(ThemeSelector.Mode.TUTORIAL);
            } else {
                // Marks the tutorial as finished in persistent state before leaving it, so this
                // branch ends the tutorial instead of continuing it.
                Util.setState("TutorialCompleted", 1);
                mainui.returnFromTutorial(true);
                mainui.showViewfinderItem();
                mainui.showThemeSelector(ThemeSelector.Mode.NORMAL);
            }
        });
        mResetContainer = (ResetContainer) mPopup
                .findViewById(com.velnenor.androidapp.cameraaddon.areffect.R.id.reset_container_for_tutorial);
        mResetContainer.setLandscapeLeftMargin(context.getResources()
                .getDimensionPixelSize(R.dimen.reset_button_left_margin));
        // Reset button. It restarts the recognition timer and recognition, then asks the renderer
        // to reload the AR scene. In the click and drag steps it also switches the hint to the
        // failure text and sets mResetFlag.
        mResetContainer.setResetButtonOnClickListener(v -> {
            if (Util.checkAndLockUI()) {
                return;
            }
            Util.resetRecognitionTimer();
            mResetContainer.blinkResetButton(false);
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.resetRecognition();
            }
            // Set even when no StandardUiApi is available, so the scene reload is requested either
            // way.
            KmyRender.setReloadARScene(true);
            // Only the click and drag steps mark the reset. Other steps keep their current hint
            // text.
            if (mTutorialType == TUTORIAL_DRAG || mTutorialType == TUTORIAL_CLICK) {
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setText(
                        R.string.label_surface_hint_fail_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setText(
                        R.string.label_surface_hint_fail_text);
                // Read by lost(false). When tracking comes back after a reset, the layout is
                // hidden again until showGuide shows it.
                mResetFlag = true;
            }
        });
        mResetBtn = (FrameLayout) mPopup.findViewById(R.id.reset_btn);
        mCamBtn = (ImageView) mPopup.findViewById(R.id.cam_switch);
        // Camera button of the face-camera step. It stops the blinking highlight, asks for the
        // camera with index 1, and moves on to face detection.
        mCamBtn.setOnClickListener(v -> {
            if (Util.checkAndLockUI()) {
                return;
            }
            stopBlink(mPopup.findViewById(R.id.tut_camera_btn_light));
            // The orientation step asks for index 0 instead, so the two steps select different
            // cameras.
            Util.setStartCamera(1);
            KmyTutorial.gotoTutorial(TUTORIAL_FACE_DETECTION);
        });
    }

    /**
     * Shows the reset button and starts its blink. The reset container is only made visible while
     * the horizontal upper text is empty. That keeps it from showing over a surface hint, because
     * setUpperTextVisibility treats the two as alternatives.
     */
    private void showResetButton() {
        // getText returns a CharSequence, so this compares its equals against the "" constant.
        if (((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).getText().equals(EMPTY_TEXT)) {
            mResetContainer.setVisibility(View.VISIBLE);
        }
        mResetBtn.setVisibility(View.VISIBLE);
        mResetContainer.blinkResetButton(true);
    }

    /**
     * Shows the popup for one step. It applies the orientation, sets the step text, then picks
     * visibility, colours, sensor listeners and polling for the step. It then replaces whatever
     * parent holds with the popup, fades the layout in if it is visible, and starts the step's
     * blink. Steps not listed in the chain only get the text and orientation updates.
     */
    void showTutorial(FrameLayout parent, int tutorialType, int nowOrientation) {
        mClosing = false;
        mParent = parent;
        // Forces the stored orientation out of range, so setOrientation cannot take its early
        // return and always reapplies rotations and view visibility.
        mNowOrientation = -1;
        setOrientation(nowOrientation);
        mTutorialType = tutorialType;

        // Runs after mTutorialType is assigned, because setStepText picks its strings from that
        // field.
        setStepText(((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)),
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)));


        // The loading and welcome steps hide everything; welcome then switches the lower text to
        // black. The orientation step switches it back to white.
        if (tutorialType == TUTORIAL_LOADING) {
            allHide();
        } else if (tutorialType == TUTORIAL_WELCOME) {
            allHide();
            ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setTextColor(
                    Color.BLACK);
            ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setTextColor(
                    Color.BLACK);
        } else if (tutorialType == TUTORIAL_3DOBJ_MSG) {
            mLayout.findViewById(R.id.tutorial_image_1).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_image_1v).setVisibility(View.VISIBLE);
        } else if (tutorialType == TUTORIAL_FACE_MSG) {
            mLayout.findViewById(R.id.tutorial_image_1).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_image_2).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_image_1v).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_image_2v).setVisibility(View.VISIBLE);
        } else if (tutorialType == TUTORIAL_LETS_LEARN) {
            mLayout.findViewById(R.id.tutorial_image_2).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_image_2v).setVisibility(View.INVISIBLE);
        } else if (tutorialType == TUTORIAL_ORIENTATION) {
            ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setTextColor(Color.WHITE);
            ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setTextColor(Color.WHITE);

            // Selects camera index 0 before the tilt exercise. The face-camera button later
            // selects index 1.
            Util.setStartCamera(0);
            allHide();
            // Registers the orientation listener. It keeps running until mUnregistSensorStep or
            // term calls setSensorListener(null).
            setSensorListener(mOrientationSensorEventListener);
            mLayout.findViewById(R.id.tutorial_center_circle_image)
                    .setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_align_dot).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
        } else if (tutorialType == TUTORIAL_CLICK) {
            allHide();
            // The click and drag steps start with the layout invisible, so the fade-in below is
            // skipped until showGuide shows it.
            mLayout.setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
            // Replays a loss recorded during the detection step, so the failure hint and reset
            // button appear at once.
            if (mLost) {
                lost(true);
            }
        } else if (tutorialType == TUTORIAL_DRAG) {
            allHide();
            mLayout.setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
            if (mLost) {
                lost(true);
            }
        } else if (tutorialType == TUTORIAL_THEME) {
            allHide();
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
            mPopup.findViewById(R.id.tut_theme_btn_light).setVisibility(View.VISIBLE);

            mMenuBtn.setVisibility(View.VISIBLE);
        } else if (tutorialType == TUTORIAL_DETECTION) {
            // Recognition restarts on entry, so the detection listener checks a fresh state.
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api != null) {
                api.resetRecognition();
            }
            allHide();
            // The detection listener polls the recognition state on each sensor event. It is
            // driven by sensor callbacks, not by a timer.
            setSensorListener(mDetectionSensorEventListener);
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
            setUpperTextVisibility(true);
        } else if (tutorialType == TUTORIAL_FACE_CAMERA) {
            allHide();
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
            mPopup.findViewById(R.id.tut_camera_btn_light).setVisibility(View.VISIBLE);
            mCamBtn.setVisibility(View.VISIBLE);
        } else if (tutorialType == TUTORIAL_FACE_DETECTION) {
            allHide();
            // Starts the 100 ms face poll on mHandler; it is not tied to sensor events.
            mHandler.post(mCheckFaceDetection);
        } else if (tutorialType == TUTORIAL_FACE_CLICK) {
            allHide();
            mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
        }
        // Clearing parent first keeps a single popup instance attached, even when showTutorial is
        // called again for the next step.
        mParent.removeAllViews();
        mParent.addView(mPopup);
        // Checked after the popup is attached, so the click and drag steps, which made the layout
        // invisible, get no fade-in here.
        if (mLayout.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in);
            mLayout.startAnimation(anim);
        }
        // Blinking starts after the popup is attached; startBlink also makes the highlight
        // visible.
        if (tutorialType == TUTORIAL_THEME) {
            startBlink(mPopup.findViewById(R.id.tut_theme_btn_light));
        } else if (tutorialType == TUTORIAL_FACE_CAMERA) {
            startBlink(mPopup.findViewById(R.id.tut_camera_btn_light));
        }
        mResetContainer.requestLayout();
    }

    /**
     * Upper text and reset container are shown as alternatives. Showing the upper text hides the
     * reset container, and hiding it shows the container.
     */
    private void setUpperTextVisibility(boolean visible) {
        mResetContainer.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        mLayout.findViewById(R.id.tutorial_upper_text).setVisibility(
                visible ? View.VISIBLE : View.INVISIBLE);
    }

    private final ImageView mMenuBtn;
    private final ImageView mCamBtn;
    /**
     * Makes the view visible before the blink animation is loaded and started.
     */
    private void startBlink(final View view) {
        view.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.blink_button);
        view.startAnimation(anim);
    }

    /**
     * Hides the view and clears its animation. A view left with a running animation would keep
     * blinking after the step ends.
     */
    private void stopBlink(final View view) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
    }

    /**
     * Uses the first gravity sensor and falls back to the first accelerometer. When neither
     * exists, nothing is registered or unregistered. A null listener unregisters all three
     * listeners from that chosen sensor, so one call clears whichever step listener was active.
     */
    private void setSensorListener(SensorEventListener listener) {
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_GRAVITY);
        // Unregistering goes through the same gravity-then-accelerometer choice as registration,
        // so it targets the sensor that registerListener used.
        if (listener == null) {
            if (list.size() > 0) {
                Sensor sensor = list.get(0);
                mSensorManager.unregisterListener(
                        mDetectionSensorEventListener, sensor);
                mSensorManager.unregisterListener(
                        mOrientationSensorEventListener, sensor);
                mSensorManager.unregisterListener(
                        mLostSensorEventListener, sensor);
            } else {
                List<Sensor> list2 =
                        mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                if (list2.size() > 0) {
                    Sensor sensor = list2.get(0);
                    mSensorManager.unregisterListener(
                            mDetectionSensorEventListener, sensor);
                    mSensorManager.unregisterListener(
                            mOrientationSensorEventListener, sensor);
                    mSensorManager.unregisterListener(
                            mLostSensorEventListener, sensor);
                }
            }
        } else {
            // A non-null listener is added alongside any already registered; earlier listeners are
            // not removed here.
            if (list.size() > 0) {
                Sensor sensor = list.get(0);
                mSensorManager.registerListener(listener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                List<Sensor> list2 =
                        mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                if (list2.size() > 0) {
                    Sensor sensor = list2.get(0);
                    mSensorManager.registerListener(listener, sensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    /**
     * Resets the overlay to a neutral state before a step adds its own elements. Despite the
     * hiding, the lower text is made visible, and the reset container is shown through
     * setUpperTextVisibility(false). Both blinking highlights, the images, the camera button and
     * the reset button are hidden.
     */
    private void allHide() {
        mLayout.findViewById(R.id.tutorial_center_circle_image).setVisibility(View.INVISIBLE);
        mLayout.findViewById(R.id.tutorial_align_dot).setVisibility(View.INVISIBLE);
        mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
        setUpperTextVisibility(false);
        stopBlink(mPopup.findViewById(R.id.tut_camera_btn_light));
        stopBlink(mPopup.findViewById(R.id.tut_theme_btn_light));
        mLayout.findViewById(R.id.tutorial_image_1).setVisibility(View.INVISIBLE);
        mLayout.findViewById(R.id.tutorial_image_2).setVisibility(View.INVISIBLE);
        mLayout.findViewById(R.id.tutorial_image_1v).setVisibility(View.INVISIBLE);
        mLayout.findViewById(R.id.tutorial_image_2v).setVisibility(View.INVISIBLE);
        mCamBtn.setVisibility(View.INVISIBLE);
        mResetBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the same step string into the horizontal and vertical copies of a text, so switching
     * orientation needs no new text. Codes without a case, such as loading, hide and detection,
     * leave the current text in place.
     */
    private void setStepText(TextView textH, TextView textV) {
        switch (mTutorialType) {
            case TUTORIAL_WELCOME: {
                textH.setText(R.string.label_welcome_text);
                textV.setText(R.string.label_welcome_text);
                break;
            }
            case Tutorial.TUTORIAL_ORIENTATION: {
                textH.setText(R.string.label_tilt_hint_text);
                textV.setText(R.string.label_tilt_hint_text);
                break;
            }
            case Tutorial.TUTORIAL_CLICK: {
                textH.setText(R.string.label_tap_hint_fairy_text);
                textV.setText(R.string.label_tap_hint_fairy_text);
                break;
            }
            case Tutorial.TUTORIAL_DRAG: {
                textH.setText(R.string.label_tap_hint_dino_text);
                textV.setText(R.string.label_tap_hint_dino_text);
                break;
            }
            case Tutorial.TUTORIAL_THEME: {
                textH.setText(R.string.label_select_theme_text);
                textV.setText(R.string.label_select_theme_text);
                break;
            }
            case Tutorial.TUTORIAL_LETS_LEARN: {
                textH.setText(R.string.label_enter_tutorial_text);
                textV.setText(R.string.label_enter_tutorial_text);
                break;
            }
            case Tutorial.TUTORIAL_WELCOME2: {
                textH.setText(R.string.label_intro_text);
                textV.setText(R.string.label_intro_text);
                break;
            }
            case Tutorial.TUTORIAL_3DOBJ_MSG: {
                textH.setText(R.string.label_intro1_example1_text);
                textV.setText(R.string.label_intro1_example1_text);
                break;
            }
            case Tutorial.TUTORIAL_FACE_MSG: {
                textH.setText(R.string.label_intro1_example2_text);
                textV.setText(R.string.label_intro1_example2_text);
                break;
            }
            case Tutorial.TUTORIAL_FACE_CAMERA: {
                textH.setText(R.string.label_tap_hint_frontcam_text);
                textV.setText(R.string.label_tap_hint_frontcam_text);
                break;
            }
            case Tutorial.TUTORIAL_FACE_DETECTION: {
                textH.setText(R.string.label_tap_hint_face_text);
                textV.setText(R.string.label_tap_hint_face_text);
                break;
            }
            case Tutorial.TUTORIAL_FACE_CLICK: {
                textH.setText(R.string.label_tap_hint_face_mask_text);
                textV.setText(R.string.label_tap_hint_face_mask_text);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reveals the layout that the click and drag steps left invisible, fading it in. It also
     * clears mResetFlag, so a later recovery in lost(false) no longer hides the layout.
     */
    public void showGuide() {
        mLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_in);
        mLayout.startAnimation(anim);
        mResetFlag = false;
    }

    public void setResetPortraitTopMargin(int top) {
        mResetContainer.setPortraitTopMargin(top);
    }

    /**
     * Reacts to surface tracking being lost or regained. In the detection step it only stores the
     * flag for the next step. In the click and drag steps it switches between the failure view and
     * the normal hint. Other steps ignore the call.
     */
    void lost(Boolean isLost) {
        if (mTutorialType == TUTORIAL_DETECTION) {
            // Stored only, with no view change, because the detection listener already shows its
            // own failure text and reset button in this step.
            mLost = isLost;
        } else if (mTutorialType == TUTORIAL_CLICK || mTutorialType == TUTORIAL_DRAG) {
            if (isLost) {
                // Adds the lost-tracking listener, which moves the align dots with the device tilt
                // while the failure hint is shown.
                setSensorListener(mLostSensorEventListener);

                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setText(
                        R.string.label_surface_recognition_fail_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setText(
                        R.string.label_surface_recognition_fail_text);
                mLayout.findViewById(R.id.tutorial_center_circle_image)
                        .setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.tutorial_align_dot).setVisibility(View.VISIBLE);
                showResetButton();
                // Keeps mLost in step with the shown failure view, so re-entering the click or
                // drag step repeats it.
                if (!mLost) {
                    mLost = true;
                }
            } else {
                // Removes every step listener from the sensor, including the lost-tracking one.
                setSensorListener(null);

                setStepText(((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)),
                        ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)));
                mLayout.findViewById(R.id.tutorial_center_circle_image)
                        .setVisibility(View.INVISIBLE);
                mLayout.findViewById(R.id.tutorial_align_dot).setVisibility(View.INVISIBLE);
                mResetBtn.setVisibility(View.INVISIBLE);
                if (mLost) {
                    mLost = false;
                }
                // A recovery that follows a reset hides the layout again and clears the flag, so a
                // second recovery does not hide it once more.
                if (mResetFlag) {
                    mLayout.setVisibility(View.INVISIBLE);
                    mResetFlag = false;
                }
            }
        }
    }

    static final int TUTORIAL_THEME = 3;

    private final Context mContext;
    /**
     * Package-visible so other classes in the package can reach the popup view tree.
     */
    final ViewGroup mPopup;

    /**
     * Inflates tutorial_root without attaching it; showTutorial adds it to its parent. Padding is
     * applied for the navigation bar.
     */
    private ViewGroup createPopup() {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root and attach set to false, the layout parameters from the XML root are
        // not resolved against a parent here.
        ViewGroup popup = (ViewGroup) inflater.inflate(R.layout.tutorial_root, null, false);

        Util.setPaddingForNavigationBar(popup);
        // Calls performClick on ACTION_UP, then returns false so the touch is not consumed and
        // still reaches the views' own handling.
        popup.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return false;
        });
        return popup;
    }

    /**
     * Attached to the fade-out animation by close. When the fade ends it detaches the popup and
     * clears mClosing, so close and isVisible work again.
     */
    class TutorialAnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // The removal is posted, so it runs after onAnimationEnd returns instead of inside the
            // animation callback.
            new Handler().post(() -> {
                mParent.removeView(mPopup);
                mClosing = false;
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Set by the reset button in the click and drag steps, and cleared by showGuide or by a
     * recovery in lost(false).
     */
    private boolean mResetFlag = false;

    /**
     * Last orientation applied. showTutorial sets it to −1 so the next setOrientation always
     * reapplies.
     */
    private int mNowOrientation = 0;

    /**
     * Rotates the buttons and switches between the horizontal and vertical copies of texts, dots
     * and images. It also tells the renderer which of the two orientations is in use. A call with
     * the current orientation returns at once.
     */
    public void setOrientation(int orientation) {
        if (mNowOrientation == orientation) {
            return;
        }

        mNowOrientation = orientation;

        // Any value other than landscape, including −1 or undefined, is treated as portrait with a
        // 270-degree rotation; landscape gives 0.
        int rotate = 270;
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotate = 0;
        }
        mMenuBtn.setRotation(rotate);
        mResetContainer.setOrientationForPhone(rotate, orientation);
        mCamBtn.setRotation(rotate);

        // Exactly one copy of each text, dot and image is visible at a time. The sensor listeners
        // move both dots, so the hidden one stays in position for a switch.
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayout.findViewById(R.id.tutorial_lower_text_h).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_upper_text_h).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_align_dot_h).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_image_h).setVisibility(View.VISIBLE);

            mLayout.findViewById(R.id.tutorial_align_dot_v).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_lower_text_v).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_upper_text_v).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_image_v).setVisibility(View.INVISIBLE);
            // Portrait mode is passed to the renderer every time the orientation changes.
            KmyRender.setPortrait(false);
        } else {
            mLayout.findViewById(R.id.tutorial_lower_text_v).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_upper_text_v).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_align_dot_v).setVisibility(View.VISIBLE);
            mLayout.findViewById(R.id.tutorial_image_v).setVisibility(View.VISIBLE);

            mLayout.findViewById(R.id.tutorial_align_dot_h).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_lower_text_h).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_upper_text_h).setVisibility(View.INVISIBLE);
            mLayout.findViewById(R.id.tutorial_image_h).setVisibility(View.INVISIBLE);
            KmyRender.setPortrait(true);
        }
    }

    /**
     * Starts closing the popup. A non-zero delay first shows the step's success or end text, and
     * the fade-out starts after the delay. Calls while a close is already running, or while the
     * popup is not shown, are ignored.
     */
    void close(int delay) {
        // mClosing stays true until the fade-out end listener runs, so repeated calls during the
        // delay or the fade do nothing.
        if (mClosing || !mPopup.isShown()) {
            return;
        }
        mClosing = true;
        // A zero delay skips the success texts and fades out straight away, through a postDelayed
        // of 0.
        if (delay != 0) {
            if (mTutorialType == TUTORIAL_ORIENTATION) {
                setUpperTextVisibility(true);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                        R.string.label_goodjob_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                        R.string.label_goodjob_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setText(
                        R.string.label_tilt_hint_success_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setText(
                        R.string.label_tilt_hint_success_text);
            } else if (mTutorialType == TUTORIAL_CLICK) {
                setUpperTextVisibility(true);
                mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                        R.string.label_goodjob_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                        R.string.label_goodjob_text);
            } else if (mTutorialType == TUTORIAL_DRAG) {
                setUpperTextVisibility(true);
                mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                        R.string.label_goodjob_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                        R.string.label_goodjob_text);
            } else if (mTutorialType == TUTORIAL_THEME) {
                mMenuBtn.setVisibility(View.INVISIBLE);
                setUpperTextVisibility(false);
                mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.VISIBLE);
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setText(
                        R.string.label_end_of_tutorial_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setText(
                        R.string.label_end_of_tutorial_text);
            } else if (mTutorialType == TUTORIAL_FACE_CAMERA) {
                setUpperTextVisibility(false);
                mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
                mCamBtn.setVisibility(View.INVISIBLE);
            } else if (mTutorialType == TUTORIAL_FACE_DETECTION) {
                setUpperTextVisibility(true);
                mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                        R.string.label_goodjob_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                        R.string.label_goodjob_text);
            } else if (mTutorialType == TUTORIAL_FACE_CLICK) {
                setUpperTextVisibility(true);
                mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                        R.string.label_goodjob_text);
                ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                        R.string.label_goodjob_text);
            }
        }
        // The fade is built and started inside the delayed runnable. runOnUiThread is used to
        // start it, and when Util.getActivity returns null, no fade starts and mClosing stays
        // true.
        mHandler.postDelayed(() -> {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.dialog_fade_out);
            anim.setAnimationListener(new TutorialAnimationEndListener());
            // Without an activity the end listener never runs, so the popup stays attached and
            // later close calls keep returning early.
            Activity activity = Util.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> mLayout.startAnimation(anim));
            }
        }, delay);
    }

    /**
     * Reports false once a close has begun, even while the popup is still on screen during the
     * delay or the fade.
     */
    public boolean isVisible() {
        return !mClosing && mPopup.isShown();
    }

    static int sTutorialThemeId;

    /**
     * Ends the tutorial. It hides all hints and buttons, resets the tutorial number to −1,
     * unregisters every sensor listener and cancels the pending face poll and level-hold step. The
     * popup itself stays attached to its parent.
     */
    void term() {
        mMenuBtn.setVisibility(View.INVISIBLE);
        allHide();
        mLayout.findViewById(R.id.tutorial_lower_text).setVisibility(View.INVISIBLE);
        KmyTutorial.setTutorialNo(-1);
        setSensorListener(null);
        // Removes pending runnables, so a face poll or a delayed level-hold cannot advance a step
        // that has already ended.
        mHandler.removeCallbacks(mCheckFaceDetection);
        mHandler.removeCallbacks(mUnregistSensorStep);
    }

    /**
     * Serves as both the sampling window for averaging tilt values and the duration of each dot
     * move animation. Dots therefore start a new move roughly when the last one finishes.
     */
    private final static int CIRCLE_MOVE_ANIM_DURATION = 150;

    /**
     * Shared by the orientation listener, which starts it on entering the level band and cancels
     * it on leaving.
     */
    private final ObjectAnimator mCircleAnimator;

    final static int THEME_CHANGE_WAIT = 200;
    static final int TUTORIAL_BYE = 4;
    static final int DELAY_BYE = 3800;
    static final int DELAY_FOR_TEXT_ANIMATION = 100; //ms
    public static final int DELAY_FOR_CLEAR_ANIMATION = 2200; //ms

    private final static String LABEL_TUTORIAL_TILT_RETRY = "Tutorial_Tilt_Retry";

    private final SensorManager mSensorManager;

    private final ViewGroup mLayout;

    private static final int TUTORIAL_DETECTION = 5;
    /**
     * Registered during the detection step. On each sensor event it reads the recognition state
     * instead of the event values. A positive state shows the surface hint; if the low bit is set
     * as well, it shows success and advances to the click step. Zero or a negative state shows the
     * reset button and the failure hint.
     */
    private final SensorEventListener mDetectionSensorEventListener =
            new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // The sensor event only sets the polling rate here; its values are not read.
                    int stateBits = KmyDetector.getRecognitionState();
                    // The hint texts are rewritten on every event while detecting, so the lower
                    // text is cleared again each time.
                    if (stateBits > 0) {
                        ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                                R.string.label_surface_hint_text);
                        ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                                R.string.label_surface_hint_text);
                        ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setText(
                                EMPTY_TEXT);
                        ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setText(
                                EMPTY_TEXT);
                        //Now Detecting...
                        if ((stateBits & 0x01) == 1) {
                            //Found!
                            ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h))
                                    .setText(
                                            R.string.label_surface_hint_success_text);
                            ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v))
                                    .setText(
                                            R.string.label_surface_hint_success_text);
                            // The reset container is hidden on success, so it does not remain over
                            // the success text.
                            mResetContainer.setVisibility(View.INVISIBLE);
                            // Unregisters only this listener, using the same
                            // gravity-then-accelerometer choice as setSensorListener, so it stops
                            // before the click step begins.
                            List<Sensor> list =
                                    mSensorManager.getSensorList(
                                            Sensor.TYPE_GRAVITY);
                            if (list.size() > 0) {
                                Sensor sensor = list.get(0);
                                mSensorManager
                                        .unregisterListener(mDetectionSensorEventListener, sensor);
                            } else {
                                List<Sensor> list2 =
                                        mSensorManager.getSensorList(
                                                Sensor.TYPE_ACCELEROMETER);
                                if (list2.size() > 0) {
                                    Sensor sensor = list2.get(0);
                                    mSensorManager.unregisterListener(
                                            mDetectionSensorEventListener, sensor);
                                }
                            }
                            // Moves to the click step after the listener has been removed, so this
                            // branch runs at most once per registration.
                            KmyTutorial.gotoTutorial(TUTORIAL_CLICK);
                        }
                    } else {
                        // Called before the texts change, so showResetButton still sees the upper
                        // text as it was left by the previous event.
                        showResetButton();
                        ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_h)).setText(
                                EMPTY_TEXT);
                        ((TextView) mLayout.findViewById(R.id.tutorial_upper_text_v)).setText(
                                EMPTY_TEXT);
                        ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_h)).setText(
                                R.string.label_surface_hint_fail_text);
                        ((TextView) mLayout.findViewById(R.id.tutorial_lower_text_v)).setText(
                                R.string.label_surface_hint_fail_text);
                    }
                }
            };

    /**
     * Registered by lost(true) in the click and drag steps. It moves the align dots by device tilt
     * like the orientation listener and colours them when level. It never advances a step.
     */
    private final SensorEventListener mLostSensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // Time of the last dot update. Starting at 0 makes the first event update at once.
        private long mOldTicks = 0;
        // Samples collected since the last dot update; they are averaged and cleared every
        // CIRCLE_MOVE_ANIM_DURATION ms.
        final List<Integer> mSensorValues = new ArrayList<>();

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The third event value is mapped to a position; for example, 4.5 gives (5 − 4.5) ×
            // 100 = 50.
            float roll = (5.0f - event.values[2]) * 100;
            // Sensors other than gravity and accelerometer move the dots directly on each event,
            // without averaging or animation.
            if (event.sensor.getType() != Sensor.TYPE_GRAVITY &&
                    event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                if (roll > 400) {
                    roll = 400;
                }
                if (roll < -400) {
                    roll = -400;
                }

                mLayout.findViewById(R.id.tutorial_align_dot_h).setY(roll);
                mLayout.findViewById(R.id.tutorial_align_dot_v).setX(roll * 2);
                updateCircleColorForSensorLost((int) roll);
            } else {
                // Gravity and accelerometer samples are buffered, so the dots follow a smoothed
                // value.
                mSensorValues.add((int) roll);
                long time = System.currentTimeMillis();
                // A window of more than 150 ms is needed before updating. Samples 30, 60 and 90
                // average to 60, which is outside the ±50 level band.
                if (time - mOldTicks > CIRCLE_MOVE_ANIM_DURATION) {
                    mOldTicks = time;
                    int average = average(mSensorValues);
                    mSensorValues.clear();
                    // Clamped to ±400 before use; the vertical dot moves twice the clamped value,
                    // up to ±800.
                    if (average > 400) {
                        average = 400;
                    }
                    if (average < -400) {
                        average = -400;
                    }

                    mLayout.findViewById(R.id.tutorial_align_dot_h).animate()
                            .y(average).setDuration(CIRCLE_MOVE_ANIM_DURATION).start();
                    mLayout.findViewById(R.id.tutorial_align_dot_v).animate()
                            .x(average * 2).setDuration(CIRCLE_MOVE_ANIM_DURATION).start();
                    updateCircleColorForSensorLost(average);
                }
            }
        }

        // Inside the open band −50..50 only the dots get the valid colour. Outside it the circle
        // is reset to its base colour and the dots turn white.
        private void updateCircleColorForSensorLost(int y) {
            if (y > -50 && y < 50) {
                ((ImageView) mLayout.findViewById(R.id.tutorial_align_dot_h))
                        .setColorFilter(ResourceUtil.getColor(mContext,
                                R.color.tutorial_align_valid_color));
                ((ImageView) mLayout.findViewById(R.id.tutorial_align_dot_v))
                        .setColorFilter(ResourceUtil.getColor(mContext,
                                R.color.tutorial_align_valid_color));
            } else {
                ((ImageView) mLayout.findViewById(
                        R.id.tutorial_center_circle_image)).setColorFilter(ResourceUtil.getColor(
                        mContext, R.color.tutorial_circle_valid_color));
                ((ImageView) mLayout.findViewById(R.id.tutorial_align_dot_h))
                        .setColorFilter(Color.WHITE);
                ((ImageView) mLayout.findViewById(R.id.tutorial_align_dot_v))
                        .setColorFilter(Color.WHITE);
            }
        }
    };

    /**
     * Integer mean of the list, returning 0 for an empty list. Division truncates toward zero, so
     * [−3, 0] gives −1.
     */
    private int average(List<Integer> list) {
        int t = list.size();
        int sum = 0;
        if (t > 0) {
            for (int d : list) {
                sum += d;
            }
            // list.size() is the same value as t, so division by zero cannot happen inside this
            // branch.
            sum = sum / list.size();
        }
        return sum;
    }

    /**
     * How long the tilt must stay level before the orientation step completes. It also sets the
     * duration of the circle colour animation.
     */
    private final static int TIME_FOR_KEEP_ORIENTATION = 1000;

    /**
     * Registered for the orientation step. It smooths tilt like the lost-tracking listener.
     * Entering the level band starts the circle colour animation and schedules
     * mUnregistSensorStep. Leaving the band before 1000 ms cancels both and restores the base
     * colours.
     */
    private final SensorEventListener mOrientationSensorEventListener =
            new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                // True while a level-hold is pending. It keeps repeated in-band updates from
                // restarting the animator or posting the step again.
                boolean mScheduled = false;
                private long mOldTicks = 0;
                final List<Integer> mSensorValues = new ArrayList<>();

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Same mapping as the lost-tracking listener; for example, a value of 5.2
                    // gives −20, which is inside the level band.
                    float roll = (5.0f - event.values[2]) * 100;

                    if (event.sensor.getType() != Sensor.TYPE_GRAVITY &&
                            event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                        if (roll > 400) {
                            roll = 400;
                        }
                        if (roll < -400) {
                            roll = -400;
                        }

                        mLayout.findViewById(R.id.tutorial_align_dot_h).setY(roll);
                        mLayout.findViewById(R.id.tutorial_align_dot_v).setX(roll * 2);

                        updateCircleColorForSensorChanged((int) roll);
                    } else {
                        // The time is read before the sample is added; the order does not change
                        // the averaging.
                        long time = System.currentTimeMillis();
                        mSensorValues.add((int) roll);
                        // Averages every 150 ms, with the same clamp and the same dot moves as the
                        // lost-tracking listener.
                        if (time - mOldTicks > CIRCLE_MOVE_ANIM_DURATION) {
                            mOldTicks = time;
                            int average = average(mSensorValues);
                            mSensorValues.clear();
                            if (average > 400) {
                                average = 400;
                            }
                            if (average < -400) {
                                average = -400;
                            }

                            mLayout.findViewById(R.id.tutorial_align_dot_h).animate()
                                    .y(average).setDuration(CIRCLE_MOVE_ANIM_DURATION).start();
                            mLayout.findViewById(R.id.tutorial_align_dot_v).animate()
                                    .x(average * 2).setDuration(CIRCLE_MOVE_ANIM_DURATION).start();
                            updateCircleColorForSensorChanged(average);
                        }
                    }
                }

                // Decides whether the tilt is level. The band is exclusive, so ±50 counts as
                // outside, and the hold timer only runs while every averaged value stays strictly
                // inside.
                private void updateCircleColorForSensorChanged(int y) {
                    if (y > -50 && y < 50) {
                        ((ImageView) mLayout.findViewById(
                                R.id.tutorial_align_dot_h)).setColorFilter(
                                ResourceUtil.getColor(
                                        mContext, R.color.tutorial_align_valid_color));
                        ((ImageView) mLayout.findViewById(
                                R.id.tutorial_align_dot_v)).setColorFilter(
                                ResourceUtil.getColor(
                                        mContext, R.color.tutorial_align_valid_color));
                        // Starts the hold only on the transition into the band; later in-band
                        // values leave the pending step alone.
                        if (!mScheduled) {
                            mScheduled = true;
                            mCircleAnimator.start();
                            mHandler.postDelayed(mUnregistSensorStep, TIME_FOR_KEEP_ORIENTATION);
                        }
                    } else {
                        // Only a pending hold is undone. Out-of-band values when nothing is
                        // scheduled do not recolour anything here.
                        if (mScheduled) {
                            mScheduled = false;
                            mCircleAnimator.cancel();
                            mHandler.removeCallbacks(mUnregistSensorStep);
                            ((ImageView) mLayout.findViewById(
                                    R.id.tutorial_center_circle_image)).setColorFilter(
                                    ResourceUtil.getColor(
                                            mContext, R.color.tutorial_circle_valid_color));
                            ((ImageView) mLayout.findViewById(
                                    R.id.tutorial_align_dot_h)).setColorFilter(Color.WHITE);
                            ((ImageView) mLayout.findViewById(
                                    R.id.tutorial_align_dot_v)).setColorFilter(Color.WHITE);
                        }
                    }
                }
            };
    /**
     * Compared against in showResetButton, so an empty upper text is what lets the reset container
     * appear.
     */
    private static final String EMPTY_TEXT = "";
    /**
     * Created with the looper of the thread that constructs this object. All polling, level-hold
     * and close runnables run there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Non-negative step codes. These are passed to KmyTutorial.gotoTutorial by the level-hold,
     * detection and face-poll paths, and they are also the values compared in showTutorial, lost
     * and close.
     */
    private static final int TUTORIAL_ORIENTATION = 0;
    private static final int TUTORIAL_CLICK = 1;
    private static final int TUTORIAL_DRAG = 2;
    private static final int TUTORIAL_FACE_CAMERA = 7;
    private static final int TUTORIAL_FACE_DETECTION = 8;
    private static final int TUTORIAL_FACE_CLICK = 9;

}
