/*
 * Connects a surface view to a native media player and stream recorder. At class load a background
 * thread scans the platform's hardware decoders and fills mSupportedVideoCodec with one decoder
 * name per supported video MIME type, preferring low-latency ones. The same scan sets VIDEO_CODEC
 * from the largest resolution the HEVC decoder accepts. startMediaPlayer registers this object as
 * the view's SurfaceHolder callback; once a valid surface exists, startMediaPlayerInternal hands
 * the resolution and the chosen decoder to native code and keeps the returned handle until
 * stopMediaPlayer or surfaceDestroyed. mStart and mRecording keep start and stop from running
 * twice, and native code reports back through two private methods that forward to the listener.
 */
package com.xiaomi.remotecontrol.jni;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.ArrayMap;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.xiaomi.remotecontrol.ui.surface.MainSurface;
import com.xiaomi.remotecontrol.util.GLog;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class MiMediaPlayerNative implements SurfaceHolder.Callback {
    private static final String TAG = "MiMediaPlayer";

    /**
     * These are single-bit values, so a codec mask can combine them; H264|H265 is 3.
     */
    public static final int VIDEO_CODEC_H264 = 1;
    public static final int VIDEO_CODEC_H265 = 2;
    public static final int VIDEO_CODEC_AV1 = 4;
    public static final int AUDIO_CODEC_PCM = 1;

    /**
     * Each array is {width, height}.
     */
    public static final int[] VIDEO_CODEC_1K = new int[]{1920, 1080};
    public static final int[] VIDEO_CODEC_2K = new int[]{2560, 1440};
    public static final int[] VIDEO_CODEC_3K = new int[]{3840, 2160};
    public static final int[] VIDEO_CODEC_4K = new int[]{4096, 2160};

    /**
     * This holds 4096x2160 until the decoder scan replaces it, so a player started before the scan
     * reaches an HEVC decoder uses the default.
     */
    public static int[] VIDEO_CODEC = VIDEO_CODEC_4K;
    /**
     * The codec bit and MIME arrays are parallel, and their order, from H264 to AV1, is the order
     * of rising preference used by chooseBestVideoCodec.
     */
    public static final int[] VIDEO_CODEC_BITS = new int[]{VIDEO_CODEC_H264, VIDEO_CODEC_H265, VIDEO_CODEC_AV1};
    public static final String[] VIDEO_CODEC_MIME = new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AV1};
    public static final int[] AUDIO_CODEC_BITS = new int[]{AUDIO_CODEC_PCM};
    public static final String[] AUDIO_CODEC_MIME = new String[]{MediaFormat.MIMETYPE_AUDIO_RAW};

    /**
     * Maps a MIME type to (decoder name, low-latency supported); it is guarded by locking on the
     * map itself and filled asynchronously, so lookups soon after class load can find it empty.
     */
    public static ArrayMap<String, Pair<String, Boolean>> mSupportedVideoCodec = new ArrayMap<>();

    private final RemoteControlListener mListener;
    private final AtomicBoolean mStart = new AtomicBoolean(false);
    private final AtomicBoolean mRecording = new AtomicBoolean(false);
    private MainSurface mSurfaceView;
    private Surface mSurface;
    private String mAudioMime;
    private String mVideoMime;
    /**
     * The value is 0 before the first start, -1 after a stop, and otherwise the native handle
     * returned at start.
     */
    private long mMediaPlayer = 0;

    static {
        // Static Check DecoderCaps
        new Thread(() -> {
            try {
                MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                for (MediaCodecInfo codec : codecList.getCodecInfos()) {
                    // Encoders, aliases and software-only codecs are skipped, so only hardware
                    // decoders are recorded.
                    if (codec.isEncoder() || codec.isAlias() || codec.isSoftwareOnly()) {
                        continue;
                    }

                    for (String type : codec.getSupportedTypes()) {
                        // getVideoCapabilities is null for audio types, which keeps them out of
                        // the resolution choice.
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codec.getCapabilitiesForType(type).getVideoCapabilities();

                        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(type) && videoCapabilities != null) {
                            // Each HEVC decoder found overwrites VIDEO_CODEC, so the last one
                            // scanned decides the resolution.
                            VIDEO_CODEC = getBestMatchVideoCodec(videoCapabilities);
                        }

                        boolean isLowLatencySupported = codec.getCapabilitiesForType(type).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                        for (int index = 0; index < VIDEO_CODEC_BITS.length; index++) {
                            if (VIDEO_CODEC_MIME[index].equals(type)) {
                                // Priority low latency mode decoder
                                synchronized (mSupportedVideoCodec) {
                                    Pair<String, Boolean> codecRes = mSupportedVideoCodec.get(type);
                                    // The first decoder for a type is kept unless a later one adds
                                    // low latency; for decoders A without it, B with it and C with
                                    // it, B ends up stored.
                                    if (codecRes == null || (!codecRes.second && isLowLatencySupported)) {
                                        mSupportedVideoCodec.put(type, new Pair<>(codec.getName(), isLowLatencySupported));
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // A failure here leaves the map partly filled or empty.
                GLog.e(TAG, "media codec list fail：" + e);
            }
        }).start();
    }

    public MiMediaPlayerNative(RemoteControlListener listener) {
        mListener = listener;
    }

    public static Pair<Integer, String> chooseBestVideoCodec(int videoCodecMask) {
        // Default support H264
        synchronized (mSupportedVideoCodec) {
            // The search runs from AV1 down to H264; with mask 3 and decoders for both types, the
            // result is (2, HEVC).
            for (int index = VIDEO_CODEC_BITS.length - 1; index > -1; index--) {
                if ((VIDEO_CODEC_BITS[index] & videoCodecMask) != 0
                        && mSupportedVideoCodec.containsKey(VIDEO_CODEC_MIME[index])) {
                    return new Pair<>(VIDEO_CODEC_BITS[index], VIDEO_CODEC_MIME[index]);
                }
            }
        }
        GLog.w(TAG, "No supported video codec found: " + Integer.toBinaryString(videoCodecMask));
        // The fallback is H264 even when the mask lacks bit 1 or no AVC decoder was found; for
        // mask 4 with no AV1 decoder the result is (1, AVC).
        return new Pair<>(VIDEO_CODEC_BITS[0], VIDEO_CODEC_MIME[0]);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        GLog.i(TAG, "surfaceCreated");
        // This covers the case where startMediaPlayer found no valid surface yet and left the
        // start to this callback.
        if (!mStart.get()) {
            startMediaPlayerInternal(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        GLog.i(TAG, "surfaceDestroyed");
        // Stopping also unregisters this callback and clears mSurfaceView, so a later
        // startMediaPlayer with the same view registers again.
        stopMediaPlayer();
    }

    public void startMediaPlayer(MainSurface surfaceView, String videoMime, String audioMime) {
        GLog.d(TAG, "startMediaPlayer view=" + surfaceView + " mTextureView=" + mSurfaceView);
        // For the same view the method returns early and ignores any new MIME types; a null view
        // while none is held also returns here.
        if (Objects.equals(surfaceView, mSurfaceView)) {
            GLog.v(TAG, "Same TextureView..");
            return;
        } else if (mStart.get()) {
            stopMediaPlayer();
        }

        mSurfaceView = surfaceView;

        mAudioMime = audioMime;
        mVideoMime = videoMime;
        // Registering before the validity check lets a surface created later trigger
        // surfaceCreated.
        mSurfaceView.getHolder().addCallback(this);
        // An already valid surface will not fire surfaceCreated again, so the player is started
        // directly.
        if (mSurfaceView.getHolder().getSurface().isValid() && mStart.get() == false) {
            GLog.i(TAG, "MainSurface already available, just start..");
            startMediaPlayerInternal(mSurfaceView.getHolder().getSurface());
        }
    }

    /**
     * Runs under the same lock as stopMediaPlayer, and mStart is set first so a concurrent
     * surfaceCreated returns early.
     */
    private synchronized void startMediaPlayerInternal(Surface surface) {
        if (mStart.get()) {
            GLog.w(TAG, "startMediaPlayerInternal already started");
            return;
        } else {
            mStart.set(true);
        }

        mSurface = surface;

        // The native side receives the resolution before the player is started.
        nativeSetVideoCodec(VIDEO_CODEC);
        // mVideoMime must be a key of mSupportedVideoCodec, which means the scan has found a
        // decoder for it. Otherwise nothing is started, and a later surfaceCreated tries again.
        Pair<String, Boolean> decodeInfo;
        synchronized (mSupportedVideoCodec) {
            decodeInfo = mSupportedVideoCodec.get(mVideoMime);
        }
        if (decodeInfo == null) {
            GLog.e(TAG, "startMediaPlayerInternal no decoder for " + mVideoMime);
            mStart.set(false);
            return;
        }
        GLog.v(TAG, "startMediaPlayerInternal " + decodeInfo.first + " " + decodeInfo.second);
        // The handle is kept so that stopMediaPlayer can pass it back to native code.
        mMediaPlayer = nativeStartMediaPlayer(mSurface, mVideoMime, decodeInfo.first, decodeInfo.second, mAudioMime);
    }

    public boolean mediaPlayerStarted() {
        return mStart.get();
    }


    public synchronized void stopMediaPlayer() {
        if (mMediaPlayer == -1 || !mStart.get()) {
            GLog.w(TAG, "startMediaPlayerInternal already stopped");
            return;
        }
        long mediaPlayer = mMediaPlayer;
        // The field is set to -1 before the native stop, so a repeated call sees the stopped
        // state.
        mMediaPlayer = -1;
        nativeStopMediaPlayer(mediaPlayer);

        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
            mSurfaceView = null;
        }
        mStart.set(false);
    }

    public boolean startRecordStream(String path) {
        boolean started = false;
        synchronized (this) {
            if (!mRecording.get()) {
                // started is true whenever no recording was running, even if native code returned
                // false; recordingStream reports what native code accepted.
                mRecording.set(nativeStartRecordStream(path));
                started = true;
            } else {
                GLog.v(TAG, "startRecordStream already started");
            }
        }

        return started;
    }

    public boolean recordingStream() {
        return mRecording.get();
    }

    public synchronized void stopRecordStream() {
        if (!mRecording.get()) {
            GLog.v(TAG, "stopRecordStream not start record yet.");
            return;
        }
        // The native stop runs before the flag is cleared, both under this object's lock.
        nativeStopRecordStream();
        mRecording.set(false);
    }


    /**
     * Called from native code when the video format changes.
     */
    private void onVideoFormatChanged(int videoWidth, int videoHeight) {
        // This runs on whichever thread native code calls it from.
        mListener.onVideoSizeChanged(videoWidth, videoHeight);
    }

    /**
     * Called from native code when video decoding times out.
     */
    private void onVideoDecodedTimeout() {
        mListener.onVideoDecodedTimeout();
    }

    /**
     * Tries sizes from largest to smallest and returns the first supported one; a decoder limited
     * to 3840x2160 gives VIDEO_CODEC_3K, and null capabilities or no match give 4K.
     */
    public static int[] getBestMatchVideoCodec(MediaCodecInfo.VideoCapabilities capabilities) {

        int[] codec_4k = VIDEO_CODEC_4K;
        int[] codec_3k = VIDEO_CODEC_3K;
        int[] codec_2k = VIDEO_CODEC_2K;
        int[] codec_1k = VIDEO_CODEC_1K;

        if (capabilities == null) {
            return codec_4k;
        }

        if (capabilities.isSizeSupported(codec_4k[0], codec_4k[1])) {
            return codec_4k;
        } else if (capabilities.isSizeSupported(codec_3k[0], codec_3k[1])) {
            return codec_3k;
        } else if (capabilities.isSizeSupported(codec_2k[0], codec_2k[1])) {
            return codec_2k;
        } else if (capabilities.isSizeSupported(codec_1k[0], codec_1k[1])) {
            return codec_1k;
        } else {
            return codec_4k;
        }

    }

    // Setup
    private native void nativeSetVideoCodec(int[] codec);

    /**
     * The boolean passed here is the decoder's low-latency flag from the scan.
     */
    private native long nativeStartMediaPlayer(Surface surface, String videoMime, String videoCodec, boolean codecHighProfile, String audioMime);

    private native void nativeStopMediaPlayer(long mediaPlayer);

    // Record
    private native boolean nativeStartRecordStream(String outputUri);

    private native void nativeStopRecordStream();

}
