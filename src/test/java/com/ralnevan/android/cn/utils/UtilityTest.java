/*
 * Checks the token file kept by Utility while external storage is mounted and a game activity is
 * set. There is nothing at first, and the first written login is read back. A later write with an
 * empty user id does not replace it, and nothing goes to the shared external path. An old-version
 * file on external storage is then read by getOldToken and readToken, and removeToken leaves
 * getToken at Sso.BAD_TOKEN.
 */
package com.ralnevan.android.cn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Environment;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.nativelogin.model.Sso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void tokenFileKeepsTheLoginMigratesTheOldFileAndIsErasedOnLogout() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalVAR.TOKEN_PATH = "/.ralnevan-cn/";
        GlobalVAR.gameActivity = Robolectric.setupActivity(Activity.class);
        assertNull(Utility.readToken());

        Utility.writeToken(new Sso("tok1", "42", "bob"));
        // This write, with an empty user id, does not replace the first: the read below still
        // returns tok1.
        Utility.writeToken(new Sso("tok2", "", "nobody"));
        Sso read = Utility.readToken();
        // Sso.toString joins token, user id and name with ';', the same layout the old file uses
        // below.
        assertEquals("tok1;42;bob", read.toString());
        assertFalse("not on shared storage", new File(Environment.getExternalStorageDirectory() + "/.ralnevan-cn/ralnevan.native.tn").exists());

        new File(Environment.getExternalStorageDirectory(), ".ralnevan-cn").mkdirs(); // where the old version kept it
        FileWriter old = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/.ralnevan-cn/ralnevan.tn"));
        old.write("tok0;41;ann");
        old.close();
        // The old file's first ';' field is its token and the second its user id, so "tok0;41;ann"
        // gives tok0 and then 41.
        assertEquals("tok0", Utility.getOldToken());
        assertEquals("41", Utility.readToken().getUserId());

        Utility.removeToken();
        // After removal, getToken answers with the BAD_TOKEN constant rather than null.
        assertEquals(Sso.BAD_TOKEN, Utility.getToken());
    }
}
