package com.dratavia.PtSanguo;

import android.content.Context;

// SKELETON: to be written for real
public class LoadingUtil {
    public static final int NO_DOWNLOAD_URL = 1;
    public static final int NET_ERROR = 2;
    public static final int FILE_ERROR = 3;
    public static final int MD5_NOT_CORRECT = 4;
    public static final int SPACE_NOT_ENOUGH = 5;
    public static final int NET_ERROR_VERSIONMESSAGE = 6;
    public static final int DOWNLOAD_SPACE_NOT_ENOUGH = 7;
    public static final int WRITE_ERROR = 8;
    public static final int FILE_RANGE_ERROR = 9;

    public LoadingUtil(Callback callback, Context context) {
    }

    public void startDownload(String url, String dir, String md5, boolean goon) {
    }

    public static String getFileName(String url) {
        return null;
    }

    public static String getChannel(Context context) {
        return null;
    }

    public static void deleteAllFilesOfDir(String path) {
    }

    public static void deleteFile(String path) {
    }

    public static int unZip(String zipFile, String dir, Callback callback) {
        return 0;
    }
}
