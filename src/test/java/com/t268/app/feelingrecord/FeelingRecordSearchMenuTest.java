/*
 * Robolectric tests of the main FeelingRecord screen's search dialog and of the context menu on
 * its list rows. Each test first inserts dated records through FeelingProvider using the
 * application's ContentResolver, then starts the activity. It then either fills the search dialog
 * or calls onContextItemSelected directly, and checks the list adapter's cursor rows in order,
 * newest first. Record dates are noon of days in 2020 with zero-based months, the same convention
 * DatePicker.updateDate uses, so the inserted dates and the dialog's range line up. The main
 * looper is idled after each start and button press so that queued list updates run before any
 * assertion.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.t268.app.feelingrecord.provider.FeelingProvider;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search and the row menu of the main screen's list. */
@RunWith(RobolectricTestRunner.class)
public class FeelingRecordSearchMenuTest {

	/**
	 * The application's resolver reaches the same FeelingProvider that the activity reads, so rows
	 * inserted here before start() show up in its list.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void searchListsOnlyMatchingRecords() {
		FeelingRecord a = startWithRecords();
		// Text "sunny" with the range month 2, day 1 to day 31 leaves only sunny walk: rainy day
		// fails the text test and sunny beach (month 3) fails the dates.
		AlertDialog d = search(a, "sunny", 2, 1, 2, 31);
		// A valid search closes the dialog; the bad range further down keeps it open.
		assertFalse(d.isShowing());
		assertList(a, "sunny walk");
		// The detail pages through all records: the found row is the third of them.
		rowMenu(a, Menu.FIRST, 0);
		// The item_id is a position in the unfiltered newest-first list (sunny beach, rainy day,
		// sunny walk). It is not the record's _id, and it is not row 0 of the filtered list.
		assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("item_id", -1));
	}

	@Test
	public void searchByTextOnlyByDateOnlyAndBadRange() {
		FeelingRecord a = startWithRecords();
		// With no date range, both sunny records are listed, newest first.
		search(a, "sunny");
		assertList(a, "sunny beach", "sunny walk");
		// Empty text matches every record, so only the two records dated in month 2 remain.
		search(a, "", 2, 1, 2, 31);
		assertList(a, "rainy day", "sunny walk");
		// A one-day range still takes in that day's noon record, so the end day counts as part of
		// the range.
		search(a, "", 2, 10, 2, 10);
		assertList(a, "sunny walk");
		// A start (month 3, day 1) later than the end (month 2, day 1) is refused with a toast.
		// The dialog stays open and the list keeps the previous result.
		AlertDialog d = search(a, "rainy", 3, 1, 2, 1);
		assertEquals(a.getString(R.string.error_searchstarttime_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertList(a, "sunny walk");
	}

	@Test
	public void rowMenuViewsEditsAndDeletes() {
		// Two records are inserted, then an audio attachment row and a handwriting row for the
		// newer one, so the delete below can be checked against all three kinds of rows.
		insert("old", day(2, 1));
		Uri u = insert("new", day(2, 2));
		int id = (int) ContentUris.parseId(u);
		ContentValues v = new ContentValues();
		v.put("type", 0);
		v.put("_data", "content://media/external/audio/media/1");
		cr.insert(Uri.withAppendedPath(u, "data"), v);
		v = new ContentValues();
		v.put("record_id", id);
		v.put("hand_word", new byte[] { 1 });
		cr.insert(FeelingProvider.HAND_WRITE_URI, v);
		FeelingRecord a = start();

		// onContextItemSelected returns true when it handles the item; position 0 is the newer
		// record, "new".
		assertTrue(rowMenu(a, Menu.FIRST, 0));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(FeelingRecordItemDetail.class.getName(), i.getComponent().getClassName());
		// The view item passes the list position, 0, while the edit item below passes the record's
		// _id.
		assertEquals(0, i.getIntExtra("item_id", -1));

		rowMenu(a, Menu.FIRST + 1, 0);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordEditActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("item_id", -1));
		// Building the editor from the captured intent shows that this id loads the "new" record's
		// text.
		RecordEditActivity e = Robolectric.buildActivity(RecordEditActivity.class, i).setup().get();
		assertEquals("new", ((EditText) e.findViewById(R.id.recordInput)).getText().toString());

		// Delete asks for confirmation first: the list stays unchanged until the positive button
		// is pressed and the looper idles.
		rowMenu(a, Menu.FIRST + 2, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.item_del_confirm), shadowOf(d).getMessage());
		assertList(a, "new", "old");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertList(a, "old");
		// Deleting removes the record, its attachment rows and its handwriting rows, not just the
		// list row.
		assertEquals(0, count(u, null));
		assertEquals(0, count(Uri.withAppendedPath(u, "data"), null));
		assertEquals(0, count(FeelingProvider.HAND_WRITE_URI, "record_id = " + id));
	}

	private FeelingRecord startWithRecords() {
		insert("sunny walk", day(2, 10));
		insert("rainy day", day(2, 20));
		insert("sunny beach", day(3, 5));
		return start();
	}

	/** Fills the search dialog, with dates {start month, day, end month, day} of 2020, and presses OK. */
	private AlertDialog search(FeelingRecord a, String text, int... dates) {
		// Every call opens a new dialog from the search button and fills the latest one.
		a.findViewById(R.id.search).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.condition_data_input)).setText(text);
		// When no dates are passed, the date filter checkbox is left untouched.
		if (dates.length > 0) {
			((CheckBox) d.findViewById(R.id.enable_date_filter)).setChecked(true);
			// Checking the box reveals the date_filter section that holds both pickers.
			assertEquals(View.VISIBLE, d.findViewById(R.id.date_filter).getVisibility());
			((DatePicker) d.findViewById(R.id.startDatePicker)).updateDate(2020, dates[0], dates[1]);
			((DatePicker) d.findViewById(R.id.endDatePicker)).updateDate(2020, dates[2], dates[3]);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the list update queued by the search run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private boolean rowMenu(FeelingRecord a, int itemId, int position) {
		// The id argument is 0, yet the edit item yields the record's real _id, so the handler
		// finds the record by position.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		// getMenuInfo is overridden so the activity receives this position, as it would after a
		// long press.
		return a.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/**
	 * Each adapter item is a Cursor moved to that row. The count must match exactly, so extra rows
	 * also fail.
	 */
	static void assertList(FeelingRecord a, String... texts) {
		ListAdapter l = ((ListView) a.findViewById(R.id.feelingList)).getAdapter();
		assertEquals(texts.length, l.getCount());
		for (int i = 0; i < texts.length; i++) {
			Cursor c = (Cursor) l.getItem(i);
			assertEquals(texts[i], c.getString(c.getColumnIndex("_data")));
		}
	}

	static FeelingRecord start() {
		// setup() runs create, start and resume; the idle then lets posted list loading finish.
		FeelingRecord a = Robolectric.buildActivity(FeelingRecord.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Every record gets value 3, and the returned URI ends in the new _id.
	 */
	static Uri insert(String text, long date) {
		ContentValues v = new ContentValues();
		v.put("_data", text);
		v.put("value", 3);
		v.put("date_added", date);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(FeelingProvider.CONTENT_URI, v);
	}

	/** Noon of a day in 2020 (month from 0). */
	static long day(int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so equal arguments give equal timestamps. For
		// example, day(2, 10) is day 10 of month index 2 at 12:00 in the default time zone.
		c.clear();
		c.set(2020, month, day, 12, 0);
		return c.getTimeInMillis();
	}

	private int count(Uri uri, String selection) {
		// A null selection counts every row the URI returns; the cursor is closed after counting.
		Cursor c = cr.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
