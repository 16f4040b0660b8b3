/*
 * Holds the screen size in static fields and scales design sizes, drawn for a 640 by 960 screen,
 * to it. getDeviceSize must run first; until then the fields keep the design size, so the scaling
 * methods return their input unchanged.
 */
package com.alnevio.ucancool.other;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.alnevio.ucancool.ImeiChecking;
import com.alnevio.ucancool.MainActivity;

/**
 * Screen size and scaling. The layouts were drawn for a 640x960 screen, so size(n) scales a design
 * size to the screen width and screenScaleHeight(n) to its height.
 */
public class DeviceInfo {
	public static int SCREEN_WIDTH = 640;
	public static int SCREEN_HEIGHT = 960;

	public static void getDeviceSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
	}

	public static int size(int n) {
		// Integer math multiplies first and then divides, truncating the result. Example: on a
		// 720-wide screen, size(76) = 54720 / 640 = 85.
		return n * SCREEN_WIDTH / 640;
	}

	public static int screenScaleHeight(int n) {
		return n * SCREEN_HEIGHT / 960;
	}

	public static int convertToPx(int dp) {
		// Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, which
		// becomes 5.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static boolean checkNetwork() {
		return new ImeiChecking().checkNetwork();
	}

	public static String getHWID(Context context) {
		return MainActivity.getHWID(context);
	}
}
