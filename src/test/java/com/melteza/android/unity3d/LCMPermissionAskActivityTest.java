/*
 * Robolectric tests of LCMPermissionAskActivity as the app's start gate. With all seven
 * permissions granted it starts LCMUnitySDKActivity and finishes; with ACCESS_FINE_LOCATION not
 * granted it requests that permission and, once it is denied, starts no activity by class and
 * stays open. Permissions are granted on the shadow application before setupActivity, because the
 * checks run while the activity is set up.
 */
package com.melteza.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LCMPermissionAskActivityTest {

    /**
     * The six granted in both tests; the fine location permission is added only in the first, so
     * in the second it is the one requested.
     */
    private static final String[] SIX = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    @Test
    public void allGrantedStartsTheGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SIX);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LCMPermissionAskActivity a = Robolectric.setupActivity(LCMPermissionAskActivity.class);
        assertEquals(LCMUnitySDKActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void oneDeniedStays() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SIX);
        LCMPermissionAskActivity a = Robolectric.setupActivity(LCMPermissionAskActivity.class);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Answers request code 1 with a denial; the loop then drains every started intent and
        // fails on any that names a component.
        a.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) assertNull(i.getComponent());
        assertFalse(a.isFinishing());
    }
}
