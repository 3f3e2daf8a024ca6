/*
 * Holds one shared constant, the app ID string, for other classes to read.
 */
package com.melteza.android.unity3d;

public class Constants {

	/**微信ID**/
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

}
