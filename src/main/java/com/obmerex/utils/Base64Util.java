package com.obmerex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public
class Base64Util
{
	public static
	Bitmap decodeBase64(String base64Str) {
		// Malformed input throws, and an undecodable image returns null.
		byte[] decodedBytes = Base64.decode(base64Str, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}
}
