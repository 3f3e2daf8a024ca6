/*
 * Gates the app behind Android runtime permissions and starts LCMUnitySDKActivity only once all
 * seven permissions checked in judgePermission are granted. onCreate shows an empty vertical
 * layout. On API 23 and above it counts the permissions already held, collects the missing ones in
 * list and requests them with request code 1. onRequestPermissionsResult adds each new grant to
 * that count and moves on when it reaches MaxPermissionsCount. Below API 23 the count is set
 * straight to the maximum, so the next activity starts at once.
 */
package com.melteza.android.unity3d;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 申请android permission 请求成功才开启登录界面
 */
public class LCMPermissionAskActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    public static final String TAG = "Unity2";
    private LinearLayout layout;
    /**
     * 已经申请成功的存储器
     **/
    int PermissionsCount = 0;
    /**
     * 需要申请的总数 
     **/
    int MaxPermissionsCount = 7;
    /**
     * Holds the permission names that checkPermission found missing; it is rebuilt on each
     * judgePermission pass and becomes the array handed to requestPermissions.
     */
    ArrayList<String> list = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        // Runtime permissions only exist from API 23, so older devices are counted as already
        // holding all seven.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            judgePermission();

        }else{
            PermissionsCount = MaxPermissionsCount;
        }
        // On API 23 and above this passes only if all seven were already held; otherwise the
        // activity waits for onRequestPermissionsResult to bring the count up.
        if (PermissionsCount >= MaxPermissionsCount) {
            startMainActivity();
        }
    }

    /**
     * 动态检查权限
     **/
    @TargetApi(Build.VERSION_CODES.M)
    private void judgePermission() {
        // Resets both, so a repeat call from onRequestPermissionsResult recounts from zero instead
        // of adding to an old total and an old list.
        list.clear();
        PermissionsCount = 0;
        // Each call adds 1 if the permission is held and 0 if not, so the seven calls sum to a
        // count from 0 to 7.
        PermissionsCount += checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);//写入
        PermissionsCount += checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);//读取

        PermissionsCount += checkPermission(Manifest.permission.INTERNET);//网络权限
        PermissionsCount += checkPermission(Manifest.permission.READ_PHONE_STATE);//获取手机状态(IMEI)
        PermissionsCount += checkPermission(Manifest.permission.GET_ACCOUNTS);//获取手机账号
        PermissionsCount += checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);//获取位置
        PermissionsCount += checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);//获取位置

        // For example, with five held and two missing, the count is 5 and this array holds the two
        // missing names.
        String[] permissions = list.toArray(new String[0]);
        if (permissions.length > 0) {

            // Request code 1 must match the case 1 branch in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions,
            		1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Each granted entry adds one to the count from judgePermission; for example, a
                // count of 5 plus two grants reaches 7 and starts the next activity.
                for (int i = 0; i < grantResults.length; i++) {

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(LCMPermissionAskActivity.this,
                                permissions[i]);

                        // When a rationale is due, the whole check runs again and re-requests
                        // whatever is still missing; the return skips the threshold check below
                        // for this callback.
                        if (showRationale) {
                            judgePermission();
                            return;
                        }
                        Log.e("--------->","已经禁止");

                    } else {
                        Log.e("--------->","申请权限成功");
                        PermissionsCount++;
                    }
                }
            }
            // Case 1 has no break, so after its loop control falls through to this threshold
            // check.
            default:
                if (PermissionsCount >= MaxPermissionsCount) {
                    startMainActivity();
                }
                break;
        }
    }


    /**
     * 检查权限
     *
     * @param permission:需要检查的权限名称 return 1: 已经获取权限 0：未获得权限
     *                                       <p/>
     **/
    @TargetApi(Build.VERSION_CODES.M)
    private int checkPermission(String permission) {
        // Returns 1 or 0 rather than a boolean so callers can add results straight into
        // PermissionsCount.
        int granted = 1;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.e("--------->", "没有权限");
            granted = 0;
            list.add(permission);
        }
        return granted;
    }

    /**
     * 开启Activity
     */
    private void startMainActivity() {
        Intent intent = new Intent(LCMPermissionAskActivity.this, LCMUnitySDKActivity.class);
        startActivity(intent);
        // Finishing removes this activity, so pressing back from the next screen does not return
        // to the empty permission screen.
        finish();
    }


}
