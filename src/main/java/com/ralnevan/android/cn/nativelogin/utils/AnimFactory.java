package com.ralnevan.android.cn.nativelogin.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the view animations of the login screen: the slide of its bars and of the problem
 * dialog, and the fade of the first bar. Every animation keeps its end state (fill after), so a
 * bar that slides or fades out stays there until the caller hides it.
 */
public class AnimFactory {

	private AnimFactory() {
	}

	/**
	 * Moves a view by absolute pixel offsets, e.g. (width, 0, 0, 0) slides it in from the right
	 * edge to its place.
	 */
	public static TranslateAnimation createTranslateAnimation(float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta, long durationMillis) {
		TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		animation.setDuration(durationMillis);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Fades a view between two opacities, 0 (transparent) to 1 (opaque).
	 */
	public static AlphaAnimation createAlphaAnimation(float fromAlpha, float toAlpha, long durationMillis) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(durationMillis);
		animation.setFillAfter(true);
		return animation;
	}
}
