/*
 * Gathers device, app, display, storage and network-identity facts for the app, and assembles them
 * into a user-agent string and a URL-style device-info query string. getDeviceInfo builds on
 * getUserAgent, getCuid, the channel readers and getRandomId, and both strings are cached in
 * static fields until reset clears them. Values that must survive restarts, namely the original
 * channel and the generated random id, live in the private "NotePreferences" file through
 * getReservedPrefs and setReservedString. Most lookups swallow failures and return a sentinel such
 * as -1, 0, "" or null instead of throwing.
 */
package com.baidu.lifenote.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class AppInfoUtil {
	public static int counter;

	/**
	 * Built on the first getUserAgent call and returned as is afterwards until reset sets it back
	 * to null.
	 */
	private static String userAgentCache;
	/**
	 * Built on the first getDeviceInfo call and returned afterwards, so later changes to channel
	 * or cuid are not seen until reset clears it.
	 */
	private static String deviceInfoCache;
	/**
	 * Starts empty so the first getPlatformCode call reads the manifest; reset does not clear it.
	 */
	private static String platformCodeCache = "";
	static {
		// Runs once at class load so the counter and both caches start in their empty state.
		reset();
	}

	public static void reset() {
		counter = 0;
		userAgentCache = null;
		deviceInfoCache = null;
	}

	/**
	 * These checks compare SDK_INT with fixed API levels so callers can pick a newer call or an
	 * older fallback, for example getUsableSpace versus StatFs block arithmetic.
	 */
	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= 9;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isJellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= 18;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static int getDrawableResId(Context context, String resourceName) {
		return getResourceId(context, resourceName, "drawable");
	}

	public static int getResourceId(Context context, String name, String defType) {
		// getIdentifier looks the name up in this app's own package and yields 0 when no resource
		// of that name and type exists.
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();

		// A null line number is turned into "" so callers never have to null-check it.
		if (number == null) {
			number = "";
		}

		return number;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressLint("NewApi")
	public static long getAvailableSpace(String path) {
		long availBytes = 0;

		// A null path skips the query and yields 0 bytes.
		if (path != null) {
			if (isGingerbreadOrLater()) {
				File file = new File(path);
				availBytes = file.getUsableSpace();
			} else {
				StatFs stat = new StatFs(path);
				// The cast to long comes before the multiply so that large volumes do not overflow
				// int: 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is past the
				// int range.
				availBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			}
		}

		return availBytes;
	}

	public static int getMemoryClassMb(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return manager.getMemoryClass();
	}

	public static boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		List<RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		if (procList != null) {
			// Only the first process whose name equals the package name decides the answer; when
			// none matches, the result is false.
			for (RunningAppProcessInfo appProcess : procList) {
				if (appProcess.processName.equals(packageName)) {
					return appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}

		return false;
	}

	@SuppressLint("NewApi")
	public static long getAvailableBytesAtPath(String path) {
		// -1 means unknown: the path is null, external storage is not mounted, or StatFs failed on
		// the path.
		long availBytes = -1;

		if (path != null && isExternalStorageMounted()) {
			try {
				StatFs stat = new StatFs(path);
				if (isJellyBeanMr2OrLater()) {
					availBytes = stat.getAvailableBytes();
				} else {
					availBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
				}
			} catch (Exception ex) {
				// an unreadable path leaves -1
			}
		}

		return availBytes;
	}

	@SuppressLint("NewApi")
	public static long getDataPartitionFreeSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		if (isJellyBeanMr2OrLater()) {
			return stat.getAvailableBytes();
		} else {
			return (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
	}

	@SuppressLint("NewApi")
	public static File[] getExternalStorageVolumes(Context context) {
		File[] volumes = null;

		// Returns null when there is no context or external storage is not mounted; otherwise the
		// finally block makes sure at least the primary external directory is returned.
		if (context == null) {
			return volumes;
		}

		if (!AppInfoUtil.isExternalStorageMounted()) {
			return volumes;
		}

		StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		try {
			// getVolumePaths is looked up by reflection so the code still runs where the method is
			// absent; any reflection failure is logged only when Config.enabled is set.
			Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
			getVolumePathsMethod.setAccessible(true);
			Object result = getVolumePathsMethod.invoke(manager);
			String[] paths = (String[]) result;

			volumes = new File[paths.length];
			for (int i = 0; i < paths.length; i++) {
				String path = paths[i];
				volumes[i] = new File(path);
			}
		} catch (NoSuchMethodException e) {
			if (Config.enabled) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if (Config.enabled) {
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if (Config.enabled) {
				e.printStackTrace();
			}
		} catch (InvocationTargetException e) {
			if (Config.enabled) {
				e.printStackTrace();
			}
		} finally {
			// Runs after success and after a caught failure alike, so a failed lookup falls back
			// to a single-element array holding the primary external storage directory.
			if (volumes == null) {
				File file = Environment.getExternalStorageDirectory();
				if (file != null) {
					volumes = new File[] { file };
				}
			}
		}

		return volumes;
	}

	public static int getScreenWidth(Context context) {
		// The context must be an Activity because the cast is needed to reach its window manager;
		// a plain Context throws ClassCastException.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int getDisplayWidth(Context context) {
		// Reads the resources' display metrics, so unlike getScreenWidth it works with any
		// Context.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}
	
	public static int getDisplayHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	@SuppressLint("NewApi")
	public static ImageSize getRealDisplayInfo(Context context) {
		// Starts from getMetrics, then tries per API level to replace the values with the full
		// physical size by reflection; below level 13, or if a call fails, the getMetrics values
		// stay.
		ImageSize size = new ImageSize();
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		size.height = dm.heightPixels;
		size.width = dm.widthPixels;
		// Level 13 uses getRealHeight and getRealWidth, levels 14 to 16 use getRawHeight and
		// getRawWidth, and 17 and above use getRealSize; height is set before width, so a failure
		// on width can leave a real height with a metrics width.
		if (Build.VERSION.SDK_INT == 13) {
			try {
				size.height = (Integer) Display.class.getMethod("getRealHeight").invoke(
						display);
				size.width = (Integer) Display.class.getMethod("getRealWidth").invoke(
						display);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT <= 16) {
			try {
				size.height = (Integer) Display.class.getMethod("getRawHeight").invoke(
						display);
				size.width = (Integer) Display.class.getMethod("getRawWidth").invoke(
						display);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT > 16) {
			Point point = new Point();
			try {
				Display.class.getMethod("getRealSize", Point.class).invoke(display,
						point);
				size.height = point.y;
				size.width = point.x;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (Config.enabled) {
			NoteLog.debug("DisplayInfo", "height:" + size.height + "_width:" + size.width);
		}
		return size;
	}
	
	public static int dipToPx(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values to the nearest pixel: 3 dip at
		// density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int pxToDip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int getVersionCode(Context context) {
		// -1 is returned when the package manager cannot find this package.
		int versionCode = -1;

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException nnf) {
		}

		return versionCode;
	}

	public static String getVersionName(Context context) {
		String res = "";

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The name is prefixed with "V", and "V1.0.0" is substituted when the lookup fails.
			res = "V" + pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			res = "V1.0.0";
		}

		return res;
	}

	public static final String getShortVersionName(Context context) {
		String shortVersionName = "";
		String name = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			name = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return shortVersionName;
		}
		// Keeps only the text before the first space: "3.2.1 beta" gives "3.2.1", and a name with
		// no space is kept whole.
		final int pos = name.indexOf(' ');
		shortVersionName = name.substring(0, pos < 0 ? name.length() : pos);
		return shortVersionName;
	}

	public static final String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Finds this process by matching the pid against the running process list; returns null
		// when it is not listed.
		for (RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	public static final String getPackageName(Context context) {
		String packgeName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packgeName = pInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packgeName;
	}

	public static final String getPlatformCode(Context context) {
		// The lookup is repeated on every call while the cached value is still empty, so a missing
		// "platformcode" entry is queried again next time.
		if (TextUtils.isEmpty(platformCodeCache)) {
			try {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo =
						packageManager.getApplicationInfo(
								context.getPackageName(), PackageManager.GET_META_DATA);
				platformCodeCache = applicationInfo.metaData.getString("platformcode");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return platformCodeCache;
	}

	/**
	 * Uses the telephony device id only when it has at least two characters and they are not all
	 * the same; otherwise, as with "000000000000000", a missing service or a thrown error, it
	 * falls back to getRandomId.
	 */
	public static final String getDeviceId(Context context) {
		String deviceId = null;
		String deviceIdTmp;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			deviceId = getRandomId(context);
		} else {
			try {
				deviceIdTmp = telephonyManager.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
				deviceIdTmp = null;
			}
			if (deviceIdTmp == null || deviceIdTmp.length() < 2) {
				deviceId = getRandomId(context);
			} else {
				int length = deviceIdTmp.length();
				int i = 1;
				char ci = deviceIdTmp.charAt(0);
				// Stops at the first character that differs from the first one; reaching the end
				// means every character was the same.
				while (i < length && ci == deviceIdTmp.charAt(i)) {
					i++;
				}
				if (i < length) {
					deviceId = deviceIdTmp;
				} else {
					deviceId = getRandomId(context);
				}
			}
		}
		return deviceId;
	}

	public static String getCuid(Context context) {
		return CommonParam.getCUID(context);
	}

	/**
	 * Reads and trims the channel from the channel.ini asset, and the first non-blank value read
	 * is stored as the original channel. On IOException, "" is returned and nothing is stored.
	 */
	public static String getChannelFromAssets(Context context) {
		String channel = "";
		InputStream is = null;
		try {
			is = context.getAssets().open("channel.ini");
			channel = StringUtils.readStream(is);
			channel = channel.trim();
			String oc = getReservedPrefs(context).getString("original_channel_number", null);
			if (StringUtils.isBlank(oc)) {
				setReservedString(context, "original_channel_number", channel);
			} else if ("1000e".equals(channel)) {
				channel = oc;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channel;
	}

	public static String getOriginalChannel(Context context) {
		// On first use, getChannelFromAssets stores the channel itself, and the value is written
		// again here, so an unreadable asset stores "" and "" is returned from then on.
		String oc = getReservedPrefs(context).getString("original_channel_number", null);
		if (oc == null) {
			oc = getChannelFromAssets(context);
			setReservedString(context, "original_channel_number", oc);
		}
		return oc;
	}

	/**
	 * Derives a 10-digit id from the current time once, then returns the stored copy on every
	 * later call.
	 */
	public static String getRandomId(Context context) {
		String rand_id = getReservedPrefs(context).getString("android_random_id", null);
		if (rand_id == null || rand_id.length() <= 0) {
			String id = Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.getDefault());
			int r = id.length();
			// Random digits pad the hex time to at least 7 characters, which keeps every index
			// used below, from 2 up to 6, inside the string; OR-ing '0' with 0 to 9 gives '0' to
			// '9'.
			if (r < 7) {
				Random rand = new Random();
				for (; r < 7; r++) {
					id = id + (char) ('0' | rand.nextInt(10));
				}
			}
			r--;
			int f = 2;
			int h = 0;
			byte tmp[] = new byte[10];
			// Takes characters alternately from the end moving left and from index 2 moving right;
			// for "18F3A2B4C5D" the bytes are D,F,5,3,C,A,4,2,B,B.
			for (int k = 0; k < 5; k++) {
				tmp[h] = (byte) id.charAt(r);
				tmp[h + 1] = (byte) id.charAt(f);
				f++;
				r--;
				h += 2;
			}
			byte mask = 0x07;
			byte or = 0x30;
			// Each non-digit byte keeps its low three bits and is ORed with 0x30, so hex letters
			// become '0' to '7'; the example above becomes "4653314222".
			for (int i = 0; i < 10; i++) {
				if (tmp[i] < '0' || tmp[i] > '9') {
					tmp[i] = (byte) (tmp[i] & mask);
					tmp[i] = (byte) (tmp[i] | or);
				}
			}
			rand_id = new String(tmp);
			setReservedString(context, "android_random_id", rand_id);
		}
		return rand_id;
	}

	public static String getUserAgent(Context context) {
		if (userAgentCache != null) {
			return userAgentCache;
		}
		String screenW = String.valueOf(getDisplayWidth(context));
		String screenH = String.valueOf(getDisplayHeight(context));

		String platform_code = getPlatformCode(context);
		// Dots, underscores, spaces and slashes in the version, release and model are replaced
		// with '-', so underscores in the result separate fields; version "2.1.0" with release
		// "4.4.2" gives "2-1-0" and "4-4-2".
		String version = getShortVersionName(context).replace('.', '-');
		String sysVer = Build.VERSION.RELEASE.replace('.', '-').replace('_', '-');
		String phoneType = Build.MODEL + "#" + Build.DEVICE;
		phoneType = phoneType.replace(' ', '-').replace('_', '-').replace('/', '-');

		// Format UA String
		StringBuilder builder = new StringBuilder();
		builder.append('b').append('d');
		builder.append('_');
		builder.append(screenW);
		builder.append('_');
		builder.append(screenH);
		builder.append('_');
		builder.append(phoneType);
		builder.append('_');
		builder.append(version);
		builder.append('_');
		builder.append(platform_code);
		builder.append('_');
		builder.append(sysVer);

		userAgentCache = builder.toString();

		if (Config.enabled) {
			NoteLog.info("userAgent: " + userAgentCache);
		}

		return userAgentCache;
	}

	public static String getDeviceInfo(Context context) {
		// Builds ua, optional cuid, cfrom (current channel), from (original channel) and rid as an
		// ampersand-joined query; ua and cuid are URL-encoded and then Base64-encoded as UTF-8.
		if (deviceInfoCache != null) {
			return deviceInfoCache;
		}
		StringBuilder builder = new StringBuilder();
		// The env and cen prefix is added only when the Base64 encoder reports a version above
		// zero.
		if (Base64Encoder.B64GetVersion() > 0) {
			builder.append("env=2&cen=ua_cuid&");
		}
		String ua = StringUtils.urlEncode(getUserAgent(context));
		builder.append("ua").append('=').append(Base64Encoder.B64Encode(ua, "UTF-8"));
		String cuid = getCuid(context);
		if (cuid != null) {
			cuid = StringUtils.urlEncode(cuid);
			builder.append('&').append("cuid").append('=').append(Base64Encoder.B64Encode(cuid, "UTF-8"));
		}
		String channel = getChannelFromAssets(context);
		builder.append('&').append("cfrom").append('=').append(StringUtils.urlEncode(channel));
		String oc = getOriginalChannel(context);
		builder.append('&').append("from").append('=').append(StringUtils.urlEncode(oc));
		builder.append('&').append("rid").append('=').append(getRandomId(context));

		deviceInfoCache = builder.toString();

		if (Config.enabled) {
			NoteLog.info("deviceInfo: " + deviceInfoCache + "| userAgent: " + ua + " | cuid: " + cuid);
		}

		return deviceInfoCache;
	}

	/**
	 * Reads the internal status_bar_height dimension id by reflection and resolves it to pixels;
	 * any failure along the way returns 0.
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0, sbar = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			sbar = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sbar;
	}

	private static SharedPreferences getReservedPrefs(Context context) {
		// All persisted values share this one private preferences file, so its keys must stay
		// unique within it.
		return context.getSharedPreferences("NotePreferences", Context.MODE_PRIVATE);
	}

	@SuppressLint("NewApi")
	private static void setReservedString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getReservedPrefs(context).edit();
		editor.putString(key, value);
		// apply writes in the background on API 9 and above; older releases fall back to the
		// synchronous commit.
		if (AppInfoUtil.isGingerbreadOrLater()) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

}
