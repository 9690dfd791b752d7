package com.dratavia.PtSanguo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5校验
 */
public class MD5checksum {

    /** Lowercase hex MD5 of the file, or null when it can't be read. */
    public static String getMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** True when the file's MD5 equals md5, case ignored. */
    public static boolean checkMD5(String md5, String path) {
        String fileMd5 = getMD5(path);
        return md5 != null && fileMd5 != null && fileMd5.equalsIgnoreCase(md5.trim());
    }
}
