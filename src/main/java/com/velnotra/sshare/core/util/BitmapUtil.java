/*
 * Converts NV21 camera frames to bitmaps through an in-memory JPEG, and dumps raw byte buffers to
 * a fixed file on external storage.
 */
package com.velnotra.sshare.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public
class BitmapUtil
{
	public static Bitmap yuv2bitmap(byte[] data, int width, int height) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// For NV21, data must hold width*height*3/2 bytes; for example, 640x480 needs 460800
		// bytes.
		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
		// Quality 50 makes the round trip lossy, so the returned bitmap carries JPEG artifacts.
		yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, baos);
		byte[] rawImage = baos.toByteArray();
		return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
	}

	public static void saveRaw(byte[] dumpData, int dumpDataLen){

		try {
			Calendar c = Calendar.getInstance(); 
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy-HH_mm_ss_");
			df.format(c.getTime());
			// The path is fixed, so each call overwrites the previous dump, and only the first
			// dumpDataLen bytes are written.
			String tmpFile = "/sdcard/iptvp.yuv";
			File file = new File(tmpFile);
			FileOutputStream out;
			out = new FileOutputStream(file);
			{
				out.write(dumpData, 0, dumpDataLen);
				out.flush();
			}
			out.close();            
		} catch (Exception e) {
			e.printStackTrace();
		}              
	}


}
