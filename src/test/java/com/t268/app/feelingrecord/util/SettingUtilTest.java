/*
 * Robolectric tests of SettingUtil's backup to external storage and restore from it. record
 * inserts a record with an optional type-1 attachment. dump renders every record in date_added
 * order with its data rows, and can delete them all. save exports the backup and takes the file
 * path from the success toast. load imports it and expects the success toast. Backups are checked
 * both plain and with "enableCyptoRecovery", and each malformed line must give the data-format
 * toast.
 */
package com.t268.app.feelingrecord.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.provider.FeelingProvider;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingUtilTest {
	private Application app = RuntimeEnvironment.getApplication();
	private ContentResolver cr = app.getContentResolver();

	@Before
	public void setUp() {
		// Marks external storage as mounted so the export and import work with a backup file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void record(String text, int value, long date, String attachment) {
		ContentValues cv = new ContentValues();
		cv.put("_data", text);
		cv.put("value", value);
		cv.put("date_added", date);
		Uri u = cr.insert(FeelingProvider.CONTENT_URI, cv);
		if (attachment != null) {
			cv = new ContentValues();
			cv.put("type", 1);
			cv.put("_data", attachment);
			cr.insert(Uri.withAppendedPath(u, "data"), cv);
		}
	}

	private String dump(boolean clear) {
		Cursor c = cr.query(FeelingProvider.CONTENT_URI, null, null, null, "date_added");
		String s = "";
		while (c.moveToNext()) {
			// Reads by column position from a null projection: record columns 1 to 3, and data-row
			// columns 1 and 2.
			s += c.getString(1) + "|" + c.getInt(2) + "|" + c.getLong(3);
			Uri du = Uri.parse(FeelingProvider.CONTENT_URI + "/" + c.getLong(0) + "/data");
			Cursor d = cr.query(du, null, null, null, null);
			while (d.moveToNext()) {
				s += "|" + d.getInt(1) + ":" + d.getString(2);
			}
			d.close();
			// Data rows are deleted under each record before the records themselves are deleted.
			if (clear) {
				cr.delete(du, null, null);
			}
			s += "\n";
		}
		c.close();
		if (clear) {
			cr.delete(FeelingProvider.CONTENT_URI, null, null);
		}
		return s;
	}

	private File save() {
		SettingUtil.saveToSDCard(app);
		// The toast text is the success message followed by the path. Removing the message leaves
		// a path that must end in "/FeelingRecord/data/bak".
		String path = ShadowToast.getTextOfLatestToast().replace(app.getString(R.string.msg_export_success), "");
		assertTrue(path.endsWith("/FeelingRecord/data/bak"));
		return new File(path);
	}

	private void load() {
		SettingUtil.loadFromSDCard(app);
		assertEquals(app.getString(R.string.msg_import_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupRoundTripPlainAndEncrypted() throws Exception {
		// The text and attachment hold "-" and "---" so the round trip shows that content that
		// looks like a separator survives.
		record("so so --- fine & 100% -", 3, 1000L, "/sdcard/v1-");
		record("happy--ptext--", 5, 2000L, null);
		String before = dump(false);
		for (boolean crypto : new boolean[] { false, true }) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableCyptoRecovery", crypto).commit();
			// The file is read before dump(true) empties the tables, and load must then restore
			// the exact same dump.
			String[] lines = new String(Files.readAllBytes(save().toPath()), "UTF-8").split("\n");
			assertEquals(before, dump(true));
			assertEquals(2, lines.length);
			// There is one line per record. Only the encrypted file starts with "Encrypt", and
			// only the plain file shows "happy".
			assertEquals(crypto, lines[0].startsWith("Encrypt"));
			assertEquals(!crypto, (lines[0] + lines[1]).contains("happy"));
			load();
			assertEquals(before, dump(false));
		}
	}

	@Test
	public void malformedLineGivesDataFormatToast() throws Exception {
		record("a", 1, 1L, null);
		File f = save();
		String[] bad = { "x---1", "x---a---1", "x---1---a", "x###1---1---1", "x###a@@@b---1---1" };
		for (String line : bad) {
			// Clearing the toasts first stops an earlier toast from satisfying the check for this
			// line.
			ShadowToast.reset();
			FileWriter w = new FileWriter(f);
			// Each bad line is written alone over the exported backup.
			w.write(line + "\n");
			w.close();
			SettingUtil.loadFromSDCard(app);
			assertEquals(line, app.getString(R.string.error_dataformat), ShadowToast.getTextOfLatestToast());
		}
	}
}
