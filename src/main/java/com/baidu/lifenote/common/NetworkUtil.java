/*
 * Classifies the active connection as Wi-Fi, 2G, 3G or 4G, maps that to a short name, checks
 * connectivity, and turns the SIM operator code into a label.
 */
package com.baidu.lifenote.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class NetworkUtil {
	public static enum NetworkType {
		TYPE_INVALID,
		TYPE_2G,
		TYPE_3G,
		TYPE_4G,
		TYPE_WIFI,
	}

	public static NetworkType getNetworkType(Context context) {
		NetworkType networkType = NetworkType.TYPE_INVALID;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// A network that is still connecting counts here, while isNetworkConnected needs a
			// fully connected one, so the two can disagree while a link comes up.
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				// Locale.US keeps the lowercasing from depending on the device language.
				String typeName = networkInfo.getTypeName().toLowerCase(Locale.US);

				if ("wifi".equals(typeName)) {
					networkType = NetworkType.TYPE_WIFI;
				} else {
					int networkTypeId = networkInfo.getSubtype();
					// Every non-Wi-Fi connection starts as 2G; only the listed subtypes are raised
					// to 3G or, for LTE, to 4G, and unknown or newer subtypes stay 2G.
					networkType = NetworkType.TYPE_2G;
					switch (networkTypeId) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_EHRPD:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_EVDO_0:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_HSDPA:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_HSPA:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_HSPAP:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_HSUPA:
							networkType = NetworkType.TYPE_3G;
							break;

						case TelephonyManager.NETWORK_TYPE_LTE:
							networkType = NetworkType.TYPE_4G;
							break;

						case TelephonyManager.NETWORK_TYPE_UMTS:
							networkType = NetworkType.TYPE_3G;
							break;

						default:
							// other subtypes are treated as 2G
							break;
					}
				}
			}
		}

		return networkType;
	}

	public static final String getNetworkName(Context context) {
		String networkName = null;
		// android.permission.ACCESS_NETWORK_STATE
		NetworkType networkType = getNetworkType(context);
		// TYPE_INVALID matches no branch, so null is returned when there is no usable connection.
		if (NetworkType.TYPE_WIFI == networkType) {
			networkName = "wifi";
		} else if (NetworkType.TYPE_2G == networkType) {
			networkName = "2gnet";
		} else if (NetworkType.TYPE_3G == networkType) {
			networkName = "3gnet";
		} else if (NetworkType.TYPE_4G == networkType) {
			networkName = "4gnet";
		}
		return networkName;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean isNetworkConnected = false;
		if (context != null) {
			ConnectivityManager connectivityMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityMgr != null) {
				NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
				if (networkInfo != null) {
					isNetworkConnected = networkInfo.isConnected();
				}
			}
		}

		return isNetworkConnected;
	}

	public static String getOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSimOperator();
		// Only the exact listed operator codes map to named labels; an empty or unmatched code
		// gives the unknown-network label.
		if (imsi.length() > 0) {
			if (imsi.equals("46000") || imsi.equals("46002")) {
				// 中国移动
				return "中国移动";
			} else if (imsi.equals("46001")) {
				// 中国联通
				return "中国联通";
			} else if (imsi.equals("46003")) {
				// 中国电信
				return "中国电信";
			}
		}
		return "未知网络";
	}

}
