/*
 * Stand-in for the channel SDK's settings (com.duoku.platform.DkPlatformSettings): the app id and key the
 * SDK is initialised with, the game category and the orientation its screens take.
 */
package com.duoku.platform;

public class DkPlatformSettings {

    public static final int SCREEN_ORIENTATION_PORTRAIT = 0;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 1;

    public enum GameCategory {
        ONLINE_Game
    }

    private GameCategory mGameCategory = GameCategory.ONLINE_Game;
    private String mAppid;
    private String mAppkey;
    private int mOrient = SCREEN_ORIENTATION_PORTRAIT;

    public void setGameCategory(GameCategory category) {
        mGameCategory = category;
    }

    public GameCategory getGameCategory() {
        return mGameCategory;
    }

    public void setAppid(String appid) {
        mAppid = appid;
    }

    public String getAppid() {
        return mAppid;
    }

    public void setAppkey(String appkey) {
        mAppkey = appkey;
    }

    public String getAppkey() {
        return mAppkey;
    }

    /** SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT */
    public void setOrient(int orient) {
        mOrient = orient;
    }

    public int getOrient() {
        return mOrient;
    }
}
