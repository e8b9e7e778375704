/*
 * Fixed-capacity holder for one video frame: putVideoBuffer copies a frame into a preallocated
 * array along with its length, frame type and timestamp, and the getters return them.
 */
package com.velnotra.sshare.core;

import android.util.Log;

public final class VideoBuffer  
{  
	private int myMaxLength;  
	private byte[] buf;  
	private int bufLen; 			// Length of data actually in buf
	private int timestamp;
	private int frame_type;
	public VideoBuffer(int maxLength)   
	{  
		myMaxLength = maxLength;  
		buf = new byte[myMaxLength];  
		bufLen = 0;  
	}

	public void putVideoBuffer(byte[] data, int length, int i, int timestamp_arg)  
	{  
		// Oversized frames are dropped, leaving the previous frame in place.
		if(length > myMaxLength)  
		{  
			Log.w("VideoBuffer", "length " + String.valueOf(length) + " is too long!");
			return;
		}  
		bufLen = length;
		frame_type = i;
		timestamp = timestamp_arg;
		System.arraycopy(data, 0, buf, 0, length);  
	}  
	
	public byte[] getVideoBuffer()  
	{  
		// Returns the backing array itself, which may be longer than the frame; read only
		// getVideoBufLength() bytes.
		return buf;  
	}  
	
	public int getVideoBufLength()  
	{  
		return bufLen;  
	}  
	
	public int getVideoBufTimestamp() {
		return timestamp;
	}
	
	public void cleanBuffer() 
	{
		// Only the length is reset; the bytes, type and timestamp remain.
		this.bufLen = 0;
	}
	
	public int getFrameType() {
		return frame_type;
	}
}
