/*
 * Builds the app's fixed storage paths once, when the class loads, from the external storage
 * directory; every path is a subfolder of SDCARD_PATH.
 */
package com.alnevio.ucancool.other;

import android.os.Environment;

/**
 * The app's folders on external storage: books, help pages and downloads live in SDCARD_PATH,
 * cover thumbnails in SDCARD_THUMB and the downloaded apk in SDCARD_APP_PATH.
 */
public class AppConfig {
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + "/ucancool";
	public static final String SDCARD_THUMB = SDCARD_PATH + "/thumb";
	public static final String SDCARD_APP_PATH = SDCARD_PATH + "/app";
}
