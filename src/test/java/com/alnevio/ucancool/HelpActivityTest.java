/*
 * Checks that the help screen picks its page images by the language stored in the type database,
 * and that its back button returns to the index. Each pass writes a language row first and only
 * then builds the activity, waiting until its slider is set, so the stored language must be in
 * place before setup.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.AppConfig;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpActivityTest extends AppTestBase {

	private HelpActivity help(String language) throws Exception {
		TypeHelper sql = new TypeHelper(app, "type.db", null, 1);
		// Only the second column is filled; the help screen reads it as the language code.
		TypeConnrctor.insertData(sql, new String[] { null, language, null, null });
		sql.close();
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		settleUntil(() -> field(activity, "sliderView") != null);
		return activity;
	}

	@Test
	public void helpShowsThePagesOfTheLanguageAndBackOpensTheIndex() throws Exception {
		String[][] languages = { { "BIG5", "tc" }, { "CHI", "sc" }, { "ENG", "en" } };
		HelpActivity activity = null;
		for (String[] language : languages) {
			activity = help(language[0]);
			// Each code maps to a file suffix (BIG5 to tc, CHI to sc, ENG to en), and page 2 of
			// that set must exist on storage.
			assertTrue(new File(AppConfig.SDCARD_PATH + "/help/help_" + language[1] + "_2.png").exists());
			ImageView page = find(field(activity, "sliderView"), ImageView.class);
			assertNotNull(page.getDrawable());
		}
		((View) field(activity, "backBtn")).performClick();
		assertEquals(IndexActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
