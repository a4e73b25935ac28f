/*
 * Tests the record detail pager opened from the main list. Helpers insert records with text,
 * rating and date, add attachments under the record's data path, and store handwriting as PNG
 * bytes in its own table. The first test turns on image fonts and the detail animation, inserts
 * four records, and checks the newest record's page, sharing, view reuse when paging, editing and
 * deleting. The second test covers a record with rating 0, a marker without handwriting, and a
 * start with no intent.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeelingRecordItemDetailTest {
	private Context ctx = RuntimeEnvironment.getApplication();
	private ContentResolver cr = ctx.getContentResolver();

	/**
	 * Returns the URI of the new record, which the attachment and handwriting rows are linked to.
	 */
	private Uri add(String text, int value, long date) {
		ContentValues v = new ContentValues();
		v.put("_data", text);
		v.put("value", value);
		v.put("date_added", date);
		return cr.insert(FeelingProvider.CONTENT_URI, v);
	}

	/**
	 * The attachment row goes under the record's "data" sub-path with a content address built from
	 * its type. Types 0 and 1 are what make the audio and video buttons show below.
	 */
	private void attach(Uri record, int type) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("_data", "content://media/" + type);
		cr.insert(Uri.withAppendedPath(record, "data"), v);
	}

	/** The pager's child that shows the given text. */
	private View page(ViewPager pager, String text) {
		// Pages are found by their text rather than by index, because the pager's child order need
		// not follow item positions. The method returns null when no child shows the text.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (((TextView) v.findViewById(R.id.recordview)).getText().toString().equals(text)) {
				return v;
			}
		}
		return null;
	}

	/** The detail opened from the list: pages, text with handwriting and image fonts, attachments, animation, menu. */
	@Test
	public void detailPagesThroughRecords() {
		// The keys go into the package's default preferences file, and commit writes them before
		// the activities read them.
		ctx.getSharedPreferences("com.t268.app.feelingrecord_preferences", 0).edit()
				.putBoolean("enableImgFont", true).putBoolean("enableDetailAnimation", true).commit();
		// The pattern is built before any activity starts, since the pages render their text when
		// they are created.
		SettingUtil.buildPattern(ctx);
		long day = 1600000000000L;
		Uri last = add("mm", 2, day);
		add("x", 3, day + 1);
		add("", 1, day + 2);
		// Inserted with the latest date, this record is first in the list, so the click on
		// position 0 opens it. It also holds the ptext marker.
		Uri first = add("hi--ptext--a", 4, day + 3);
		attach(first, 0);
		attach(first, 1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4x4 bitmap is enough as handwriting, and record_id links its bytes to the first
		// record.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues hw = new ContentValues();
		hw.put("record_id", ContentUris.parseId(first));
		hw.put("hand_word", png.toByteArray());
		cr.insert(FeelingProvider.HAND_WRITE_URI, hw);

		FeelingRecord main = Robolectric.buildActivity(FeelingRecord.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) main.findViewById(R.id.feelingList)).performItemClick(null, 0, 0);
		// The click on position 0 started the detail activity, and that same intent is used to
		// build it here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		FeelingRecordItemDetail detail = Robolectric.buildActivity(FeelingRecordItemDetail.class, intent).setup().get();
		// 300 ms of looper time lets delayed work, such as the page animation, run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpagerLayout);
		// All four records become pages, including the one with empty text.
		assertEquals(4, pager.getAdapter().getCount());

		View p0 = page(pager, "hi--ptext--a");
		// The shown date must contain the year of the stored time.
		assertTrue(((TextView) p0.findViewById(R.id.dateview)).getText().toString().contains("2020"));
		ImageView star = (ImageView) p0.findViewById(R.id.feelingImg);
		assertEquals(R.drawable.star_4, shadowOf(star.getDrawable()).getCreatedFromResId());
		// With the animation on, the rating-4 star is hidden and the happy animation is shown
		// instead.
		assertEquals(View.INVISIBLE, star.getVisibility());
		assertEquals(View.VISIBLE, p0.findViewById(R.id.animationHappy).getVisibility());
		Spanned text = (Spanned) ((TextView) p0.findViewById(R.id.recordview)).getText();
		// Two image spans are expected in this record's text, which has the marker and handwriting
		// while image fonts are on.
		assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals(View.VISIBLE, p0.findViewById(R.id.playaudio).getVisibility());
		assertEquals(View.VISIBLE, p0.findViewById(R.id.playvideo).getVisibility());
		// Empty text shows the rating's default phrase.
		assertNotNull(page(pager, ctx.getResources().getStringArray(R.array.default_feelings)[0]));

		// Menu id 103 shares the record; the started intent wraps the send intent in EXTRA_INTENT,
		// and that send intent carries the raw text including the marker.
		shadowOf(detail).clickMenuItem(103);
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("hi--ptext--a", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// Page 3 reuses page 0's view and must hide its play buttons.
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Paging to item 3 must rebind p0's view to "mm", so assertSame proves the view is reused.
		assertSame(p0, page(pager, "mm"));
		assertEquals(View.GONE, p0.findViewById(R.id.playaudio).getVisibility());
		assertEquals(View.GONE, p0.findViewById(R.id.playvideo).getVisibility());

		// Menu id 101 edits the current record.
		shadowOf(detail).clickMenuItem(101);
		intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(RecordEditActivity.class.getName(), intent.getComponent().getClassName());
		// item_id must be the id of the page now shown, the oldest record.
		assertEquals(ContentUris.parseId(last), intent.getIntExtra("item_id", -1));

		// Menu id 102 asks for confirmation; OK deletes the shown record and finishes the
		// activity.
		shadowOf(detail).clickMenuItem(102);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cr.query(last, null, null, null, null).getCount());
		assertTrue(detail.isFinishing());
	}

	/**
	 * Records as a text backup restores them: value 0 without text, and a marker without its
	 * handwriting; then a start without a position.
	 */
	@Test
	public void zeroValueMarkerWithoutHandwritingAndNoPosition() {
		// The dates 1000 and 2000 make the marked record the newer one, so it comes first in the
		// list.
		add("", 0, 1000);
		add("x--ptext--", 3, 2000);
		FeelingRecord main = Robolectric.buildActivity(FeelingRecord.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.feelingList);
		for (int i = 0; i < 2; i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dataview);
			// The list shows the stored text as is, marker included, and an empty text for the
			// record rated 0.
			assertEquals(i == 0 ? "x--ptext--" : "", text.getText().toString());
		}
		// Position 1 opens the older record, the one rated 0.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		FeelingRecordItemDetail detail = Robolectric.buildActivity(FeelingRecordItemDetail.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpagerLayout);
		// With rating 0 the empty text stays empty, whereas rating 1 showed the default phrase in
		// the other test.
		assertNotNull(page(pager, ""));
		assertNotNull(page(pager, "x--ptext--"));
		// A detail screen started with no intent must still get through setup without throwing.
		Robolectric.buildActivity(FeelingRecordItemDetail.class).setup();
	}
}
