/*
 * Checks the JSON that YunUtility.getYunInfo builds from the device's logged-in account. With
 * none, the id and token are empty, the app key still comes from the app's settings and the
 * activity is not finished. After TYIDManager.login, the id, the trimmed nickname and the derived
 * credentials are filled.
 */
package com.ralnevan.android.cn.nativelogin.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.aliyun.ams.tyid.TYIDManager;
import com.sydelix.alliance.utils.RalnevanResource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YunUtilityTest {

    @Test
    public void theDevicesLoggedInAccountFillsTheYunInfo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resource lookups must be initialised with the activity first.
        RalnevanResource.getInstance().initialize(activity);
        // no account: the service's login is not started (the settings name no screen), nothing is filled
        JSONObject info = new JSONObject(new YunUtility(activity).getYunInfo());
        assertEquals("", info.getString("aliyunid") + info.getString("token"));
        assertEquals("test_yun_app_key_100001", info.getString("appkey"));
        assertFalse(activity.isFinishing());
        TYIDManager.login("aliyun-7", " Ann ");
        info = new JSONObject(new YunUtility(activity).getYunInfo());
        assertEquals("aliyun-7", info.getString("aliyunid"));
        assertEquals("Ann", info.getString("nickname"));
        // Only the shape of the credentials is checked, not their values.
        assertTrue(info.toString(), info.getString("token").length() == 40 && !info.getString("kp").isEmpty()
                && !info.getString("secret").equals(info.getString("token")));
    }
}
