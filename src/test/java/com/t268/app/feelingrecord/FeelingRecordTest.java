/*
 * Robolectric tests of the main FeelingRecord activity. They cover the startup notification and ad
 * bar, and how list rows render stars, text, handwriting images and attachment icons. They also
 * cover submitting records with media and handwriting, the recording buttons' dependence on a
 * stored key and the enableAV preference, voice text, the option menu and the exit confirmation.
 * Records are inserted through FeelingProvider, and rows are rebuilt from the list adapter so
 * their drawables can be read back by resource id. unlock() is called before start wherever
 * recording is exercised, and the static points balance it raises is reset after each test.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.t268.app.external.Offers;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeelingRecordTest {

	/**
	 * Cast to App so the test can read its hasAD flag.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// The balance is a static field written through reflection, so without this reset later
		// tests would start with points.
		PaidPoints.setBalance(0);
	}

	@Test
	public void startShowsNotificationAndRecordsNewestFirst() {
		// The larger timestamp sorts first, so the value-4 record becomes row 0 and "old" becomes
		// row 1.
		insert(2, "old", 1300000000000L);
		// The text holds the handwriting placeholder after "a"; the single handwriting row
		// inserted below supplies its image.
		Uri uri = insert(4, "a--ptext--b", 1400000000000L);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed to PNG is stored as the handwriting image.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues hw = new ContentValues();
		hw.put("record_id", ContentUris.parseId(uri));
		hw.put("hand_word", png.toByteArray());
		app.getContentResolver().insert(FeelingProvider.HAND_WRITE_URI, hw);
		FeelingRecord a = start(Intent.ACTION_MAIN);

		// The notification is looked up by the R.string.app_name id it is posted under, and it
		// must carry the ongoing flag.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.app_name), "" + n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.message_in_notification_bar),
				"" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Ads are on by default: the App flag is set and the ad bar is visible.
		assertTrue(app.hasAD);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ads).getVisibility());

		// getView with no convert view builds a fresh row, independent of what is laid out on
		// screen.
		View top = row(a, 0);
		assertTrue(text(top, R.id.dateview).contains("2014"));
		// The star drawable follows the value: 4 gives star_4, and 2 gives star_2 below.
		assertEquals(R.drawable.star_4, res(top, R.id.feelingImg));
		Spanned s = (Spanned) ((TextView) top.findViewById(R.id.dataview)).getText();
		assertEquals("a--ptext--b", s.toString());
		// The text stays as stored, but one ImageSpan starting at index 1 covers the placeholder
		// that follows "a".
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, s.getSpanStart(spans[0]));
		// Text with no attachments gives rtype_1; typeIconFollowsTextAudioAndVideo covers the
		// other combinations.
		assertEquals(R.drawable.rtype_1, res(top, R.id.dataImg));
		View old = row(a, 1);
		assertTrue(text(old, R.id.dateview).contains("2011"));
		assertEquals(R.drawable.star_2, res(old, R.id.feelingImg));
		assertEquals("old", text(old, R.id.dataview));
	}

	@Test
	public void submitStoresRecordAndPostsText() {
		FeelingRecord a = start(Intent.ACTION_MAIN);
		RatingBar stars = a.findViewById(R.id.valueInput);
		((EditText) a.findViewById(R.id.recordInput)).setText("Good day");
		stars.setRating(4);
		a.findViewById(R.id.submit).performClick();
		// Idle so the list reload after the insert runs before row 0 is read.
		idle();
		Cursor c = app.getContentResolver().query(FeelingProvider.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(c.getColumnIndex("value")));
		assertEquals("Good day", c.getString(c.getColumnIndex("_data")));
		assertEquals("Good day", text(row(a, 0), R.id.dataview));
		// Submit starts PostService with the text and then WidgetUpdateService. Each service()
		// call takes the next started service and checks its class.
		assertEquals("Good day", service(PostService.class).getStringExtra("key_data"));
		// Taking the widget update now keeps the queue aligned, so the next call sees the second
		// submit's PostService.
		service(WidgetUpdateService.class);

		// The first submit emptied the input, so an empty text with 2 stars posts the default text
		// default_feelings[1].
		stars.setRating(2);
		a.findViewById(R.id.submit).performClick();
		assertEquals(app.getResources().getStringArray(R.array.default_feelings)[1],
				service(PostService.class).getStringExtra("key_data"));
		// Both submits added a list row.
		assertEquals(2, ((ListView) a.findViewById(R.id.feelingList)).getAdapter().getCount());

		// Zero stars, as the bar allows where its minimum is not read, has no default text.
		service(WidgetUpdateService.class);
		// setMin(0) makes a progress of 0 reachable.
		stars.setMin(0);
		stars.setProgress(0);
		a.findViewById(R.id.submit).performClick();
		// Zero stars posts an empty string instead of a default entry.
		assertEquals("", service(PostService.class).getStringExtra("key_data"));
	}

	@Test
	public void attachmentsAreRecordedDroppedAndStored() throws Exception {
		// Recording needs the stored key and the enableAV preference, and unlock() sets both.
		unlock();
		Robolectric.setupContentProvider(Rec.class, "rec");
		FeelingRecord a = start(Intent.ACTION_MAIN);
		ImageView audio = a.findViewById(R.id.audioattachmentview);
		ImageView video = a.findViewById(R.id.videoattachmentview);
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record(a, R.id.voiceInput, "audio/amr"));
		assertEquals(View.VISIBLE, audio.getVisibility());
		assertEquals(R.drawable.hasaudio, shadowOf(audio.getDrawable()).getCreatedFromResId());
		// Clicking the attachment icon drops the attachment and hides the icon.
		audio.performClick();
		assertEquals(View.GONE, audio.getVisibility());
		// A result whose type is not audio is refused with a toast and attaches nothing.
		record(a, R.id.voiceInput, "image/png");
		assertEquals(app.getString(R.string.error_not_audio), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, audio.getVisibility());
		record(a, R.id.voiceInput, "audio/amr");
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record(a, R.id.videoInput, "video/mp4"));
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(R.drawable.hasvideo, shadowOf(video.getDrawable()).getCreatedFromResId());

		// Submit stores one data row per attachment under the new record, which is _id 1 in the
		// fresh database. Type 0 is audio and type 1 is video, and sorting by type fixes the
		// order.
		a.findViewById(R.id.submit).performClick();
		Cursor c = app.getContentResolver().query(Uri.parse(FeelingProvider.CONTENT_URI + "/1/data"),
				new String[] { "type", "_data" }, null, null, "type");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("0 content://rec/audio/amr", c.getInt(0) + " " + c.getString(1));
		c.moveToNext();
		assertEquals("1 content://rec/video/mp4", c.getInt(0) + " " + c.getString(1));
		// Audio and video with no text gives rtype_6.
		assertEquals(R.drawable.rtype_6, res(row(a, 0), R.id.dataImg));
	}

	@Test
	public void avOffOpensSettingsAndIgnoresRecordAction() {
		// Without unlock, the widget's record action is ignored and nothing is started for a
		// result.
		FeelingRecord a = start("voicerecord");
		ShadowActivity sa = shadowOf(a);
		assertNull(sa.getNextStartedActivityForResult());
		for (int id : new int[] { R.id.voiceInput, R.id.videoInput }) {
			// Each recording button then opens Settings instead.
			a.findViewById(id).performClick();
			assertEquals(Settings.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void widgetActionsStartRecordingWhenAvOn() throws Exception {
		unlock();
		// With the key and enableAV set, the launch action alone starts the matching recorder.
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION,
				shadowOf(start("voicerecord")).getNextStartedActivityForResult().intent.getAction());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE,
				shadowOf(start("videorecord")).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void handwritingBecomesImageInTextAndIsStored() {
		FeelingRecord a = start(Intent.ACTION_MAIN);
		// Handwriting mode replaces the list with the drawing area.
		a.findViewById(R.id.handInput).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.handInputArea).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.feelingList).getVisibility());
		// color3 picks the pen colour that the word bitmap is checked against below.
		a.findViewById(R.id.color3).performClick();
		EditText input = a.findViewById(R.id.recordInput);
		draw(a);
		// A word is committed only after 1000 ms without drawing. At 999 ms the input is still
		// empty; one more millisecond inserts the nine-character placeholder with its ImageSpan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals("", input.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("--ptext--", input.getText().toString());
		assertColour(((BitmapDrawable) input.getText().getSpans(0, 9, ImageSpan.class)[0].getDrawable()).getBitmap(),
				0xFFF01977);

		// A second word drawn before the first is stored first.
		input.setSelection(0);
		// With the cursor at 0, the second word lands before the first in the text.
		a.findViewById(R.id.color2).performClick();
		draw(a);
		// Another full second commits the second word before submit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		a.findViewById(R.id.submit).performClick();
		// Ordering by _id gives insertion order. The first row holds the color2 word, which sits
		// at the start of the text even though it was drawn second.
		Cursor c = app.getContentResolver().query(FeelingProvider.HAND_WRITE_URI, new String[] { "hand_word" },
				"record_id = 1", null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertColour(BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length), 0xFF9FE607);
		Spanned s = (Spanned) ((TextView) row(a, 0).findViewById(R.id.dataview)).getText();
		// Reloaded from storage, the row's text carries both handwriting images.
		assertEquals(2, s.getSpans(0, s.length(), ImageSpan.class).length);
	}

	private void draw(FeelingRecord a) {
		View paint = a.findViewById(R.id.paintview);
		// One stroke: down, two moves and up, forming a short diagonal across the paint view.
		touch(paint, MotionEvent.ACTION_DOWN, 40, 40);
		touch(paint, MotionEvent.ACTION_MOVE, 80, 60);
		touch(paint, MotionEvent.ACTION_MOVE, 120, 80);
		touch(paint, MotionEvent.ACTION_UP, 120, 80);
	}

	/** Each opaque pixel has the pen colour, and there is at least one. */
	private void assertColour(Bitmap b, int colour) {
		int solid = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				// ">>> 24" takes the alpha byte unsigned. Only fully opaque pixels are compared,
				// so partly transparent edge pixels with blended colours are skipped.
				if (b.getPixel(x, y) >>> 24 == 0xFF) {
					assertEquals(colour, b.getPixel(x, y));
					solid++;
				}
			}
		}
		assertTrue(solid > 0);
	}

	@Test
	public void voiceTextIsInsertedAtCursor() {
		FeelingRecord a = start(Intent.ACTION_MAIN);
		EditText input = a.findViewById(R.id.recordInput);
		// The cursor sits between "a" and "b".
		input.setText("ab");
		input.setSelection(1);
		a.findViewById(R.id.voiceTextInput).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("X");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The text goes in at the cursor, not at the end.
		assertEquals("aXb", input.getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void menusOpenScreensAndBackConfirmsExit() {
		FeelingRecord a = start(Intent.ACTION_MAIN);
		ShadowActivity sa = shadowOf(a);
		// Option ids are paired by index with the screens they must start.
		int[] ids = { Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 2, Menu.FIRST + 1000, Menu.FIRST + 1001 };
		Class<?>[] screens = { ChartsActivity.class, FeelingArticles.class, Settings.class, Offers.class,
				HelpActivity.class };
		for (int i = 0; i < ids.length; i++) {
			sa.clickMenuItem(ids[i]);
			Intent next = sa.getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Building each started screen from its intent checks that the screen sets up without
			// error.
			Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup();
		}
		// Menu.FIRST + 3 opens a dialog rather than a screen.
		sa.clickMenuItem(Menu.FIRST + 3);
		assertEquals(a.getString(R.string.menu_recovery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// onKeyDown consumes Back and asks for confirmation instead of finishing at once.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.confirmexit), shadowOf(d).getMessage());
		assertFalse(a.isFinishing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only the positive button finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void typeIconFollowsTextAudioAndVideo() {
		// The letters t, a and v mark text, audio and video; each entry's index matches the number
		// of the expected rtype drawable.
		String[] kinds = { "", "t", "a", "v", "ta", "tv", "av", "tav" };
		int[] icons = { R.drawable.rtype_0, R.drawable.rtype_1, R.drawable.rtype_2, R.drawable.rtype_3,
				R.drawable.rtype_4, R.drawable.rtype_5, R.drawable.rtype_6, R.drawable.rtype_7 };
		for (int i = 0; i < kinds.length; i++) {
			// The date is the loop index in milliseconds, so record i sorts to row 7 - i in the
			// newest-first list.
			Uri data = Uri.withAppendedPath(insert(3, kinds[i].contains("t") ? "text" : "", i), "data");
			for (int type = 0; type < 2; type++) {
				// Type 0 rows are audio and type 1 rows are video.
				if (kinds[i].contains(type == 0 ? "a" : "v")) {
					ContentValues cv = new ContentValues();
					cv.put("type", type);
					cv.put("_data", "content://rec/" + type);
					app.getContentResolver().insert(data, cv);
				}
			}
		}
		FeelingRecord a = start(Intent.ACTION_MAIN);
		for (int i = 0; i < icons.length; i++) {
			// The kind string is the failure message, naming the combination that got the wrong
			// icon.
			assertEquals(kinds[i], icons[i], res(row(a, 7 - i), R.id.dataImg));
		}
	}

	private Uri insert(int value, String data, long date) {
		ContentValues cv = new ContentValues();
		cv.put("value", value);
		cv.put("_data", data);
		cv.put("date_added", date);
		return app.getContentResolver().insert(FeelingProvider.CONTENT_URI, cv);
	}

	private FeelingRecord start(String action) {
		// The intent action chooses what the activity does on launch, such as voicerecord or
		// videorecord.
		FeelingRecord a = Robolectric.buildActivity(FeelingRecord.class, new Intent(action)).setup().get();
		idle();
		return a;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(FeelingRecord a, int position) {
		ListView list = a.findViewById(R.id.feelingList);
		// A null convert view makes the adapter inflate and bind a new row.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int res(View row, int id) {
		// Reads back the resource id the shadow recorded when the drawable was created from a
		// resource.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Intent service(Class<?> cls) {
		// Consumes the next started service, so successive calls walk through the services in
		// start order.
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private String record(FeelingRecord a, int button, String type) {
		a.findViewById(button).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://rec/" + type)));
		return r.intent.getAction();
	}

	private void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void unlock() throws Exception {
		// Points come first. The key stored next also needs a device id, as noKeyWithoutDeviceId
		// in SettingsTest shows.
		PaidPoints.setBalance(1000);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		SettingUtil.storeKey(app);
		assertTrue(SettingUtil.hasKey(app));
		// enableAV lives in the default preferences file, named after the package plus
		// _preferences; commit writes it synchronously.
		app.getSharedPreferences("com.t268.app.feelingrecord_preferences", 0).edit().putBoolean("enableAV", true).commit();
	}

	/** Stands in for the recorders' media store: the type is the URI's path, e.g. "audio/amr". */
	public static class Rec extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return uri.getPath().substring(1);
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
