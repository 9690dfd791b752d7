/*
 * Checks the update downloader and its helpers against a local update server that serves one
 * generated zip as version 1.2. Before each test, setUp starts the server, builds the zip, records
 * its MD5 and makes a fresh target folder. download() then runs one LoadingUtil download and waits
 * on the Rec recorder for its end result, which is either an Integer failure code or the finished
 * path. The server's request log is read by index, so requests are expected in the order the tests
 * make them.
 */
package com.dratavia.PtSanguo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File zip;
    String md5, dir;

    @Before
    public void setUp() throws Exception {
        UpdateServer.start();
        zip = LoadingActivityTest.zip(tmp.newFile("p.zip"), 50_000);
        UpdateServer.serve(zip, "1.2");
        md5 = MD5checksum.getMD5(zip.getPath());
        // The trailing slash matters because results are checked as dir plus a file name, such as
        // dir + "p.zip".
        dir = tmp.newFolder("d").getPath() + "/";
        LoadingActivityTest.space(100_000);
    }

    /** Records what LoadingUtil reports: the failure code or the finished path, and the first progress. */
    static class Rec implements Callback {
        /**
         * download() polls this queue once, so each download is expected to end with exactly one
         * report, and either kind can be compared with assertEquals.
         */
        final BlockingQueue<Object> end = new LinkedBlockingQueue<>();
        /**
         * Stays -1 until the first onDownloading call, so a resumed download can be checked by the
         * amount it first reports.
         */
        float firstDone = -1;
        boolean compressed;
        public void onDownloadFailed(int errorNo) { end.add(errorNo); }
        public void onDownloadFinished(String filePath) { end.add(filePath); }
        public void onCancel() {}
        public void onReTry() {}
        public void onCompressFinished() { compressed = true; }
        public void onDownloading(float done, float total) { if (firstDone < 0) firstDone = done; }
    }

    Object download(Rec rec, String url, boolean goon) throws InterruptedException {
        new LoadingUtil(rec, RuntimeEnvironment.getApplication()).startDownload(url, dir, md5, goon);
        // Returns null if nothing arrives within 10 seconds, and the caller's assertEquals then
        // fails.
        return rec.end.poll(10, TimeUnit.SECONDS);
    }

    static final String URL = "http://update.example/files/p.zip";

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, not as text: 10 > 9 makes 1.10 newer, 1 < 2 makes 1.2 older
        // than 2.0, and a trailing .0 makes no difference, so 1.1 equals 1.1.0.
        assertTrue(VersionUtil.compareVersion("1.10", "1.9") > 0);
        assertTrue(VersionUtil.compareVersion("1.2", "2.0") < 0);
        assertEquals(0, VersionUtil.compareVersion("1.1", "1.1.0"));
    }

    @Test
    public void md5CheckIgnoresCaseAndRejectsWrongOrMissingFile() {
        assertTrue(MD5checksum.checkMD5(md5.toUpperCase(), zip.getPath()));
        // Swaps the first hex digit for a different one (1 if it was 0, else 0), so the checksum
        // is wrong in exactly one place.
        assertFalse(MD5checksum.checkMD5((md5.startsWith("0") ? "1" : "0") + md5.substring(1), zip.getPath()));
        // A path with no file behind it gives false rather than an exception.
        assertFalse(MD5checksum.checkMD5(md5, zip.getPath() + "x"));
    }

    @Test
    public void goonResumesFromTmpLengthOtherwiseStartsOver() throws Exception {
        byte[] data = Files.readAllBytes(zip.toPath());
        File part = new File(dir + "p.zip_tmp");
        // The first 100 bytes of the zip in p.zip_tmp act as an interrupted download.
        Files.write(part.toPath(), Arrays.copyOf(data, 100));
        Rec rec = new Rec();
        assertEquals(dir + "p.zip", download(rec, URL, true));
        // With goon true, the request asks only for the rest, starting at the tmp file's length of
        // 100.
        assertEquals("/files/p.zip bytes=100-", UpdateServer.log().get(0));
        // The first progress already counts the 100 resumed bytes plus newly received ones.
        assertTrue(rec.firstDone > 100);
        assertArrayEquals(data, Files.readAllBytes(new File(dir + "p.zip").toPath()));
        // The tmp file is gone once the finished file is in place.
        assertFalse(part.exists());

        Files.write(part.toPath(), "stale".getBytes());
        assertEquals(dir + "p.zip", download(new Rec(), URL, false));
        // With goon false, no range is sent, and the stale tmp content does not end up in the
        // result.
        assertEquals("/files/p.zip", UpdateServer.log().get(1));
        assertArrayEquals(data, Files.readAllBytes(new File(dir + "p.zip").toPath()));
    }

    @Test
    public void eachDownloadFailureHasItsCode() throws Exception {
        assertEquals(LoadingUtil.NO_DOWNLOAD_URL, download(new Rec(), null, false));
        assertEquals(LoadingUtil.NET_ERROR, download(new Rec(), "http://update.example/files/none.zip", false));
        Files.write(new File(dir + "p.zip_tmp").toPath(), new byte[60_000]);
        // A tmp file of 60 000 bytes, which the test expects to be longer than the served zip,
        // gives the range error instead of a resume.
        assertEquals(LoadingUtil.FILE_RANGE_ERROR, download(new Rec(), URL, true));
        // With dir pointing under a regular file, nothing can be created there, which gives
        // WRITE_ERROR.
        dir = tmp.newFile("file").getPath() + "/";
        assertEquals(LoadingUtil.WRITE_ERROR, download(new Rec(), URL, false));
    }

    @Test
    public void unZipReturnsNegativeOnSuccessOnly() throws Exception {
        Rec rec = new Rec();
        // A negative result marks success, and the archive's res/a.txt comes out at 50 003 bytes.
        assertTrue(LoadingUtil.unZip(zip.getPath(), dir, rec) < 0);
        assertTrue(rec.compressed);
        assertEquals(50_003, new File(dir + "res/a.txt").length());

        File bad = tmp.newFile("bad.zip");
        // Only the first 100 bytes of the zip are kept, so the archive is cut short: unZip returns
        // zero or more and does not report onCompressFinished.
        Files.write(bad.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 100));
        rec = new Rec();
        assertTrue(LoadingUtil.unZip(bad.getPath(), dir, rec) >= 0);
        assertFalse(rec.compressed);
    }
}
