/*
 * Unit checks of the helper classes: screen scaling, MD5 and the page cipher, the bitmap cache's
 * cleanup, and whether the image file readers close their files.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.ImageBitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherTest extends AppTestBase {

	@Test
	public void deviceInfoScalesTheDesignToTheScreen() {
		// The scalers use what getDeviceSize stores. size scales against a 640-unit design width,
		// so 320 gives half the screen width, and screenScaleHeight(960) gives the full height.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInfo.getDeviceSize(activity);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, DeviceInfo.SCREEN_WIDTH);
		assertEquals(width / 2, DeviceInfo.size(320));
		assertEquals(DeviceInfo.SCREEN_HEIGHT, DeviceInfo.screenScaleHeight(960));
		// convertToPx treats its argument as dp: 10 times the density, rounded.
		assertEquals(Math.round(10 * activity.getResources().getDisplayMetrics().density), DeviceInfo.convertToPx(10));
	}

	@Test
	public void encryptNamesFilesByMd5AndDecryptUndoesEncrypt() throws Exception {
		// The well-known MD5 of "abc", in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Encrypt.getMD5("abc"));
		byte[] page = "a comic page".getBytes();
		byte[] enciphered = Encrypt.encrypt_data(page);
		// The body is read from offset 16 of the cipher output and must differ from the plain
		// bytes; decrypt takes the whole output back to the original.
		assertFalse(Arrays.equals(page, Arrays.copyOfRange(enciphered, 16, 16 + page.length)));
		assertArrayEquals(page, Encrypt.decrypt(enciphered));
	}

	@Test
	public void bitmapCacheDestroyRecyclesWhatItLoaded() {
		BitmapCache cache = new BitmapCache();
		Bitmap logo = cache.getBitmapFromRaw(app, R.raw.android_reader_logo);
		Bitmap splash = cache.getBitmapFromRaw(app, R.raw.splash);
		cache.destroy();
		// destroy must recycle every bitmap that the cache handed out.
		assertTrue(logo.isRecycled() && splash.isRecycled());
	}

	@Test
	public void imageHelpersCloseTheFilesTheyRead() throws Exception {
		File png = new File(AppConfig.SDCARD_PATH, "logo.png");
		File broken = new File(AppConfig.SDCARD_PATH, "broken.png");
		FileUtils.copyInputStreamToFile(app.getResources().openRawResource(R.raw.android_reader_logo), png);
		// The broken file is plain text, so decoding fails, and that error path must also close
		// its stream.
		Files.write(broken.toPath(), "not a picture".getBytes());
		// Counts the process's open descriptors. The 160 reads below, 20 rounds of two files times
		// four readers, must leave fewer than 20 new ones, so a reader that leaks on either path
		// fails.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			for (File file : new File[] { png, broken }) {
				ImageBitmap.bitmapFromFile(file.getPath(), 0.5f, 1);
				ImageBitmap.bitmapFromFile(file.getPath(), 1);
				ImageBitmap.thumbFromFile(file.getPath());
				ImageBitmap.thumbFromFile2(file.getPath());
			}
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}
}
