/*
 * Tests account management: adding a type 0 account through the browser callback, adding and
 * enabling a type 1 account in the dialogs, posting by the post service, and SettingUtil's update
 * and delete. Accounts are rows in the provider's account table. The helpers insert rows directly
 * and flatten the table, ordered by id, into one string per row of type, name, password and
 * enabled flag, so a single assertEquals checks the whole table. Preference and dialog clicks are
 * followed by idling the main looper, because their handlers post work there. The PaidPoints
 * balance is static, so tearDown resets it for later tests.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.sina.AddSinaAccountActivity;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4android.Weibo;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// The balance set in the key test would otherwise carry over to later tests in the same
		// process.
		PaidPoints.setBalance(0);
	}

	/**
	 * Clicks the list row whose item is the preference with this key. Nothing is clicked when no
	 * row matches, and the looper is idled either way.
	 */
	private static void click(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getItemAtPosition(i) == a.findPreference(key)) {
				shadowOf(lv).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the given rows of the newest dialog in order, then presses OK, and returns the dialog
	 * so its list can still be read afterwards.
	 */
	private static AlertDialog pressOk(int... items) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i : items) {
			shadowOf(d.getListView()).performItemClick(i);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/**
	 * Every row gets the password "s", and the new id is read from the last path segment of the
	 * returned URI.
	 */
	private int account(String name, int type, int enabled) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("username", name);
		cv.put("userpassword", "s");
		cv.put("enabled", enabled);
		return Integer.parseInt(app.getContentResolver().insert(FeelingProvider.ACCOUNT_URI, cv).getLastPathSegment());
	}

	/**
	 * Columns 1 to 4 are read by position, so the string follows the table's column order. For
	 * example, an enabled type 0 row named "tokA" gives "0tokAs1;".
	 */
	private String accounts() {
		Cursor c = app.getContentResolver().query(FeelingProvider.ACCOUNT_URI, null, null, null, "_id");
		String s = "";
		while (c.moveToNext()) {
			s += c.getInt(1) + c.getString(2) + c.getString(3) + c.getInt(4) + ";";
		}
		c.close();
		return s;
	}

	/**
	 * Removes the label from the field's text, leaving the value shown after it. An empty result
	 * means the value has not arrived yet.
	 */
	private static String text(AddSinaAccountActivity a, int id, int label) {
		return ((TextView) a.findViewById(id)).getText().toString().replace(a.getString(label), "");
	}

	@Test
	public void addSinaAccountBehindKey() throws Exception {
		Intent cb = new Intent(Intent.ACTION_VIEW,
				Uri.parse("weibo4android://sina.AddSinaAccountActivity?oauth_verifier=4711"));
		cb.addCategory(Intent.CATEGORY_BROWSABLE);
		// A callback in a new process, where no request token is pending, gets no token.
		final Throwable[] crash = new Throwable[1];
		// The old handler is saved and put back before the assertion, so a failure does not leave
		// the collecting handler in place.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on background threads would otherwise go unseen; collecting them proves the
		// callback with no pending token does not crash.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		AddSinaAccountActivity none = Robolectric.buildActivity(AddSinaAccountActivity.class, cb).setup().get();
		// Gives the activity's background work time to fail before the handler is restored.
		Thread.sleep(100);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash[0]);
		shadowOf(Looper.getMainLooper()).idle();
		none.findViewById(R.id.save).performClick();
		// Saving without a token must only show the token error toast.
		assertEquals(none.getString(R.string.errorgettoken), ShadowToast.getTextOfLatestToast());

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, "accountSettings");
		// With no balance and no stored key, the account settings item starts nothing.
		assertNull(shadowOf(settings).getNextStartedActivity());

		PaidPoints.setBalance(1000);
		// A balance and a device id are set before storeKey; after that, account settings are
		// expected to open the Accounts screen.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		SettingUtil.storeKey(app);
		// A new Settings instance is built so its preferences are read again after the key was
		// stored.
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, "accountSettings");
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(Accounts.class.getName(), next.getComponent().getClassName());

		Accounts accounts = Robolectric.buildActivity(Accounts.class, next).setup().get();
		click(accounts, "addAccount");
		// OK with the default type starts the browser authorization, which is checked by its
		// action and the start of its address.
		pressOk();
		Intent auth = shadowOf(accounts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, auth.getAction());
		assertTrue(auth.getDataString().startsWith("http://api.weibo.example.com/oauth/authorize?"));

		// The callback intent must resolve through the manifest to AddSinaAccountActivity.
		assertEquals(AddSinaAccountActivity.class.getName(),
				app.getPackageManager().resolveActivity(cb, 0).activityInfo.name);
		AddSinaAccountActivity add = Robolectric.buildActivity(AddSinaAccountActivity.class, cb).setup().get();
		// The exchange runs off the main thread, which then shows the token.
		for (int i = 0; i < 500 && text(add, R.id.accountNameInput, R.string.token).isEmpty(); i++) {
			// The loop polls up to 500 times at 10 ms, about 5 s, and idles the looper each time
			// so the posted token update can run.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String token = text(add, R.id.accountNameInput, R.string.token);
		String secret = text(add, R.id.accountPasswordInput, R.string.tokenSecret);
		add.findViewById(R.id.save).performClick();
		assertEquals(add.getString(R.string.msg_account_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// The saved row has type 0, the token as name, the secret as password and enabled 0.
		assertEquals("0" + token + secret + "0;", accounts());
	}

	@Test
	public void addQQEnableAndRemove() {
		// The existing row has the lower id, so the new account comes second in the dialogs and in
		// the table string.
		account("tokA", 0, 1);
		Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
		click(accounts, "addAccount");
		((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accountTypeInput)).setSelection(1);
		// Spinner position 1 gives a type 1 row whose name and password are both "qq" and which is
		// not yet enabled.
		pressOk();
		assertEquals("0tokAs1;1qqqq0;", accounts());

		click(accounts, "accounts");
		// Row 1 is the new account; ticking it and pressing OK sets its enabled flag to 1.
		AlertDialog d = pressOk(1);
		assertEquals("QQ Weibo: qq", d.getListView().getItemAtPosition(1));
		assertEquals("0tokAs1;1qqqq1;", accounts());

		click(accounts, "removeaccounts");
		// Removing row 0 deletes only the first account and leaves the other unchanged.
		pressOk(0);
		assertEquals("1qqqq1;", accounts());
	}

	@Test
	public void postServicePostsToEnabledSinaAccountsOnly() throws Exception {
		account("postOn", 0, 1);
		account("postOff", 0, 0);
		account("postQQ", 1, 1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// The service is started twice, first with no active network and then with the original
		// one. Only the second text is expected to be posted.
		for (NetworkInfo n : new NetworkInfo[] { null, net }) {
			shadowOf(cm).setActiveNetworkInfo(n);
			Intent i = new Intent(app, PostService.class).putExtra(PostService.KEY_DATA, "online " + (n != null));
			Robolectric.buildService(PostService.class, i).create().startCommand(0, 1);
		}
		// Polls up to 200 times at 50 ms for the first post, then waits 300 ms more so a late
		// extra post would still be seen.
		for (int i = 0; i < 200 && Weibo.getPosted("postOn").isEmpty(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		assertEquals(Arrays.asList("online true"), Weibo.getPosted("postOn"));
		// The disabled type 0 account and the type 1 account must get no posts.
		assertEquals(0, Weibo.getPosted("postOff").size() + Weibo.getPosted("postQQ").size());
	}

	@Test
	public void updateAndDeleteAccountChangeOnlyThatId() {
		int a = account("tokA", 0, 1);
		int b = account("qq", 1, 0);
		// Row a gets the new name and password but keeps type 0 and enabled 1, and row b stays as
		// it was.
		SettingUtil.updateAccount(app, a, "tokB", "secB", 0);
		assertEquals("0tokBsecB1;1qqs0;", accounts());
		SettingUtil.deleteAccount(app, b);
		assertEquals("0tokBsecB1;", accounts());
	}
}
