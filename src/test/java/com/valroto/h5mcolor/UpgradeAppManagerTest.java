/*
 * Drives UpgradeAppManager through MainActivity. It covers the host order and the fallback to the
 * address from updateurl.json, and the toasts only a manual check shows. It also covers the APK
 * download to SDCARD: its progress, the signer check, and the install intent or deletion.
 */
package com.valroto.h5mcolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class UpgradeAppManagerTest extends AppTest {
    /**
     * The download is saved here, and setPackageArchiveInfo registers the fake archive signer
     * under this same path.
     */
    private static final String APK = UpgradeAppManager.SDCARD + "douhua.apk";

    private MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity already runs the automatic check; waiting here keeps its requests
        // and dialogs apart from the test's own.
        idleNetwork();
        return activity;
    }

    @Test
    public void triesHostsInOrderThenTheOssHost() throws Exception {
        // Answered before startup: the OSS address is fetched during startup and kept, since the
        // manual check below never requests updateurl.json again.
        answer("/updates.example/updateurl.json", "{\"url\":\"https://oss.example\"}");
        MainActivity activity = startMain();
        answer("/oss.example/updatedhapp.json", NEWER);
        // Drops the startup requests so the array holds only the manual check's.
        requested.clear();

        UpgradeAppManager.getInstance(activity).checkVersionUpgrade(true);
        idleNetwork();
        // upgrade1 and upgrade2 get 404, so each failure moves on to the next host, ending at the
        // OSS host.
        assertArrayEquals(new String[] {"/upgrade1.example/updatedhapp.json",
                "/upgrade2.example/updatedhapp.json", "/oss.example/updatedhapp.json"}, requested.toArray());
        assertEquals("检测到新版本，确定下载更新？", dialogTitle());
    }

    @Test
    public void manualCheckTellsWhatTheAutomaticOneKeepsQuiet() throws Exception {
        MainActivity activity = startMain();
        // The automatic check also failed on every host, but showed no toast.
        assertNull(latestToast());
        UpgradeAppManager.getInstance(activity).checkVersionUpgrade(true);
        idleNetwork();
        assertEquals("升级地址都无法访问！", latestToast());

        // The second host now answers version_code 1, which is not newer.
        answer("/upgrade2.example/updatedhapp.json", "{\"version_code\":1}");
        UpgradeAppManager.getInstance(activity).checkVersionUpgrade(true);
        idleNetwork();
        assertEquals("当前已是最新版本！", latestToast());

        // A newer version without a download address shows nothing.
        answer("/upgrade2.example/updatedhapp.json", "{\"version_code\":2,\"version_desc\":\"新功能\"}");
        UpgradeAppManager.getInstance(activity).checkVersionUpgrade(true);
        idleNetwork();
        assertNull(dialogTitle());
    }

    /**
     * Gives the installed app signature 0a0b and the downloaded archive the given signer, so the
     * caller decides whether they match. It then accepts the update dialog and waits for the
     * download to end.
     */
    private void download(Signature archiveSigner) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.getInternalMutablePackageInfo("com.valroto.h5mcolor").signatures =
                new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.valroto.h5mcolor";
        archive.signatures = new Signature[] {archiveSigner};
        packageManager.setPackageArchiveInfo(APK, archive);

        answer("/upgrade1.example/updatedhapp.json", NEWER);
        startMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work, so idling is needed before the progress dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下载...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Waits for the download request and the callbacks that check and install the file.
        idleNetwork();
    }

    @Test
    public void downloadShowsProgressAndInstallsFromTheSameSigner() throws Exception {
        // Sent in parts, so that the progress rises below 100 %.
        answers.put("/dl.example/app.apk", new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                .throttleBody(8 * 1024, 5, TimeUnit.MILLISECONDS));
        // 64 KiB in 8 KiB pieces 5 ms apart makes several reads, each reporting progress.
        download(new Signature("0a0b"));

        ProgressDialog progressDialog = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progressDialog.getProgress() > 0);
        assertFalse(progressDialog.isShowing());
        // All 65536 bytes reached the file before the install intent.
        assertEquals(64 * 1024, new File(APK).length());
        // With matching signers, an ACTION_VIEW intent with the APK MIME type is started to
        // install the file.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void otherSignerIsDeletedAndFailedDownloadToasts() throws Exception {
        // A 3-byte body is enough, because the shadow package manager supplies the archive info
        // whatever the content.
        answer("/dl.example/app.apk", "apk");
        // A different signer: the file is deleted, a toast is shown and no install is started.
        download(new Signature("0c0d"));
        assertFalse(new File(APK).exists());
        assertEquals("安装包校验失败！", latestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Without an answer the APK request gets a 404, which OkHttpUtils passes to onError.
        answers.remove("/dl.example/app.apk");
        download(new Signature("0a0b"));
        assertTrue(latestToast().startsWith("onError:"));
        // The progress dialog is dismissed on failure too.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
