/*
 * Reads device identifiers and restarts the app. getSerial walks the network interfaces and builds
 * a hex string from the first wlan or eth hardware address. getModel scans /proc/cpuinfo for the
 * Hardware line and joins it with Build.MODEL. reStart schedules an alarm that relaunches the
 * app's own activity, then ends the process; it depends on the static mActivity being assigned
 * first.
 */
package com.dratavia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class PTDeviceUtils {

    /**
     * Must be assigned before reStart is called; while it is null, reStart does nothing.
     */
    public static Activity mActivity;

    public static String getSerial() {
        // With this false, the name test below reduces to accepting any interface whose name
        // starts with wlan or eth.
        boolean onlyWired = false;//use only Wired device to  get mac address
        String mac = "";
        Enumeration<NetworkInterface> netInterface;
        try {
            netInterface = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            // Null here, unlike the "unknown" returned when no address is found.
            return null;
        }
        while ( netInterface.hasMoreElements() ) {
            NetworkInterface ni = netInterface.nextElement();
            String ncName = ni.getName().toLowerCase();
            if ((!onlyWired || ncName.startsWith("eth")) && (ncName.startsWith("wlan") || ncName.startsWith("eth"))) {
                byte mac_bytes[] = new byte[0];
                try {
                    mac_bytes = ni.getHardwareAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                if (mac_bytes != null) {
                    for (int j = 0; j < mac_bytes.length; j++) {
                        // True only for bytes 0 to 15, which Integer.toHexString writes as one
                        // digit, so a leading 0 is added: 0x05 gives "05".
                        if (( mac_bytes[j] & 0x0F ) == mac_bytes[j]) {
                            mac += "0" + Integer.toHexString(mac_bytes[j]);
                        } else {
                            // Negative bytes sign-extend to int, so toHexString gives eight digits
                            // and only the last two are kept: 0xAB (-85) gives "ffffffab", then
                            // "ab".
                            if (( (mac_bytes[j] & 0x80) != 0 )) {
                                mac += Integer.toHexString(mac_bytes[j]).substring(6, 8);
                            } else {
                                mac += Integer.toHexString(mac_bytes[j]);
                            }
                        }
                    }
                }
                // Stops at the first matching interface in enumeration order, even one with no
                // address; six bytes give twelve lowercase digits with no separators.
                break;
            }
        }
        if (mac.length() == 0) {
            mac = "unknown";
        }
        return mac;
    }

    public static String getModel() {
        String model = null;
        String line = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
        LineNumberReader lineReader = new LineNumberReader(streamReader);
        while (true) {
            try {
                line = lineReader.readLine();
                if (line == null) break;
                // Only the first line starting with "Hardware" is used; the value is the trimmed
                // text after its first colon, so "Hardware : abc" gives "abc".
                if (line.startsWith("Hardware")) {
                    model = line.substring(line.indexOf(":") + 1, line.length()).trim();
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        try {
            lineReader.close();
            streamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        process.destroy();
        // A found value becomes "abc@" plus Build.MODEL; otherwise the result is "unknown" with no
        // model appended.
        if (model == null)
            model = "unknown";
        else
            model = model + "@" + Build.MODEL;

        return model;
    }

    public static void reStart(){
        if (mActivity != null) {
            Intent intent = new Intent();
            // Restricting the intent to this app's package means only its own activity handling
            // this action can be started.
            intent.setPackage(mActivity.getPackageName());
            intent.setAction("ptsdk.action.ORIGINAL_MAIN");
            PendingIntent restartIntent = PendingIntent.getActivity(mActivity.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device. The alarm is set before exit
            // because the process ends right after.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
            // Ends the whole process, so nothing after reStart in the caller runs.
            System.exit(0);
        }
    }
}
