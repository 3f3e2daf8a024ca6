/*
 * Each start with a url and a path creates one DownloaderThread, unless one is still alive. The
 * thread does all network and file work, reports through package-limited broadcasts and a single
 * status-bar notice, and at its end posts stopIfIdle back to the main thread. onDestroy cancels a
 * running thread, which leaves the .tmp file for a later start to resume. mLastStartId ties
 * stopSelf to the latest start, so a stop request made for an older start does not end the service
 * after a newer start has arrived.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.sydelix.alliance.utils.RalnevanResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update file. It is bound (to see whether a download is running) and started with
 * the url and save path of the download (KeyDownloadURL, KeyDownloadPATH: the file is saved as
 * external storage + "/" + save path + the url's last "/name"), whether the status bar notice is
 * hidden (key_hide_notice) and the activity the notice opens (ActivityName).
 * The download runs on one background thread and reports its start, progress, errors and end by
 * broadcast (see DownloadServiceReceiver). It goes into "name.tmp" first, so a download stopped by
 * a lost network or a cancel goes on where it stopped when it is started again (HTTP Range).
 * A complete file whose size and MD5 (kept in the preferences under the download url) match is
 * handed on with the com.sydelix.nativesdk.install.sdk broadcast.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * send scopes these broadcasts to this app's package; sizes travel as int byte counts, with a
     * total of -1 when the server gives no length.
     */
    static final String ACTION_CONNECTING = "com.ralnevan.android.cn.autoupdate.DOWNLOAD_CONNECTING";
    static final String ACTION_STARTED = "com.ralnevan.android.cn.autoupdate.DOWNLOAD_STARTED";
    static final String ACTION_PROGRESS = "com.ralnevan.android.cn.autoupdate.DOWNLOAD_PROGRESS";
    static final String ACTION_COMPLETE = "com.ralnevan.android.cn.autoupdate.DOWNLOAD_COMPLETE";
    static final String ACTION_ERROR = "com.ralnevan.android.cn.autoupdate.DOWNLOAD_ERROR";
    static final String ACTION_CANCELED = "com.ralnevan.android.cn.autoupdate.DOWNLOAD_CANCELED";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_SIZE = "size";
    static final String EXTRA_TOTAL_SIZE = "totalsize";
    static final String EXTRA_ERROR = "error";

    private static final String KEY_HIDE_NOTICE = "key_hide_notice";
    private static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
    private static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
    private static final String KEY_ACTIVITY_NAME = "ActivityName";

    /**
     * This broadcast goes out through plain sendBroadcast, without the package restriction that
     * send adds.
     */
    static final String INSTALL_ACTION = "com.sydelix.nativesdk.install.sdk";
    private static final String TMP_SUFFIX = ".tmp";
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Progress and end notices share this id, so each one replaces the one shown before it.
     */
    private static final int NOTIFICATION_ID = 0x7a11;
    private static final String CHANNEL_ID = "ralnevan_update";

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mLastStartId;

    /** the running (or last) download, null before the first */
    public DownloaderThread downloaderThread;

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RalnevanResource.getInstance().initialize(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id is recorded before the extras are checked, so stopIfIdle below stops against this
        // latest start.
        mLastStartId = startId;
        if (intent == null || intent.getStringExtra(KEY_DOWNLOAD_URL) == null
                || intent.getStringExtra(KEY_DOWNLOAD_PATH) == null) {
            MLog.e(TAG, "no download url or path");
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // A second start while a thread is alive is dropped, even with another url; the running
        // download keeps going.
        if (downloaderThread != null && downloaderThread.isAlive()) {
            MLog.i(TAG, "already downloading " + downloaderThread.mUrl);
            return START_NOT_STICKY;
        }
        downloaderThread = new DownloaderThread(intent.getStringExtra(KEY_DOWNLOAD_URL),
                intent.getStringExtra(KEY_DOWNLOAD_PATH),
                intent.getBooleanExtra(KEY_HIDE_NOTICE, false),
                intent.getStringExtra(KEY_ACTIVITY_NAME));
        downloaderThread.start();
        // Not sticky: after a kill the system does not restart the service, and the kept .tmp file
        // lets the next explicit start resume.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderThread != null && downloaderThread.isAlive()) {
            MLog.i(TAG, "service destroyed while downloading: cancel");
            // cancel sets the flag, interrupts the thread and disconnects, so a read blocked on
            // the network ends instead of waiting out the timeout.
            downloaderThread.cancel();
        }
        super.onDestroy();
    }

    /** stops the service once no download runs (it stays while it is bound) */
    private void stopIfIdle() {
        if (downloaderThread == null || !downloaderThread.isAlive()) {
            // A bound client keeps the service alive even after stopSelf; it only ends once every
            // client has unbound.
            stopSelf(mLastStartId);
        }
    }

    private String getRes(String name) {
        return RalnevanResource.getInstance().getString(name);
    }

    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    class DownloaderThread extends Thread {
        final String mUrl;
        private final String mSavePath;
        private final boolean mHide;
        private final String mActivityName;
        /**
         * Volatile because cancel runs on another thread and must see the connection that run has
         * just opened.
         */
        private volatile HttpURLConnection mConnection;
        private volatile boolean mCanceled = false;
        private Notification.Builder mBuilder;

        DownloaderThread(String url, String savePath, boolean hide, String activityName) {
            super("DownloadService");
            mUrl = url;
            mSavePath = savePath;
            mHide = hide;
            mActivityName = activityName;
        }

        void cancel() {
            mCanceled = true;
            interrupt();
            HttpURLConnection conn = mConnection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            String filePath = Environment.getExternalStorageDirectory() + "/" + mSavePath
                    + mUrl.substring(mUrl.lastIndexOf("/"));
            File file = new File(filePath);
            File tmpFile = new File(filePath + TMP_SUFFIX);
            MLog.i(TAG, "download " + mUrl + " to " + filePath);

            Intent connecting = new Intent(ACTION_CONNECTING);
            connecting.putExtra(EXTRA_MESSAGE, getRes("mbga_DownloadService_pdMsg"));
            connecting.putExtra(EXTRA_PATH, filePath);
            send(connecting);
            // A total of -1 shows an indeterminate bar until the size is known.
            showProgressNotice(0, -1);

            InputStream in = null;
            OutputStream out = null;
            try {
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot make " + dir);
                }
                if (file.exists()) {
                    file.delete();  // an old or bad copy: it is downloaded again
                }
                // The bytes already in the .tmp file are the resume offset: 40000 kept bytes send
                // "Range: bytes=40000-".
                long done = tmpFile.isFile() ? tmpFile.length() : 0;
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                mConnection = conn;
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("GET");
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                boolean append;
                // 206 counts only when a range was asked for; a 200 means the whole file is
                // coming, so the .tmp file is overwritten from the start and done goes back to 0.
                if (code == HttpURLConnection.HTTP_PARTIAL && done > 0) {
                    append = true;
                    MLog.i(TAG, "go on from " + done);
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    done = 0;
                } else {
                    // 416 means the kept part no longer fits the server's file, so it is removed
                    // and the next start begins at 0; any other failing status keeps it.
                    if (code == 416) {
                        tmpFile.delete();  // the kept part does not fit the file any more
                    }
                    throw new IOException("HTTP " + code);
                }
                int length = conn.getContentLength();
                // The content length covers only the remaining bytes: 40000 kept plus a length of
                // 60000 gives a total of 100000.
                int total = (length < 0) ? -1 : (int) (done + length);

                Intent started = new Intent(ACTION_STARTED);
                started.putExtra(EXTRA_MESSAGE, getRes("mbga_DownloadService_pdTitle"));
                started.putExtra(EXTRA_PATH, filePath);
                started.putExtra(EXTRA_SIZE, (int) done);
                started.putExtra(EXTRA_TOTAL_SIZE, total);
                send(started);

                in = conn.getInputStream();
                out = new FileOutputStream(tmpFile, append);
                byte[] buffer = new byte[8192];
                int len;
                int lastPercent = -1;
                long lastReported = done;
                while ((len = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so the chunk read just before a cancel
                    // is not written.
                    if (mCanceled) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    // At done 50000 and total 100000 this gives 50. A broadcast and notice update
                    // go out only when the percent changes, or every 64 KiB when the total is
                    // unknown, rather than once per 8 KiB chunk.
                    int percent = (total > 0) ? (int) (done * 100 / total) : -1;
                    if ((total > 0 && percent != lastPercent) || (total <= 0 && done - lastReported >= 65536)) {
                        lastPercent = percent;
                        lastReported = done;
                        sendProgress((int) done, total);
                        showProgressNotice((int) done, total);
                    }
                }
                // The stream is closed before the size and MD5 checks so the file length is final;
                // nulling it keeps finally from closing it twice.
                out.close();
                out = null;
                if (mCanceled) {
                    // The partial .tmp file is kept, so the next start resumes from its length.
                    onCanceled();
                    return;
                }
                sendProgress((int) done, total);

                // The size is checked only when the server gave a length.
                if (total >= 0 && tmpFile.length() != total) {
                    throw new IOException("size " + tmpFile.length() + " is not " + total);
                }
                // The expected MD5 is stored in the common preferences under the download url. If
                // it is missing or does not match, the .tmp file is deleted, so the next start
                // downloads everything again.
                String md5 = new PreferencesUtils(DownloadService.this).getCommonString(mUrl);
                String fileMd5 = MD5.fileCheckSum(tmpFile.getPath());
                if (md5 == null || !md5.equalsIgnoreCase(fileMd5)) {
                    MLog.e(TAG, "md5 " + fileMd5 + " is not " + md5);
                    tmpFile.delete();
                    onError(getRes("mbga_DownloadService_md5error"));
                    return;
                }
                // The final name is written only by this rename, after both checks have passed.
                if (!tmpFile.renameTo(file)) {
                    throw new IOException("cannot rename " + tmpFile);
                }
                onComplete(filePath);
            } catch (IOException e) {
                // A cancel during a blocking read shows up as an IOException from the disconnect;
                // it is reported as a cancel, not an error.
                if (mCanceled) {
                    onCanceled();
                } else {
                    MLog.e(TAG, "download failed: " + e);
                    onError(getRes("mbga_DownloadService_error"));
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // already stopped
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // already stopped
                    }
                }
                HttpURLConnection conn = mConnection;
                if (conn != null) {
                    conn.disconnect();
                }
                mConnection = null;
                // stopIfIdle touches service state, so it runs on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopIfIdle();
                    }
                });
            }
        }

        private void sendProgress(int size, int total) {
            Intent progress = new Intent(ACTION_PROGRESS);
            progress.putExtra(EXTRA_SIZE, size);
            progress.putExtra(EXTRA_TOTAL_SIZE, total);
            send(progress);
        }

        private void onComplete(String filePath) {
            MLog.i(TAG, "download complete: " + filePath);
            Intent complete = new Intent(ACTION_COMPLETE);
            complete.putExtra(EXTRA_PATH, filePath);
            send(complete);

            Intent installIntent = new Intent(INSTALL_ACTION);
            installIntent.putExtra("filePath", filePath);
            // The end notice's tap resends this broadcast explicitly to DownloadServiceReceiver
            // through setClass, so installation can start again later.
            sendBroadcast(installIntent);
            showEndNotice(getRes("mbga_download_complete_msg"),
                    PendingIntent.getBroadcast(DownloadService.this, 0,
                            new Intent(installIntent).setClass(DownloadService.this, DownloadServiceReceiver.class),
                            pendingFlags()));
        }

        private void onError(String error) {
            Intent intent = new Intent(ACTION_ERROR);
            intent.putExtra(EXTRA_ERROR, error);
            send(intent);
            showEndNotice(error, activityPendingIntent());
        }

        private void onCanceled() {
            MLog.i(TAG, "download canceled, kept " + mUrl);
            send(new Intent(ACTION_CANCELED));
            showEndNotice(getRes("mbga_DownloadService_cancel"), activityPendingIntent());
        }

        private void showProgressNotice(int size, int total) {
            // Hiding only suppresses notices; every broadcast is still sent.
            if (mHide) {
                return;
            }
            if (mBuilder == null) {
                // One builder is reused for all progress updates, and setOnlyAlertOnce keeps the
                // updates after the first from alerting again.
                mBuilder = newBuilder()
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getRes("mbga_DownloadService_pdTitle"))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);
                PendingIntent pi = activityPendingIntent();
                if (pi != null) {
                    mBuilder.setContentIntent(pi);
                }
            }
            if (total > 0) {
                mBuilder.setProgress(total, size, false);
                // The long cast keeps size*100 from overflowing an int; a size of 30,000,000 bytes
                // times 100 is already past the int range.
                mBuilder.setContentText((int) ((long) size * 100 / total) + "%");
            } else {
                mBuilder.setProgress(0, 0, true);
                mBuilder.setContentText(getRes("mbga_DownloadService_pdMsg"));
            }
            notifyNotice(mBuilder.build());
        }

        private void showEndNotice(String text, PendingIntent pi) {
            if (mHide) {
                return;
            }
            Notification.Builder builder = newBuilder()
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getRes("mbga_DownloadService_pdTitle"))
                    .setContentText(text)
                    .setAutoCancel(true);
            if (pi != null) {
                builder.setContentIntent(pi);
            }
            notifyNotice(builder.build());
        }

        private void notifyNotice(Notification notification) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFICATION_ID, notification);
            }
        }

        private Notification.Builder newBuilder() {
            // From Android O a notice needs a channel; it is created once, at low importance, and
            // reused afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getRes("mbga_SDKHelper_title"), NotificationManager.IMPORTANCE_LOW));
                }
                return new Notification.Builder(DownloadService.this, CHANNEL_ID);
            }
            return new Notification.Builder(DownloadService.this);
        }

        /**
         * The notice opens the activity that started the download. Its name is the package name
         * + "." + the activity's local class name, which for an activity outside the package is
         * already its whole class name; without such an activity the app's launcher opens.
         */
        private PendingIntent activityPendingIntent() {
            String pkg = getPackageName();
            Intent intent = null;
            if (mActivityName != null) {
                // With package "com.a" and name "com.a.Main", both "com.a.Main" and then "Main"
                // are tried; the first that resolves to an activity is used.
                String[] names = mActivityName.startsWith(pkg + ".")
                        ? new String[]{mActivityName, mActivityName.substring(pkg.length() + 1)}
                        : new String[]{mActivityName};
                for (String name : names) {
                    Intent candidate = new Intent().setClassName(pkg, name);
                    if (getPackageManager().resolveActivity(candidate, 0) != null) {
                        intent = candidate;
                        break;
                    }
                }
            }
            if (intent == null) {
                // When no named activity resolves, the app's launcher activity opens instead; with
                // neither, the notice gets no tap action.
                intent = getPackageManager().getLaunchIntentForPackage(pkg);
            }
            if (intent == null) {
                return null;
            }
            // SINGLE_TOP reuses the activity if it is already on top, instead of stacking a new
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return PendingIntent.getActivity(DownloadService.this, 0, intent, pendingFlags());
        }

        private int pendingFlags() {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Newer Android versions require mutability to be declared on pending intents;
                // these are never changed by their receiver.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return flags;
        }
    }
}
