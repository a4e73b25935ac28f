/*
 * Robolectric tests of the Settings preference screen and of the app behaviour its choices
 * control. They cover setting, changing and enabling the password; picking, cancelling and
 * applying a text colour; choosing a background image; toggling the ongoing notification; and
 * using points to store the unlock key and the ad-removal key. Most steps click a preference by
 * key, idle the main looper and act on the latest AlertDialog. Preferences written in a test are
 * read back through SettingUtil or by building FeelingRecord and FeelingArticleDetail. Native
 * graphics mode makes the colour picker and the PNG background produce real pixels.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.t268.app.external.Offers;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.File;
import java.io.FileOutputStream;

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
public class SettingsTest {

	private Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each test builds its own Settings activity into this field before using the helpers.
	 */
	private Settings settings;

	@After
	public void tearDown() throws Exception {
		// Resets the static points balance and the cached background bitmap, so later tests start
		// without them.
		PaidPoints.setBalance(0);
		SettingUtil.recycleBackground();
	}

	private void setDeviceId() {
		// Key storage depends on a device id; noKeyWithoutDeviceId shows that no key is stored
		// without one.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123456789012345");
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog click(String key) {
		// performClick with the preference screen runs the preference's own click handling, which
		// may open a dialog or start an activity.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		idle();
		// Returns the latest dialog, which may be one opened earlier if this click opened none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void setPassword(AlertDialog dialog, String old, String pw, String confirm) {
		((EditText) dialog.findViewById(R.id.oldpasswordInput)).setText(old);
		((EditText) dialog.findViewById(R.id.newpasswordInput)).setText(pw);
		((EditText) dialog.findViewById(R.id.confirmpasswordInput)).setText(confirm);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private void inputPassword(String pw) {
		// Clicking the enablePassword checkbox asks for the current password before it turns on.
		AlertDialog dialog = click("enablePassword");
		((EditText) dialog.findViewById(R.id.passwordInput)).setText(pw);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private boolean checked(String key) {
		return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
	}

	@Test
	public void setChangeAndEnablePassword() {
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		AlertDialog dialog = click("setPassword");
		// With no password stored, the old-password row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.row_oldpassword).getVisibility());
		setPassword(dialog, "", "abc", "abc");
		assertTrue(SettingUtil.verifyPassword(app, "abc"));
		assertFalse(dialog.isShowing());

		dialog = click("setPassword");
		// Once a password exists, changing it requires the old one.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.row_oldpassword).getVisibility());
		setPassword(dialog, "abc", "xyz", "xyz");
		assertTrue(SettingUtil.verifyPassword(app, "xyz"));

		// Enabling succeeds only with the current password, "xyz".
		inputPassword("xyz");
		assertTrue(checked("enablePassword"));
		assertTrue(SettingUtil.passwordEnabled(app));
	}

	@Test
	public void passwordDialogsRejectBadInput() {
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		AlertDialog dialog = click("setPassword");
		// An empty new password is refused before any comparison.
		setPassword(dialog, "", "", "");
		assertEquals(app.getString(R.string.error_password_empty), toast());
		setPassword(dialog, "", "abc", "abd");
		assertEquals(app.getString(R.string.error_password_mismatch), toast());
		// A mismatch keeps the dialog open for another try.
		assertTrue(dialog.isShowing());
		// With no password stored yet, the empty string still verifies.
		assertTrue(SettingUtil.verifyPassword(app, ""));
		setPassword(dialog, "", "abc", "abc");

		dialog = click("setPassword");
		// A wrong old password is refused, and "abc" stays in force.
		setPassword(dialog, "abd", "new", "new");
		assertEquals(app.getString(R.string.error_password_confirm), toast());
		assertTrue(SettingUtil.verifyPassword(app, "abc"));

		// Resetting the toasts makes the next check depend on a toast from this step only.
		ShadowToast.reset();
		inputPassword("abd");
		assertEquals(app.getString(R.string.error_password_confirm), toast());
		// A wrong password leaves the checkbox unchecked and the password disabled.
		assertFalse(checked("enablePassword"));
		assertFalse(SettingUtil.passwordEnabled(app));
	}

	private void touch(View v, float x, float y) {
		// Dialog views may not be laid out yet, so they are given 200x200 before touching.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 200, 200);
		}
		// Coordinates are fractions of the view size; for example, (0.9, 0.5) on 200x200 touches
		// (180, 100), the point right of centre that yields Color.RED here.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * v.getWidth(), y * v.getHeight(), 0));
	}

	@Test
	public void textColourPickedSavedAndUsed() {
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		AlertDialog dialog = click("setTextColor");
		// picker and sample come from the first dialog and are reused after reopening, so the
		// later checks depend on the reopened dialog sharing these views.
		View picker = dialog.findViewById(R.id.color_circle);
		TextView sample = (TextView) dialog.findViewById(R.id.textSample);
		touch(picker, 0.9f, 0.5f);
		assertEquals(Color.RED, sample.getCurrentTextColor());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// OK stores the picked colour as RGB components.
		assertArrayEquals(new int[] { 255, 0, 0 }, SettingUtil.readTextColor(app));

		dialog = click("setTextColor");
		touch(picker, 0.5f, 0.9f);
		assertNotEquals(Color.RED, sample.getCurrentTextColor());
		// Cancel restores the sample to the saved red.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Color.RED, sample.getCurrentTextColor());
		dialog = click("setTextColor");
		touch(picker, 0.1f, 0.5f);
		// Dismissing with cancel() also restores the sample and keeps the stored colour.
		dialog.cancel();
		idle();
		assertEquals(Color.RED, sample.getCurrentTextColor());
		assertArrayEquals(new int[] { 255, 0, 0 }, SettingUtil.readTextColor(app));

		Intent intent = new Intent(app, FeelingArticleDetail.class).putExtra(FeelingArticleDetail.KEY_PATH,
				"articles/small_steps.txt");
		FeelingArticleDetail detail = Robolectric.buildActivity(FeelingArticleDetail.class, intent).setup().get();
		// Other screens read the stored colour; the article detail text shows red.
		assertEquals(Color.RED, ((TextView) detail.findViewById(R.id.detailview)).getCurrentTextColor());
	}

	private Uri png() throws Exception {
		File file = new File(app.getCacheDir(), "bg.png");
		// A 3x2 bitmap, so the background's width of 3 identifies this image later.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	@Test
	public void backgroundPickedAndShown() throws Exception {
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		click("setBackground");
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Answers the picker with the file URI, as a gallery would.
		shadowOf(settings).receiveResult(pick, Settings.RESULT_OK, new Intent().setData(png()));
		assertEquals(app.getString(R.string.settings_background_succ), toast());

		View root = Robolectric.buildActivity(FeelingRecord.class).setup().get().findViewById(R.id.container);
		// A picked image is not shown until enableBackground is switched on; until then the
		// default main_bg is used.
		assertEquals(R.drawable.main_bg, shadowOf(root.getBackground()).getCreatedFromResId());
		click("enableBackground");
		root = Robolectric.buildActivity(FeelingRecord.class).setup().get().findViewById(R.id.container);
		// After enabling, the container's background is the picked bitmap.
		assertEquals(3, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void notificationCheckbox() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is already present before Settings is built.
		assertEquals(1, shadowOf(nm).size());
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		click("enableNotification");
		// Unchecking cancels the notification, and checking it again re-posts it as ongoing.
		assertEquals(0, shadowOf(nm).size());
		click("enableNotification");
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	private void assertUnlocked(boolean unlocked) {
		// These three preferences are enabled only when the unlock key is stored.
		for (String key : new String[] { "enableCyptoRecovery", "enableAV", "accountSettings" }) {
			assertEquals(unlocked, settings.findPreference(key).isEnabled());
		}
	}

	@Test
	public void pointsUnlockKeyAndAds() throws Exception {
		setDeviceId();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The points line is the label followed by the balance, which is 0 here.
		assertEquals(app.getString(R.string.currentPoints) + 0,
				((TextView) settings.findViewById(R.id.currentPoint)).getText().toString());
		assertUnlocked(false);
		// With too few points, the button opens the Offers screen and stores no key.
		settings.findViewById(R.id.descBtn).performClick();
		assertEquals(Offers.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertFalse(SettingUtil.hasKey(app));

		PaidPoints.setBalance(150);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With 150 points and a device id, the same button stores the key and unlocks the
		// preferences in this activity.
		settings.findViewById(R.id.descBtn).performClick();
		idle();
		assertTrue(SettingUtil.hasKey(app));
		assertUnlocked(true);
		assertFalse(SettingUtil.hasKeyForAD(app));
		// The ad key is stored separately; once it is set, the main screen hides its ad bar.
		settings.findViewById(R.id.removeAdBtn).performClick();
		assertTrue(SettingUtil.hasKeyForAD(app));
		FeelingRecord main = Robolectric.buildActivity(FeelingRecord.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.ads).getVisibility());
		// With ads off in the app's configuration there is no ad bar to hide.
		((App) app).adEnabledInConfig = false;
		((App) app).hasAD = false;
		// Only checks that the main screen sets up without an ad bar.
		Robolectric.buildActivity(FeelingRecord.class).setup();
	}

	@Test
	public void noKeyWithoutDeviceId() throws Exception {
		PaidPoints.setBalance(150);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Points alone are not enough: with no device id, neither key is stored.
		settings.findViewById(R.id.descBtn).performClick();
		settings.findViewById(R.id.removeAdBtn).performClick();
		idle();
		assertFalse(SettingUtil.hasKey(app));
		assertFalse(SettingUtil.hasKeyForAD(app));
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// A rebuilt screen stays locked.
		assertUnlocked(false);
	}
}
