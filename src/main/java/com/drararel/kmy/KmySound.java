/*
 * Wraps a single AudioPlayer shared by all methods, plus static AudioPlayerSoundPool calls for
 * media-player playback. Pause, resume and terminate act on both. BGM pausing and resuming go only
 * through AudioPlayerSoundPool, while playBGM and stopBGM use the AudioPlayer.
 */
package com.drararel.kmy;

import com.velnenor.androidapp.cameraaddon.areffect.audio.AudioPlayer;
import com.velnenor.androidapp.cameraaddon.areffect.audio.AudioPlayerSoundPool;

public class KmySound {

    /**
     * Created once when the class loads and shared by every method, so loaded sounds and playing
     * streams persist across calls.
     */
    private static final AudioPlayer sAudioPlayer = new AudioPlayer();

    static void doPauseOrResume(boolean on) {
        sAudioPlayer.controlPauseResume(on);
        AudioPlayerSoundPool.controlPauseResumeByMediaPlayer(on);
    }

    static void terminate() {
        sAudioPlayer.terminate();
        AudioPlayerSoundPool.termSoundByMediaPlayer();
    }

    public static int loadSound(String fileName) {
        return sAudioPlayer.load(fileName);
    }

    public static int playSound(int sound) {
        return sAudioPlayer.play(sound);
    }

    public static int playLoopSound(int sound) {
        return sAudioPlayer.playLoop(sound);
    }

    public static int stopSound(int stream) {
        return sAudioPlayer.stop(stream);
    }

    public static int playBGM(int track) {
        return sAudioPlayer.playBgm(track);
    }

    /**
     * The float argument is ignored; only the AudioPlayer's BGM is stopped.
     */
    public static boolean stopBGM(float f) {
        return sAudioPlayer.stopBgm();
    }

    public static void deleteSound(int sound) {
        sAudioPlayer.delete(sound);
    }

    /**
     * The argument is ignored. Pausing here and resuming below act on the AudioPlayerSoundPool
     * media player, not on the AudioPlayer that playBGM starts.
     */
    public static void pauseBGM(int n){
        AudioPlayerSoundPool.pauseBGMByMediaPlayer();
    }

    public static void resumeBGM(int n){
        AudioPlayerSoundPool.resumeBGMByMediaPlayer();
    }

}
