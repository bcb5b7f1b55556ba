/*
 * Plays sounds through a fixed pool of five MediaPlayer objects, with each slot tracked by three
 * parallel arrays: the player, whether it is claimed, and the sound ID last prepared in it. load
 * only maps a new positive ID to a file path. The audio is opened on first play, when loadAndPlay
 * claims an idle slot and prepares it asynchronously; later plays of the same ID reuse an idle
 * slot that still holds it. Completion or stop frees a slot but keeps its sound ID for replay, and
 * terminate drops the pool, which the next load rebuilds.
 */
package com.velnenor.androidapp.cameraaddon.areffect.audio;

import static com.velnenor.androidapp.cameraaddon.areffect.Util.debugLog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*
 * Audio Player backed by MediaPlayer, used when haptics are available.
 */
class AudioPlayerMediaPlayer implements AudioPlayerInterface{

    /**
     * Size of the pool; every per-slot array has this length and every loop walks exactly these
     * indices.
     */
    private final int AUDIO_PLAYER_MAX_STREAMS = 5;

    /**
     * One player per slot; null before the first load and after terminate, which the public
     * methods test to see whether the pool exists.
     */
    private MediaPlayer[] mMediaPlayer = null;
    /**
     * Per-slot claim flag, set when a slot is handed out and cleared by completion, stop or
     * terminate; initialize replaces this one-element starting value.
     */
    private boolean[] mIsUsing = { false };
    /**
     * Last sound ID issued by load; IDs start at 1, so 0 and negative values never name a sound.
     */
    private int mCurrentId = 0;
    /**
     * Sound ID recorded by playBgm for stopBgm to stop later; 0 means none.
     */
    private int mCurrentBgm = 0;

    private AssetManager mAssetMgr;
    private SparseArray<String> mSoundIdToPath = null;
    /**
     * Sound ID each slot was last prepared with, or -1; it is kept after a slot is freed so
     * isLoadedSound can replay the sound without reloading it.
     */
    private int[] mMediaPlayerReadySoundId = null;

    /**
     * Initializes AudioPlayerMediaPlayer.
     */
    private void initialize() {
        debugLog("AudioPlayerMediaPlayer / initialize");

        mMediaPlayer = new MediaPlayer[AUDIO_PLAYER_MAX_STREAMS];
        mIsUsing = new boolean[AUDIO_PLAYER_MAX_STREAMS];
        for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
            mMediaPlayer[i] = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mMediaPlayer[i].setAudioAttributes(new AudioAttributes.Builder()
                          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                          .setUsage(AudioAttributes.USAGE_MEDIA)
                          .setFlags(16777216)
                          .build());
            }
            mIsUsing[i] = false;
        }
        mCurrentId = 0;

        // -1 marks a slot as holding no sound; it never matches a valid ID because those are
        // positive.
        mMediaPlayerReadySoundId = new int[AUDIO_PLAYER_MAX_STREAMS];
        for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
            mMediaPlayerReadySoundId[i] = -1;
        }

        mSoundIdToPath = new SparseArray<>();
        mCurrentBgm = 0;
    }

    /**
     * Checks the loaded state of the assigned sound.
     * @param soundId sound instance ID
     * @return index of an idle MediaPlayer holding the sound, or -1
     */
    private int isLoadedSound(int soundId) {
        if (mMediaPlayer == null) {
            return -1;
        }

        for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
            if (mMediaPlayerReadySoundId[i] == soundId && !mIsUsing[i]) {
                // sound that has already been loaded is to be reused.
                debugLog("AudioPlayerMediaPlayer / reuse: MediaPlayer[" + i + "] = " + soundId);
                // Claiming the slot here hands it to the caller, and play and playLoop rely on
                // this before starting it.
                mIsUsing[i] = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Load the assigned sound and play it.
     * @param target soundId
     * @param loop true: repeat / false: Not repeat
     * @return index of the MediaPlayer used, -1 when every MediaPlayer is busy, or -2 when the
     *         sound could not be loaded
     */
    private int loadAndPlay(int target, boolean loop) {
        // Claims the first idle slot, records target in it and prepares asynchronously; playback
        // starts in the prepared listener. When the sound can't be loaded (no core context, or an
        // IOException, which is logged), the slot is freed and -2 is returned.
        if (mMediaPlayer == null || mAssetMgr == null) {
            return -1;
        }

        // First fit: the lowest-numbered idle slot is taken, even if that slot was prepared with a
        // different sound.
        for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
            if (!mIsUsing[i]) {
                mIsUsing[i] = true;
                mMediaPlayerReadySoundId[i] = target;

                // Call when the MediaPlayer has completed playback.
                // Change the status to "No sound is being played."
                try {
                    final int finalI = i;

                    String path = mSoundIdToPath.get(target);

                    debugLog("AudioPlayerMediaPlayer / load: MediaPlayer[" + i + "] = " + target + " : " + path);

                    // reset returns the player to its idle state, the only state that accepts
                    // setDataSource, so a slot that held another sound can be reconfigured.
                    mMediaPlayer[i].reset();
                    // Download-scheme paths resolve to a file on storage through
                    // DownloadPackageManager; all other paths are opened from the app's assets.
                    if (DownloadPackageManager.isDownloadProtocol(path)) {
                        final Context context = Util.getCoreContext();
                        if (context == null) {
                            mIsUsing[i] = false;
                            mMediaPlayerReadySoundId[i] = -1;
                            return -2;
                        }
                        String filePath = DownloadPackageManager.getDownloadSoundPath(context, path);
                        FileInputStream in = new FileInputStream(new File(filePath));
                        try {
                            mMediaPlayer[i].setDataSource(in.getFD());
                        } finally {
                            in.close();
                        }
                    } else {
                        AssetFileDescriptor descriptor = mAssetMgr.openFd(path);
                        try {
                            mMediaPlayer[i].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        } finally {
                            descriptor.close();
                        }
                    }
                    mMediaPlayer[i].setLooping(loop);
                    // Frees the slot when a non-looping sound ends but keeps its sound ID for
                    // reuse; the null check covers a completion that arrives after terminate.
                    mMediaPlayer[i].setOnCompletionListener(mediaPlayer -> {
                        if (mIsUsing != null) {
                            debugLog("AudioPlayerMediaPlayer / release: MediaPlayer[" + finalI + "]");
                            mIsUsing[finalI] = false;
                        }
                    });

                    // Playback starts only once preparation finishes, and is skipped if the pool
                    // was terminated in the meantime, there is no core context, or a voice call is
                    // in progress.
                    mMediaPlayer[i].setOnPreparedListener(mediaPlayer -> {
                        final Context context = Util.getCoreContext();
                        if (mMediaPlayer == null || context == null || Util.isDuringVoiceCall(context)) {
                            return;
                        }

                        debugLog("AudioPlayerMediaPlayer / start: MediaPlayer[" + finalI + "]");
                        mMediaPlayer[finalI].start();
                    });
                    mMediaPlayer[i].prepareAsync();

                } catch (IOException e) {
                    Log.e("AR_effect", "", e);
                    mIsUsing[i] = false;
                    mMediaPlayerReadySoundId[i] = -1;
                    return -2;
                }
                // Returns the slot index at once; the sound plays only after the prepared listener
                // runs.
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int load(String filePath) {

        // The pool is created on the first load, so play or stop called before any load only
        // returns early.
        if (mMediaPlayer == null) {
            initialize();
        }

        final Context context = Util.getCoreContext();
        if (context == null) {
            return -1;
        }

        mAssetMgr = context.getAssets();
        if (mAssetMgr == null) {
            return -1;
        }

        // Every path is switched to an .oga file; for example, sound/shot.wav becomes
        // sound/shot.oga.
        String file = filePath.replace(".wav", ".oga");

        // Only the path is recorded here; loadAndPlay opens the file the first time it is played,
        // so a bad path surfaces only as a failed play.
        mSoundIdToPath.put(++mCurrentId, file);
        debugLog("AudioPlayerMediaPlayer / set: " + mCurrentId + " : " + file);

        return mCurrentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int play(int insID) {
        // Reuse path: an idle slot already prepared with this sound is claimed and restarted
        // without reloading.
        if (mMediaPlayer == null || insID <= 0) {
            return -1;
        }

        // If the specified sound is loaded in an idle MediaPlayer, play it from the beginning.
        int index = isLoadedSound(insID);
        if (index != -1) {

            if (mMediaPlayer[index] != null) {
                // A claimed idle slot is normally not playing; if it is, it is rewound so that
                // start plays from the beginning.
                if (mMediaPlayer[index].isPlaying()) {
                    mMediaPlayer[index].pause();
                    mMediaPlayer[index].seekTo(0);
                }
                final Context context = Util.getCoreContext();
                if (context != null && !Util.isDuringVoiceCall(context)) {
                    mMediaPlayer[index].setLooping(false);
                    mMediaPlayer[index].start();
                }
            }
            return 0;
        }

        // Loads the specified sound and starts playing it.
        index = loadAndPlay(insID, false);
        // -2 means the sound could not be opened; it is reported as -1 without touching any other
        // slot.
        if (index == -2) {
            // The sound could not be loaded; no other MediaPlayer is taken over.
            return -1;
        }
        // Every slot is claimed. The first non-looping slot is rewound and restarted with the
        // sound it already holds, not insID, and -1 is still returned; for example, with slot 0
        // looping and slot 1 holding ID 3, slot 1 replays ID 3.
        if (index == -1) {
            debugLog("AudioPlayerMediaPlayer / play: all MediaPlayer were not available.");

            // All MediaPlayers are used.
            // Restarts the first MediaPlayer that is not looping.
            int stopIndex = -1;
            for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
                if (!mMediaPlayer[i].isLooping()) {
                    stopIndex = i;
                    break;
                }
            }
            if (stopIndex == -1) {
                return -1;
            }

            // stop matches by sound ID, so every playing slot holding the same sound is rewound
            // and freed, not only stopIndex.
            stop(mMediaPlayerReadySoundId[stopIndex]);

            final Context context = Util.getCoreContext();
            if (context != null && !Util.isDuringVoiceCall(context)) {
                mMediaPlayer[stopIndex].setLooping(false);
                mMediaPlayer[stopIndex].start();
            }
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int playLoop(int insID) {
        if (mMediaPlayer == null || insID <= 0) {
            return -1;
        }

        // If the specified sound is loaded in an idle MediaPlayer, play it from the beginning.
        int index = isLoadedSound(insID);
        if (index != -1) {

            if (mMediaPlayer[index] != null) {
                if (mMediaPlayer[index].isPlaying()) {
                    mMediaPlayer[index].pause();
                    mMediaPlayer[index].seekTo(0);
                }
                final Context context = Util.getCoreContext();
                if (context != null && !Util.isDuringVoiceCall(context)) {
                    mMediaPlayer[index].setLooping(true);
                    mMediaPlayer[index].start();
                }
            }
            return 0;
        }

        // Loads the specified sound and starts playing it.
        if (loadAndPlay(insID, true) < 0) {
            // All MediaPlayers are used, or the sound could not be loaded.
            debugLog("AudioPlayerMediaPlayer / playLoop: all MediaPlayer were not available.");
            // Unlike play, playLoop never takes over a busy slot when the pool is full.
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int playBgm(int insID) {
        if (mMediaPlayer == null || insID <= 0) {
            return -1;
        }

        debugLog("AudioPlayerMediaPlayer / playBgm: " + insID);
        // Sounds whose path starts with sound/ loop like BGM but are not recorded, so stopBgm
        // leaves them playing; any other path becomes the current BGM.
        String path = mSoundIdToPath.get(insID);
        // Saves the ID of the sound played in BGM.
        if (!path.startsWith("sound/")) {
            mCurrentBgm = insID;
        }
        return playLoop(insID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean stopBgm() {
        // Only the most recently recorded BGM is known, so an earlier BGM whose ID was overwritten
        // by playBgm is not stopped here.
        if (mCurrentBgm != 0) {
            debugLog("AudioPlayerMediaPlayer / stopBgm: " + mCurrentBgm);
            stop(mCurrentBgm);
            mCurrentBgm = 0;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stop(int insID) {
        // Before the pool exists, or for an invalid ID, this does nothing and still returns 0.
        if (mMediaPlayer == null || insID <= 0) {
            return 0;
        }

        debugLog("AudioPlayerMediaPlayer / stop: " + insID);

        for(int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
            if (mMediaPlayerReadySoundId[i] == insID) {
                if (mMediaPlayer[i] != null) {
                    // Only slots that are actually playing are rewound and freed; a paused slot
                    // keeps its claim, which lets controlPauseResume(false) start it again.
                    if (mMediaPlayer[i].isPlaying()) {
                        debugLog("AudioPlayerMediaPlayer / release: MediaPlayer[" + i + "]");
                        mMediaPlayer[i].pause();
                        mMediaPlayer[i].seekTo(0);
                        mIsUsing[i] = false;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(int insID) {
        debugLog("AudioPlayerMediaPlayer / unload: " + insID);
        // Only the ID-to-path entry is removed; a slot already prepared with this ID stays
        // prepared.
        mSoundIdToPath.delete(insID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void controlPauseResume(boolean isPause) {

        // Pausing leaves the claim flags set, and resume uses those flags to find which slots to
        // restart.
        if (isPause) {

            for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {

                if (mMediaPlayer[i] != null && mMediaPlayer[i].isPlaying()) {
                    debugLog("AudioPlayerMediaPlayer / pause: MediaPlayer[" + i + "]");
                    mMediaPlayer[i].pause();
                }
            }

        } else {

            for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {

                if (mMediaPlayer[i] != null && !mMediaPlayer[i].isPlaying() && mIsUsing[i]) {
                    debugLog("AudioPlayerMediaPlayer / resume: MediaPlayer[" + i + "]");
                    mMediaPlayer[i].start();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void terminate() {
        debugLog("AudioPlayerMediaPlayer / terminate");

        // Each player is stopped and released, then every array is dropped and the counters are
        // reset, so a later load builds a fresh pool and IDs restart at 1.
        for (int i = 0; i < AUDIO_PLAYER_MAX_STREAMS; ++i) {
            if (mMediaPlayer[i] != null) {
                mMediaPlayer[i].stop();
                mMediaPlayer[i].release();
                mMediaPlayer[i] = null;
                mIsUsing[i] = false;
            }
        }

        mMediaPlayer = null;
        mIsUsing = null;
        mSoundIdToPath = null;
        mMediaPlayerReadySoundId = null;
        mCurrentId = 0;
        mCurrentBgm = 0;
    }
}
