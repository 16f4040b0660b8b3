/*
 * Opens a fixed file path in another app's reader activity if the name has one of five book
 * extensions, then closes itself.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public final class FBReader2 extends Activity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String path = "/sdcard/download/joy_android.epub";

		final File file = new File(path);
		if (file.getName().endsWith(".epub")
				|| file.getName().endsWith(".txt")
				|| file.getName().endsWith(".doc")
				|| file.getName().endsWith(".rtf")
				|| file.getName().endsWith(".fb2")) {
			
			Intent intent = new Intent();
			intent.setDataAndType(
					Uri.fromFile(file),
					"application/epub OR application/txt OR application/doc OR application/rtf OR application/fb2");

			// Naming the package and class sends the intent only to that one activity.
			ComponentName cn = new ComponentName("com.alnevio.demoproject",
					"org.geometerplus.android.fbreader.FBReader");
			intent.setComponent(cn);

			startActivity(intent);
		}

		// Runs in both branches, so this activity never stays open.
		finish();
	}

}
