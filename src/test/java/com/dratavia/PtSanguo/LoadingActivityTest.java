/*
 * Drives LoadingActivity end to end under Robolectric against the stub UpdateServer. Tests set
 * what the server offers, the stored version, the files in the upgrade folder and the free space,
 * then launch the activity and check which activity starts or which dialog shows. Because
 * downloads run on a worker thread, await alternates idling the main looper with short sleeps
 * until something happens. Dialog tests press a button and then wait again for the next outcome.
 */
package com.dratavia.PtSanguo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import stub.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * Holds the zips and APKs handed to the server; it is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // With nothing served, a launch goes straight to the game, as the first test checks.
        UpdateServer.start();
        UpdateServer.serveNothing();
        // 100,000 blocks of 4 KiB is about 410 MB, enough for every download and unzip here.
        space(100_000);
    }

    /** Free space of the data partition, in 4 KiB blocks, as a device reports it. */
    static void space(int blocks) {
        // The arguments are total, free and available blocks. MountManager multiplies the
        // available count by the block size, so space(100) reports 409,600 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks + 1000, blocks + 10, blocks);
    }

    static File zip(File f, int size) throws IOException {
        // One entry of size zero bytes followed by "end", so the unzipped file has size + 3 bytes:
        // zip(f, 300_000) unpacks to 300,003. Zero bytes compress well, so the archive is far
        // smaller than its content.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("res/a.txt"));
            z.write(new byte[size]);
            z.write("end".getBytes());
        }
        return f;
    }

    static String storPath() {
        // The folder beside files/ where the tests expect the temp download and the unzipped
        // files.
        return RuntimeEnvironment.getApplication().getFilesDir().getParentFile() + "/ptupgrade/";
    }

    /** Runs the main looper until the activity starts another or a new dialog shows; returns the latest dialog. */
    static AlertDialog await(LoadingActivity a, AlertDialog old) throws InterruptedException {
        // At most 500 rounds of about 20 ms, roughly 10 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // Work posted by the download thread runs only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts only when it differs from old, so one still showing from the
            // previous step is not taken again.
            if (shadowOf(a).peekNextStartedActivity() != null || d != old) {
                // The extra wait and idle let work posted right after the outcome run before the
                // caller asserts.
                Thread.sleep(150);
                shadowOf(Looper.getMainLooper()).idle();
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started and no dialog");
    }

    static LoadingActivity launch() throws InterruptedException {
        // setup takes the activity through create, start and resume.
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Passing null as old makes the first dialog shown count as an outcome.
        await(a, null);
        return a;
    }

    static void assertGameStarted(LoadingActivity a) {
        // getNextStartedActivity consumes the intent, so a second call would see the next one.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("dratavia.main", i.getAction());
        assertEquals("com.dratavia.PtSanguo", i.getPackage());
        assertTrue(a.isFinishing());
    }

    static AlertDialog assertDialog(LoadingActivity a, AlertDialog old, String title, String message) throws InterruptedException {
        AlertDialog d = await(a, old);
        // Fails when the wait ended on an activity start while old was still the latest dialog.
        assertNotSame(old, d);
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    static String texts(ViewGroup g) {
        StringBuilder sb = new StringBuilder();
        // Only direct TextView children count, buttons included, each followed by "|".
        // "|ptsanguo|" therefore matches a view whose whole text is ptsanguo and which is not the
        // first child.
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void launchShowsLoadingScreenAndWithoutUpdateStartsGame() throws Exception {
        // Built without launch so the screen can be checked before the version reply is handled.
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ViewGroup root = (ViewGroup) shadowOf(a).getContentView();
        assertTrue(texts(root), texts(root).contains("正在检测版本,请稍后 ...|") && texts(root).contains("|ptsanguo|"));
        SildeShowWidget show = null;
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof SildeShowWidget) show = (SildeShowWidget) root.getChildAt(i);
        assertEquals(10, show.getChildCount());
        assertTrue(show.isFlipping());
        await(a, null);
        assertGameStarted(a);
        // The first request carries channel ptsanguo and the installed version 1.1.
        assertTrue(UpdateServer.log().get(0).startsWith("/update/?&channel=ptsanguo&version=1.1&t="));
        assertEquals("1.1", LoadingActivity.getLocalVersion());
        // setAccessible lets the test write the static field, with null as the target.
        Field channel = LoadingActivity.class.getDeclaredField("channel");
        channel.setAccessible(true);
        channel.set(null, "channel");
        assertEquals("ptsanguo", LoadingActivity.getChannelForJNI());
    }

    @Test
    public void storedVersionCountsUnlessInstalledApkIsNewer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("versionfile", 0).edit().putString("version", "1.3").commit();
        launch();
        // A stored 1.3 beats the installed 1.1, so it is both sent and reported.
        assertTrue(UpdateServer.log().get(0).contains("&version=1.3&"));
        assertEquals("1.3", LoadingActivity.getLocalVersion());

        // A stored 1.0 is older than the installed 1.1, so 1.1 is sent and the upgrade folder
        // holding old.txt is expected to be emptied.
        RuntimeEnvironment.getApplication().getSharedPreferences("versionfile", 0).edit().putString("version", "1.0").commit();
        File old = new File(storPath(), "old.txt");
        old.getParentFile().mkdirs();
        old.createNewFile();
        launch();
        // Index 1, because the log still holds the first launch's request at index 0.
        assertTrue(UpdateServer.log().get(1).contains("&version=1.1&"));
        assertFalse(old.exists());
    }

    @Test
    public void littleUpdateDownloadsUnzipsStoresVersionAndStartsGame() throws Exception {
        UpdateServer.serve(zip(tmp.newFile("game.zip"), 300_000), "1.2");
        LoadingActivity a = launch();
        assertGameStarted(a);
        // log(1) is the download that follows the version request at index 0.
        assertEquals("/files/game.zip", UpdateServer.log().get(1));
        ViewGroup root = (ViewGroup) shadowOf(a).getContentView();
        int progress = -1;
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof MyProgressBar) progress = ((MyProgressBar) root.getChildAt(i)).getProgress();
        assertEquals(100, progress);
        assertTrue(texts(root).contains("|正在解压...|"));
        assertEquals(300_003, new File(storPath() + "res/a.txt").length());
        assertEquals("1.2", LoadingActivity.getLocalVersion());
        assertEquals("1.2", a.getSharedPreferences("versionfile", 0).getString("version", null));
    }

    @Test
    public void targetVersionWithoutDotUpdates() throws Exception {
        // A target version without a dot still counts as newer than 1.1 and is stored as given.
        UpdateServer.serve(zip(tmp.newFile("game.zip"), 10), "2");
        assertGameStarted(launch());
        assertEquals("2", LoadingActivity.getLocalVersion());
    }

    @Test
    public void verifiedTmpFileIsUsedWithoutDownload() throws Exception {
        File zip = zip(tmp.newFile("game.zip"), 1000);
        new File(storPath()).mkdirs();
        // A complete copy already in game.zip_tmp is expected to pass the MD5 check and be
        // unzipped, so the server sees only the version request.
        Files.copy(zip.toPath(), new File(storPath() + "game.zip_tmp").toPath());
        UpdateServer.serve(zip, "1.2");
        assertGameStarted(launch());
        assertEquals(1, UpdateServer.log().size());
        assertTrue(new File(storPath() + "res/a.txt").exists());
    }

    @Test
    public void interruptedDownloadResumes() throws Exception {
        File zip = zip(tmp.newFile("game.zip"), 300_000);
        new File(storPath()).mkdirs();
        // Only the first 100 bytes are kept, with prefs naming the same version and file, so the
        // download resumes and the server logs the Range value bytes=100- after the path.
        Files.write(new File(storPath() + "game.zip_tmp").toPath(), java.util.Arrays.copyOf(Files.readAllBytes(zip.toPath()), 100));
        RuntimeEnvironment.getApplication().getSharedPreferences("versionfile", 0).edit()
                .putString("tempFileVersion", "1.2").putString("tempFileName", "game.zip").commit();
        UpdateServer.serve(zip, "1.2");
        assertGameStarted(launch());
        assertEquals("/files/game.zip bytes=100-", UpdateServer.log().get(1));
    }

    @Test
    public void bigUpdateDownloadsApkAndStartsInstall() throws Exception {
        File apk = tmp.newFile("game.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes());
        // With an APK served for 2.0, the test expects the install intent that Util.installApk
        // builds instead of a game start.
        UpdateServer.serve(apk, "2.0");
        LoadingActivity a = launch();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(Reg.storApkPath + "game.apk", i.getData().getPath());
        assertEquals("apk bytes", new String(Files.readAllBytes(new File(i.getData().getPath()).toPath())));
        assertTrue(a.isFinishing());
    }

    @Test
    public void versionRequestFailureRetriesTheRequest() throws Exception {
        // With the server down the version request fails; the dialog's positive button must
        // succeed once the server runs again.
        UpdateServer.stop();
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog d = assertDialog(a, null, "错误3", "网络有错误,请检查网络并重试。客服QQ:10000000");
        UpdateServer.start();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a, d);
        assertGameStarted(a);
    }

    @Test
    public void downloadFailureShowsDialogAndCancelFinishes() throws Exception {
        File zip = zip(tmp.newFile("game.zip"), 10);
        UpdateServer.serve(zip, "1.2");
        // Deleting the file after serve makes the download fail while the version reply still
        // offers it.
        zip.delete();
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog d = assertDialog(a, null, "错误2", "网络有错误,请检查网络并重试。客服QQ:10000000");
        // The negative button is expected to finish the activity rather than retry.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongMd5ShowsDialogAndRetryDownloadsAgain() throws Exception {
        File zip = zip(tmp.newFile("game.zip"), 10);
        byte[] good = Files.readAllBytes(zip.toPath());
        UpdateServer.serve(zip, "1.2");
        // Changing the file after serve is expected to make the downloaded bytes fail the MD5
        // check. Writing the original bytes back before the retry lets the second download pass.
        Files.write(zip.toPath(), "changed".getBytes());
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog d = assertDialog(a, null, "错误", "文件校验错误！");
        Files.write(zip.toPath(), good);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a, d);
        assertGameStarted(a);
    }

    @Test
    public void brokenZipShowsDialog() throws Exception {
        File zip = tmp.newFile("game.zip");
        // Content that is not a zip is expected to fail at unzipping.
        Files.write(zip.toPath(), "not a zip".getBytes());
        UpdateServer.serve(zip, "1.2");
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog d = assertDialog(a, null, "错误", "zip文件损坏，请重试");
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notEnoughSpaceForDownloadOrUnzipShowsDialogs() throws Exception {
        // 1,000,000 zero bytes: small as a download, but 1,000,003 bytes once unzipped.
        UpdateServer.serve(zip(tmp.newFile("game.zip"), 1_000_000), "1.2");
        // With 0 available blocks, the download's space check fails.
        space(0);
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog d = assertDialog(a, null, "错误", "下载空间不足，请释放一些空间后重试！");
        // 100 blocks, 409,600 bytes, hold the compressed download but not the 1,000,003 unpacked
        // bytes.
        space(100);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d = assertDialog(a, d, "错误", "解压缩空间不足，请释放一些空间后重试！");
        space(100_000);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a, d);
        assertGameStarted(a);
    }
}
