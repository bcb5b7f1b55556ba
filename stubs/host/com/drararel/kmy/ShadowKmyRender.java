package com.drararel.kmy;

import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.areffect.ShadowNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for the 3D engine behind KmyRender (a Robolectric shadow): it draws nothing, loads a
 * scene at once (appInitialize reports loading finished; the scene's arguments are kept in scene)
 * and accepts every package. The tutorial scene plays its script as the engine does: the intro
 * steps, one every ten frames, then the tilt step; a tap on the character in the tap step, a drag in
 * the drag step and a tap on the face in the face step each ask for the next step, and the tap and
 * drag steps show their guide once they have started. Each frame it reports what the engine
 * stand-in's camera sees (ShadowNativeBridge's surface and faces) when it changes, through
 * Util.recognized; at its start it tells that hand areas can be detected. The other natives return
 * plain defaults.
 */
@Implements(KmyRender.class)
public class ShadowKmyRender {
    /** The tutorial's intro steps (welcome ... "let's learn"), then the tilt step. */
    private static final int[] INTRO = {-6, -5, -4, -3, -2, 0};
    private static final int STEP_TAP = 1;
    private static final int STEP_DRAG = 2;
    private static final int STEP_THEME = 3;
    private static final int STEP_FACE_CAMERA = 7;
    private static final int STEP_FACE_TAP = 9;
    /** Util.recognized's events. */
    private static final int EVENT_SURFACE = 0;
    private static final int EVENT_FACE = 1;
    private static final int EVENT_LOST_SURFACE = 2;

    /** The arguments of the scene loaded last ("-root <theme path>"), null before any. */
    public static volatile String scene;
    private static int frames;
    private static boolean dragged;
    private static int step = -1;
    private static boolean surface;
    private static int faces;

    @Resetter
    public static void reset() {
        scene = null;
        frames = 0;
        dragged = false;
        step = -1;
        surface = false;
        faces = 0;
        Util.setAvailableHandAreaDetection(false);
    }

    @Implementation
    protected static void entryInitialize(String packageName) {
        Util.setAvailableHandAreaDetection(true);
    }

    @Implementation
    protected static void appInitialize(String args) {
        scene = args;
        frames = 0;
        KmyRender.setLoadingState(0);
    }

    @Implementation
    protected static void entryRun(boolean prvNowLoading) {
        if ("-root tutorial".equals(scene) && frames % 10 == 0 && frames / 10 < INTRO.length) {
            KmyTutorial.gotoTutorial(INTRO[frames / 10]);
        }
        frames++;
        if (step != KmyTutorial.sTutorialNo) {
            step = KmyTutorial.sTutorialNo;
            if (step == STEP_TAP || step == STEP_DRAG) {
                KmyTutorial.showGuide(0);
            }
        }
        if (surface != ShadowNativeBridge.surfaceFound) {
            surface = ShadowNativeBridge.surfaceFound;
            Util.recognized(surface ? EVENT_SURFACE : EVENT_LOST_SURFACE, faces);
        }
        if (faces != ShadowNativeBridge.faces.length) {
            faces = ShadowNativeBridge.faces.length;
            Util.recognized(EVENT_FACE, faces);
        }
    }

    @Implementation
    protected static void entryTouchEventMulti(int type, float x, float y, int id) {
        if (type == 0) {
            dragged = false;
        } else if (type == 2) {
            dragged = true;
        } else if (type == 1) {
            int step = KmyTutorial.sTutorialNo;
            if (step == STEP_TAP && !dragged) {
                KmyTutorial.gotoTutorial(STEP_DRAG);
            } else if (step == STEP_DRAG && dragged) {
                KmyTutorial.gotoTutorial(STEP_FACE_CAMERA);
            } else if (step == STEP_FACE_TAP && !dragged) {
                KmyTutorial.gotoTutorial(STEP_THEME);
            }
        }
    }

    @Implementation
    protected static boolean loadPackage(String pack) {
        return true;
    }
}
