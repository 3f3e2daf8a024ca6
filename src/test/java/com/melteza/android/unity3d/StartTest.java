package com.melteza.android.unity3d;

import static org.junit.Assert.assertTrue;

import com.ralnevan.standin.console.StartConsole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StartConsole console;

    @Before
    public void open() throws Exception {
        console = StartConsole.open();
    }

    @After
    public void close() {
        console.close();
    }

    @Test
    public void freshDeviceLogsInWithOneClick() throws Exception {
        String out = console.exec("initSDK");
        assertTrue(out, out.contains("activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity"));
        out = console.exec("click ralnevan_login_auto_btn");
        assertTrue(out, out.matches("(?s).*LCMCallback\\.loginComplete\\(\\{\"userID\":\"\\d+\",\"token\":\"[^\"]+\",\"affcode\":\"duoku\",\"storeType\":\"duoku\"\\}\\).*"));
        assertTrue(out, out.contains("activity: com.melteza.android.unity3d.LCMUnitySDKActivity"));
    }
}
