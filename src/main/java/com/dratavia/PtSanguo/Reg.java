/*
 * Static paths used as prefixes, as in Reg.storApkPath + "game.apk"; both are null until assigned.
 */
package com.dratavia.PtSanguo;

/**
 * 升级文件的存放目录，由LoadingActivity在启动时设置
 */
public class Reg {
    public static String storPath;
    public static String storApkPath;
}
