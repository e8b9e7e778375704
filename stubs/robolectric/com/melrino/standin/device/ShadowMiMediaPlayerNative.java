/*
 * Stand-in for the media part of the native lib "mirdp" behind MiMediaPlayerNative (not available):
 * a player that "decodes" the PC peer stand-in's frames (reporting the stream size through the class's
 * callback onVideoFormatChanged, and onVideoDecodedTimeout when the stream stops) and a recorder that
 * appends the received frames to the file it is given.
 */
package com.melrino.standin.device;

import android.util.Log;
import android.view.Surface;

import com.xiaomi.remotecontrol.jni.MiMediaPlayerNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One per MiMediaPlayerNative object: at most one player and one recording at a time. The recording
 * file holds the stream as received, each frame as [length BE32][frame], starting at the first key
 * frame (what a muxer needs to begin a file); it is no playable MP4.
 */
@Implements(value = MiMediaPlayerNative.class, isInAndroidSdk = false)
public class ShadowMiMediaPlayerNative {
    private static final String TAG = "MediaPlayerStandIn";
    private static final AtomicLong HANDLES = new AtomicLong();

    @RealObject
    private MiMediaPlayerNative mReal;

    private int[] mCodecMax;
    private long mHandle;
    private boolean mPlaying;
    private int mWidth;
    private int mHeight;

    private FileOutputStream mRecord;
    private String mRecordPath;
    private boolean mRecordKeyed;

    @Implementation
    protected synchronized void nativeSetVideoCodec(int[] codec) {
        mCodecMax = codec == null || codec.length < 2 ? null : new int[]{codec[0], codec[1]};
    }

    @Implementation
    protected long nativeStartMediaPlayer(Surface surface, String videoMime, String videoCodec, boolean codecHighProfile,
            String audioMime) {
        if (surface == null || videoMime == null || videoCodec == null) {
            Log.w(TAG, "start refused: surface=" + surface + " mime=" + videoMime + " decoder=" + videoCodec);
            return 0;
        }
        long handle = HANDLES.incrementAndGet();
        synchronized (this) {
            mHandle = handle;
            mPlaying = true;
            mWidth = 0;
            mHeight = 0;
        }
        PcPeerStandIn.get().playerStarted(this);
        return handle;
    }

    @Implementation
    protected void nativeStopMediaPlayer(long mediaPlayer) {
        synchronized (this) {
            if (mediaPlayer != mHandle) {
                // Like a native lib given a handle it never issued: nothing is stopped.
                Log.w(TAG, "stop with handle " + mediaPlayer + ", running handle is " + mHandle);
                return;
            }
            mPlaying = false;
        }
    }

    @Implementation
    protected boolean nativeStartRecordStream(String outputUri) {
        if (outputUri == null) {
            return false;
        }
        synchronized (this) {
            if (mRecord != null) {
                return false;
            }
            try {
                File file = new File(outputUri);
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                mRecord = new FileOutputStream(file);
            } catch (IOException e) {
                Log.e(TAG, "cannot record to " + outputUri, e);
                return false;
            }
            mRecordPath = outputUri;
            mRecordKeyed = false;
        }
        PcPeerStandIn.get().recordStarted(this);
        return true;
    }

    @Implementation
    protected synchronized void nativeStopRecordStream() {
        closeRecord();
    }

    // ---- fed by the peer ----

    synchronized int[] codecMax() {
        return mCodecMax;
    }

    synchronized boolean isPlaying() {
        return mPlaying;
    }

    synchronized boolean isRecording() {
        return mRecord != null;
    }

    synchronized String recordPath() {
        return mRecordPath;
    }

    /** One frame of the PC's stream, width x height after the PC's scaling. */
    void onFrame(byte[] frame, boolean key, int width, int height) {
        boolean sizeChanged = false;
        synchronized (this) {
            if (mRecord != null && (key || mRecordKeyed)) {
                try {
                    int n = frame.length;
                    mRecord.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
                    mRecord.write(frame);
                    mRecord.flush();
                    mRecordKeyed = true;
                } catch (IOException e) {
                    Log.e(TAG, "record write failed", e);
                    closeRecord();
                }
            }
            if (mPlaying && (width != mWidth || height != mHeight)) {
                mWidth = width;
                mHeight = height;
                sizeChanged = true;
            }
        }
        if (sizeChanged) {
            ReflectionHelpers.callInstanceMethod(mReal, "onVideoFormatChanged",
                    ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
        }
    }

    /** The stream stopped while playing: the decoder times out and starts over at the next frame. */
    void onStreamStalled() {
        synchronized (this) {
            if (!mPlaying || mWidth == 0) {
                return;
            }
            mWidth = 0;
            mHeight = 0;
        }
        ReflectionHelpers.callInstanceMethod(mReal, "onVideoDecodedTimeout");
    }

    synchronized void closeRecord() {
        if (mRecord == null) {
            return;
        }
        try {
            mRecord.close();
        } catch (IOException e) {
            Log.e(TAG, "record close failed", e);
        }
        mRecord = null;
    }
}
