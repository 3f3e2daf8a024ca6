package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.ralnevan.android.utils.MLog;

import java.io.File;

/**
 * Receives the broadcasts of DownloadService and hands them to its IDownload, and the
 * com.sydelix.nativesdk.install.sdk broadcast (SDKHelper, DownloadService and its end notice),
 * whose file it hands to the system's package installer. The manifest declares it too, for the
 * end notice, which names it.
 */
public class DownloadServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadServiceReceiver";

    /**
     * What the download reports, on the main thread.
     */
    public interface IDownload {
        /** connecting to the download url; path is where the file is saved */
        void onConnectingStarted(String message, String path);

        /** the data starts to come; size bytes are already saved (a resumed download), of totalsize */
        void onDownloadStarted(String message, String path, int size, int totalsize);

        void onUpdateProgressBar(int size, int totalsize);

        void onEncounteredError(String error);

        /** the file is saved, with the right size and MD5 */
        void onDownloadComplete(String filepath);

        /** the download was stopped before its end; what came is kept to go on later */
        void onDownloadCanceled();
    }

    private IDownload mIDownload;

    /**
     * Sets the listener and registers this receiver with the context for the download's
     * broadcasts; the context must unregister it.
     */
    public void setIDownload(Context context, IDownload iDownload) {
        mIDownload = iDownload;
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_CONNECTING);
        filter.addAction(DownloadService.ACTION_STARTED);
        filter.addAction(DownloadService.ACTION_PROGRESS);
        filter.addAction(DownloadService.ACTION_COMPLETE);
        filter.addAction(DownloadService.ACTION_ERROR);
        filter.addAction(DownloadService.ACTION_CANCELED);
        filter.addAction(DownloadService.INSTALL_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MLog.d(TAG, "receive " + action);
        if (DownloadService.INSTALL_ACTION.equals(action)) {
            install(context, new File(intent.getStringExtra("filePath")));
            return;
        }
        if (mIDownload == null || action == null) {
            return;
        }
        if (DownloadService.ACTION_CONNECTING.equals(action)) {
            mIDownload.onConnectingStarted(intent.getStringExtra(DownloadService.EXTRA_MESSAGE),
                    intent.getStringExtra(DownloadService.EXTRA_PATH));
        } else if (DownloadService.ACTION_STARTED.equals(action)) {
            mIDownload.onDownloadStarted(intent.getStringExtra(DownloadService.EXTRA_MESSAGE),
                    intent.getStringExtra(DownloadService.EXTRA_PATH),
                    intent.getIntExtra(DownloadService.EXTRA_SIZE, 0),
                    intent.getIntExtra(DownloadService.EXTRA_TOTAL_SIZE, 0));
        } else if (DownloadService.ACTION_PROGRESS.equals(action)) {
            mIDownload.onUpdateProgressBar(intent.getIntExtra(DownloadService.EXTRA_SIZE, 0),
                    intent.getIntExtra(DownloadService.EXTRA_TOTAL_SIZE, 0));
        } else if (DownloadService.ACTION_COMPLETE.equals(action)) {
            mIDownload.onDownloadComplete(intent.getStringExtra(DownloadService.EXTRA_PATH));
        } else if (DownloadService.ACTION_ERROR.equals(action)) {
            mIDownload.onEncounteredError(intent.getStringExtra(DownloadService.EXTRA_ERROR));
        } else if (DownloadService.ACTION_CANCELED.equals(action)) {
            mIDownload.onDownloadCanceled();
        }
    }

    /** opens the package installer on the file: on Android 7 and later through the FileProvider */
    private static void install(Context context, File file) {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/vnd.android.package-archive");
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(view);
    }
}
