package com.ralnevan.android.cn.nativelogin.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the images of a screen from drawable resource ids and keeps them, so each one is decoded
 * once per screen; recycleBitmaps releases them when the screen is destroyed.
 * A drawable that is no bitmap (e.g. a shape) is drawn into a bitmap of its own size, or, when it
 * has no size, a square as wide as the width asked for (or the screen).
 */
public class ImageManager {

	private static final String TAG = "ImageManager";

	private Context mContext;
	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

	public ImageManager(Context context) {
		mContext = context;
	}

	/**
	 * The image of the resource at its own size; the same bitmap is returned for the same id
	 * until recycleBitmaps.
	 */
	public synchronized Bitmap getBitmap(int resId) {
		String key = resId + ":0";
		Bitmap bitmap = mBitmaps.get(key);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = decode(mContext, resId, 0);
			if (bitmap != null) {
				mBitmaps.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The image of the resource scaled to the given width, keeping its aspect ratio; kept like
	 * getBitmap.
	 */
	public synchronized Bitmap getCorrectSizeBitmap(int resId, int width) {
		String key = resId + ":" + width;
		Bitmap bitmap = mBitmaps.get(key);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = getCorrectSizeBitmap(mContext, resId, width);
			if (bitmap != null) {
				mBitmaps.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The image of the resource scaled to the given width, keeping its aspect ratio. It is not
	 * kept: the caller owns it. Returns null when the resource cannot be read.
	 */
	public static Bitmap getCorrectSizeBitmap(Context context, int resId, int width) {
		Bitmap source = decode(context, resId, width);
		if (source == null || width <= 0 || source.getWidth() == width) {
			return source;
		}
		int height = Math.max(1, Math.round((float) source.getHeight() * width / source.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		if (scaled != source) {
			source.recycle();
		}
		return scaled;
	}

	/**
	 * Recycles every kept bitmap and forgets them.
	 */
	public synchronized void recycleBitmaps() {
		for (Bitmap bitmap : mBitmaps.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmaps.clear();
	}

	/**
	 * Decodes the resource; with a target width above 0, a large image is subsampled on decode so
	 * that it is not much larger than needed.
	 */
	private static Bitmap decode(Context context, int resId, int targetWidth) {
		if (context == null || resId == 0 || resId == -1) {
			MLog.e(TAG, "no image for resource id " + resId);
			return null;
		}
		Resources res = context.getResources();
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (targetWidth > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(res, resId, options);
				int sample = 1;
				while (options.outWidth > 0 && options.outWidth / (sample * 2) >= targetWidth) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
			}
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError e) {
			MLog.e(TAG, "out of memory decoding resource " + resId);
			return null;
		} catch (Exception e) {
			MLog.e(TAG, "cannot decode resource " + resId + ": " + e);
		}
		if (bitmap == null) {
			bitmap = drawDrawable(context, resId, targetWidth);
		}
		return bitmap;
	}

	/**
	 * Draws a drawable that is no bitmap (a shape, a colour) into a new bitmap.
	 */
	private static Bitmap drawDrawable(Context context, int resId, int targetWidth) {
		try {
			Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
			if (drawable == null) {
				return null;
			}
			int fallback = targetWidth;
			if (fallback <= 0) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				fallback = Math.max(1, dm.widthPixels);
			}
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			MLog.e(TAG, "cannot draw resource " + resId + ": " + e);
			return null;
		}
	}
}
