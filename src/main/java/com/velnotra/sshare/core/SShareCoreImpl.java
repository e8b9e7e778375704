/*
 * Java side of the native sharing library: the constructor initializes the library with the
 * listener, server address and certificate settings, and most interface methods forward straight
 * to private native methods. Incoming audio and H.264 video frames arrive through
 * android_apply_receive_data, go to AndroidVideoWindowImpl for playback and, while a
 * StreamRecorder exists, have their video muxed into an MP4 file. Recording starts with
 * recordStream and ends with stopStreamRecord, which posts a LibRecordDoneEvent; stopping the
 * library or the share ends any recording first.
 */
package com.velnotra.sshare.core;

import android.util.Log;
import android.view.TextureView;

import com.melrino.mipad.event.LibRecordDoneEvent;
import com.melrino.mipad.service.DeviceStateManager;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 *  SShare core Impl
 * 
 */

public class SShareCoreImpl implements SShareCore {
	private static String THIS_FILE = "SShareCoreImpl";
	private final SShareCoreListener mListener;
	private Object userData;
	private StreamRecorder strRec;
	private String recPath;
	private TextureView lastWin;
	/**
	 * Makes android_sslib_stop take effect at most once; later calls return -1 without reaching
	 * the native library.
	 */
	private boolean stop_called;
	/**
	 * Wall-clock milliseconds taken after SSLibInit returns; android_resume_from_background
	 * ignores resumes within 1000 ms of it.
	 */
	private long lib_init_time;
    
	SShareCoreImpl(SShareCoreListener listener, final String basePath, Object userData, String server_addr, int svr_port, 
			String local_random, String host_ip, String cacertfile) throws IOException {
		this.userData = userData;

		this.mListener = listener;
		strRec = null;
		lastWin = null;
		stop_called = false;

		Logger.d("lib api SShareCoreImpl basePath " + basePath + ",cert: " + host_ip + ", random: " + local_random);
		SSLibInit(this.mListener, basePath, userData, 7, 
				server_addr, svr_port, local_random, host_ip, cacertfile);
		
		lib_init_time = System.currentTimeMillis();
	}

	@Override
	public void android_update_random(String local_random) {
		// A null random is dropped here and never reaches the native library.
		if (local_random != null)
			SSLibUpdateRandom(local_random);
	}

	@Override
	public int android_sslib_stop() {
		Logger.d("android_sslib_stop, enter -------------------");
		if(stop_called) {
			Logger.d("android_sslib_stop, leave -------------------");
			return -1;
		}
		stop_called = true;
		// Any active recording is finished first, which finalizes the file and posts
		// LibRecordDoneEvent, before the native library is stopped.
		if(strRec != null) {
			stopStreamRecord();
		}
		
		Logger.d("android_sslib_stop, call SSlibStop -------------------");
		int ret = SSLibStop();
		
		Logger.d("android_sslib_stop, result -------------------" + ret);

		return ret;
	}

	@Override
	public int android_sslib_connect(String peerName, int peerType) {
		Logger.d("android_sslib_connect, enter -------------------");
		return SSLibConnect(peerName, peerType);
	}

	/**
	 * Counts received frames. Because of the post-increment the log fires on frames 1, 61, 121 and
	 * so on, printing the already incremented count.
	 */
	long receiveavdatacount = 0;
	@Override
	public void android_apply_receive_data(byte[] f, int length, int is_audio, int timestamp) {
		try {
			if (receiveavdatacount++ % 60 == 0)
				Logger.d("receiveavdatacount: " + receiveavdatacount);
			
			// Stamps the time of the latest library callback into the decoder statistics on every
			// frame.
			DeviceStateManager.getInstance().getDecoderStats().libCallback = new Date();
				
			// is_audio carries the frame type: 1 is audio, 2 is a video key frame, and any other
			// value is an ordinary video frame. Only video reaches the recorder.
			if (is_audio == 1) {
				AndroidVideoWindowImpl.getInstance().updateAudioData(f, length, timestamp);
			} else {
				int is_key = 2 == is_audio ? 1 : 0;
				AndroidVideoWindowImpl.getInstance().updateH264Data(f, length, is_key, timestamp);

				if(strRec != null) {
					// The raw type is passed on unchanged, so muxVideo sees 2 for key frames.
					strRec.muxVideo(f, timestamp, is_audio);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the recorder, is logged and swallowed so it does
			// not propagate to the caller.
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void android_sslib_stop_share() {
		Logger.d("android_sslib_stop_share, enter -------------------");
		if(strRec != null) {
			stopStreamRecord();
		}
		
		SSLibStopShare();
	}

	@Override
	public int android_sslib_send_byte_data(int data_type, byte[] data, int datalen) {
		return SSLibSendByteData(data_type, data, datalen);
	}

	@Override
	public void android_sslib_request_keyframe() {
		SSLibRequestKeyFrame();
	}

	@Override
	public void android_prefer_video_mode(int mode) {
		SSLibSetVideoMode(mode);
	}
	
	@Override
	public int recordStream(String path, int w, int h) {
		// Only one recording at a time; a second call returns -1 and leaves the first one running.
		if(strRec != null) {
			Log.d(THIS_FILE, "recordStream, already started!!!");
			return -1;
		}
		strRec = new StreamRecorder(path, w, h);
		// StreamRecorder starts its muxer only on a key frame carrying SPS and PPS, so one is
		// requested now; video before it is dropped.
		android_sslib_request_keyframe();
		
		recPath = path;		
		Logger.d("RC recordStream width:" + w + " height:" + h);
		
		return 0;
	}
	
	@Override
	public void stopStreamRecord() {
		// Returns at once when nothing is recording, so repeated calls post no extra event.
		if(strRec == null) {
			return;
		}
		// End-of-stream is written before release stops and frees the muxer; nulling strRec
		// afterwards stops android_apply_receive_data from feeding it.
		strRec.signalEndOfStream();
		strRec.release();
		strRec = null;
		Logger.d("RC stopStreamRecord");
		
		EventBus.getDefault().post(new LibRecordDoneEvent(recPath));
	}
	
	@Override
	public boolean isRecoding() {
		return strRec != null ? true : false;
	}
	
	@Override
	public int android_sslib_send_string_data(int data_type, String data) {
		return SSLibSendControlData(data_type, data);
	}
	
	@Override
	public void android_save_log(int level,String log) {
		SSLibSaveLog(level, log);
	}
	
	@Override
	public int android_start_direct_file_chl(String peerName) {
		return SSLibReqDirectFileChl(peerName);
	}
	
	@Override
	public int android_start_svr_file_chl() {
		// The native result is discarded, so this always returns 0.
		SSLibReqSvrFileChl();
		return 0;
	}
	
	@Override
	public void android_stop_file_chl() {
		Logger.d("SSLibStopFileChl !!!");
		SSLibStopFileChl();
	}
	
	@Override
	public void takePhoto(String savePhotoPath) {
		
	}

	@Override
	public void android_resume_from_background(long forceStopTime, long resumeTime) {
		// Rejects a stop time that is not before the resume time, ignores resumes within one
		// second of library init, and reconnects only after gaps over 10 s. Example: stopped at
		// 5000 and resumed at 17000 gives an elapse of 12000 > 10000, so the share is stopped and
		// connect is retried with an empty peer name and type 0.
		if(forceStopTime >= resumeTime) {
			Logger.d("android_resume_from_background, para error !!!");
			return;
		}
		
		if((lib_init_time + 1000) > resumeTime) {
			return;
		}
		
		long elapse = resumeTime - forceStopTime;
		if(elapse > (10*1000)) {
			Logger.d("android_resume_from_background, elapse " + elapse + ", restart connect");
			android_sslib_stop_share();
			android_sslib_connect("", 0);
		}
		
	}
	
	/**
	 * Native entry points implemented in the sshare library that SShareCoreFactoryImpl loads.
	 */
	private native void SSLibInit(SShareCoreListener mListener, String basePath, Object userData,
			int mode, String server_addr, int svr_port, String local_random, String host_ip, String cacertfile);
	private native int SSLibConnect(String peerName, int peerType);
	private native int SSLibStopShare();
	private native int SSLibStop();
	private native int SSLibUpdateRandom(String local_random);	
	private native int SSLibSendByteData(int data_type, byte[] data, int datalen);
	private native int SSLibSendControlData(int data_type, String data);
	private native void SSLibRequestKeyFrame();
	private native void SSLibSaveLog(int level,String log);
	private native int SSLibReqDirectFileChl(String path);
	private native int SSLibReqSvrFileChl();
	private native void SSLibStopFileChl();
	private native void SSLibSetVideoMode(int mode);
}
