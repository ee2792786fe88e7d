package com.qiniu.droid.qcrash;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

import rtc.droid.util.DeviceUtils;

public class CrashUtils {

    /**
     * True only in the app's main process (the one named after the package), so the processes of
     * one app do not all store and send the same crash dir's reports.
     */
    public static boolean shouldInit(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null; that case falls through to false, so nothing is
        // initialized.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only this pid's entry matters; a secondary process such as "<package>:remote"
                // fails the equals check.
                if (process.pid == Process.myPid()) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        return false;
    }

    /**
     * The id the SDK keeps for this device, read through the context the native handler holds;
     * that context is set before its init asks for the id.
     */
    public static String getDeviceId() {
        // NativeCrashHandler's context must already be set, or getSdkId receives null.
        return DeviceUtils.getSdkId(NativeCrashHandler.getInstance().context);
    }

    public static String getAppVersion(Context context) {
        return DeviceUtils.getVersionName(context);
    }

    /**
     * False when the app may not use the network, since a report built then could never be sent.
     */
    public static boolean canUpload(Context context) {
        return DeviceUtils.hasPermission(context, Manifest.permission.INTERNET);
    }
}
