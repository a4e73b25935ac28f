/*
 * Tests the start password and the database backup of the main screen. The helpers insert, day,
 * start and assertList come from the static import of FeelingRecordSearchMenuTest. The password
 * tests switch the enablePassword preference and answer the dialog. The backup tests use the
 * recovery menu, with item 1 to save and item 0 to restore, and take the backup path from the
 * success toast. removeBackup then deletes that file and its two parent folders.
 */
package com.t268.app.feelingrecord;

import static com.t268.app.feelingrecord.FeelingRecordSearchMenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start password and the database backup of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FeelingRecordPasswordBackupTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File bak;

	@After
	public void removeBackup() {
		// bak stays null in tests that never save. File.delete removes a folder only when it is
		// empty, so other files keep the folders in place.
		if (bak != null) {
			bak.delete();
			bak.getParentFile().delete();
			bak.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void passwordWrongOrCancelClosesRightLoads() {
		insert("secret", day(2, 1));
		SettingUtil.savePassword(app, "1234");
		enablePassword(true);
		FeelingRecord a = start();
		// While the password dialog is open the list has no adapter, so no record is shown before
		// the password is checked.
		assertNull(((ListView) a.findViewById(R.id.feelingList)).getAdapter());
		// A wrong password shows the confirm error and closes the screen.
		enter("9999", DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.error_password_confirm), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		a = start();
		// Even with the right password, the negative button closes the screen.
		enter("1234", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		a = start();
		// Cancelling the dialog without a button also closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// The controller is kept so this activity can be paused and resumed after the right
		// password.
		ActivityController<FeelingRecord> c = Robolectric.buildActivity(FeelingRecord.class).setup();
		AlertDialog d = enter("1234", DialogInterface.BUTTON_POSITIVE);
		assertFalse(c.get().isFinishing());
		assertList(c.get(), "secret");
		// After pause and resume, the answered dialog must not appear again.
		c.pause().resume();
		assertFalse(d.isShowing());
	}

	@Test
	public void passwordAskedOnlyWhenSetAndEnabled() {
		enablePassword(true);
		// Enabled without a stored password, the list loads. Stored but not enabled, it loads too,
		// and no dialog is shown at all.
		assertNotNull(((ListView) start().findViewById(R.id.feelingList)).getAdapter());
		enablePassword(false);
		SettingUtil.savePassword(app, "1234");
		assertNotNull(((ListView) start().findViewById(R.id.feelingList)).getAdapter());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recoveryMenuSavesBackupOrGivesErrors() throws Exception {
		insert("kept", day(2, 1));
		FeelingRecord a = start();
		// With the storage removed, saving (item 1) fails with the SD card error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		recovery(a, 1);
		assertEquals(app.getString(R.string.error_sdcard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Restoring before any save reports that there is no backup data.
		recovery(a, 0);
		assertEquals(app.getString(R.string.error_nobakdata), ShadowToast.getTextOfLatestToast());
		save(a);
		// The backup is the database file copied byte for byte to FeelingRecord/data/all.bak.
		assertTrue(bak.getPath().endsWith("/FeelingRecord/data/all.bak"));
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath("feeling.db").toPath()),
				Files.readAllBytes(bak.toPath()));
	}

	@Test
	public void restoreBringsBackSavedRows() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		insert("first", day(2, 1));
		insert("second", day(2, 2));
		FeelingRecord a = start();
		save(a);
		// After the save, "second" is deleted and "third" is added. The restore must bring back
		// exactly the two saved rows, newest first.
		app.getContentResolver().delete(FeelingProvider.CONTENT_URI, "_data = 'second'", null);
		insert("third", day(2, 3));
		recovery(a, 0);
		assertEquals(app.getString(R.string.msg_import_success), ShadowToast.getTextOfLatestToast());
		assertList(a, "second", "first");
	}

	private void enablePassword(boolean on) {
		app.getSharedPreferences("com.t268.app.feelingrecord_preferences", 0).edit()
				.putBoolean("enablePassword", on).commit();
	}

	/**
	 * Checks that the newest dialog is showing, types the password, presses the given button and
	 * idles the looper.
	 */
	private AlertDialog enter(String password, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.passwordInput)).setText(password);
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private void recovery(FeelingRecord a, int item) {
		// Menu.FIRST + 3 opens the recovery dialog, which must have exactly two items.
		shadowOf(a).clickMenuItem(Menu.FIRST + 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves through the menu; the toast names the backup file. */
	private void save(FeelingRecord a) {
		recovery(a, 1);
		String prefix = app.getString(R.string.msg_export_success);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(prefix));
		// The backup path is the text of the toast after the success prefix, and the file must
		// exist there.
		bak = new File(toast.substring(prefix.length()));
		assertTrue(bak.exists());
	}
}
