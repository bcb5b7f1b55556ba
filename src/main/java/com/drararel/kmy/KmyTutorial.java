package com.drararel.kmy;

import android.app.Activity;
import android.util.Log;

import com.velnenor.androidapp.cameraaddon.areffect.MainUi;
import com.velnenor.androidapp.cameraaddon.areffect.Tutorial;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.audio.AudioPlayerSoundPool;

public class KmyTutorial {
    /**
     * -1 until setTutorialNo is called.
     */
    public static int sTutorialNo = -1;

    /**
     * The sound and splash steps for the welcome and let's-learn steps run on the calling thread
     * before the UI work is posted. Without an activity nothing is shown, yet the method still
     * returns true.
     */
    public static boolean gotoTutorial(final int no) {
        if (no == Tutorial.TUTORIAL_WELCOME) {
            KmyRender.hideSplash(true);
            AudioPlayerSoundPool.playBGMByMediaPlayer("sound/tutorial_se001.oga");
        } else if(no == Tutorial.TUTORIAL_LETS_LEARN) {
            AudioPlayerSoundPool.doFadeoutByMediaPlayer();
        }
        Log.i("Kmy KmyTutorial", "Go to KmyTutorial " + Integer.toString(no));
        Activity activity = Util.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                MainUi ui = MainUi.getSelf();
                if (ui != null && ui.mTutorial != null) {
                    // Only positive tutorial numbers pass the clear animation's delay.
                    if (no > 0) {
                        ui.showTutorial(false, false, no, Tutorial.DELAY_FOR_CLEAR_ANIMATION);
                    } else {
                        ui.showTutorial(false, false, no);
                    }
                }
            });
        }
        return true;
    }

    /**
     * The guide is shown later on the UI thread; the return value is 0 whether or not it appears.
     */
    public static int showGuide(int dummy) {
        Activity activity = Util.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                MainUi ui = MainUi.getSelf();
                if (ui != null && ui.mTutorial != null) {
                    ui.mTutorial.showGuide();
                }
            });
        }
        return 0;
    }

    public static void setTutorialNo(int tutorialNo) {
        sTutorialNo = tutorialNo;
    }

    public static int getTutorialNo(int dummy) {
        return sTutorialNo;
    }
}
