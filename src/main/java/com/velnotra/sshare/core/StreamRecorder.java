/*
 * Writes an incoming H.264 stream into an MP4 file with MediaMuxer. The muxer is created in the
 * constructor but started only by muxVideo, on a key frame whose leading NAL units are an SPS
 * followed by a PPS. These become the track's csd-0 and csd-1, and every video frame before that
 * is dropped. Samples then go through writeSampleData, with millisecond timestamps converted to
 * microseconds. The owner calls signalEndOfStream and then release, after which further frames are
 * dropped.
 */
package com.velnotra.sshare.core;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * For recording to a local mp4 file.
 * 
 */

public class StreamRecorder {
	private static final String TAG = "StreamRecorder";
	private static final boolean VERBOSE = false;

	private MediaMuxer mMuxer;
	private MediaFormat mVideoOutputFormat = null;
	private MediaFormat mAudioOutputFormat = null;
	private int mVideoTrackIndex = -1;
	private int mAudioTrackIndex = -1;
	private boolean mMuxerStarted = false;
	private int rec_width;
	private int rec_height;
	private String mDstPath;
	static final String VIDEO_AVC = "video/avc";
	static final String AUDIO_AAC = MediaFormat.MIMETYPE_AUDIO_AAC; // "audio/mp4a-latm"
	/**
	 * Last video timestamp written, in milliseconds; it is -1 until the first frame and is used to
	 * keep presentation times increasing.
	 */
	private int last_timestamp;
	private static final int INVALID_INDEX = -1;

	public StreamRecorder(String dstPath, int w, int h) {
		mDstPath = dstPath;
		rec_width = w;
		rec_height = h;
		last_timestamp = -1;
		try {
			// If creation fails, mMuxer stays null, startMuxerIfReady never starts it, and every
			// frame is dropped.
			mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (Exception e) {
			Log.d(TAG, "startMuxerIfReady Exception here:" + Log.getStackTraceString(e));
		}

	}

	/**
	 * Copies the first video track of a fixed sample file into another MP4 and logs its SPS and
	 * PPS. Samples are spaced by one frame interval taken from the track's frame rate; at 25 fps
	 * each step is 40000 us.
	 */
	public void testExtractor() {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;

		try {
			extractor.setDataSource("/sdcard/sshare/sample.mp4");
			int videoTrackIndex = -1;

			int trackCount = extractor.getTrackCount();
			for (int i = 0; i < trackCount; i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					ByteBuffer csd0 = format.getByteBuffer("csd-0");
					ByteBuffer csd1 = format.getByteBuffer("csd-1");
					Log.w(TAG, "testExtractor , SPS Buffer : " + Arrays.toString(csd0.array()));
					Log.w(TAG, "testExtractor , PPS Buffer : " + Arrays.toString(csd1.array()));
					videoTrackIndex = i;
					break;
				}
			}

			extractor.selectTrack(videoTrackIndex);
			MediaFormat format = extractor.getTrackFormat(videoTrackIndex);

			muxer = new MediaMuxer("/sdcard/sshare/2.mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			int track = muxer.addTrack(format);
			ByteBuffer inputBuffer = ByteBuffer.allocate(500 * 1024);
			MediaCodec.BufferInfo bInfo = new MediaCodec.BufferInfo();
			muxer.start();

			int frame_rate = format.getInteger(MediaFormat.KEY_FRAME_RATE);

			extractor.selectTrack(videoTrackIndex);
			bInfo.presentationTimeUs = 0;
			while (true) {
				// Read the sample data into the ByteBuffer.
				int readSampleCount = extractor.readSampleData(inputBuffer, 0);
				if (readSampleCount < 0) {
					break;
				}
				// Fill BufferInfo information.
				bInfo.offset = 0;
				bInfo.size = readSampleCount;
				bInfo.flags = extractor.getSampleFlags();
				// Time advances before each write, so the first sample is stamped one interval,
				// not zero.
				bInfo.presentationTimeUs += (1000 * 1000 / frame_rate);

				Log.d(TAG, "Got buffer,video track, flags =" + bInfo.flags + ", info: size=" + bInfo.size
						+ ", presentationTimeUs=" + bInfo.presentationTimeUs);

				muxer.writeSampleData(track, inputBuffer, bInfo);
				extractor.advance();
			}

			muxer.stop();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			extractor.release();
			if (muxer != null) {
				muxer.release();
			}
		}

	}

	public String getSavedPath() {
		return mDstPath;
	}

	public void signalEndOfStream() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteBuffer buffer = ByteBuffer.allocate(0);
		// Each added track gets an empty sample flagged end-of-stream, which writeSampleData lets
		// through despite its size of 0.
		info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

		int video_track = mVideoTrackIndex;
		int audio_track = mAudioTrackIndex;
		if (video_track != INVALID_INDEX) {

			writeSampleData(video_track, info, buffer);
		}
		if (audio_track != INVALID_INDEX) {
			writeSampleData(audio_track, info, buffer);
		}
		// release resets these again and also stops the muxer.
		mVideoTrackIndex = INVALID_INDEX;
		mAudioTrackIndex = INVALID_INDEX;
	}

	public void muxVideo(byte arr[], int timestamp, int is_key) {
		// Before the muxer starts, only a key frame (is_key 2) can start it; any other frame, or a
		// key frame without SPS and PPS, is dropped.
		if (!mMuxerStarted) {
			Log.w(TAG, "muxVideo: Already stopped! is_key = " + is_key);
			if (is_key == 2) {
				startMuxerIfReady(arr);
				if (!mMuxerStarted) {
					return;
				}
			} else {
				return;
			}
		}
		int arrLength = arr.length;
		int index = 0;

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Copies the whole array into a fresh buffer; flip leaves position 0 and limit at the
		// length.
		ByteBuffer buffer = ByteBuffer.allocate(arrLength);
		buffer.put(arr, index, arrLength);
		buffer.flip();
		Log.d(TAG, "data size=" + arrLength + ", time =" + timestamp + ",is key=" + is_key);

		// keep presentation times strictly increasing
		if (last_timestamp != -1 && timestamp <= last_timestamp) {
			// Example: after 1000, a frame stamped 990 or 1000 is written at 1030, and that raised
			// value becomes the new baseline.
			timestamp = last_timestamp + 30;
		}
		last_timestamp = timestamp;

		if (is_key == 2) {
			// The multiply by 1000L turns milliseconds into microseconds in long arithmetic, so
			// 3000000 ms becomes 3000000000 us without int overflow.
			info.set(0, arr.length, timestamp * 1000L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		} else {
			info.set(0, arr.length, timestamp * 1000L, 0);
		}
		writeSampleData(mVideoTrackIndex, info, buffer);
	}

	public void muxAudio(byte arr[], int timestamp) {
		// Audio is never the trigger for starting the muxer; it only goes through once video has
		// started it with an audio track.
		if (!mMuxerStarted || mAudioTrackIndex == INVALID_INDEX) {
			Log.w(TAG, "muxAudio: Already stopped!");
			return;
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteBuffer buffer = ByteBuffer.allocate(arr.length);
		buffer.put(arr, 0, arr.length);
		buffer.flip();

		// Unlike video, audio timestamps are not forced to increase.
		info.set(0, arr.length, timestamp * 1000L, 0);
		writeSampleData(mAudioTrackIndex, info, buffer);
	}

	/**
	 * Writes an encoded sample to the muxer.
	 * <p>
	 * Empty samples are skipped unless they mark the end of the stream.
	 *
	 * @param trackIndex
	 *            The track index for this sample.
	 * @param info
	 *            The sample's buffer info.
	 * @param buffer
	 *            The encoded sample.
	 */
	private void writeSampleData(int trackIndex, MediaCodec.BufferInfo info, ByteBuffer buffer) {
		ByteBuffer encodedData = buffer;

		boolean end_stream = ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
		if (info.size == 0 && !end_stream) {
			encodedData = null;
		}

		if (encodedData != null) {
			// Position and limit bound exactly the sample's bytes; for the end-of-stream buffer
			// both are 0.
			encodedData.position(info.offset);
			encodedData.limit(info.offset + info.size);
			mMuxer.writeSampleData(trackIndex, encodedData, info);
		}

	}

	/**
	 * Finds the next 00 00 01 or 00 00 00 01 start code from startIndex.
	 *
	 * @return the index of the start code, or -1 if none was found
	 */
	int stream_find_header(byte data[], int startIndex, int dataLen) {
		// Returns the index of the code's first zero byte, so callers add 3 or 4 to reach the NAL
		// header. For data starting 00 00 00 01 67 it returns 0. The scan stops before the last
		// four bytes, and input shorter than five bytes gives -1.
		boolean foundHeader = false;
		int i = startIndex;
		while (i < dataLen - 4) {
			if (data[i] != 0) {
				i++;
			} else if (data[i + 1] != 0) {
				i += 2;
			} else if (data[i + 2] == 1) {
				foundHeader = true;
				break;
			} else if (data[i + 2] != 0) {
				i += 3;
			} else if (data[i + 3] == 1) {
				foundHeader = true;
				break;
			} else {
				i += 4;
			}
		}
		return foundHeader ? i : -1;
	}

	private void startMuxerIfReady(byte data[]) {
		if (mMuxerStarted || mMuxer == null)
			return;

		int length = data.length;
		int index = 0;
		byte[] sps = null;
		byte[] pps = null;

		boolean hasSps = false, hasPps = false;
		index = stream_find_header(data, 0, length);
		if (index == -1)
			return;
		// The second start code ends the SPS, and a third (or the array end) ends the PPS;
		// searches resume five bytes past the previous code.
		int index_header = stream_find_header(data, index + 5, length);
		if (index_header == -1)
			return;
		int index_next_header = stream_find_header(data, index_header + 5, length);
		length = index_next_header >= 0 ? index_next_header : length;

		// The NAL type is the low five bits of the byte after the 3- or 4-byte start code; in
		// H.264, 7 is SPS and 8 is PPS.
		int nalu_type = (data[index + (data[index + 2] == 1 ? 3 : 4)] & 0x00FF) & (0x1F);

		ByteBuffer spsBuffer = null;
		if (nalu_type == 7) {
			hasSps = true;
			// Copying begins at the start code, so csd-0 and csd-1 keep their start codes.
			// Example: an SPS code at 0 and a PPS code at 14 give a 14-byte sps.
			sps = new byte[index_header - index];
			System.arraycopy(data, index, sps, 0, sps.length);
			spsBuffer = ByteBuffer.wrap(sps);
			spsBuffer.rewind();
		}

		ByteBuffer ppsBuffer = null;
		nalu_type = (data[index_header + (data[index_header + 2] == 1 ? 3 : 4)] & 0x00FF) & (0x1F);
		if (nalu_type == 8) {
			hasPps = true;
			pps = new byte[length - index_header];
			System.arraycopy(data, index_header, pps, 0, pps.length);
			ppsBuffer = ByteBuffer.wrap(pps);
			ppsBuffer.rewind();
		}

		if (hasSps && hasPps) {
			Log.w(TAG, "startMuxerIfReady, start Muxer !!!! ");
			mVideoOutputFormat = MediaFormat.createVideoFormat(VIDEO_AVC, rec_width, rec_height);
			// The frame rate is fixed at 25 regardless of the incoming stream.
			mVideoOutputFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 25);
			mVideoOutputFormat.setByteBuffer("csd-0", spsBuffer);
			mVideoOutputFormat.setByteBuffer("csd-1", ppsBuffer);
			mVideoTrackIndex = mMuxer.addTrack(mVideoOutputFormat);
			if (mAudioOutputFormat != null) {
				mAudioTrackIndex = mMuxer.addTrack(mAudioOutputFormat);
			} else {
				mAudioTrackIndex = INVALID_INDEX;
			}

			// MediaMuxer accepts no new tracks after start, so every track must be added before
			// this call.
			mMuxer.start();
			mMuxerStarted = true;
		}
	}

	/**
	 * Resets all state, stops the muxer while ignoring the exception stop throws when it was never
	 * started, then frees it. Nulling mMuxer makes later muxVideo calls drop frames.
	 */
	public void release() {
		mVideoOutputFormat = null;
		mAudioOutputFormat = null;
		mVideoTrackIndex = INVALID_INDEX;
		mAudioTrackIndex = INVALID_INDEX;
		mMuxerStarted = false;
		if (mMuxer != null) {
			try {
				mMuxer.stop();
			} catch (Exception e) {
				// nothing
			}
			mMuxer.release();
			mMuxer = null;
		}
	}
}
