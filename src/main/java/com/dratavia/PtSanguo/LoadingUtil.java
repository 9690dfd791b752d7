/*
 * Fetches an update file over HTTP into a "_tmp" file, checks its MD5 and renames it to its final
 * name, reporting each step through Callback; it also unzips archives and offers small file
 * helpers. When asked to resume, the download continues from the temp file's current length.
 * startDownload runs download on a new thread, so every download callback except the empty-URL
 * failure arrives on that thread. The kept temp file is what makes resuming possible: a short read
 * leaves it in place, while an MD5 mismatch deletes it.
 */
package com.dratavia.PtSanguo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 升级包下载（支持断点续传）、MD5校验、解压和文件工具
 */
public class LoadingUtil {
    //错误码即LoadingActivity.MainHandler中的常量
    public static final int NO_DOWNLOAD_URL = LoadingActivity.MainHandler.NO_DOWNLOAD_URL;
    public static final int NET_ERROR = LoadingActivity.MainHandler.NET_ERROR;
    public static final int FILE_ERROR = LoadingActivity.MainHandler.FILE_ERROR;
    public static final int MD5_NOT_CORRECT = LoadingActivity.MainHandler.MD5_NOT_CORRECT;
    public static final int SPACE_NOT_ENOUGH = LoadingActivity.MainHandler.SPACE_NOT_ENOUGH;
    public static final int NET_ERROR_VERSIONMESSAGE = LoadingActivity.MainHandler.NET_ERROR_VERSIONMESSAGE;
    public static final int DOWNLOAD_SPACE_NOT_ENOUGH = LoadingActivity.MainHandler.DOWNLOAD_SPACE_NOT_ENOUGH;
    public static final int WRITE_ERROR = LoadingActivity.MainHandler.WRITE_ERROR;
    public static final int FILE_RANGE_ERROR = LoadingActivity.MainHandler.FILE_RANGE_ERROR;

    private static String TAG = "LoadingUtil";
    /**
     * Receives every download event, including those raised on the worker thread.
     */
    private Callback mCallback;
    private Context mContext;

    public LoadingUtil(Callback callback, Context context) {
        mCallback = callback;
        mContext = context;
    }

    //在后台线程下载url到dir，goon为true时从已下载的临时文件末尾续传
    public void startDownload(final String url, final String dir, final String md5, final boolean goon) {
        // Reported at once on the calling thread, and no thread is started.
        if (url == null || url.isEmpty()) {
            mCallback.onDownloadFailed(NO_DOWNLOAD_URL);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only non-zero codes reach onDownloadFailed here; success was already reported
                // inside download.
                int error = download(url, dir, md5, goon);
                if (error != 0) {
                    mCallback.onDownloadFailed(error);
                }
            }
        }).start();
    }

    //返回0表示成功（已通知onDownloadFinished），否则为错误码
    private int download(String url, String dir, String md5, boolean goon) {
        // dir is joined without a separator, so it must end with "/": "/x/ptupgrade/" and
        // ".../files/game.zip" give "/x/ptupgrade/game.zip".
        String filePath = dir + getFileName(url);
        File tmp = new File(filePath + "_tmp");
        new File(dir).mkdirs();
        // Without goon any earlier partial file is dropped, so start below is 0 and no Range
        // header is sent.
        if (!goon) {
            tmp.delete();
        }
        // The bytes already on disk decide where to resume: a 100-byte temp file sends "Range:
        // bytes=100-".
        long start = tmp.exists() ? tmp.length() : 0;
        HttpURLConnection conn = null;
        OutputStream out = null;
        int error = NET_ERROR;//出现IOException时按当前步骤报错
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int status = conn.getResponseCode();
            // A resumed request answered with 200 (the whole file) or 416 (range not satisfiable)
            // can't be appended to the temp file, so FILE_RANGE_ERROR is returned and the temp
            // file is left as it is.
            if (start > 0 && (status == 200 || status == 416)) {
                Log.i(TAG, "range error, status:" + status);
                return FILE_RANGE_ERROR;
            }
            if (status != 200 && status != 206) {
                Log.i(TAG, "download status:" + status);
                return NET_ERROR;
            }
            // For a 206 reply this is the length of the rest only, so total adds start: 100 kept
            // bytes plus a 300,003-byte rest give 300,103.
            long length = conn.getContentLengthLong();
            // Only the bytes still to fetch are compared with the free internal space.
            if (length > MountManager.getAvailableInternalMemorySize()) {
                return DOWNLOAD_SPACE_NOT_ENOUGH;
            }
            long total = start + length;
            InputStream in = conn.getInputStream();
            error = WRITE_ERROR;
            // Appends when resuming and truncates otherwise.
            out = new FileOutputStream(tmp, start > 0);
            byte[] buffer = new byte[8192];
            long done = start;
            int lastPercent = -1;
            while (true) {
                // Set each round so that a throw from read reports NET_ERROR and a throw from
                // write reports WRITE_ERROR.
                error = NET_ERROR;
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                error = WRITE_ERROR;
                out.write(buffer, 0, n);
                done += n;
                // Progress is reported only when the whole percent changes: with total 300,000,
                // done 150,000 gives 50, and later chunks up to 152,999 report nothing; a total of
                // 0 stays at 0 instead of dividing by zero.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    mCallback.onDownloading(done, total);
                }
            }
            if (done < total) {//连接提前断开，保留临时文件以便续传
                return NET_ERROR;
            }
            // Closing here lets a failed flush count as WRITE_ERROR; the close in finally covers
            // the early returns and exceptions.
            error = WRITE_ERROR;
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return error;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // This check runs after the connection is closed. A mismatch deletes the temp file so the
        // next attempt starts from zero, unlike a short read. A null md5 also fails, since
        // checkMD5 requires it.
        if (!MD5checksum.checkMD5(md5, tmp.getPath())) {
            tmp.delete();
            return MD5_NOT_CORRECT;
        }
        File file = new File(filePath);
        // An older file with the same name is removed first, since File.renameTo may fail when the
        // target exists.
        file.delete();
        if (!tmp.renameTo(file)) {
            return WRITE_ERROR;
        }
        // Success is reported from inside download, on the worker thread, before 0 is returned.
        mCallback.onDownloadFinished(filePath);
        return 0;
    }

    //取url中最后一个"/"之后的文件名（去掉参数）
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    //获取Manifest文件中渠道号
    public static String getChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // null comes back when the package lookup fails; otherwise the value is the "channel"
            // meta-data entry.
            return appInfo.metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    //删除目录下的所有文件和子目录，保留目录本身
    public static void deleteAllFilesOfDir(String path) {
        if (path == null) {
            return;
        }
        File[] files = new File(path).listFiles();
        // listFiles gives null when path is not a readable directory, which ends the call without
        // deleting anything.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A directory is emptied first because File.delete removes only empty directories.
            if (f.isDirectory()) {
                deleteAllFilesOfDir(f.getPath());
            }
            f.delete();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    //解压zipFile到dir，成功返回负值，失败返回FILE_ERROR
    public static int unZip(String zipFile, String dir, Callback callback) {
        // Any IOException, from opening the archive or from writing an entry, stops the loop at
        // once and returns FILE_ERROR; files already written stay on disk.
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved under dir with their folder parts kept: "res/a.txt"
                // lands in dir/res/a.txt.
                File f = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parent folders are created even when the archive lists no directory entry for
                // them.
                f.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(f)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return FILE_ERROR;
        }
        // Fires only after every entry was written; callback may be null.
        if (callback != null) {
            callback.onCompressFinished();
        }
        return -1;
    }
}
