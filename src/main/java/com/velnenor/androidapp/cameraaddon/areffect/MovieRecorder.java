/*
 * encodeCameraToMpeg runs on its caller's thread and opens the muxer and a video encoder fed
 * through an EGL window surface. That surface's context shares objects with the renderer's. A
 * second thread runs recordAudio and feeds the microphone into an audio encoder. The video loop
 * draws the shared texture at the frame rate, and both threads drain into the one muxer, which is
 * locked for every track add and write and starts once both tracks report a format. The volatile
 * mStopRequested flag ends both loops, and setSharedContext must be called before encoding starts.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Records the renderer's texture as H.264 video with AAC sound from the microphone into an mp4
 * file. The GL thread hands over its EGL context and texture; encodeCameraToMpeg() blocks on a
 * worker thread until stopEncode() or an error.
 * States: 0 not started, 1 recording, 2 stopped (also after an error).
 */
class MovieRecorder {
    private static final String TAG = "AR_effect";
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    /**
     * Mono at this rate; recordAudio also turns its sample count into time stamps with it.
     */
    private static final int SAMPLE_RATE = 44100;
    // 1024 16-bit mono samples, one AAC frame.
    private static final int AUDIO_CHUNK = 2048;
    /**
     * Positions from -1 to 1 map to texture coordinates 0 to 1, so corner (-1, -1) samples texel
     * (0, 0) and the quad fills the viewport.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos; varying vec2 vTex;"
            + "void main() { gl_Position = vec4(aPos, 0.0, 1.0); vTex = aPos * 0.5 + 0.5; }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; varying vec2 vTex; uniform sampler2D sTex;"
            + "void main() { gl_FragColor = texture2D(sTex, vTex); }";

    /**
     * Static so the GL thread can set it before any recorder exists; left at EGL_NO_CONTEXT, the
     * recorder's context shares no objects with the renderer's.
     */
    private static volatile EGLContext sSharedContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Read anew for each frame, so it may change while recording.
     */
    private static volatile int sTextureId = -1;

    /**
     * Volatile because getState and getElapsed read it from threads other than the encoding one.
     */
    private volatile int mState = 0;
    /**
     * Set by stopEncode, by a failed audio thread and in the cleanup; both the video loop and the
     * audio loop end on it.
     */
    private volatile boolean mStopRequested;
    /**
     * Guarded by this object's lock together with the start check, so a stop either lands before
     * encoding begins or is seen by the running loop.
     */
    private boolean mStarted;
    /**
     * Zero until the codecs have started; video presentation times and audio pacing are both
     * measured from it.
     */
    private volatile long mStartNanos;
    private volatile long mEndNanos;

    /**
     * Also the lock the video and audio threads share for adding tracks and writing samples.
     */
    private MediaMuxer mMuxer;
    /**
     * The muxer starts when this reaches 2, one track per encoder.
     */
    private int mTrackCount;
    /**
     * Volatile because drain reads it outside the muxer lock.
     */
    private volatile boolean mMuxerStarted;
    private Track mVideo;
    private Track mAudio;
    private AudioRecord mAudioRecord;
    private Surface mInputSurface;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private int mProgram;
    private FloatBuffer mQuad;

    private static class Track {
        final MediaCodec codec;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * Stays -1 until the codec's output format has been added to the muxer.
         */
        int index = -1;

        Track(MediaCodec codec) {
            this.codec = codec;
        }
    }

    /**
     * Called on the GL thread with the renderer's current context before recording starts.
     */
    static void setSharedContext(EGLContext context) {
        // Read only in setUpEgl, so it must be set before encodeCameraToMpeg gets that far.
        sSharedContext = context;
    }

    /**
     * @param textureId the GL_TEXTURE_2D to record, or -1 to record nothing.
     */
    static void setTextureId(int textureId) {
        sTextureId = textureId;
    }

    int getState() {
        return mState;
    }

    /**
     * @return seconds since recording started, frozen once it ended.
     */
    int getElapsed() {
        long start = mStartNanos;
        if (start == 0) {
            return 0;
        }
        // mEndNanos is written before mState turns to 2, so a reader that sees 2 gets the end
        // time. Example: recording for 2.5 s gives 2, since the division truncates.
        long end = mState == 2 ? mEndNanos : System.nanoTime();
        return (int) ((end - start) / 1000000000L);
    }

    synchronized void stopEncode() {
        mStopRequested = true;
        // Before encoding has begun, the state is set here; once started, the cleanup sets it.
        if (!mStarted) {
            mState = 2;
        }
    }

    /**
     * Records until stopEncode() is called. On any failure the partial file is deleted and the
     * state becomes 2.
     *
     * @param orientation Configuration.ORIENTATION_* of the device; the screen stays landscape.
     */
    void encodeCameraToMpeg(String path, int width, int height, int fps, int iFrameSec,
            int orientation) {
        synchronized (this) {
            // A stop that came first ends the call before the file is created.
            if (mStopRequested) {
                mState = 2;
                return;
            }
            mStarted = true;
        }
        // Clears the lowest bit so both sides are even, e.g. 721 becomes 720.
        width &= ~1;
        height &= ~1;
        Thread audioThread = null;
        // Set only after the muxer has stopped; otherwise the cleanup deletes the file.
        boolean saved = false;
        try {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Same turn as the controls get in Util.getAngle().
            mMuxer.setOrientationHint(orientation == Configuration.ORIENTATION_PORTRAIT
                    ? Util.getAngle(orientation) : 0);

            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // An eighth of a bit per pixel per frame: 1280 x 720 at 30 fps gives 3,456,000 bit/s.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 8);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameSec);
            mVideo = new Track(MediaCodec.createEncoderByType(VIDEO_MIME));
            new RecoverableMediaEncoder(mVideo.codec, videoFormat).configure();
            // Allowed only after configure and before start; the encoder then takes its frames
            // from this surface instead of input buffers.
            mInputSurface = mVideo.codec.createInputSurface();
            // Makes its context current on this thread, so drawFrame must run on this same thread.
            setUpEgl();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            mAudio = new Track(MediaCodec.createEncoderByType(AUDIO_MIME));
            new RecoverableMediaEncoder(mAudio.codec, audioFormat).configure();
            // Twice the larger of the platform minimum and one chunk; a minimum of 1024 bytes
            // would give 2 x 2048 = 4096.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                            AUDIO_CHUNK) * 2);
            // A microphone that cannot be opened shows up in this state rather than as an
            // exception from the constructor.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }

            mVideo.codec.start();
            mAudio.codec.start();
            // Taken after both codecs have started and before the first sound and frame, so both
            // tracks share this time zero.
            mStartNanos = System.nanoTime();
            mAudioRecord.startRecording();
            audioThread = new Thread(this::recordAudio, "MovieRecorderAudio");
            audioThread.start();
            // Any exception before this goes straight from 0 to 2.
            mState = 1;

            // At 30 fps this is 33,333,333 ns; an fps of 0 throws here, and the cleanup then stops
            // the audio thread and deletes the file.
            final long frameNanos = 1000000000L / fps;
            long next = mStartNanos;
            while (!mStopRequested) {
                drawFrame(width, height);
                drain(mVideo, false);
                next += frameNanos;
                // Example: the next tick is 33 ms away and drawing took 10 ms, so it sleeps about
                // 23 ms; when behind, the schedule restarts from now instead of catching up with a
                // burst of frames.
                long waitMs = (next - System.nanoTime()) / 1000000L;
                if (waitMs > 0) {
                    Thread.sleep(waitMs);
                } else {
                    next = System.nanoTime();
                }
            }
            // No frames follow; draining with end then waits for the end-of-stream buffer.
            mVideo.codec.signalEndOfInputStream();
            drain(mVideo, true);
            // The audio thread sees the flag, queues its own end of stream and leaves.
            audioThread.join();
            audioThread = null;
            // If either track never reported a format, the muxer never started and the file is not
            // kept.
            synchronized (mMuxer) {
                if (mMuxerStarted) {
                    mMuxer.stop();
                    saved = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Movie recording failed", e);
        } finally {
            // Makes the audio thread leave as well when an exception ended the loop, before it is
            // joined.
            mStopRequested = true;
            if (audioThread != null) {
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    Log.e(TAG, "", e);
                }
            }
            release();
            if (!saved) {
                new File(path).delete();
            }
            // Written before the state so getElapsed freezes at this time.
            mEndNanos = System.nanoTime();
            mState = 2;
        }
    }

    private void setUpEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        check(EGL14.eglInitialize(mEglDisplay, version, 0, version, 1), "eglInitialize");
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can take.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        check(EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, count, 0)
                && count[0] > 0, "eglChooseConfig");
        // Sharing with the renderer's context makes the texture id from the GL thread valid here.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], sSharedContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        check(mEglContext != null && mEglContext != EGL14.EGL_NO_CONTEXT, "eglCreateContext");
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mInputSurface,
                new int[] {EGL14.EGL_NONE}, 0);
        check(mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE,
                "eglCreateWindowSurface");
        check(EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext),
                "eglMakeCurrent");

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        // Binds aPos to index 0 before linking, the index drawFrame feeds.
        GLES20.glBindAttribLocation(mProgram, 0, "aPos");
        GLES20.glLinkProgram(mProgram);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        // A shader that failed to compile makes this link fail, which this check reports.
        check(linked[0] == GLES20.GL_TRUE, "glLinkProgram");
        // Four corners of two 4-byte floats, 32 bytes, in triangle-strip order: bottom-left,
        // bottom-right, top-left, top-right.
        mQuad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
        // Back to the first float, since put left the position at the end.
        mQuad.position(0);
        GLES20.glEnableVertexAttribArray(0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * The exception reaches the catch in encodeCameraToMpeg, whose cleanup deletes the file.
     */
    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what + " failed: 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Draws the shared texture onto the encoder surface, stamped with the time since start.
     */
    private void drawFrame(int width, int height) {
        int textureId = sTextureId;
        // Values of 0 or less submit nothing to the encoder for this tick.
        if (textureId <= 0) {
            return;
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // This frame's time stamp for the encoder, in nanoseconds since start.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface,
                System.nanoTime() - mStartNanos);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    /**
     * Time stamps follow the sample count. Reading never runs ahead of the clock, which only
     * matters where read() does not block.
     */
    private void recordAudio() {
        try {
            // 16-bit samples queued so far; time stamps come from this count.
            long samples = 0;
            boolean end = false;
            while (!end) {
                int index = mAudio.codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    // Read just before filling, so the last buffer carries end of stream and no
                    // data.
                    end = mStopRequested;
                    ByteBuffer buffer = mAudio.codec.getInputBuffer(index);
                    // Reads at most one chunk; an error code below 0 is queued as 0 bytes.
                    int size = end ? 0
                            : mAudioRecord.read(buffer, Math.min(buffer.remaining(), AUDIO_CHUNK));
                    // Example: after 44100 samples the stamp is 1,000,000 us; each full 2048-byte
                    // chunk adds 1024 samples, about 23,220 us.
                    long ptsUs = samples * 1000000L / SAMPLE_RATE;
                    mAudio.codec.queueInputBuffer(index, 0, Math.max(size, 0), ptsUs,
                            end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    samples += Math.max(size, 0) / 2;
                    // How far the stamp runs ahead of the time since start; sleeping that long
                    // keeps reading in step with real time.
                    long aheadMs = ptsUs / 1000 - (System.nanoTime() - mStartNanos) / 1000000L;
                    if (aheadMs > 0) {
                        Thread.sleep(aheadMs);
                    }
                }
                // Runs on every pass, also when no input buffer was free, so output keeps flowing.
                drain(mAudio, end);
            }
        } catch (Exception e) {
            Log.e(TAG, "Audio recording failed", e);
            // Ends the video loop too.
            mStopRequested = true;
        }
    }

    /**
     * Moves encoded output into the muxer. Until both tracks are known the output is left in the
     * codec, unless recording is ending. With end it waits (at most about 1 s) for the end of
     * stream.
     */
    private void drain(Track track, boolean end) {
        // tries counts only timeouts while ending; 100 waits of 10 ms make the roughly 1 s.
        for (int tries = 0; tries < 100; ) {
            // Once a stop is requested it drains anyway, and output taken before the muxer starts
            // is dropped.
            if (track.index >= 0 && !mMuxerStarted && !mStopRequested) {
                return;
            }
            // No wait while recording, 10 ms while waiting for the end of stream.
            int index = track.codec.dequeueOutputBuffer(track.info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) {
                    return;
                }
                ++tries;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Both threads may get here at once; the lock keeps the count and the start
                // together, so whichever track is added second starts the muxer.
                synchronized (mMuxer) {
                    track.index = mMuxer.addTrack(track.codec.getOutputFormat());
                    if (++mTrackCount == 2) {
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                }
            } else if (index >= 0) {
                MediaCodec.BufferInfo info = track.info;
                // Codec config buffers are left out because the added format carries that data;
                // output while the muxer is not started is dropped.
                if (mMuxerStarted && info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    synchronized (mMuxer) {
                        mMuxer.writeSampleData(track.index, track.codec.getOutputBuffer(index),
                                info);
                    }
                }
                track.codec.releaseOutputBuffer(index, false);
                // Stops at end of stream even if tries remain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void release() {
        try {
            // The null checks cover a setup that failed part way.
            if (mEglDisplay != null) {
                // Unbinds the context from this thread before destroying it and its surface.
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (mEglSurface != null) {
                    EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                }
                if (mEglContext != null) {
                    EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                }
                EGL14.eglReleaseThread();
            }
            if (mInputSurface != null) {
                mInputSurface.release();
            }
            if (mAudioRecord != null) {
                mAudioRecord.release();
            }
            for (Track track : new Track[] {mVideo, mAudio}) {
                if (track != null) {
                    track.codec.release();
                }
            }
            if (mMuxer != null) {
                mMuxer.release();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Movie recorder release failed", e);
        }
    }
}
