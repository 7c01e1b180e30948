/*
 * Static helpers for screen size, empty checks, order numbers, version code, APK install, the
 * download directory and manifest meta-data. Each helper reads only the Context or values it is
 * given, and none keeps state between calls.
 */
package com.dorvodex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 通用工具类
 */
public final class CommonUtils {

    /**
     * 屏幕宽度(像素)
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp转像素
     */
    public static int dp(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 对象为null或其字符串为空
     */
    public static boolean isEmpty(Object o) {
        // Trims first, so a string of spaces, or any object whose toString is blank, counts as
        // empty.
        return o == null || o.toString().trim().length() == 0;
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 生成订单号：时间 + 4位随机数
     */
    public static String createOrderNo(Context context) {
        // 17 digits of local time down to the millisecond, followed by a number in 1000..9999, so
        // the result is always 21 characters. Two calls in the same millisecond differ only in the
        // random part.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date())
                + (1000 + new Random().nextInt(9000));
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields 0 instead of throwing.
            return 0;
        }
    }

    /**
     * 交给系统安装器安装apk
     */
    public static void installApk(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static String getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir("download");
        // Falls back to the internal cache directory when external storage is unavailable, so the
        // result is never null.
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }

    /**
     * 读取manifest中的meta-data，数字值也按字符串返回
     */
    public static String getMetaData(Context context, String key) {
        try {
            Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(key);
            // Numeric meta-data comes back from the Bundle as a number; String.valueOf turns, for
            // example, 123 into "123".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
