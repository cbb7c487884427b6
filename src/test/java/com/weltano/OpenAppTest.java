/*
 * Checks that the first start copies the word-list asset into the record table line by line and
 * builds pages from it, and that a later start reads the table instead. The asset has 122 lines,
 * each a name and meaning joined by a tab; at 50 rows per page that makes 3 page numbers.
 */
package com.weltano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.framework.FrameworkActivity;
import com.dormeto.util.DbOpenHelper;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

	@Test
	public void firstStartStoresTheAssetAndALaterStartReadsTheDatabase() throws Exception {
		Words300Activity act = App.start();
		List<String> lines = new ArrayList<String>();
		// The asset is named by the resource_txt string and read as UTF-8, since the meanings are
		// Chinese.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				act.getAssets().open(act.getString(R.string.resource_txt)), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			lines.add(line);
		}
		assertEquals(122, lines.size());

		// This handle stays usable after the second start: App.start only drops the cached helper,
		// and the file it reads is the same.
		SQLiteDatabase db = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT _name, _link FROM record ORDER BY _id", null);
		List<String> stored = new ArrayList<String>();
		while (c.moveToNext()) {
			stored.add(c.getString(0) + "\t" + c.getString(1));
		}
		c.close();
		assertEquals(lines, stored);

		LinearLayout numbers = App.pageNumbers(act);
		assertEquals(3, numbers.getChildCount());
		assertEquals("3", ((TextView) numbers.getChildAt(2)).getText().toString());
		ListView page = App.page(act, 0);
		assertEquals(50, page.getAdapter().getCount());
		for (int i = 0; i < 50; i++) {
			assertEquals(lines.get(i), App.text(App.row(page, i)));
		}
		assertNotNull(((ImageView) act.findViewById(R.id.cursor)).getDrawable());
		assertTrue(((LinearLayout) act.findViewById(R.id.banner)).getChildAt(0) instanceof AdView);

		// Renaming "apple" in the table and starting again shows whether rows come from the
		// database: the first row reads "changed" with its meaning kept.
		db.execSQL("UPDATE record SET _name = 'changed' WHERE _name = 'apple'");
		act = App.start();
		assertEquals("changed\t苹果", App.text(App.row(App.page(act, 0), 0)));
		c = db.rawQuery("SELECT COUNT(*) FROM record", null);
		c.moveToFirst();
		// Still 122 rows, so the second start added none.
		assertEquals(122, c.getInt(0));
		c.close();
	}

	/** A framework activity that names no word list loads none, and opens with no pages. */
	@Test
	public void aWordListThatFailsToLoadOpensWithNoPages() throws Exception {
		// FrameworkActivity started on its own names no word list, so no page numbers are added.
		FrameworkActivity act = App.start(FrameworkActivity.class);
		assertEquals(0, App.pageNumbers(act).getChildCount());
	}
}
