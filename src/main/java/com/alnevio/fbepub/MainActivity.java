/*
 * A full-screen launcher that, 1.5 s after creation, sends a fixed epub file on external storage
 * to a reader activity in another package, then closes itself.
 */
package com.alnevio.fbepub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class MainActivity extends Activity {

	AssetManager am;
	Handler handler = new Handler();
	/**
	 * The delay in milliseconds before the reader is launched.
	 */
	int delayTime = 1500;

	// ///////////////////// activity /////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		handler.postDelayed(new Runnable() {
			public void run() {
				goToReader(new File("/sdcard/download/joy_android.epub"));
			}
		}, delayTime);
	}

	private void goToReader(File file) {
		// Only names ending in .epub, .txt, .doc, .rtf or .fb2 are forwarded. finish runs in every
		// case, so any other file simply closes this activity.
		if (file.getName().endsWith(".epub") || file.getName().endsWith(".txt")
				|| file.getName().endsWith(".doc")
				|| file.getName().endsWith(".rtf")
				|| file.getName().endsWith(".fb2")) {

			Intent intent = new Intent();

			// The type is one literal string listing several kinds. The explicit component set
			// below chooses the target, so this type does not pick the app.
			intent.setDataAndType(Uri.fromFile(file),
					"application/epub OR application/txt OR application/doc OR application/rtf OR application/fb2");

			ComponentName cn = new ComponentName("com.alnevio.demoproject",
					"org.geometerplus.android.fbreader.FBReader");

			intent.setComponent(cn);

			startActivity(intent);

		}

		finish();

	}
}
