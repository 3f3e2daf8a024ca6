/*
 * Checks an already-fetched update record and offers the upgrade. Depending on the record, the
 * user is sent to the app store, an already downloaded and verified APK is handed to an install
 * broadcast, or DownloadService is started to fetch it. Control runs from doUpdate, which binds
 * DownloadService or posts message 1 directly. onServiceConnected also posts message 1, and the
 * handler then calls doRealUpdate, which starts CheckVersionTask and unbinds. CheckVersionTask
 * validates the record in the background, then shows either a cancellable AlertDialog or the
 * ForceUpgradeDialog. Two receivers feed download events into the forced dialog through
 * ForceUpgradeModel's static state, and start a hidden download on Wi-Fi reconnect after a cancel.
 * destroy must be called to unbind, dismiss the dialog and unregister both receivers.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.nativelogin.entity.UpdateInfo;
import com.ralnevan.android.cn.nativelogin.model.NativeLoginCallback;
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SDKHelper {
    private static final String TAG = "SDKHelper";
    /**
     * Content length fetched by CheckVersionTask. isFileExist requires the saved file to match it
     * exactly, so the 0 or -1 that getFileSize yields on failure or an unknown length makes every
     * existing file fail the check. Being static, the value is shared by all instances.
     */
    public static int newFileSize;
    AlertDialog alertdialog;
    /**
     * Hidden folder under external storage, chosen by region when the object is built.
     */
    private final String SDK_SDCARD_PATH = GlobalVAR.REGION == Ralnevan.Region.CN ? ".ralnevan-cn" : ".ralnevan-tw";  //这里的命名 是因为 CN/TW 有个版本要公用的
    private final String GOOGLE_PLAY_MARKET_SCHEMA = "market://details?id=";
    private final String GOOGLE_PLAY_WEB_SCHEMA = "http://play.google.com/store/apps/details?id=";
    private DownloadService mService;
    boolean mBound = false;
    boolean doUpdate = false;
    /**
     * Relative save path. The constructor appends the package name and each use appends the
     * version, so with region CN, package "com.example.game", version "1.2" and a URL ending
     * "/game.apk", the file is <external>/.ralnevan-cn/com.example.game/1.2/game.apk. The name
     * comes from substring(lastIndexOf("/")), which keeps its leading slash.
     */
    private String SAVEPATH = this.SDK_SDCARD_PATH + "/"; // 下载ZIP 到 的文件夹是根据PackageName 来分割的
    /**
     * Set by doUpdate before the service is bound and read later in onPostExecute to pick the
     * dialog type.
     */
    private Boolean isCanCancel;

    /**
     * Set when the user presses cancel in the cancellable dialog; only then does the Wi-Fi
     * callback start a background download.
     */
    boolean cancelClick = false;

    private Activity mActivity;
    private NativeLoginCallback mCallback;
    UpdateInfo updateInfo;
    Handler mHandler;

    /**
     * Guards destroy so the two receivers are unregistered once; a second destroy call skips
     * unregistering.
     */
    private boolean mStartedFlag = false;

    /**
     * 版本更新类
     *
     * @param callback 回调
     * @param activity 上下文
     * @param uinfo    版本更新数据
     */
    public SDKHelper(NativeLoginCallback callback, Activity activity, String affcode, UpdateInfo uinfo) {
        mActivity = activity;
        mCallback = callback;
        this.updateInfo = uinfo;
        // Appends the package name so each app that embeds this code saves under its own folder.
        SAVEPATH = SAVEPATH + activity.getPackageName() + "/";
        MLog.i(TAG, "save path without version :" + SAVEPATH);
        // Hooks the download callbacks up before any download can start; destroy later unregisters
        // this receiver.
        mDownloadServiceReceiver.setIDownload(mActivity, iDownload); // 首先注册下载Service 返回的filter
        ConnectionChangeReceiver.registerNetWorkChangeReceiver(mActivity, mConnectionChangeReceiver); //监听网络蓝新的 receiver
        mConnectionChangeReceiver.setIWifiConnected(iWifiConnected); // wifi 重连回调
        // The no-argument Handler binds to the constructing thread's looper, so the object must be
        // built on a thread with a looper. Message 1 arrives from onServiceConnected or from
        // doUpdate when already bound. The doUpdate flag makes each doUpdate call run the check
        // once and is cleared afterwards.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {  //如果连接上service后并 doUpdate = true 则启动现在的启动任务
                    if (doUpdate) {
                        MLog.d(TAG, "Gobby-- do update");
                        doRealUpdate();
                        doUpdate = false;
                    }
                }
                super.handleMessage(msg);
            }
        };
        mStartedFlag = true;
    }

    /**
     * Unbinds, dismisses any cancellable dialog, and unregisters the receivers only while
     * mStartedFlag is set, then clears it.
     */
    public void destroy() {
        unbindUpdateService();
        if ((alertdialog != null) && (alertdialog.isShowing())) alertdialog.dismiss();
        if (mStartedFlag) {
            mActivity.unregisterReceiver(mDownloadServiceReceiver);
            mActivity.unregisterReceiver(mConnectionChangeReceiver);
        }
        mStartedFlag = false;
    }

    /**
     * Skips the version check while the service's downloader thread is alive, so no new prompt
     * appears mid-download. It unbinds either way; a download begun through startService does not
     * depend on this binding.
     */
    private void doRealUpdate() {
        if (mService.downloaderThread == null || !mService.downloaderThread.isAlive()) {
            CheckVersionTask cvt = new CheckVersionTask();
            cvt.execute();
        } else {
            MLog.i(TAG, "alreadly download do nothing");
        }
        unbindUpdateService();// 更新结束后 断开service
    }

    /**
     * 解除Service的绑定
     */
    public void unbindUpdateService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the mBound check before calling it.
        if (mActivity != null) {
            if (mConnection != null) {
                if (mBound) {
                    mActivity.unbindService(mConnection);
                    mBound = false;
                }
            }
        }
    }

    // 定义 ServiceConnection 接口的实例，对于Service 启动/绑定 抽象为一体的 无缝切换无任何作用
    private ServiceConnection mConnection = new ServiceConnection() {

        // The cast to LocalBinder only works for a service in the same process. Posting message 1
        // lets the handler run doRealUpdate if doUpdate asked for it.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // 已经连接上了 Service
            // 继续做 认证版本号之类的任务
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies unexpectedly; mService keeps its old
            // reference.
            mBound = false;
        }
    };

    /**
     * 强制提示框
     */
    private void popupForceUpgradeDialog() {
        // Builds the non-cancellable dialog from checkedInfo, which onPostExecute has just set.
        // The positive listener runs on every tap, so the DOWNLOADING status check stops repeated
        // taps from starting a second download.
        MLog.d(TAG, "Gobby-- update cannot cancle");
        ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
        updateDialog.setMessage(checkedInfo.getRelease_note());
        updateDialog.setCancelable(false);
        updateDialog.getModel().setPositiveListener(new ForceUpgradeModel.OnClickListener() {
            @Override
            public void onClick() {
                if (checkedInfo.getMarket_flag() == 2) {
                    ForceUpgradeModel.isRedirectGooglePlay = true;
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GOOGLE_PLAY_MARKET_SCHEMA + mActivity.getPackageName())));
                    } catch (android.content.ActivityNotFoundException e) {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GOOGLE_PLAY_WEB_SCHEMA + mActivity.getPackageName())));
                    }
                } else {
                    // A file of matching size and MD5 is installed at once by broadcasting its
                    // full path. Otherwise a download starts unless the model already reports
                    // DOWNLOADING.
                    if (isFileExist(checkedInfo, newFileSize)) {
                        ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
                        String filePath = Environment.getExternalStorageDirectory() + "/" + SAVEPATH + checkedInfo.getVersion() +
                                checkedInfo.getDl_url().substring(checkedInfo.getDl_url().lastIndexOf("/"), checkedInfo.getDl_url().length());
                        Intent installIntent = new Intent("com.sydelix.nativesdk.install.sdk");
                        installIntent.putExtra("filePath", filePath);
                        mActivity.sendBroadcast(installIntent);
                        MLog.i(TAG, "file exist do install");
                    } else {
                        // 如果有在下载的东西，可能是个bug哦
                        if (ForceUpgradeModel.getStatus() != ForceUpgradeModel.DownloadStatus.DOWNLOADING) {
                            doDownload(checkedInfo.getDl_url(), SAVEPATH + checkedInfo.getVersion(), false);
                            // offline, doDownload starts nothing, so a later tap may try again
                            if (NetworkUtils.isOnline(mActivity)) {
                                ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
                            }
                        }
                    }
                }

            }
        });
        // Shows the dialog only while ActivityStorage's current activity exists and is not
        // finishing.
        if (ActivityStorage.getInstance().getCurrent()!= null && !ActivityStorage.getInstance().getCurrent().isFinishing()) {
            updateDialog.show();
        }

    }

    /**
     * Compares only the MD5 of the saved file against the record; unlike isFileExist it does not
     * compare the size. It is used by the Wi-Fi path, which has no fetched size.
     */
    private boolean checkFileExist(UpdateInfo info) {
        String apkName = info.getDl_url().substring(info.getDl_url().lastIndexOf("/"), info.getDl_url().length());
        MLog.d(TAG, "apk name:" + apkName);
        String tmpPath = Environment.getExternalStorageDirectory() + "/" +
                SAVEPATH + info.getVersion() + apkName;
        MLog.i(TAG, "check path with version :" + tmpPath);
        File tmpfile = new File(tmpPath);
        if ((tmpfile.exists()) && (tmpfile.isFile())) { //如果文件存在的话
            // 校验MD5
            if (!info.getMd5().equals(MD5.fileCheckSum(tmpPath)))
                return false;
            else
                return true;
        } else {
            return false;
        }
    }

    /**
     * Makes a network call, so it runs from CheckVersionTask's background thread. getContentLength
     * connects and returns the header value, or -1 when the header is absent. The body is never
     * read, and any exception yields 0.
     */
    public int getFileSize(UpdateInfo info) //单位为Byte
    {
        int fileSize = 0;

        try {
            URL url = new URL(info.getDl_url());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(GlobalVAR.CONNECTION_TIMEOUT_SEC);
            conn.setRequestMethod("GET");
            fileSize = conn.getContentLength();//此处获得的文件大小是整个文件的大小
            conn.disconnect();

        } catch (Exception e) {
            fileSize = 0;
        }

        return fileSize;
    }

    /**
     * 文件是否存在
     *
     * @return true :存在 ; false : 不存在
     */
    public boolean isFileExist(UpdateInfo info, int fileSize) {
        String apkName = info.getDl_url().substring(info.getDl_url().lastIndexOf("/"), info.getDl_url().length());
        MLog.d(TAG, "apk name:" + apkName);
        String tmpPath = Environment.getExternalStorageDirectory() + "/" +
                SAVEPATH + info.getVersion() + apkName;
        MLog.i(TAG, "check path with version :" + tmpPath);
        File tmpfile = new File(tmpPath);
        if ((tmpfile.exists()) && (tmpfile.isFile())) { //如果文件存在的话
            // 校验文件大小
            if (fileSize != tmpfile.length()) {
                return false;
            }
            // 校验MD5
            String md5 = info.getMd5();
            if (md5 == null || !md5.equals(MD5.fileCheckSum(tmpPath))) {
                return false;
            } else
                return true;
        } else {
            return false;
        }
    }

    /**
     * Result of the last CheckVersionTask; the dialog click listeners read it later, when the user
     * taps.
     */
    private UpdateInfo checkedInfo = null;

    /**
     * 检测版本任务
     */
    class CheckVersionTask extends AsyncTask<String, Void, UpdateInfo> {
        /**
         * info is the same object as updateInfo, so filling in a default release note also changes
         * the shared record. A null record, or update 0, is returned as is, and onPostExecute then
         * shows nothing. A store redirect skips the URL and version checks and the size fetch. A
         * missing URL or version yields null. Otherwise the size is fetched when update is 1.
         */
        @Override
        protected UpdateInfo doInBackground(String... params) {
            UpdateInfo info = updateInfo;
            if (info != null) {
                MLog.d(TAG, "Gobby-- info.update:" + info.getUpdate());
            }
            if ((info == null)
                    || (info.getUpdate() == 0)) {  //不更新的情况下
                // 什么事情都不干
            } else if ((info != null)
                    && (info.getMarket_flag() == 2)) {  // 重定向 google play
                if ((info.getRelease_note() == null)
                        || (info.getRelease_note().equals(""))) {// 如果没有设置恢复 默认提示语
                    info.setRelease_note(RalnevanResource.getInstance().getString("mbga_SDKHelper_update"));
                }
            } else if ((info == null) || (info.getDl_url() == null)
                    || (info.getVersion() == null)
                    || (info.getDl_url().equals(""))
                    || (info.getVersion().equals(""))) {  //如果 下载地址或者版本对不上 则恢复当前状态
                info = null;
            } else {  // 都对上了
                if ((info.getRelease_note() == null)
                        || (info.getRelease_note().equals(""))) { // 如果没有恢复 默认内容
                    info.setRelease_note(RalnevanResource.getInstance().getString("mbga_SDKHelper_update"));
                }

                if ((info != null) && (info.getUpdate() == 1)) {
                    newFileSize = getFileSize(info);
                }
            }
            return info;
        }

        @Override
        protected void onPostExecute(UpdateInfo result) {
            // Runs on the UI thread. Only a result with update 1 leads to a dialog.
            checkedInfo = result;
            if ((checkedInfo != null) && (checkedInfo.getUpdate() == 1)) {
                // Any nonzero force_flag marks the update as forced. This static flag is set
                // before the finishing check, so the download callbacks see it even if no dialog
                // is shown.
                ForceUpgradeModel.isForced = (checkedInfo.getForce_flag() == 0) ? false : true;
                if (mActivity.isFinishing()) return; //忙目标 已经退出了
                if (isCanCancel) {
                    MLog.d(TAG, "Gobby-- update can cancle ");
                    alertdialog = new AlertDialog.Builder(mActivity)
                            .setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"))
                            .setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // The store branch only opens the store. The
                                            // install-or-download branch also reports the dialog
                                            // as closed through the callback.
                                            if (checkedInfo.getMarket_flag() == 2) {
                                                try {
                                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(GOOGLE_PLAY_MARKET_SCHEMA + mActivity.getPackageName())));
                                                } catch (android.content.ActivityNotFoundException e) {
                                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(GOOGLE_PLAY_WEB_SCHEMA + mActivity.getPackageName())));
                                                }
                                            } else {
                                                if (isFileExist(checkedInfo, newFileSize)) {
                                                    String filePath = Environment.getExternalStorageDirectory() + "/" +
                                                            SAVEPATH + checkedInfo.getVersion() +
                                                            checkedInfo.getDl_url().substring(checkedInfo.getDl_url().lastIndexOf("/"), checkedInfo.getDl_url().length());

                                                    Intent installIntent = new Intent("com.sydelix.nativesdk.install.sdk");
                                                    installIntent.putExtra("filePath", filePath);
                                                    mActivity.sendBroadcast(installIntent);
                                                    MLog.i(TAG, "file exist do install");
                                                } else {
                                                    doDownload(checkedInfo.getDl_url(), SAVEPATH + checkedInfo.getVersion(), false);
                                                }
                                                mCallback.onDialogCancelBtnClick();
                                            }
                                        }
                                    })
                            .setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // Arms the Wi-Fi callback, which may then fetch the
                                            // package silently on the next reconnect.
                                            cancelClick = true;
                                            mCallback.onDialogCancelBtnClick();
                                        }
                                    })
                            .setMessage(checkedInfo.getRelease_note()).create();
                    alertdialog.show();
                } else {
                    // 不可取消，强制提示
                    popupForceUpgradeDialog();
                }
            }
        }

    }

    /**
     * 显示升级对话框
     *
     * @param isCanCancel Dialog是否可取消
     */
    public void doUpdate(Boolean isCanCancel) {
        // Records the request and the cancel mode first, because the handler reads both once the
        // service connects. bindService returns false when the service cannot be bound; that
        // result is only logged, and no check follows.
        doUpdate = true;
        this.isCanCancel = isCanCancel;
        if (mBound) {
            mHandler.sendEmptyMessage(1);
        } else {
            Intent intent = new Intent(mActivity, DownloadService.class);
            boolean connected = mActivity.bindService(intent, mConnection, mActivity.BIND_AUTO_CREATE);
            MLog.d(TAG, "connected:" + connected);
        }
    }

    /**
     * 下载操作
     *
     * @param url      下载网址
     * @param savePath 保存地址
     * @param isHide   是否隐藏状态栏提示
     */
    private void doDownload(String url, String savePath, boolean isHide) {
        // Does nothing when offline and only logs for an empty URL. Otherwise it starts
        // DownloadService with the URL, the relative save path, the hide-notice flag and the
        // activity name, all as extras.
        MLog.i(TAG, "save path with version before download:" + savePath);
        String downloadUrl = url;

        if (!NetworkUtils.isOnline(mActivity)) {
            //If net work is NOT online,can not do anything
            return;
        } else if (downloadUrl.equals("")) {
            MLog.e(TAG, "sdkurl is null");
        } else {
            Intent intent = new Intent(mActivity, DownloadService.class);
            intent.putExtra("key_hide_notice", isHide);  //是否隐藏状态栏提示
            intent.putExtra("KeyDownloadURL", downloadUrl);  //下载URL
            intent.putExtra("KeyDownloadPATH", savePath); // 保存路径
            String activityName = mActivity.getPackageName() + "." + mActivity.getLocalClassName();
            MLog.d(TAG, "ActivityName:" + activityName);
            MLog.d(TAG, "PackageName:" + mActivity.getPackageName());
            intent.putExtra("ActivityName", activityName);    //获取继承Activity的名称
            mActivity.startService(intent);
        }
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, closes both
     * streams, and returns the collected bytes.
     */
    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
        return out.toByteArray();
    }

    // 网络连接改变的时候可能会有wifi的情况下的操作，我们也就此来操作下咯
    ConnectionChangeReceiver mConnectionChangeReceiver = new ConnectionChangeReceiver();
    /**
     * Acts only after the user cancelled and while updateInfo still holds an update of 1. If the
     * MD5 matches, the existing file is kept; otherwise a hidden download starts. Clearing
     * updateInfo makes this run at most once, and a later doUpdate then finds no record and shows
     * nothing.
     */
    ConnectionChangeReceiver.IWifiConnected iWifiConnected = new ConnectionChangeReceiver.IWifiConnected() {

        @Override
        public void wifiConnected() {
            if (cancelClick) {
                // 应该要判断下面这2种情况
                if (updateInfo == null) return;
                if (updateInfo.getUpdate() == 1) {
                    if (checkFileExist(updateInfo)) {
                        MLog.d(TAG, "wifi conntected file exist do nothing");
                    } else {
                        MLog.d(TAG, "wifi connected :do hide download");
                        doDownload(updateInfo.getDl_url(), SAVEPATH + updateInfo.getVersion(), true);
                        if (ForceUpgradeModel.isForced) {
                            ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
                        }
                    }
                    updateInfo = null;
                    cancelClick = true;
                }
            }
        }
    };

    DownloadServiceReceiver mDownloadServiceReceiver = new DownloadServiceReceiver();
    /**
     * Every callback touches the forced dialog only when isForced is set; in the cancellable flow
     * these events change nothing here.
     */
    DownloadServiceReceiver.IDownload iDownload = new DownloadServiceReceiver.IDownload() {

        @Override
        public void onUpdateProgressBar(int size, int totalsize) { // 运行中

            if (ForceUpgradeModel.isForced) { // 如果是强制弹框的，则增加进度条
                ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
                // Progress uses the same unit as the maximum set in onDownloadStarted.
                updateDialog.pb.setProgress(size);
            }
        }

        @Override
        public void onEncounteredError(String error) { // 错误的话，是否要试试能不能继续，这里需要
            if (ForceUpgradeModel.isForced) {
                // Marks the model ERROR, then shows the model's current message in the dialog.
                ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.ERROR);
                ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
                updateDialog.setMessage(ForceUpgradeModel.getMessage());
            }
        }

        // Connection start is not reflected in the dialog.
        @Override
        public void onConnectingStarted(String message, String path) { // 连接中

        }

        @Override
        public void onDownloadStarted(String message, String path, int size, int totalsize) { // 开始下载
            if (ForceUpgradeModel.isForced) {
                ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
                updateDialog.pb.setVisibility(View.VISIBLE);
                // The maximum is set before the progress because a ProgressBar clamps progress to
                // its current maximum.
                updateDialog.pb.setMax(totalsize);
                updateDialog.pb.setProgress(size);
                ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
                updateDialog.setMessage( ForceUpgradeModel.getMessage());
            }
        }

        @Override
        public void onDownloadComplete(String filepath) { // 完成
            MLog.i(TAG, "receive file path:" + filepath);
            if (ForceUpgradeModel.isForced) {
                ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
                // Lets the forced dialog switch to its finished state.
                updateDialog.OnCompleteDownloading();
            }
        }

        // Resetting to NOT_STARTED lets the next positive tap in the forced dialog start the
        // download again, since that listener skips while the status is DOWNLOADING.
        @Override
        public void onDownloadCanceled() {
            if (ForceUpgradeModel.isForced) {
                // 可能是扔到任务栏里了
                ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
            }
        }
    };
}
