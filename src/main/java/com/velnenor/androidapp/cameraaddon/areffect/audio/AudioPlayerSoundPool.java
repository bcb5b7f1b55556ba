/*
 * Plays short sounds and background music through one process-wide SoundPool, plus a separate
 * MediaPlayer for background tracks. All state is static and guarded by one lock, so every
 * instance shares the same pool, id tables and loading thread. load() hands out a small positive
 * id per file name and queues the file; a background thread loads queued files one at a time, and
 * the pool's load-complete callback starts any playback that was requested too early. A play call
 * that finds its sound not yet loaded sets a pending flag and moves the file to the head of the
 * queue. terminate() releases the pool, and the next load() rebuilds all state from empty.
 */
package com.velnenor.androidapp.cameraaddon.areffect.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Plays audio with SoundPool.
 */
public class AudioPlayerSoundPool implements AudioPlayerInterface {

    // Object for thread synchronization
    private static final Object soundMutex = new Object();

    /**
     * Maps each file name (after the .wav to .oga rename) to its id; ids are handed out as 1, 2,
     * 3… in order of first load.
     */
    private static HashMap<String, Integer> sLoadedSoundMap;
    /**
     * Indexed by id; holds the SoundPool sound ID, or 0 while the file is still queued, loading,
     * failed to open or was unloaded.
     */
    private static int[] sSoundIDMap;
    /**
     * Indexed by id; the last stream started by play() or playLoop(), which stop() uses and
     * playLoop() checks to avoid starting a second loop.
     */
    private static int[] sStreamIDMap;
    /**
     * Indexed by id; set when play or playLoop ran before the sound was loaded, and consumed by
     * the load-complete callback.
     */
    private static boolean[] sPlayOnLoadFlags;
    private static boolean[] sPlayLoopOnLoadFlags;
    /**
     * File names waiting for the loading thread; index 0 is loaded next, so moving a name to the
     * front gives it priority.
     */
    private static ArrayList<String> sLoadQueue;
    private static SoundPool sSoundPool;
    private static AssetManager sAssetMgr;
    /**
     * Id of the SoundPool background track, 0 when none; kept even while loading so the
     * load-complete callback can start it.
     */
    private static int sCurrentBgm = 0;
    private static int sBgmStreamID = 0;
    /**
     * Number of loads handed to the pool but not yet completed; the loading thread starts a new
     * load only when this is 0 or less.
     */
    private static int sLoadingCount = 0;
    private static LoadTask sLoadTask;

    /**
     * Upper bound on sounds the pool plays at once, shared by both construction paths.
     */
    private static final int AUDIO_PLAYER_MAX_STREAMS = 5;
    /**
     * Background player for assets under sound/, separate from the pool and released before each
     * new track.
     */
    private static MediaPlayer sBgmPlayer = null;

    /**
     * Private method for creating SoundPool instance.
     * The method creates the instance, if the instance doesn't exist.
     */
    private void create() {
        synchronized (soundMutex) {
            // Returns at once if a pool already exists; after terminate() it is null, so this
            // rebuilds every table and restarts the ids at 1.
            if (sSoundPool != null) {
                return;
            }

            Util.debugLog("Sound / create SoundPool");
            sLoadedSoundMap = new HashMap<>();
            // 257 slots because ids start at 1 and slot 0 stays unused; ensureCapacity() grows
            // these arrays beyond that.
            sPlayOnLoadFlags = new boolean[256 + 1];
            sPlayLoopOnLoadFlags = new boolean[256 + 1];
            sSoundIDMap = new int[256 + 1];
            sStreamIDMap = new int[256 + 1];
            sCurrentBgm = 0;
            sBgmStreamID = 0;
            sLoadingCount = 0;
            sLoadQueue = new ArrayList<>();
            // The thread is started while the lock is held, so its first pass waits here and then
            // sees the finished pool.
            sLoadTask = new LoadTask();
            sLoadTask.start();

            SoundPool soundPool;
            // SoundPool.Builder and AudioAttributes exist only from Lollipop on; older systems use
            // the deprecated constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = createSoundPoolWithBuilder();
            } else {
                soundPool = createSoundPoolWithConstructor();
            }
            // The callback takes the same lock as the rest of the class, so its edits to the
            // tables cannot interleave with play or load calls.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                                  @Override
                                                  public void onLoadComplete(SoundPool pool, int soundID, int status) {
                                                      synchronized (soundMutex) {
                                                          // Lowering the count lets the loading thread start
                                                          // the next queued file on its next 10 ms pass.
                                                          sLoadingCount--;
                                                          int id;
                                                          // The pool's sound IDs are mapped back to our ids by
                                                          // a linear scan from slot 1 to the end of the array;
                                                          // reaching the array length means no slot holds this
                                                          // sound ID.
                                                          for (id = 1; id < sSoundIDMap.length; id++) {
                                                              if (sSoundIDMap[id] == soundID) {
                                                                  break;
                                                              }
                                                          }
                                                          if (id == sSoundIDMap.length) {
                                                              Log.e("AR_effect", "Sound / cannot find path(" + id + ") from id(" + soundID + ")");
                                                              return;
                                                          }
                                                          Util.debugLog("Sound / load complete : " + getSoundPath(id) + " / " + id);

                                                          // Pending requests are replayed now that play() will
                                                          // get a nonzero stream; each flag is cleared so the
                                                          // request runs once.
                                                          if (sPlayOnLoadFlags[id]) {
                                                              play(id);
                                                              Util.debugLog("Sound / play on load : " + getSoundPath(id) + " / " + id);
                                                              sPlayOnLoadFlags[id] = false;
                                                          }
                                                          if (sPlayLoopOnLoadFlags[id]) {
                                                              playLoop(id);
                                                              Util.debugLog("Sound / play loop on load : " + getSoundPath(id) + " / " + id);
                                                              sPlayLoopOnLoadFlags[id] = false;
                                                          }
                                                          // A SoundPool background track requested before
                                                          // loading is restarted here; sCurrentBgm itself
                                                          // stays set.
                                                          if (sCurrentBgm== id) {
                                                              playBgm(id);
                                                              Util.debugLog("Sound / play bgm on load : " + getSoundPath(id) + " / " + id);
                                                          }
                                                      }
                                                  }
                                              }
            );
            // Stored only after the listener is attached, so the loading thread and callers never
            // see a pool without its callback.
            sSoundPool = soundPool;
        }
    }

    /**
     * Queues a sound to be loaded asynchronously.
     *
     * @param fileName Path to the sound file
     * @return Positive integer number, which identifies the sound
     */
    @Override
    public int load(String fileName) {
        synchronized (soundMutex) {
            // Returns -1 without touching any state when no context or asset manager is available.
            Context context = Util.getCoreContext();
            if (context == null) {
                return -1;
            }

            sAssetMgr = context.getAssets();
            if (sAssetMgr == null) {
                return -1;
            }

            create();

            // Every .wav name is redirected to the .oga asset of the same name, so "a.wav" and
            // "a.oga" share one id.
            fileName = fileName.replace(".wav", ".oga");

            int id;
            if (sLoadedSoundMap.containsKey(fileName)) {
                id = sLoadedSoundMap.get(fileName);
                // A known name whose sound was unloaded by delete() has sound ID 0 and is queued
                // again, once only.
                if (sSoundIDMap[id] == 0 && !sLoadQueue.contains(fileName)) {
                    sLoadQueue.add(fileName);
                }
                Util.debugLog("Sound / already loaded : " + fileName + " / " + id);
            } else {
                // With two names already known the new one gets id 3; ensureCapacity() then grows
                // the arrays when the id reaches their length.
                id = sLoadedSoundMap.size() + 1;
                sLoadedSoundMap.put(fileName, id);
                ensureCapacity(id);

                // Files under sound/ ending in 001.oga, 001_A.oga or 001_B.oga are put at the head
                // of the queue; others go to the tail.
                if (fileName.startsWith("sound/") && (fileName.endsWith("001.oga") || fileName.endsWith("001_A.oga") || fileName.endsWith("001_B.oga"))) {
                    // Bring File to load first.
                    sLoadQueue.add(0, fileName);
                } else {
                    sLoadQueue.add(fileName);
                }
            }

            // The id is valid at once even though the sound may still be loading; play calls made
            // now are deferred, not rejected.
            return id;
        }
    }

    /**
     * Pauses or resumes audio playback in SoundPool.
     *
     * @param doPause If true, the playback is paused. If false, the playback is resumed.
     */
    @Override
    public void controlPauseResume(boolean doPause) {
        synchronized (soundMutex) {
            // autoPause/autoResume act on every active stream of the pool; the MediaPlayer track
            // has its own methods below.
            if (sSoundPool != null) {
                if (doPause) {
                    sSoundPool.autoPause();
                } else {
                    sSoundPool.autoResume();
                }
            }
        }
    }

    /**
     * Plays a sound once.
     *
     * @param id Positive integer number, which identifies the sound
     * @return Result value: 0 = Success, otherwise = Failed
     */
    @Override
    public int play(int id) {
        synchronized (soundMutex) {
            if (sSoundPool == null || id <= 0) {
                return -1;
            }

            // Full volume on both channels, priority 0, no loop, normal rate; SoundPool returns
            // stream 0 when the sound is not loaded.
            int streamID = sSoundPool.play(sSoundIDMap[id], 1.0f, 1.0f, 0, 0, 1.0f);
            if (streamID == 0) {
                Util.debugLog("Sound / not ready : " + getSoundPath(id) + " / " + id);

                // The request is kept and the file moved to the head of the queue, so it starts
                // when loading finishes.
                sPlayOnLoadFlags[id] = true;
                loadSoundBringToFront(id);
            } else {
                sStreamIDMap[id] = streamID;
                Util.debugLog("Sound / play : " + getSoundPath(id) + " / " + id);
            }

            // Returns 0 for a deferred play as well, so callers cannot tell immediate and delayed
            // starts apart.
            return 0;
        }
    }

    /**
     * Plays a sound repeatedly.
     *
     * @param id Positive integer number, which identifies the sound
     * @return Result value: 0 = Success, otherwise = Failed
     */
    @Override
    public int playLoop(int id) {
        synchronized (soundMutex) {
            // A positive stored stream counts as already playing, so a second loop is refused with
            // -1 until stop() clears it.
            if (sSoundPool == null || id <= 0 || sStreamIDMap[id] > 0) {
                return -1;
            }

            // Loop count -1 makes the pool repeat the sound until it is stopped.
            int streamID = sSoundPool.play(sSoundIDMap[id], 1.0f, 1.0f, 0, -1, 1.0f);
            if (streamID == 0) {
                Util.debugLog("Sound / not ready : " + getSoundPath(id) + " / " + id);

                sPlayLoopOnLoadFlags[id] = true;
                loadSoundBringToFront(id);
            } else {
                sStreamIDMap[id] = streamID;
                Util.debugLog("Sound / play loop : " + getSoundPath(id) + " / " + id);
            }

            return 0;
        }
    }

    /**
     * Stops a sound.
     *
     * @param id Positive integer number, which identifies the sound
     * @return Result value: 0 = Success, otherwise = Failed
     */
    @Override
    public int stop(int id) {
        synchronized (soundMutex) {
            if (sSoundPool == null || id <= 0) {
                return -1;
            }

            // Only a recorded stream is stopped; clearing the pending flags also cancels a play
            // that was waiting on loading.
            if (sStreamIDMap[id] > 0) {
                sSoundPool.stop(sStreamIDMap[id]);
                sStreamIDMap[id] = 0;
            }
            sPlayOnLoadFlags[id] = false;
            sPlayLoopOnLoadFlags[id] = false;

            Util.debugLog("Sound / stop : " + getSoundPath(id) + " / " + id);

            return 0;
        }
    }

    /**
     * Play BGM
     *
     * @param index Positive integer number, which identifies the sound of BGM
     * @return Result value: 0 = Success, otherwise = Failed
     */
    @Override
    public int playBgm(int index) {
        synchronized (soundMutex) {
            if (sSoundPool == null || index <= 0) {
                return -1;
            }

            String path = getSoundPath(index);
            // Paths under sound/ go to MediaPlayer and leave sCurrentBgm untouched; other paths
            // loop a pool sound.
            if (path != null && path.startsWith("sound/")) {
                // Assets under sound/ are played with MediaPlayer instead of SoundPool.
                playBGMByMediaPlayer(path);
            } else {
                // Any earlier pool background track is stopped first, so at most one pool BGM
                // stream runs.
                stopBgm();

                Util.debugLog("Sound / play bgm : " + getSoundPath(index) + " / " + index);

                // Set before play() so that when the sound is not ready the load-complete callback
                // still finds this id and starts it.
                sCurrentBgm = index;
                sBgmStreamID = sSoundPool.play(sSoundIDMap[index], 1.0f, 1.0f, 0, -1, 1.0f);
                if (sBgmStreamID == 0) {
                    Util.debugLog("Sound / bgm not ready : " + getSoundPath(index) + " / " + index);
                    loadSoundBringToFront(index);
                }
            }
            return 0;
        }
    }

    /**
     * Stop BGM
     *
     * @return true if no BGM is playing
     */
    @Override
    public boolean stopBgm() {
        synchronized (soundMutex) {
            // Returns true when nothing was playing and false after it stopped a track, so true
            // means nothing was stopped.
            if (sSoundPool == null || sCurrentBgm <= 0) {
                return true;
            }
            Util.debugLog("Sound / stop bgm : " + sCurrentBgm);
            sSoundPool.stop(sBgmStreamID);
            sCurrentBgm = 0;
            sBgmStreamID = 0;
            return false;
        }
    }

    /**
     * Unloads a sound from the SoundPool.
     *
     * @param id Positive integer number, which identifies the sound
     */
    @Override
    public void delete(int id) {
        synchronized (soundMutex) {
            if (sSoundPool == null) {
                return;
            }
            Util.debugLog("Sound / unload : " + getSoundPath(id) + " / " + id);
            // Zeroing the slots lets a later load() of the same name queue the file again under
            // the same id.
            sSoundPool.unload(sSoundIDMap[id]);
            sSoundIDMap[id] = 0;
            sStreamIDMap[id] = 0;
        }
    }

    /**
     * Terminates the SoundPool by releasing all resources allocated.
     */
    @Override
    public void terminate() {
        synchronized (soundMutex) {
            if (sSoundPool == null) {
                return;
            }
            Util.debugLog("Sound / terminate");
            // After release the pool is null, which makes every play method return -1 and makes
            // the loading thread exit.
            sSoundPool.release();
            sSoundPool = null;
            // The loading thread sees this flag, or the null pool, within about 10 ms and leaves
            // its loop.
            sLoadTask.abort = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SoundPool createSoundPoolWithBuilder() {
        // Marks the pool's output as game sound effects for the audio system.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(AUDIO_PLAYER_MAX_STREAMS).build();
    }

    private static SoundPool createSoundPoolWithConstructor() {
        // Streams go to the music stream type with sample-rate quality 0.
        return new SoundPool(AUDIO_PLAYER_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Grows all four id-indexed arrays together to id + 1 slots, so ids from load() can index any
     * of them.
     */
    private static void ensureCapacity(int id) {
        if (id < sSoundIDMap.length) {
            return;
        }
        sPlayOnLoadFlags = Arrays.copyOf(sPlayOnLoadFlags, id + 1);
        sPlayLoopOnLoadFlags = Arrays.copyOf(sPlayLoopOnLoadFlags, id + 1);
        sSoundIDMap = Arrays.copyOf(sSoundIDMap, id + 1);
        sStreamIDMap = Arrays.copyOf(sStreamIDMap, id + 1);
    }

    /**
     * Reverse lookup by a linear scan of the name map; returns null for an id that was never
     * handed out.
     */
    private String getSoundPath(int id) {
        Set<String> keySet = sLoadedSoundMap.keySet();
        Iterator<String> i = keySet.iterator();
        while (i.hasNext()) {
            String path = i.next();
            if (id == sLoadedSoundMap.get(path)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Moves a queued file to the head of the queue; does nothing when the file is not queued, such
     * as while it is loading.
     */
    private void loadSoundBringToFront(int id) {
        String fileName = getSoundPath(id);
        if (fileName == null) {
            return;
        }
        for (String s : sLoadQueue) {
            if (s.equals(fileName)) {
                // Leaving the loop right after the removal means the for-each iterator is not
                // advanced over the changed list.
                sLoadQueue.remove(s);
                sLoadQueue.add(0, fileName);
                break;
            }
        }
    }

    // Plays a looping BGM from the assets with MediaPlayer.
    public static void playBGMByMediaPlayer(String fileName) {
        synchronized (soundMutex) {
            // Any previous background track is stopped and released first, so only one MediaPlayer
            // exists at a time.
            if (sBgmPlayer != null) {
                sBgmPlayer.stop();
                sBgmPlayer.release();
                sBgmPlayer = null;
            }

            Context context = Util.getCoreContext();
            if (context == null) {
                return;
            }

            sAssetMgr = context.getAssets();
            if (sAssetMgr == null) {
                return;
            }

            try {
                // Not play any sound Media Player during Voice Call.
                if (!Util.isDuringVoiceCall(context)) {
                    // openFd works only on assets stored uncompressed in the package; an
                    // IOException is logged and nothing plays.
                    AssetFileDescriptor afd = sAssetMgr.openFd(fileName);
                    sBgmPlayer = new MediaPlayer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        sBgmPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).setFlags(0).build());
                    }

                    try {
                        sBgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        // The descriptor is closed whether or not setDataSource succeeds.
                        afd.close();
                    }
                    // prepare() blocks while the sound is loaded.
                    sBgmPlayer.prepare();
                    // The track repeats until stopped, paused, faded out or released.
                    sBgmPlayer.setLooping(true);
                    sBgmPlayer.start();
                }
            } catch (IOException e) {
                Log.e("AR_effect", "", e);
            }
        }
    }

    /**
     * pause() is called even on a stopped track and start() resumes from its current position.
     */
    public static void controlPauseResumeByMediaPlayer(boolean doPause) {
        synchronized (soundMutex) {
            if (sBgmPlayer != null) {
                if (doPause) {
                    sBgmPlayer.pause();
                } else {
                    sBgmPlayer.start();
                }
            }
        }
    }

    /**
     * The isPlaying checks make pause and resume no-ops when the track is already in the wanted
     * state.
     */
    public static void pauseBGMByMediaPlayer() {
        synchronized (soundMutex) {
            if (sBgmPlayer != null && sBgmPlayer.isPlaying()) {
                sBgmPlayer.pause();
            }
        }
    }

    public static void resumeBGMByMediaPlayer() {
        synchronized (soundMutex) {
            if (sBgmPlayer != null && !sBgmPlayer.isPlaying()) {
                sBgmPlayer.start();
            }
        }
    }

    public static void doFadeoutByMediaPlayer() {
        // A one-shot timer runs the fade on its own thread so the caller does not wait for it.
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // This is the only task, so the timer thread ends once it returns.
                        timer.cancel();
                        // The volume falls by 0.002 every 10 ms, about 500 steps, so the fade
                        // lasts roughly five seconds plus scheduling delay.
                        for (float volume = 1.0f; volume > 0; volume -= 0.002) {
                            // The lock is taken per step and released during the sleep, so other
                            // calls can run mid-fade; if the player is released meanwhile, the
                            // fade ends.
                            synchronized (soundMutex) {
                                if (sBgmPlayer == null) {
                                    return;
                                }
                                sBgmPlayer.setVolume(volume, volume);
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                Log.e("AR_effect", "", e);
                            }
                        }
                        // When the fade completes, the player is stopped and released so a later
                        // play creates a fresh one.
                        synchronized (soundMutex) {
                            if (sBgmPlayer != null) {
                                sBgmPlayer.stop();
                                sBgmPlayer.release();
                                sBgmPlayer = null;
                            }
                        }
                    }
                },
                0
        );
    }

    /**
     * Stops and releases the background player; calls made afterwards find it null and do nothing.
     */
    public static void termSoundByMediaPlayer() {
        synchronized (soundMutex) {
            if (sBgmPlayer != null) {
                sBgmPlayer.stop();
                sBgmPlayer.release();
                sBgmPlayer = null;
            }
        }
    }

    /**
     * Polls every 10 ms and hands at most one file at a time to the pool, waiting for its callback
     * before the next one.
     */
    private static class LoadTask extends Thread {
        boolean abort;

        @Override
        public void run() {
            Util.debugLog("Sound / start loading thread");
            while (true) {
                // Checked once per pass, before the sleep, so the thread can finish one more pass
                // after the flag is set.
                if (abort) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("AR_effect", "", e);
                }
                synchronized (soundMutex) {
                    if (sSoundPool == null) {
                        break;
                    }
                    // The count is raised before loading; every path that gets no callback (no
                    // context, sound ID 0, IOException) lowers it again.
                    if (sLoadingCount <= 0 && sLoadQueue.size() != 0) {
                        sLoadingCount++;
                        String fileName = sLoadQueue.get(0);
                        sLoadQueue.remove(0);

                        // Downloaded package files are loaded from a file path resolved through
                        // the download manager instead of from the assets.
                        if (DownloadPackageManager.isDownloadProtocol(fileName)) {
                            Context context = Util.getCoreContext();
                            if (context == null) {
                                sLoadingCount--;
                                continue;
                            }
                            String downloadFilePath = DownloadPackageManager.getDownloadSoundPath(context, fileName);
                            int soundID = sSoundPool.load(downloadFilePath, 1);
                            if (soundID == 0) {
                                // A file that can't be opened gives 0 and no load-complete callback.
                                sLoadingCount--;
                            }
                            // The name must still be in the map; the stored sound ID lets the
                            // callback map the pool ID back to this id.
                            int id = sLoadedSoundMap.get(fileName);
                            sSoundIDMap[id] = soundID;
                        } else {
                            AssetFileDescriptor afd = null;
                            try {
                                // Assets are opened by descriptor, and the descriptor is closed in
                                // the finally block after handing it to the pool.
                                afd = sAssetMgr.openFd(fileName);
                                int soundID = sSoundPool.load(afd, 1);
                                int id = sLoadedSoundMap.get(fileName);
                                sSoundIDMap[id] = soundID;
                                Util.debugLog("Sound / do load : " + fileName + " / " + id);
                            } catch (IOException e) {
                                sLoadingCount--;
                                Log.e("AR_effect", "", e);
                            } finally {
                                if (afd != null) {
                                    try {
                                        afd.close();
                                    } catch (IOException e) {
                                        Log.e("AR_effect", "", e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Util.debugLog("Sound / exit loading thread");
        }
    }
}
