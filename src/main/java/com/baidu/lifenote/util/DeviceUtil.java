/*
 * Gathers device, network, storage, display, package and identity information from Android system
 * services through static helpers. Many methods catch failures and return a fallback such as -1,
 * 0, "" or null instead of throwing. getCommonParams assembles a query string from getUserAgent,
 * getCuid, readChannelFile, getOriginalChannel and getRandomAndroidId. The user agent and
 * parameter string are cached in static fields, while the random id and first channel value are
 * saved in preferences so they stay the same between runs. Some lookups call non-public platform
 * members by reflection and fall back when that fails.
 */
package com.baidu.lifenote.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.android.common.util.CommonParam;
import com.baidu.util.Base64Encoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("deprecation")
public final class DeviceUtil {

    /**
     * 网络状态
     */
    public enum NetworkType {

        /**
         * TYPE_INVALID covers both a null context and no connected or connecting network. TYPE_2G
         * is also the result for any mobile subtype that getNetworkType does not list.
         */
        TYPE_INVALID, TYPE_2G, TYPE_3G, TYPE_4G, TYPE_WIFI;
    }

    public static int displayScale;

    /**
     * These checks gate the API calls below: getUsableSpace2 branches on level 9, and the StatFs
     * byte counts need level 18.
     */
    public static boolean isSdkAtLeast9() {
        return Build.VERSION.SDK_INT >= 9;
    }

    public static boolean isSdkAtLeast11() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isSdkAtLeast14() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isSdkAtLeast18() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isSdkAtLeast19() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Returns false when the context, connectivity service or active network is absent. Unlike
     * getNetworkType, a network that is still connecting counts as not connected here.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    result = mNetworkInfo.isConnected();
                }
            }
        }
        return result;
    }

    /**
     * get the phone's number
     */
    public static String getPhoneNumber(Context context) {
        // A null line number becomes "", so callers never get null from this method.
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String number = manager.getLine1Number();
        return number == null ? "" : number;
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkType type = NetworkType.TYPE_INVALID;
        if (context != null) {
            // 获取网络连接服务
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = conManager.getActiveNetworkInfo();
            // A link that is still connecting already counts here. The type name is lower-cased
            // with a fixed locale so the "wifi" match does not depend on the device language.
            if (networkinfo == null || !networkinfo.isConnectedOrConnecting()) {
                type = NetworkType.TYPE_INVALID;
            } else if ("wifi".equals(networkinfo.getTypeName().toLowerCase(
                    Locale.US))) {
                type = NetworkType.TYPE_WIFI;
            } else {
                // Starts at 2G so that unlisted subtypes, including the three named just before
                // default, fall back to it.
                type = NetworkType.TYPE_2G;
                switch (networkinfo.getSubtype()) {

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        type = NetworkType.TYPE_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = NetworkType.TYPE_4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    default:
                        break;
                }
            }
        }
        return type;
    }

    /**
     * @return 返回对应的网络类型信息
     */
    public final static String getNetworkTypeName(Context context) {
        // TYPE_INVALID matches no branch, so the result is null when there is no network, and
        // callers must handle null.
        String networkType = null;

        NetworkType type = getNetworkType(context);

        if (NetworkType.TYPE_WIFI == type) {
            networkType = "wifi";
        } else if (NetworkType.TYPE_2G == type) {
            networkType = "2gnet";
        } else if (NetworkType.TYPE_3G == type) {
            networkType = "3gnet";
        } else if (NetworkType.TYPE_4G == type) {
            networkType = "4gnet";
        }
        return networkType;
    }

    /**
     * check external storage is mounted or removed.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 某个文件目录下可用的空间
     * 
     * @return 可用空间
     */
    @SuppressLint("NewApi")
    public static long getUsableSpace2(String path) {
        // A null path gives 0, which callers cannot tell apart from a full disk.
        if (path == null) {
            return 0;
        }
        long freeSpace = 0;
        if (DeviceUtil.isSdkAtLeast9()) {
            freeSpace = new File(path).getUsableSpace();
        } else {
            StatFs mStatFs = new StatFs(path);
            // Casts to long before multiplying because both StatFs values are int. For example,
            // 4096-byte blocks times 1,000,000 blocks overflows int but fits in long.
            freeSpace = (long) mStatFs.getBlockSize() * mStatFs.getAvailableBlocks();
        }
        return freeSpace;
    }

    /**
     * 获取机器能分配的堆内存
     */
    public static int getMemoryClass2(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the per-app heap limit in megabytes, as reported by ActivityManager.
        return activityManager.getMemoryClass();
    }

    /**
     * 获取某个文件目录下可用的空间，单位为byte
     * 
     * @param path 目录路径
     * @return 可用空间，<0表示无法获取
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getAvailableSpace(String path) {
        long freeSpace = -1;
        // Even for a path on internal storage the result is -1 when external storage is not
        // mounted, because this check comes first.
        if (path != null && isExternalStorageMounted()) {
            try {
                StatFs mStatFs = new StatFs(path);
                if (DeviceUtil.isSdkAtLeast18()) {
                    freeSpace = mStatFs.getAvailableBytes();
                } else {
                    // Assigning to long variables first makes the multiply below run in long
                    // arithmetic.
                    long blockSize = mStatFs.getBlockSize();
                    long availableBlocks = mStatFs.getAvailableBlocks();
                    freeSpace = blockSize * availableBlocks;
                }
            } catch (Exception e) {
                // 存储卡异常时返回-1
            }
        }
        return freeSpace;
    }

    /**
     * 获取本应用可用内部空间
     * 
     * @return 可用空间，单位为byte
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getDataAvailableSpace() {
        // Reads the data partition, which does not depend on external storage, so there is no
        // mount check here.
        StatFs iStatFs = new StatFs(Environment.getDataDirectory().getPath());
        long retValue = 0;
        if (DeviceUtil.isSdkAtLeast18()) {
            retValue = iStatFs.getAvailableBytes();
        } else {
            retValue = (long) iStatFs.getBlockSize()
                    * (long) iStatFs.getAvailableBlocks();
        }
        return retValue;
    }

    /**
     * 获取包含所有外存目录引用的数组
     */
    @SuppressLint("NewApi")
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    public static File[] getStorageVolumePaths(Context context) {
        // Returns null for a null context or unmounted external storage. Otherwise it returns the
        // reflected volume list, or the primary external directory as a fallback.
        if (context == null) {
            return null;
        }
        File[] mStorageVolumeFiles = null;
        if (!isExternalStorageMounted()) {
            return mStorageVolumeFiles;
        }
        StorageManager mStorageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumePaths = StorageManager.class
                    .getMethod("getVolumePaths"); // getVolumePaths不在公开API中，通过反射调用
            // setAccessible lets invoke proceed even if the method is not public.
            getVolumePaths.setAccessible(true);
            String[] volumePaths = (String[]) getVolumePaths
                    .invoke(mStorageManager);
            mStorageVolumeFiles = new File[volumePaths.length];
            for (int i = 0; i < volumePaths.length; i++) {
                String volumePath = volumePaths[i];
                mStorageVolumeFiles[i] = new File(volumePath);
            }
        } catch (NoSuchMethodException e) {
            if (DebugFlags.enabled) e.printStackTrace();
        } catch (IllegalArgumentException e) {
            if (DebugFlags.enabled) e.printStackTrace();
        } catch (IllegalAccessException e) {
            if (DebugFlags.enabled) e.printStackTrace();
        } catch (InvocationTargetException e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
        // Any reflection failure leaves the array null, so the result falls back to a single entry
        // for the primary external directory.
        if (mStorageVolumeFiles == null) {
            File externalFile = Environment.getExternalStorageDirectory();
            if (externalFile != null) {
                mStorageVolumeFiles = new File[] {
                    externalFile
                };
            }
        }
        return mStorageVolumeFiles;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        // Requires an Activity context; any other Context throws ClassCastException at the cast.
        final DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        return dm.widthPixels;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        final DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 获取屏幕的宽度（px）
     */
    public static int getDisplayWidth(Context context) {
        // Works with any Context because it reads the resources' metrics; the values may differ
        // from the full size that getScreenSize reports.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取屏幕的高度（px）
     */
    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取屏幕大小
     */
    public static ScreenMetrics getScreenSize(Context context) {
        ScreenMetrics screenSize = new ScreenMetrics();
        // Starts from the display metrics, then tries a reflective call chosen by API level for
        // the full size. If reflection throws, the metrics values are kept.
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screenSize.height = dm.heightPixels;
        screenSize.width = dm.widthPixels;
        int apilevel = Build.VERSION.SDK_INT;
        try {
            if (apilevel == 13) { // Android 3.2
                Method mGetRH = Display.class.getMethod("getRealHeight");
                screenSize.height = (Integer) mGetRH.invoke(display);
                Method mGetRW = Display.class.getMethod("getRealWidth");
                screenSize.width = (Integer) mGetRW.invoke(display);
            } else if ((Build.VERSION.SDK_INT > 13)
                    && (Build.VERSION.SDK_INT <= 16)) { // 4.0 ~ 4.1
                Method mGetRH = Display.class.getMethod("getRawHeight");
                screenSize.height = (Integer) mGetRH.invoke(display);
                Method mGetRW = Display.class.getMethod("getRawWidth");
                screenSize.width = (Integer) mGetRW.invoke(display);
            } else if (Build.VERSION.SDK_INT > 16) { // 4.2
                Point point = new Point();
                Method mGetRealSize = Display.class.getMethod("getRealSize",
                        Point.class);
                mGetRealSize.invoke(display, point);
                screenSize.height = point.y;
                screenSize.width = point.x;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DebugFlags.enabled) { // 调试
            Logger.print("zhangsan", "height:" + screenSize.height + "_width:"
                    + screenSize.width);
        }
        return screenSize;
    }

    /**
     * 按机型DPI将dp转换为px尺寸
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds positive values to the nearest integer: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 按机型DPI将px转换为dp尺寸
     */
    public static int pxToDp(Context context, float px) {
        // Uses the same rounding in reverse: 5 px at density 1.5 gives 3.33 + 0.5, which truncates
        // to 3 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getVersionCode(Context context) {
        // Stays -1 when the package cannot be found.
        int versionCode = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        // This default is returned if the lookup fails. On success the version name gets a "V"
        // prefix, so "2.1.0" becomes "V2.1.0".
        String versionName = "V1.0.0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = "V" + info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public final static String getShortVersionName(
            Context context) {
        String longName;
        try {
            PackageInfo info = context
                    .getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            longName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // Keeps only the text before the first space: "2.1.0 beta" gives "2.1.0", and a name with
        // no space is returned whole.
        int endIndex = longName.indexOf(' ');
        if (endIndex < 0) {
            endIndex = longName.length();
        }
        return longName.substring(0, endIndex);
    }

    public final static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();

        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches this process by pid and returns null when the list has no entry for it.
        for (RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    public final static String getPackageName(Context context) {
        String packageName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public final static String getPlatformCode(Context context) {
        String code = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the "platformcode" entry from the application's manifest meta-data. Only a
            // package that cannot be found is caught, which leaves "".
            code = appInfo.metaData.getString("platformcode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;

    }

    public final static String getUniqueDeviceId(Context context) {
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the persisted id from getRandomAndroidId is used instead.
        if (null == tm) {
            return getRandomAndroidId(context);
        }
        String tempId = null;
        try {
            tempId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ids shorter than two characters fall back as well, because the repeated-character test
        // below needs at least two.
        if (tempId == null || tempId.length() < 2) {
            return getRandomAndroidId(context);
        }
        // 所有字符都相同的设备号视为无效
        int len = tempId.length();
        char oneChar = tempId.charAt(0);
        int i = 1;
        // Scans to the first character that differs. If i reaches len, every character matched, as
        // in "000000000000000", and the id is rejected.
        while (i < len && oneChar == tempId.charAt(i)) {
            i++;
        }
        if (i < len) {
            return tempId;
        }
        return getRandomAndroidId(context);
    }

    public static String getCuid(Context context) {
        return CommonParam.getCUID(context);
    }

    public static String readChannelFile(Context c) {
        String channel = "";
        try {
            // channel.ini is read from the app's assets and trimmed; an IOException leaves the
            // result as "".
            InputStream in = c.getAssets().open("channel.ini");
            channel = StorageUtil.readStream(in);
            channel = channel.trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return channel;
    }

    /*
     * 获取原始渠道号信息
     */
    public static String getOriginalChannel(Context c) {
        // The first value read is stored and returned from then on, even if channel.ini later
        // differs. An empty result is stored too, so the asset is read only while the preference
        // is unset.
        String originalChannel = PreferenceUtil.getInstance(c).getString(
                "original_channel_number", null);
        if (originalChannel == null) {
            originalChannel = readChannelFile(c);
            PreferenceUtil.getInstance(c).putString("original_channel_number",
                    originalChannel);
        }
        return originalChannel;
    }

    public static String getRandomAndroidId(Context context) {
        String randomId =
                PreferenceUtil.getInstance(context).getString("android_random_id", null);
        // A stored non-empty id is reused, so once generated the id stays fixed across calls and
        // runs.
        if (randomId != null && randomId.length() > 0) {
            return randomId;
        }
        // The current time in milliseconds, written as upper-case hex, supplies the characters.
        String stime = Long.toHexString(System.currentTimeMillis())
                .toUpperCase(Locale.getDefault());
        int stime_len = stime.length();
        // Pads to at least 7 characters because the loop below reads indexes 2 to 6 from the
        // front. Each pad is a random digit, since OR with 0x30 turns 0 to 9 into '0' to '9', and
        // j tracks the new length.
        if (stime_len < 7) {
            Random rand = new Random();
            int loss = 7 - stime_len;
            int j = stime_len;
            for (int i = 0; i < loss; i++) {
                j++;
                stime = stime + (char) (rand.nextInt(10) | 0x30);
            }
            stime_len = j;
        }

        int l = 0;
        int r = 2;
        int k = stime_len - 1;
        byte[] temp = new byte[10];
        // Interleaves two walks: even slots take characters backward from the last one, and odd
        // slots take them forward from index 2. Five rounds fill 10 bytes, so with length 11 the
        // even slots get indexes 10 to 6 and the odd slots get 2 to 6.
        for (int i = 0; i < 5; i++) {
            temp[l] = (byte) stime.charAt(k--);
            temp[l + 1] = (byte) stime.charAt(r++);
            l += 2;
        }
        for (int i = 0; i < 10; i++) {
            // Turns hex letters into digits: 'A' is 0x41, AND 7 gives 1, and OR 0x30 gives '1'.
            // Likewise 'F' gives '6', so every byte ends as a digit.
            if ((temp[i] < '0') || (temp[i] > '9')) {
                // filter out illegal digit; change the value to 0 ~ 9
                temp[i] &= 7;
                temp[i] |= 0x30;
            }
        }

        randomId = new String(temp);

        PreferenceUtil.getInstance(context).putString("android_random_id", randomId);
        return randomId;
    }

    /**
     * Both caches are static and filled on first use, so every later call returns the first result
     * whatever Context is passed.
     */
    private static String userAgentCache;
    private static String commonParamsCache;

    /**
     * 获取UA字符串，结果会被缓存
     */
    public static String getUserAgent(Context ctx) {
        if (userAgentCache != null) {
            return userAgentCache;
        }

        String resx = String.valueOf(DeviceUtil.getDisplayWidth(ctx));
        String resy = String.valueOf(DeviceUtil.getDisplayHeight(ctx));
        String platformCode = DeviceUtil.getPlatformCode(ctx);
        // Dots, spaces, underscores and slashes in the version, release and device fields become
        // '-', so "4.4.2" turns into "4-4-2". The platform code is appended as read.
        String versionCode = DeviceUtil.getShortVersionName(ctx).replace('.', '-');
        String systemCode = Build.VERSION.RELEASE.replace('.', '-').replace('_', '-');
        String mobileCode = Build.MODEL + "#" + Build.DEVICE;

        mobileCode = mobileCode.replace(' ', '-').replace('_', '-').replace('/', '-');

        StringBuilder ua = new StringBuilder();
        // The '_'-joined order is: prefix, width, height, model#device, short version, platform
        // code, then release.
        ua.append("bd").append('_');
        ua.append(resx).append('_');
        ua.append(resy).append('_');
        ua.append(mobileCode).append('_');
        ua.append(versionCode).append('_');
        ua.append(platformCode).append('_');
        ua.append(systemCode);

        userAgentCache = ua.toString();
        return userAgentCache;
    }

    public static String getCommonParams(Context ctx) {
        if (commonParamsCache != null) {
            return commonParamsCache;
        }

        StringBuilder buf = new StringBuilder();

        // The env/cen prefix is added only when B64GetVersion reports a positive version. The ua
        // and cuid values pass through StringUtil.encode before Base64 encoding.
        if (Base64Encoder.B64GetVersion() > 0) {
            buf.append("env=2&cen=ua_cuid&");
        }

        String ua = StringUtil.encode(getUserAgent(ctx));
        buf.append("ua").append('=');
        buf.append(Base64Encoder.B64Encode(ua, "UTF-8"));

        String cuid = getCuid(ctx);
        // The cuid pair is left out when getCuid returns null.
        if (cuid != null) {
            cuid = StringUtil.encode(cuid);
            buf.append('&').append("cuid").append('=');
            buf.append(Base64Encoder.B64Encode(cuid, "UTF-8"));
        }

        String platform = readChannelFile(ctx);
        buf.append('&').append("cfrom").append('=').append(StringUtil.encode(platform));

        String origin = getOriginalChannel(ctx);
        buf.append('&').append("from").append('=').append(StringUtil.encode(origin));
        // rid is appended without encoding; a generated id consists of digits only.
        buf.append('&').append("rid").append('=').append(getRandomAndroidId(ctx));

        commonParamsCache = buf.toString();
        return commonParamsCache;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Reads the internal status_bar_height resource id by reflection and resolves it for this
        // context. Any failure, such as the class or field being absent, returns 0.
        try {
            @SuppressWarnings("rawtypes")
            Class statusBarClass = Class.forName("com.android.internal.R$dimen");
            @SuppressWarnings("deprecation")
            Object obj = statusBarClass.newInstance();
            Field field = statusBarClass.getField("status_bar_height");
            Object temp = field.get(obj);
            int heightId = Integer.parseInt(temp.toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(heightId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

}
