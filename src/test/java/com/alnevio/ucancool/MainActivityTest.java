/*
 * Tests the splash activity: folder setup, the version check, the qq number prompt and the
 * hand-off to the index. Each run starts from the launcher intent and ends the clip by calling the
 * VideoView's completion listener directly. StoreServer.replace swaps the version or qq file on
 * the server to choose which branch runs. After starting the next screen, the activity must be
 * finishing.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.VideoView;

import com.alnevio.store.StoreServer;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.Encrypt;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	/** Starts at the launcher and lets the splash clip end, as on a device. */
	private MainActivity splash() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
		// The listener is passed a null player, so it must not need its argument.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		return activity;
	}

	private AlertDialog dialogAfterSplash(MainActivity activity) throws Exception {
		// The dialog appears only after the splash's checks, so this waits until one exists.
		settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void splashCreatesFoldersAndOpensIndexWithNoServer() throws Exception {
		// With the server stopped, the network checks fail and the splash must still go on to the
		// index after creating the cache and thumbnail folders.
		StoreServer.stop();
		MainActivity activity = splash();
		Intent next = nextStarted(activity);
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File("/data/data/com.alnevio.ucancool/.cache").isDirectory());
		assertTrue(new File(AppConfig.SDCARD_THUMB).isDirectory());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sameVersionGoesOnToIndex() throws Exception {
		Intent next = nextStarted(splash());
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void otherVersionAsksToUpdate() throws Exception {
		// A server version of 2 differs from the app's own, which brings up the update dialog.
		StoreServer.replace("store.emag-publisher.example/joy/connecter/ucancool_ver.txt", "2\r\n");
		MainActivity activity = splash();
		AlertDialog dialog = dialogAfterSplash(activity);
		assertEquals(app.getString(R.string.update_version_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		// The positive button opens a view intent for the apk and finishes the splash.
		assertTrue(update.getDataString().endsWith("/ucancool.apk"));
		assertTrue(activity.isFinishing());

		// Resetting clears the first dialog, so the second run cannot return it by mistake.
		ShadowAlertDialog.reset();
		activity = splash();
		// On a second run the negative button skips the update and goes on to the index.
		dialogAfterSplash(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(IndexActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void qqPromptSendsTheNumberWithItsCheckCode() throws Exception {
		// A flag of 1 turns the qq prompt on.
		StoreServer.replace("store.emag-publisher.example/joy/connecter/qq_is_enable_account.txt", "1");
		MainActivity activity = splash();
		AlertDialog dialog = dialogAfterSplash(activity);
		find(dialog.getWindow().getDecorView(), EditText.class).setText("12345");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(IndexActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// Answering leaves a qq3 marker file in the cache folder, and with it the prompt stays
		// away on later runs.
		assertTrue(new File("/data/data/com.alnevio.ucancool/.cache/qq3").exists());

		settleUntil(() -> !StoreServer.received("/joy/connecter/qq_account_submit.php").isEmpty());
		List<String> sent = StoreServer.received("/joy/connecter/qq_account_submit.php");
		String hwid = MainActivity.getHWID(activity);
		// Worked check code: MD5 of "qq" + number + hardware id + "qq", upper-cased, then
		// characters 5 to 14, ten in all.
		String code = Encrypt.getMD5("qq12345" + hwid + "qq").toUpperCase().substring(5, 15);
		assertEquals("qqnum=12345&imei=" + hwid + "&cc=" + code, sent.get(0));

		// answered once: the prompt does not come back
		ShadowAlertDialog.reset();
		Intent next = nextStarted(splash());
		assertNotNull(next);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
