package com.obmerex.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264ToMP4Converter {

    private static final String TAG = "H264ToMP4Converter";
    private static final String OUTPUT_VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int OUTPUT_VIDEO_BIT_RATE = 2000000; // 2 Mbps
    private static final int OUTPUT_VIDEO_FRAME_RATE = 30; // Target frame rate
    private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 5; // Interval between key frames
    /**
     * 10000 µs = 10 ms per dequeue attempt.
     */
    private static final int TIMEOUT_USEC = 10000; // Timeout for dequeue operation

    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int trackIndex;
    private boolean isMuxing = false;
    private long frameIndex = 0;

    // Start the conversion process
    public void startConversion(int width, int height) {
        try {
            // Configure the video format
            MediaFormat format = MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_VIDEO_BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

            // Create and configure the encoder
            encoder = MediaCodec.createEncoderByType(OUTPUT_VIDEO_MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            // Create the MediaMuxer to write MP4 data
            muxer = new MediaMuxer(Environment.getExternalStorageDirectory() + "/output.mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            frameIndex = 0;
            // Set only after the encoder starts and the muxer is created, so a failed start leaves writes rejected.
            isMuxing = true;

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
    }

    // Feed H264 data into the encoder
    public void writeH264Data(byte[] h264Data) {
        if (!isMuxing || encoder == null || muxer == null) {
            Log.e(TAG, "Not properly initialized");
            return;
        }

        try {
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Input data to the encoder
            int inputBufferIndex = encoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                // Resetting the position makes the data start at offset 0, as the queue call below
                // declares. Data larger than the buffer throws, and the catch below logs it and
                // drops the chunk.
                inputBuffer.clear();
                inputBuffer.put(h264Data);
                long presentationTimeUs = frameIndex++ * 1000000L / OUTPUT_VIDEO_FRAME_RATE;
                encoder.queueInputBuffer(inputBufferIndex, 0, h264Data.length, presentationTimeUs, 0);
            }

            // Output encoded data
            int outputBufferIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            // Drains only outputs that are ready now; any other negative status ends the loop, and
            // remaining output waits for the next call.
            while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder's output format carries the codec config data the muxer needs.
                    trackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    outputBufferIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    continue;
                }
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                muxer.writeSampleData(trackIndex, outputBuffer, info);
                // The buffer must go back to the encoder after the muxer has written it, or the
                // encoder runs out of output buffers.
                encoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception during writing H264 data: " + e.getMessage());
        }
    }

    // Stop the conversion and clean up
    public void stopConversion() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
        }
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Muxer stop failed: " + e.getMessage());
            }
            muxer.release();
        }
        isMuxing = false;
    }
}
