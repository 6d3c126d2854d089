/*
 * Reports whether any network whose type name is WIFI or MOBILE, compared ignoring case, is
 * currently connected; other types are ignored. A null context, a missing connectivity service, a
 * null network list or any exception gives false.
 */
package com.sollenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 网络连接检测（WiFi / Mobile） */
public class NetworkUtil {
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) return false;
		boolean mNetworkAvailable = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null)
				return false;
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			if (infos == null)
				return false;
			// Stops at the first connected match and skips null entries and entries with no type
			// name.
			for (NetworkInfo ni : infos) {
				if (ni == null)
					continue;
				String typeName = ni.getTypeName();
				if (typeName != null) {
					if (typeName.equalsIgnoreCase("WIFI")
							|| typeName.equalsIgnoreCase("MOBILE")) {
						if (ni.isConnected()) {
							mNetworkAvailable = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return mNetworkAvailable;
	}
}
