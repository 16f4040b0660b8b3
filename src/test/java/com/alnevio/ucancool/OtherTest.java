package com.alnevio.ucancool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Encrypt;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherTest extends AppTestBase {

	@Test
	public void deviceInfoScalesTheDesignToTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInfo.getDeviceSize(activity);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, DeviceInfo.SCREEN_WIDTH);
		assertEquals(width / 2, DeviceInfo.size(320));
		assertEquals(DeviceInfo.SCREEN_HEIGHT, DeviceInfo.screenScaleHeight(960));
		assertEquals(Math.round(10 * activity.getResources().getDisplayMetrics().density), DeviceInfo.convertToPx(10));
	}

	@Test
	public void encryptNamesFilesByMd5AndDecryptUndoesEncrypt() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Encrypt.getMD5("abc"));
		byte[] page = "a comic page".getBytes();
		byte[] enciphered = Encrypt.encrypt_data(page);
		assertFalse(Arrays.equals(page, Arrays.copyOfRange(enciphered, 16, 16 + page.length)));
		assertArrayEquals(page, Encrypt.decrypt(enciphered));
	}

	@Test
	public void bitmapCacheDestroyRecyclesWhatItLoaded() {
		BitmapCache cache = new BitmapCache();
		Bitmap logo = cache.getBitmapFromRaw(app, R.raw.android_reader_logo);
		Bitmap splash = cache.getBitmapFromRaw(app, R.raw.splash);
		cache.destroy();
		assertTrue(logo.isRecycled() && splash.isRecycled());
	}
}
