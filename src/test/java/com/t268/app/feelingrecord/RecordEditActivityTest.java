/*
 * Robolectric tests of RecordEditActivity, which loads a record by the _id passed as item_id and
 * saves edits back to it. The main test inserts two records with handwriting rows and attaches
 * audio and video to the second. It then edits the second record's text, handwriting, rating and
 * attachments, and checks the stored record, attachment rows and handwriting rows, the PostService
 * text, and the main list's rendering of the other record. Handwriting rows are read back ordered
 * by _id, so their order shows how the save lines them up with the placeholders in the text.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordEditActivityTest {
	private Context ctx = RuntimeEnvironment.getApplication();
	private ContentResolver cr = ctx.getContentResolver();

	/**
	 * Inserts a record, then the given number of handwriting rows for it, all holding the same 4x4
	 * PNG; returns the new _id.
	 */
	private long add(String text, int value, long date, int hands) {
		ContentValues v = new ContentValues();
		v.put("_data", text);
		v.put("value", value);
		v.put("date_added", date);
		long id = ContentUris.parseId(cr.insert(FeelingProvider.CONTENT_URI, v));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		for (int i = 0; i < hands; i++) {
			v = new ContentValues();
			v.put("record_id", id);
			v.put("hand_word", png.toByteArray());
			cr.insert(FeelingProvider.HAND_WRITE_URI, v);
		}
		return id;
	}

	/**
	 * Ordering by _id returns a record's handwriting rows in insertion order.
	 */
	private Cursor hands(long id) {
		return cr.query(FeelingProvider.HAND_WRITE_URI, null, "record_id = " + id, null, "_id");
	}

	/**
	 * Edit loads and saves the record: saving record 2 keeps record 1's two handwriting rows
	 * (handwriting row 2 belongs to record 1), and the list still shows record 1; the image font
	 * "a" is not stored as handwriting; a word drawn before the old one is stored first; a resume
	 * keeps the changes.
	 */
	@Test
	public void editLoadsAndSavesRecord() {
		// With enableImgFont on and buildPattern run, the "a" in the text is rendered as an image
		// span as well.
		ctx.getSharedPreferences("com.t268.app.feelingrecord_preferences", 0).edit()
				.putBoolean("enableImgFont", true).commit();
		SettingUtil.buildPattern(ctx);
		// Record one's two handwriting rows are inserted before record two's single row; the later
		// check on hands(one) confirms that saving record two leaves them alone.
		long one = add("--ptext--q--ptext--", 2, 1000, 2);
		long two = add("xa--ptext--", 3, 2000, 1);
		Uri data = Uri.withAppendedPath(ContentUris.withAppendedId(FeelingProvider.CONTENT_URI, two), "data");
		// Adds one audio row (type 0) and one video row (type 1) for record two.
		for (int type = 0; type < 2; type++) {
			ContentValues v = new ContentValues();
			v.put("type", type);
			v.put("_data", "content://media/" + type);
			cr.insert(data, v);
		}

		Intent intent = new Intent(ctx, RecordEditActivity.class).putExtra("item_id", (int) two);
		ActivityController<RecordEditActivity> controller = Robolectric.buildActivity(RecordEditActivity.class, intent).setup();
		RecordEditActivity edit = controller.get();
		EditText input = (EditText) edit.findViewById(R.id.recordInput);
		assertEquals("xa--ptext--", input.getText().toString());
		// There are two spans: the image font for "a" and the handwriting image on the
		// placeholder.
		assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		RatingBar rating = (RatingBar) edit.findViewById(R.id.valueInput);
		// The stored value 3 becomes the rating bar's progress.
		assertEquals(3, rating.getProgress());
		ImageView audio = (ImageView) edit.findViewById(R.id.audioattachmentview);
		assertEquals(R.drawable.hasaudio, shadowOf(audio.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.videoattachmentview).getVisibility());

		// A new handwriting word is simulated by inserting the placeholder at 0 and covering its
		// nine characters with an 8x8 image span.
		input.getText().insert(0, "--ptext--");
		input.getText().setSpan(new ImageSpan(ctx, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), 0, 9,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		input.getText().append("y");
		rating.setProgress(5);
		// Clicking the audio icon drops the audio attachment before saving.
		audio.performClick();
		// The pause and resume in mid-edit must leave the unsaved changes in place.
		controller.pause().resume();
		edit.findViewById(R.id.submit).performClick();

		Cursor c = cr.query(FeelingProvider.CONTENT_URI, new String[]{"_data", "value"}, "_id = " + two, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("--ptext--xa--ptext--y", c.getString(0));
		assertEquals(5, c.getInt(1));
		// Only one attachment row remains after the audio was dropped.
		c = cr.query(data, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(1, c.getInt(1));
		// Record two now has two rows, one per placeholder, and the image-font "a" adds none.
		c = hands(two);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		byte[] first = c.getBlob(c.getColumnIndex("hand_word"));
		// Width 8 identifies the new image, so the rows follow the placeholders' order in the
		// text.
		assertEquals(8, BitmapFactory.decodeByteArray(first, 0, first.length).getWidth());
		// Record one's handwriting rows are still there.
		assertEquals(2, hands(one).getCount());
		Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PostService.class.getName(), post.getComponent().getClassName());
		assertEquals("--ptext--xa--ptext--y", post.getStringExtra("key_data"));
		// Saving finishes the editor.
		assertTrue(edit.isFinishing());

		FeelingRecord main = Robolectric.buildActivity(FeelingRecord.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.feelingList);
		// Row 1 is record one, the older record; its text still shows both of its handwriting
		// images.
		Spanned text = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.dataview)).getText();
		assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
	}

	/** Zero stars, as the bar allows where its minimum is not read, posts the empty text. */
	@Test
	public void zeroStarsPostEmptyText() {
		// Creates an empty-text record with value 2 and no handwriting.
		Intent intent = new Intent(ctx, RecordEditActivity.class).putExtra("item_id", (int) add("", 2, 1000, 0));
		RecordEditActivity edit = Robolectric.buildActivity(RecordEditActivity.class, intent).setup().get();
		RatingBar rating = (RatingBar) edit.findViewById(R.id.valueInput);
		// setMin(0) makes a progress of 0 reachable.
		rating.setMin(0);
		rating.setProgress(0);
		edit.findViewById(R.id.submit).performClick();
		// With zero stars, the post carries the empty text unchanged.
		assertEquals("", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("key_data"));
	}
}
