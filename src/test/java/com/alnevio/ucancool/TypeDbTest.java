/*
 * Checks that type.db rows written through TypeConnrctor are read back as expected, then checks
 * the defaults TopBar and IndexLanguageString pick: a "pink" theme and the English OK text.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;

import org.junit.Test;

public class TypeDbTest extends AppTestBase {

	@Test
	public void lastRowWinsAndAShortRowKeepsTheDefaults() throws Exception {
		TypeHelper sql = new TypeHelper(app, "type.db", null, 1);
		// A fresh database is expected to give an array whose second entry is null, not an empty
		// result.
		assertNull(TypeConnrctor.queryData(sql)[1]);
		TypeConnrctor.insertData(sql, new String[] { "1", "CHI", "kaiti", "blue" });
		TypeConnrctor.insertData(sql, new String[] { "1", "ENG", null, null });
		// A row of only two values. After it the query is still expected to give "ENG" with null
		// at index 3, so this short row must not replace the full ENG row.
		TypeConnrctor.insertData(sql, new String[] { "1", "BIG5" });
		String[] row = TypeConnrctor.queryData(sql);
		sql.close();
		assertEquals("ENG", row[1]);
		assertNull(row[3]);

		assertEquals("pink", field(new TopBar(app), "theme"));
		IndexLanguageString words = new IndexLanguageString();
		words.language(app);
		assertEquals(app.getString(R.string.en_ok), words.ok_txt);
	}
}
