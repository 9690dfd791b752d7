package com.dratavia.PtSanguo;

/**
 * 版本号比较工具
 */
public class VersionUtil {

    /**
     * Compares dotted numeric versions part by part, a missing part counting as 0: "1.10" is newer
     * than "1.9", and "1.1" equals "1.1.0". Returns &gt; 0 when a is newer, &lt; 0 when b is newer.
     */
    public static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb) {
                return va - vb;
            }
        }
        return 0;
    }
}
