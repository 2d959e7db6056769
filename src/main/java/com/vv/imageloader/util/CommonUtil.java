/*
 * Picks a root folder for saved files: external storage when it is mounted writable, otherwise
 * /data/data/.
 */
package com.vv.imageloader.util;

import android.os.Environment;

public class CommonUtil {

	public static boolean hasSDCard() {
		// A read-only mount reports a different state, so it counts as having no card.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The SD card's root with an SD card, else /data/data/; both end with a slash.
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + "/data/";
		}
	}
}
