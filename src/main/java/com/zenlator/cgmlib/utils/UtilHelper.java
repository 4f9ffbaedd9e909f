/*
 * Holds two static helpers: a dotted version comparison and a byte-array-to-hex formatter.
 */
package com.zenlator.cgmlib.utils;

import android.text.TextUtils;

public class UtilHelper {
	/*
	 * setupVer:需要更新硬件的版本号，如1.0.8.1
	 * onLineVer:服务器上最新版本号，如1.0.8.2
	 * */
	public static boolean versionCompare(String setupVer, String onLineVer) {
		boolean result = false;
		if (!TextUtils.isEmpty(setupVer) && !TextUtils.isEmpty(onLineVer)) {
			if (setupVer.indexOf(".") >= 0) {
				String[] version_num = setupVer.split("\\.");
				String[] cur_num = onLineVer.split("\\.");
				int loop_count = version_num.length;
				if (cur_num.length < version_num.length) loop_count = cur_num.length;
				for (int i = 0; i < loop_count; i++) {
					if (Integer.valueOf(cur_num[i]) > Integer.valueOf(version_num[i])) {
						result = true;
						break;
					} else if (Integer.valueOf(cur_num[i]) < Integer.valueOf(version_num[i])) {
						// a lower leading part means the online version is older
						break;
					}
				}
				// the same leading parts: a further non-zero online part makes it newer
				if (!result && cur_num.length > version_num.length && onLineVer.startsWith(setupVer + ".")) {
					result = !onLineVer.substring(setupVer.length()).matches("(\\.0+)*");
				}
			}
		}
		return result;
	}


	/**
	 * byte[]转换成16进制String字符串
	 */
	public static String binaryToHexString(byte[] data) {
		// Produces uppercase digits with a comma after every byte, the last one included; for
		// example, {0x1A, (byte) 0xFF} gives 1A,FF, and null gives an empty string.
		String result = "";
		if (data == null) {
			return result;
		}
		String hexString = "0123456789ABCDEF";
		String hex = "";
		for (int i = 0; i < data.length; i++) {
			hex = String.valueOf(hexString.charAt((data[i] & 0xF0) >> 4));
			hex += String.valueOf(hexString.charAt(data[i] & 0x0F));
			result += hex + ",";
		}
		return result;
	}
}
