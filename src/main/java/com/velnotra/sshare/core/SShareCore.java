/*
 * Declares the operations of a screen-sharing core: connecting to a peer and stopping the session,
 * sending byte or string data, feeding in received audio and video frames, recording the stream to
 * a file, and opening or closing file channels. SShareCoreImpl implements most of them by
 * forwarding to native library calls.
 */
package com.velnotra.sshare.core;

public interface SShareCore {
	/**
	 * Interface fields are implicitly final, so these codes are constants. The request-update code
	 * 10 sits between the two server file channel results, 9 and 11.
	 */
	public static int SSLIB_SVR_READY = 0;
	public static int SSLIB_SVR_CONN_FAILED = 1;
	public static int SSLIB_ERROR_REPORT = 2;
	public static int SSLIB_CONN_DEST_DISCONN = 3;
	public static int SSLIB_CONN_DEST_READY = 4;
	public static int SSLIB_OPPOSITE_CONN_IN_READY = 5;
	public static int SSLIB_OPPOSITE_CONN_IN_DISCONN = 6;
	public static int SSLIB_DIRECT_FILE_CHL_OK = 7;
	public static int SSLIB_DIRECT_FILE_CHL_FAIL = 8;
	public static int SSLIB_SVR_FILE_CHL_OK = 9;
	public static int SSLIB_REQ_UPDATE_CERT = 10;
	public static int SSLIB_SVR_FILE_CHL_FAIL = 11;
	public static int SSLIB_START_QUALITY_CONTROL = 12;
	public static int SSLIB_QUALITY_TOO_BAD = 13;
	
	/**
	 * The int results come from the native library, and SShareCoreImpl passes them through
	 * unchanged. The exception is android_start_svr_file_chl, which always returns 0.
	 */
	int android_sslib_connect(String peerName, int peerType);
	int android_sslib_stop();
	void android_update_random(String random);
	void android_sslib_stop_share();
	int android_sslib_send_byte_data(int dataType, byte[] data, int len);
	int android_sslib_send_string_data(int dataType, String data);
	public void android_apply_receive_data(byte[] f, int n,int i, int num);	
	public void android_sslib_request_keyframe();	
	public void android_prefer_video_mode(int mode);
	public void android_save_log(int level, String log);
	public int recordStream(String path, int w, int h);
	public boolean isRecoding();
	public void stopStreamRecord();
	public void takePhoto(String savePhotoPath);
	int android_start_direct_file_chl(String path);
	int android_start_svr_file_chl();
	void android_stop_file_chl();
	void android_resume_from_background(long forceStopTime, long resumeTime);
}
