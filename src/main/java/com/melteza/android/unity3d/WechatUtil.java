package com.melteza.android.unity3d;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Helpers for the WeChat share messages.
 */
public class WechatUtil {

	/**
	 * Compresses a bitmap to PNG bytes, as WeChat wants for a thumbnail. A null bitmap (an image
	 * file that could not be read) gives null, which leaves the message without thumbnail.
	 *
	 * @param bmp the bitmap
	 * @param needRecycle recycle the bitmap once it is compressed
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
