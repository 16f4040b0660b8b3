// The start: runs the app in Robolectric, its host here, from its launcher MainActivity as a
// user's tap would, with the store stand-in (stubs/server) serving, completes the splash clip, follows each activity the app starts, saves a PNG
// of each screen in target/screens/ and prints the texts it shows. Run by `mvn -B -Pstart test`.
package com.alnevio.ucancool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private int shot = 0;

	@Test
	public void start() throws Exception {
		com.alnevio.store.StoreServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		AppTestBase.settle(1000);
		save(activity, "splash");
		VideoView video = AppTestBase.find(activity.getWindow().getDecorView(), VideoView.class);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		for (int screens = 0; screens < 4; screens++) {
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				AppTestBase.settle(100);
				next = shadowOf(activity).getNextStartedActivity();
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (next == null && dialog != null && dialog.isShowing()) {
					save(dialog.getWindow().getDecorView(), "dialog");
					break;
				}
			}
			if (next == null || next.getComponent() == null
					|| !next.getComponent().getPackageName().equals(app.getPackageName())) {
				break;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			AppTestBase.settle(3000);
			save(activity, type.getSimpleName());
		}
	}

	private void save(Activity activity, String name) throws Exception {
		save(activity.getWindow().getDecorView(), name);
	}

	private void save(View root, String name) throws Exception {
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("screen " + file + ":" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
