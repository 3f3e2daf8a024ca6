/*
 * Tests the update check that runs at initSDK, with the server offering version 2.0 as optional or
 * forced and as a download or a store page. A downloaded file is kept under external storage by
 * package name and version, a file with other content is fetched again, a damaged download is not
 * installed, and installing shows as a broadcast with filePath or a VIEW intent through
 * FileProvider. start() sets the server's update options as the console opens; close() also clears
 * FileProvider's root cache.
 */
package com.ralnevan.android.cn.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.standin.console.StartConsole;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Content the server serves as the update: 28 ASCII characters, so also 28 bytes, the progress
     * and max the forced download must reach.
     */
    private static final String FILE = "stand-in update package 2.0\n";
    private static final String LOGIN = "activity: com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity";

    private StartConsole console;

    @After
    public void close() throws Exception {
        console.close();
        // FileProvider keeps its roots for the JVM, and each test has its own external storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private String start(boolean force, boolean market) throws Exception {
        // The options go to open so they hold before initSDK runs: update on, force, market,
        // version 2.0.
        console = StartConsole.open(s -> s.setUpdate(true, force, market, "2.0"));
        return console.exec("initSDK");
    }

    private static File apk() {
        return new File(Environment.getExternalStorageDirectory(),
                ".ralnevan-cn/" + RuntimeEnvironment.getApplication().getPackageName() + "/2.0/update-2.0.apk");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** the path the last install broadcast hands on, or null */
    private static String installed() {
        String path = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps the last matching broadcast, so a test after only a later install clears the
            // list first, as the forced test does.
            if ("com.sydelix.nativesdk.install.sdk".equals(i.getAction())) path = i.getStringExtra("filePath");
        }
        return path;
    }

    @Test
    public void cancelableUpdateDownloadsAndHandsOnTheFile() throws Exception {
        String out = start(false, false);
        // The optional dialog shows the version message and a later button; positive downloads,
        // returns to login, saves FILE and hands its path to the install broadcast.
        assertTrue(out, out.contains("TextView#message: \"Version 2.0 is available.\"") && out.contains("\"以后再说\""));
        out = console.exec("click positive");
        assertTrue(out, out.contains(LOGIN));
        assertEquals(FILE, read(apk()));
        assertEquals(apk().getPath(), installed());
    }

    @Test
    public void downloadedUpdateOpensTheInstallerNowAndFromTheNotice() throws Exception {
        // The expected start outside the app: VIEW on a content Uri of the app's FileProvider with
        // the package archive type.
        String view = "started outside the app: Intent { act=android.intent.action.VIEW dat=content://"
                + "cn.ralnevan.g12000119.DK.fileprovider/... typ=application/vnd.android.package-archive flg=0x10000001 }";
        start(false, false);
        String out = console.exec("click positive");
        assertTrue(out, out.contains(view));
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = FileProvider.getUriForFile(app, "cn.ralnevan.g12000119.DK.fileprovider", apk());
        // Reading through that Uri gives FILE, so the provider maps to the saved file.
        assertEquals(FILE, HttpUtils.readAll(app.getContentResolver().openInputStream(uri)));
        GlobalVAR.sdkHelper.destroy();  // the activity's receiver is gone: the notice's reaches the manifest's
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first notification's content intent must open the installer again.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        out = console.idle();
        assertTrue(out, out.contains(view));
    }

    @Test
    public void forcedUpdateStaysRefusesOtherMd5AndInstalls() throws Exception {
        String out = start(true, false);
        // The forced dialog offers update now, and back leaves it shown.
        assertTrue(out, out.contains("dialog: " + ForceUpgradeDialog.class.getName()) && out.contains("\"立即更新\""));
        out = console.exec("back");
        assertTrue(out, out.contains("dialog: " + ForceUpgradeDialog.class.getName()));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        console.exec("click 立即更新"); // offline: nothing starts, so the next tap may try again
        shadowOf(cm).setActiveNetworkInfo(network);
        // A damaged download ends in the failure message with retry, and leaves no file and no
        // install broadcast.
        console.server().setUpdateDamaged(true);
        out = console.exec("click 立即更新");
        assertTrue(out, out.contains("下载失败，") && out.contains("\"重试\""));
        assertFalse(apk().exists());
        assertNull(installed());
        console.server().setUpdateDamaged(false);
        out = console.exec("click 重试");
        assertTrue(out, out.contains("新版本已下载完成，") && out.contains("\"安装\""));
        // After the retry both progress and max equal FILE's length, 28.
        assertEquals(FILE.length(), ForceUpgradeDialog.getInstance().pb.getProgress());
        assertEquals(FILE.length(), ForceUpgradeDialog.getInstance().pb.getMax());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        console.exec("click 安装");
        assertEquals(apk().getPath(), installed());
    }

    @Test
    public void downloadedUpdateIsNotFetchedAgain() throws Exception {
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), FILE.getBytes(StandardCharsets.UTF_8));
        // An equal file already there keeps mtime 0 after positive, so it is installed without a
        // new download.
        apk().setLastModified(0);
        start(false, false);
        console.exec("click positive");
        assertEquals(0, apk().lastModified());
        assertEquals(apk().getPath(), installed());
    }

    @Test
    public void fileWithOtherMd5IsFetchedAgain() throws Exception {
        apk().getParentFile().mkdirs();
        // The 3 in place of 2 gives same-length but other content, which the download replaces.
        Files.write(apk().toPath(), FILE.replace('2', '3').getBytes(StandardCharsets.UTF_8));
        start(false, false);
        console.exec("click positive");
        assertEquals(FILE, read(apk()));
        assertEquals(apk().getPath(), installed());
    }

    @Test
    public void marketUpdateOpensTheStorePage() throws Exception {
        start(false, true);
        String out = console.exec("click positive");
        // Store mode opens a market: VIEW intent and saves no file.
        assertTrue(out, out.contains("started outside the app: Intent { act=android.intent.action.VIEW dat=market:"));
        assertFalse(apk().exists());
    }

    @Test
    public void offlineNothingIsFetchedAndWifiResumesAfterCancel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network at start: the negative button leaves to login without a file; a later Wi-Fi
        // CONNECTED broadcast resumes the download, and the next console command runs the app
        // before the file is read.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(false, false);
        String out = console.exec("click negative");
        assertTrue(out, out.contains(LOGIN));
        assertFalse(apk().exists());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        console.exec("isNowSandBox");
        assertEquals(FILE, read(apk()));
    }
}
