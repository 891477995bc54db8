package com.galraro.SFTEK;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class PackageManagerUtils {

	/**
	 * The SHA-1 of the package's first signing certificate as upper-case hex, or null when the
	 * package or its signature can't be had.
	 */
	public static String getSignature(PackageManager pm, String packageName) {
		try {
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info == null || info.signatures == null || info.signatures.length == 0 || info.signatures[0] == null) {
				return null;
			}
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
