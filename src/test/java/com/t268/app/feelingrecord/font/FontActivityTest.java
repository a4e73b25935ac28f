/*
 * Robolectric tests for the image-font screen, which is opened through the Settings "imgFontMgmt"
 * preference. The add button reads "new_font(n)", where n counts free slots left: a fresh database
 * shows 4, one saved font makes it 3, and four extra rows make it 0. The first test picks a PNG,
 * saves it under a key, and checks the scaled blob. It then checks that SettingUtil.formatText
 * turns that key into an image span, and deletes the font by long-press. The second test covers
 * the free-slot limit, the Offers screen, and buying slots with PaidPoints. Native graphics mode
 * makes bitmap encoding and decoding real.
 */
package com.t268.app.feelingrecord.font;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.t268.app.external.Offers;
import com.t268.app.feelingrecord.PaidPoints;
import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.Settings;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontActivityTest {

	private Context app = RuntimeEnvironment.getApplication();
	private FontActivity fonts;

	@After
	public void tearDown() throws Exception {
		// The points balance is set through a static call, so it is reset here to keep one test's
		// points out of the next test.
		PaidPoints.setBalance(0);
	}

	/**
	 * Goes through the Settings preference click so that FontActivity starts with exactly the
	 * intent that Settings builds. The activity is kept in fonts for add() and the tests.
	 */
	private FontActivity start() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findPreference("imgFontMgmt").performClick(settings.getPreferenceScreen());
		Intent intent = shadowOf(settings).getNextStartedActivity();
		fonts = Robolectric.buildActivity(FontActivity.class, intent).setup().get();
		return fonts;
	}

	private String add() {
		return ((Button) fonts.findViewById(R.id.add)).getText().toString();
	}

	private int count() {
		Cursor c = app.getContentResolver().query(FeelingProvider.FONT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Makes an 80x120 red PNG and registers its bytes under a content URI, so the activity's
	 * resolver read of the "picked" image returns them.
	 */
	private Uri png() {
		Bitmap bitmap = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		Uri uri = Uri.parse("content://pick/font.png");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
		return uri;
	}

	@Test
	public void addAndDeleteImageFont() throws Exception {
		start();
		assertEquals(app.getString(R.string.new_font) + "(4)", add());
		fonts.findViewById(R.id.add).performClick();
		Intent pick = shadowOf(fonts).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Feeds the picked URI back as if the chooser had returned it. This opens the edit panel.
		shadowOf(fonts).receiveResult(pick, FontActivity.RESULT_OK, new Intent().setData(png()));
		assertEquals(View.VISIBLE, fonts.findViewById(R.id.edit_container).getVisibility());
		// Saving with an empty key only shows a toast. The row count stays at the six rows the
		// fresh database starts with.
		fonts.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.font_key_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(6, count());

		((EditText) fonts.findViewById(R.id.keyfont)).setText("zz");
		fonts.findViewById(R.id.save).performClick();
		Cursor c = app.getContentResolver().query(FeelingProvider.FONT_URI, new String[] { "_id", "font_img" },
				"font_key = 'zz'", null, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		byte[] img = c.getBlob(1);
		c.close();
		// The picked image is 120 pixels tall, but the stored blob decodes to 40 pixels, so the
		// image is scaled down before it is saved.
		assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(img, 0, img.length).getHeight());
		assertEquals(app.getString(R.string.new_font) + "(3)", add());
		assertEquals(View.GONE, fonts.findViewById(R.id.edit_container).getVisibility());

		// Writes to the default preferences file (package name plus "_preferences") to turn on
		// image fonts for formatText.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("enableImgFont", true)
				.commit();
		TextView text = new TextView(app);
		SettingUtil.formatText(app, text, "I zz", new ArrayList<Bitmap>());
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, 4, ImageSpan.class).length);

		GridView grid = (GridView) fonts.findViewById(R.id.imgfonts);
		// Runs pending main-thread work so the GridView lays out its cells before getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		// Cell 6 is the seventh cell, after the six starting fonts. Its image tag holds the new
		// row's id as an int.
		View cell = grid.getChildAt(6);
		assertEquals((int) id, cell.findViewById(R.id.img).getTag());
		cell.performLongClick();
		// The first item of the long-press dialog deletes the font. The count drops back to 6 and
		// the label back to 4.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, count());
		assertEquals(app.getString(R.string.new_font) + "(4)", add());

		// With no image fonts left, a new start's pattern still finds handwriting.
		app.getContentResolver().delete(FeelingProvider.FONT_URI, null, null);
		// The pattern is rebuilt with the font table empty. The handwriting marker "--ptext--"
		// must still match and take the given bitmap; 11 is the length of "I --ptext--".
		SettingUtil.buildPattern(app);
		SettingUtil.formatText(app, text, "I --ptext--", Collections.singletonList(Bitmap.createBitmap(4, 4,
				Bitmap.Config.ARGB_8888)));
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, 11, ImageSpan.class).length);
	}

	@Test
	public void freeSlotLimitAndPaidSlots() throws Exception {
		// Four extra rows on top of the six starting ones leave no free slot, so the label shows
		// (0).
		for (int i = 0; i < 4; i++) {
			ContentValues cv = new ContentValues();
			cv.put("font_key", "k" + i);
			cv.put("font_img", new byte[] { 1 });
			app.getContentResolver().insert(FeelingProvider.FONT_URI, cv);
		}
		start();
		assertEquals(app.getString(R.string.new_font) + "(0)", add());
		fonts.findViewById(R.id.add).performClick();
		// At zero free slots, add only shows a toast and starts no picker.
		assertEquals(app.getString(R.string.reach_max_free_imgfont), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fonts).getNextStartedActivity());
		// With a zero balance, asking for more slots opens Offers.
		fonts.findViewById(R.id.increaseSize).performClick();
		assertEquals(Offers.class.getName(), shadowOf(fonts).getNextStartedActivity().getComponent().getClassName());

		PaidPoints.setBalance(40);
		// Restarts the screen so it reads the new balance of 40. Each later increaseSize click
		// adds one slot, and add then opens the picker.
		start();
		fonts.findViewById(R.id.increaseSize).performClick();
		assertEquals(app.getString(R.string.new_font) + "(1)", add());
		fonts.findViewById(R.id.increaseSize).performClick();
		assertEquals(app.getString(R.string.new_font) + "(2)", add());
		fonts.findViewById(R.id.add).performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(fonts).getNextStartedActivity().getAction());
	}
}
