package com.dratavia.PtSanguo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {

    /** Current time as yyyyMMddHHmmss, so each version request has its own URL. */
    public static String getCurrentTimeStr() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** Asks the system installer to install the APK at path. */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** Sum of the entries' uncompressed sizes, or 0 when the zip can't be read. */
    public static long getZipUnCompressSize(String path) {
        long size = 0;
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                size += Math.max(0, entries.nextElement().getSize());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }
}
