/*
 * Robolectric tests of FeelingProvider's URIs. They cover records, each record's "data" sub-path,
 * handwriting rows, and font rows by id. They also check that a database upgrade keeps the fonts.
 * insert takes alternating column and value strings, and rows joins one column's values in _id
 * order with ";".
 */
package com.t268.app.feelingrecord.provider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeelingProviderTest {
	private ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * kv alternates column and value. An odd length throws ArrayIndexOutOfBoundsException at kv[i
	 * + 1].
	 */
	private Uri insert(Uri uri, String... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			cv.put(kv[i], kv[i + 1]);
		}
		return cr.insert(uri, cv);
	}

	private String rows(Uri uri, String column) {
		Cursor c = cr.query(uri, new String[] { column }, null, null, "_id");
		String s = "";
		while (c.moveToNext()) {
			s += c.getString(0) + ";";
		}
		c.close();
		return s;
	}

	@Test
	public void dataRowsAndHandwritingGoWithTheirRecord() {
		Uri r1 = insert(FeelingProvider.CONTENT_URI, "_data", "one");
		Uri r2 = insert(FeelingProvider.CONTENT_URI, "_data", "two");
		// A record's own URI returns only that record's row.
		assertEquals("two;", rows(r2, "_data"));
		Uri d1 = Uri.withAppendedPath(r1, "data"), d2 = Uri.withAppendedPath(r2, "data");
		// Inserting into a record's data path returns the record URI, not a URI for the new data
		// row.
		assertEquals(r1, insert(d1, "type", "0", "_data", "/a.amr"));
		insert(d2, "type", "1", "_data", "/b.3gp");
		insert(FeelingProvider.HAND_WRITE_URI, "record_id", r1.getLastPathSegment(), "hand_word", "x");
		Uri h2 = insert(FeelingProvider.HAND_WRITE_URI, "record_id", r2.getLastPathSegment(), "hand_word", "y");
		assertEquals("y;", rows(h2, "hand_word"));

		// The count of 2 covers r1's data row and r1's handwriting row "x". Afterwards only "y" is
		// left among the handwriting rows.
		assertEquals(2, cr.delete(d1, null, null));
		assertEquals("", rows(d1, "_data"));
		assertEquals("/b.3gp;", rows(d2, "_data"));
		assertEquals("y;", rows(FeelingProvider.HAND_WRITE_URI, "hand_word"));
		assertEquals(1, cr.delete(h2, null, null));
		assertEquals("", rows(FeelingProvider.HAND_WRITE_URI, "hand_word"));
		assertEquals(1, cr.delete(r1, null, null));
		assertEquals("two;", rows(FeelingProvider.CONTENT_URI, "_data"));
	}

	@Test
	public void fontsByIdTouchOneRow() {
		// A fresh database already holds fonts: ids 1 and 2 have keys "a" and "b", so the final
		// list reads "z;c;d;e;f;".
		Uri f1 = Uri.withAppendedPath(FeelingProvider.FONT_URI, "1");
		assertEquals("a;", rows(f1, "font_key"));
		ContentValues cv = new ContentValues();
		cv.put("font_key", "z");
		assertEquals(1, cr.update(f1, cv, null, null));
		assertEquals(1, cr.delete(Uri.withAppendedPath(FeelingProvider.FONT_URI, "2"), null, null));
		assertEquals("z;c;d;e;f;", rows(FeelingProvider.FONT_URI, "font_key"));

		// An update of the app opens the database at a newer version and keeps the fonts.
		SQLiteDatabase db = new FeelingDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Writes version 5 into the file, so the next helper open compares it with the helper's
		// own version and takes the upgrade path.
		db.setVersion(5);
		db.close();
		new FeelingDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
		assertEquals("z;c;d;e;f;", rows(FeelingProvider.FONT_URI, "font_key"));
	}
}
