/*
 * Contract shared by the audio backends: load returns a sound ID that the play, stop and delete
 * methods then take.
 */
package com.velnenor.androidapp.cameraaddon.areffect.audio;

/*
 * Interface of the Audio Player.
 */
interface AudioPlayerInterface {
    int load(String filePath);
    int play(int insID);
    int playLoop(int insID);
    int playBgm(int insID);
    boolean stopBgm();
    int stop(int insID);
    void delete(int insID);
    void controlPauseResume(boolean isPause);
    void terminate();
}
