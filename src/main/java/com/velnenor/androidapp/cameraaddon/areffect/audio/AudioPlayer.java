package com.velnenor.androidapp.cameraaddon.areffect.audio;

import com.velnenor.androidapp.cameraaddon.areffect.HapticsController;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

/**
 * Audio Player
 */
public class AudioPlayer {

    /**
     * Created lazily by the first load and set back to null by terminate, so a later load builds a
     * fresh backend.
     */
    private AudioPlayerInterface mAudioPlayer = null;

    /**
     * Initialize the Audio Player.
     */
    private void init() {
        // With haptics available the MediaPlayer backend is used; otherwise SoundPool is used.
        if (HapticsController.isAvailableHaptics(Util.getCoreContext())) {
            mAudioPlayer = new AudioPlayerMediaPlayer();
        } else {
            mAudioPlayer = new AudioPlayerSoundPool();
        }
    }

    /**
     * Load the sound.
     * @param filePath path
     * @return sound ID, or -1 on failure
     */
    public int load(String filePath) {
        // Only load creates the backend. Before the first load, every other method returns a
        // failure value or does nothing.
        if (mAudioPlayer == null) {
            init();
        }
        return mAudioPlayer.load(filePath);
    }

    /**
     * Play the sound
     * @param insID instance ID
     * @return 0: success
     */    
    public int play(int insID) {
        if (mAudioPlayer == null) {
            return -1;
        }
        return mAudioPlayer.play(insID);
    }

    /**
     * Repeats the playing the sound
     * @param insID instance ID
     * @return 0: success
     */  
    public int playLoop(int insID) {
        if (mAudioPlayer == null) {
            return -1;
        }
        return mAudioPlayer.playLoop(insID);
    }
    
    /**
     * Repeats the BGM playing the sound
     * @param instanceId instance ID
     * @return 0: success
     */
    public int playBgm(int instanceId) {
        if (mAudioPlayer == null) {
            return -1;
        }
        return mAudioPlayer.playBgm(instanceId);
    }

    /**
     * Stops the BGM playing.
     * @return true: success / false: fail
     */
    public boolean stopBgm() {
        if (mAudioPlayer == null) {
            // With no backend there is no BGM to stop, so this reports success, unlike the int
            // methods, which return -1.
            return true;
        }
        return mAudioPlayer.stopBgm();
    }
    
    /**
     * Stops playing the sound.
     * @param insID instance ID
     * @return 0: success
     */    
    public int stop(int insID) {
        if (mAudioPlayer == null) {
            return -1;
        }
        return mAudioPlayer.stop(insID);
    }
    
    /**
     * Delete the loaded sound.
     * @param insID instance ID
     */   
    public void delete(int insID) {
        if (mAudioPlayer != null) {
            mAudioPlayer.delete(insID);
        }
    }

    /**
     * Control Pause/Resume
     * @param isPause pause
     */
    public void controlPauseResume(boolean isPause) {
        if (mAudioPlayer == null) {
            return;
        }
        mAudioPlayer.controlPauseResume(isPause);
    }

    /**
     * Terminate the Audio Player
     */    
    public void terminate() {
        if (mAudioPlayer == null) {
            return;
        }
        mAudioPlayer.terminate();
        // Dropping the reference makes the next load call init again.
        mAudioPlayer = null;
    }
}
