package com.dratavia.PtSanguo;

import android.os.Environment;
import android.os.StatFs;

/**
 * 存储空间查询
 */
public class MountManager {

    /** Bytes free for this app on the internal data partition. */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
