/*
 * Builds the settings screen from a preference XML plus a custom layout holding point-balance
 * controls, and routes preference clicks and changes to dialogs, other activities or SettingUtil
 * calls. Features tied to a stored key stay disabled in onResume until SettingUtil.hasKey is true.
 * Buying the key or ad removal spends points fetched from AppConnect, whose callback reports back
 * through getUpdatePoints. UI changes requested from listeners and callbacks go through uiHandler
 * as messages. Dialogs are built once by onCreateDialog and keep their state between showings; the
 * colour dialog edits colorR/G/B, which the picker updates and only OK persists.
 */
package com.t268.app.feelingrecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.t268.app.external.OffersUtil;
import com.t268.app.feelingrecord.font.FontActivity;
import com.t268.app.feelingrecord.ui.ColorPickerView;
import com.t268.app.feelingrecord.util.SettingUtil;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener, UpdatePointsNotifier, ColorPickerView.OnColorChangedListener {

	private static final String KEY_ENABLE_PASSWORD = "enablePassword";
	private static final String KEY_ENABLE_NOTIFICATION = "enableNotification";
	private static final String KEY_CYPTO_RECOVERY = "enableCyptoRecovery";
	private static final String KEY_SET_PASSWORD = "setPassword";
	private static final String KEY_SET_TEXT_COLOR = "setTextColor";
	private static final String KEY_ENABLE_AV = "enableAV";
	private static final String KEY_SET_BACKGROUND = "setBackground";
	private static final String KEY_ACCOUNTS_SETTINGS = "accountSettings";
	private static final String KEY_IMG_FONT_MGMT = "imgFontMgmt";
	private static final String KEY_ENABLE_IMG_FONT = "enableImgFont";
	private static final String KEY_ENABLE_BACKGROUND = "enableBackground";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each must be distinct
	 * from the others.
	 */
	private static final int DLG_SET_PASSWORD = 1000;
	private static final int DLG_INPUT_PASSWORD = 1001;
	private static final int DLG_SET_TEXTCOLOR = 1002;

	private CheckBoxPreference pref_enable_password;
	private CheckBoxPreference pref_cypto_recovery;
	private CheckBoxPreference pref_enable_av;
	private Preference pref_set_password;
	private Preference pref_set_textColor;
	private Preference pref_account_settings;
	private CheckBoxPreference pref_enable_notification;
	private CheckBoxPreference pref_enable_background;
	private CheckBoxPreference pref_enable_img_font;
	private Preference pref_set_background;
	private Preference pref_img_font_mgmt;

	private static final int REQUEST_PHOTO = 101;

	private TextView textSample;
	private View colorSettingsView;
	/**
	 * Working text colour components, each 0 to 255 as returned by Color.red/green/blue. They are
	 * loaded from SettingUtil in onResume, changed live by the picker and saved only on OK.
	 */
	private int colorR;
	private int colorG;
	private int colorB;
	private ColorPickerView colorPickerView;

	private TextView currentPointsView;
	private Button descBtn;
	private Button removeAdBtn;
	private View adCtrlLayout;
	/**
	 * Costs are read from integer resources in setupPrefs. myPoints holds the last balance from
	 * getUpdatePoints and is lowered locally when a purchase spends points.
	 */
	private int pointsLimit;
	private int pointsRemoveAd;
	private int myPoints;

	/**
	 * What codes handled by uiHandler; MSG_UPDATE_POINTS carries the display text in msg.obj, and
	 * the others carry nothing.
	 */
	private static final int MSG_UPDATE_POINTS = 10000;
	private static final int MSG_ENABLE_ALL = 10001;
	private static final int MSG_SET_BACKGROUND = 10002;
	private static final int MSG_SET_NOTIFICATION = 10003;

	private App mApp;
	
	/**
	 * Bound to the thread that creates the activity, so getUpdatePoints and the listeners hand
	 * view updates to it as messages. MSG_ENABLE_ALL repeats the enable branch of onResume right
	 * after a key is bought.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_POINTS:
				currentPointsView.setText((String) msg.obj);
				break;
			case MSG_ENABLE_ALL:
				pref_cypto_recovery.setEnabled(true);
				pref_enable_av.setEnabled(true);
				pref_account_settings.setEnabled(true);
				adCtrlLayout.setVisibility(View.VISIBLE);
				break;
			case MSG_SET_BACKGROUND:
				SettingUtil.setBackground(Settings.this, textSample);
				break;
			case MSG_SET_NOTIFICATION:
				SettingUtil.updateNotification(Settings.this);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The cast throws ClassCastException unless the application object is an App; hasAD and
		// adEnabledInConfig are read from it in onResume.
		mApp = (App)getApplicationContext();
		
		// The colour dialog's view is inflated once here and reused by buildTextColorDialog, so
		// onResume can set the picker and sample before the dialog is ever shown.
		colorSettingsView = LayoutInflater.from(this).inflate(R.layout.color_setting, null);
		textSample = (TextView) colorSettingsView.findViewById(R.id.textSample);
		colorPickerView = (ColorPickerView) colorSettingsView.findViewById(R.id.color_circle);
		colorPickerView.setOnColorChangeListener(this);

		// Must run before onResume, which uses the preference and layout fields filled here.
		setupPrefs();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a stored key, the key-only preferences are disabled. The points panel is shown
		// only when the app has ads; otherwise a toast appears if ads were configured. With a key,
		// points are still fetched and everything is enabled.
		if (!SettingUtil.hasKey(this)) {
			pref_cypto_recovery.setEnabled(false);
			pref_enable_av.setEnabled(false);
			pref_account_settings.setEnabled(false);

			if (mApp.hasAD) {
				adCtrlLayout.setVisibility(View.VISIBLE);
				// getPoints answers asynchronously through getUpdatePoints or
				// getUpdatePointsFailed.
				AppConnect.getInstance(this).getPoints(this);
			} else {
				if (mApp.adEnabledInConfig) {
					Toast.makeText(this,
							R.string.msg_free_notsupport,
							Toast.LENGTH_LONG).show();
				}
				adCtrlLayout.setVisibility(View.GONE);
			}
		} else {
			AppConnect.getInstance(this).getPoints(this);
			
			adCtrlLayout.setVisibility(View.VISIBLE);
			pref_cypto_recovery.setEnabled(true);
			pref_enable_av.setEnabled(true);
			pref_account_settings.setEnabled(true);
		}

		// Re-read on every resume so the picker and sample match the saved colour, discarding any
		// unsaved pick.
		int[] rgb = SettingUtil.readTextColor(this);
		colorR = rgb[0];
		colorG = rgb[1];
		colorB = rgb[2];

		colorPickerView.initColor(Color.rgb(colorR, colorG, colorB));
		textSample.setTextColor(Color.rgb(colorR, colorG, colorB));
		SettingUtil.setBackground(Settings.this, textSample);
	}

	private void setupPrefs() {

		// findPreference below needs the XML loaded first. The custom layout supplies
		// adctrllayout, the two buttons and currentPoint.
		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.settings);

		adCtrlLayout = findViewById(R.id.adctrllayout);
		descBtn = (Button) findViewById(R.id.descBtn);
		removeAdBtn = (Button) findViewById(R.id.removeAdBtn);
		currentPointsView = (TextView) findViewById(R.id.currentPoint);

		pref_enable_password = (CheckBoxPreference) findPreference(KEY_ENABLE_PASSWORD);
		pref_cypto_recovery = (CheckBoxPreference) findPreference(KEY_CYPTO_RECOVERY);
		pref_enable_av = (CheckBoxPreference) findPreference(KEY_ENABLE_AV);
		pref_set_password = findPreference(KEY_SET_PASSWORD);
		pref_set_textColor = findPreference(KEY_SET_TEXT_COLOR);
		pref_set_background = findPreference(KEY_SET_BACKGROUND);
		pref_account_settings = findPreference(KEY_ACCOUNTS_SETTINGS);
		pref_enable_notification = (CheckBoxPreference) findPreference(KEY_ENABLE_NOTIFICATION);
		pref_enable_img_font = (CheckBoxPreference) findPreference(KEY_ENABLE_IMG_FONT);
		pref_enable_background = (CheckBoxPreference) findPreference(KEY_ENABLE_BACKGROUND);
		pref_img_font_mgmt = findPreference(KEY_IMG_FONT_MGMT);

		pref_img_font_mgmt.setOnPreferenceClickListener(this);
		pref_enable_password.setOnPreferenceChangeListener(this);
		pref_set_password.setOnPreferenceClickListener(this);
		pref_set_textColor.setOnPreferenceClickListener(this);
		pref_set_background.setOnPreferenceClickListener(this);
		pref_enable_background.setOnPreferenceChangeListener(this);
		// The checked state is taken from SettingUtil.notificationEnabled each time the screen is
		// built.
		pref_enable_notification.setChecked(SettingUtil.notificationEnabled(this));
		pref_enable_notification.setOnPreferenceChangeListener(this);
		pref_account_settings.setOnPreferenceClickListener(this);
		pref_enable_img_font.setOnPreferenceChangeListener(this);

		pointsLimit = getResources().getInteger(R.integer.points_limit);
		pointsRemoveAd = getResources().getInteger(R.integer.points_removead);

		descBtn.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				
				// Example: with pointsLimit 100 and a balance of 80, offers are shown. With a
				// balance of 150, the local balance drops to 50, spendPoints is sent, the key is
				// stored and MSG_ENABLE_ALL enables the key-only preferences at once, without
				// waiting for the spend result.
				if (myPoints < pointsLimit) {
					OffersUtil.showOffers(Settings.this);
				} else {
					myPoints -= pointsLimit;
					AppConnect.getInstance(Settings.this).spendPoints(pointsLimit,
							Settings.this);
					
					SettingUtil.storeKey(Settings.this);
					
					uiHandler.sendEmptyMessage(MSG_ENABLE_ALL);
				}
			}
		});

		removeAdBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Same flow as descBtn, priced at pointsRemoveAd and storing
				// SettingUtil.storeKeyForAD instead; no UI message is sent.
				if (myPoints < pointsRemoveAd) {
					OffersUtil.showOffers(Settings.this);
				} else {
					myPoints -= pointsRemoveAd;
					AppConnect.getInstance(Settings.this).spendPoints(pointsRemoveAd,
							Settings.this);

					SettingUtil.storeKeyForAD(Settings.this);
				}
			}
		});
	}

	/**
	 * Returning false vetoes the change, so the checkbox keeps its state. The password box may
	 * toggle outright only when verifyPassword accepts an empty string. Otherwise the input dialog
	 * is shown, and on a correct password it flips the box itself. Any preference not listed is
	 * refused.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == pref_enable_password) {

			if (!SettingUtil.verifyPassword(this, "")) {
				showDialog(DLG_INPUT_PASSWORD);
				return false;
				
			} else {
				return true;
			}
			
		} else if (preference == pref_enable_background) {
			uiHandler.sendEmptyMessage(MSG_SET_BACKGROUND);
			return true;
		} else if (preference == pref_enable_notification) {
			uiHandler.sendEmptyMessage(MSG_SET_NOTIFICATION);
			return true;
		} else if (preference == pref_enable_img_font) {
			return true;
		}

		return false;
	}

	/**
	 * Always returns true to mark the click handled. pref_set_background starts a content picker
	 * whose result comes back in onActivityResult under REQUEST_PHOTO.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference == pref_set_password) {
			showDialog(DLG_SET_PASSWORD);
		} else if (preference == pref_account_settings) {
			Intent intent = new Intent(this, Accounts.class);
			startActivity(intent);
		} else if (preference == pref_set_textColor) {
			showDialog(DLG_SET_TEXTCOLOR);
		} else if (preference == pref_set_background) {
			Intent innerIntent = new Intent();
			innerIntent.setType("image/*"); 
			innerIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(innerIntent, REQUEST_PHOTO);
		} else if (preference == pref_img_font_mgmt) {
			Intent intent = new Intent(this, FontActivity.class);
			startActivity(intent);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// showDialog calls this only the first time each id is shown and reuses the built dialog
		// after that. State captured at build time, such as isAddOrEdit, therefore persists.
		Dialog dialog = null;

		switch (id) {
		case DLG_SET_PASSWORD:
			// isAddOrEdit is true when an empty password is accepted, and then the old-password
			// row is hidden. The save path later reveals the row on the same cached dialog.
			boolean isAddOrEdit = SettingUtil.verifyPassword(this, "");
			dialog = buildSetPasswordDialog(isAddOrEdit);
			break;
		case DLG_INPUT_PASSWORD:
			dialog = buildInputPasswordDialog();
			break;
		case DLG_SET_TEXTCOLOR:
			dialog = buildTextColorDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Checks run in order: the old password when its row is visible, a non-empty new password,
	 * then new equals confirm. Only full success saves, shows the row for next time and dismisses.
	 * Each failure leaves the dialog open with a toast, and the fields are cleared after every OK
	 * press.
	 */
	private Dialog buildSetPasswordDialog(final boolean isAddOrEdit) {

		final View view = LayoutInflater.from(this).inflate(R.layout.dlg_set_password, null);
		final View oldPasswordView = view.findViewById(R.id.row_oldpassword);

		oldPasswordView.setVisibility(isAddOrEdit ? View.GONE : View.VISIBLE);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText newPasswordInput = (EditText) view.findViewById(R.id.newpasswordInput);
						EditText confirmPasswordInput = (EditText) view.findViewById(R.id.confirmpasswordInput);
						EditText oldPasswordInput = (EditText) view.findViewById(R.id.oldpasswordInput);

						String newPassword = newPasswordInput.getText().toString();
						String confirmPassword = confirmPasswordInput.getText().toString();

						// The row's visibility, not isAddOrEdit, decides whether the old password
						// is checked, since a successful save switches the row on.
						if (oldPasswordView.getVisibility() == View.VISIBLE) {
							String oldPassword = oldPasswordInput.getText().toString();
							if (!SettingUtil.verifyPassword(Settings.this, oldPassword)) {
								Toast.makeText(Settings.this, R.string.error_password_confirm,
										Toast.LENGTH_LONG).show();
								return;
							}
						}

						if (!TextUtils.isEmpty(newPassword)) {

							if (newPassword.equals(confirmPassword)) {
								SettingUtil.savePassword(Settings.this, newPassword);
								Toast.makeText(Settings.this, R.string.msg_password_saved,
										Toast.LENGTH_LONG).show();

								oldPasswordView.setVisibility(View.VISIBLE);
								dialog.dismiss();
							} else {
								Toast.makeText(Settings.this, R.string.error_password_mismatch,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Settings.this, R.string.error_password_empty, Toast.LENGTH_LONG).show();
						}

						if (oldPasswordView.getVisibility() == View.VISIBLE) {
							oldPasswordInput.setText("");
						}
						newPasswordInput.setText("");
						confirmPasswordInput.setText("");
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				EditText newPasswordInput = (EditText) view.findViewById(R.id.newpasswordInput);
				EditText confirmPasswordInput = (EditText) view.findViewById(R.id.confirmpasswordInput);
				EditText oldPasswordInput = (EditText) view.findViewById(R.id.oldpasswordInput);

				newPasswordInput.setText("");
				confirmPasswordInput.setText("");

				if (oldPasswordView.getVisibility() == View.VISIBLE)
					oldPasswordInput.setText("");
				dialog.dismiss();
			}
		});

		Dialog dialog = dialogBuilder.create();

		// Replace the alert's internal button handler so the dialog is not closed automatically on a button press
		try {

			// Reaches AlertDialog's private mAlert controller and its mHandler by name. If either
			// field is missing, the exception is printed and the default handler, which dismisses
			// on any button, stays in place.
			Field field = dialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);

			Object obj = field.get(dialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);

			field.set(obj, new Settings.DialogButtonHandler(dialog));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return dialog;
	}

	/**
	 * Forwards button messages to the listener carried in msg.obj without dismissing, so each
	 * listener decides when to close. The dialog is held weakly so this handler does not keep it
	 * alive; get() returns null once it is collected.
	 */
	class DialogButtonHandler extends Handler {

		private WeakReference<DialogInterface> dialog;

		public DialogButtonHandler(DialogInterface dialog) {
			this.dialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((DialogInterface.OnClickListener) msg.obj).onClick(this.dialog.get(), msg.what);
				break;
			}
		}
	}

	/**
	 * OK saves the current colorR/G/B. Both the cancel button and back reload the saved colour so
	 * the sample shows it again. The same handler swap as the password dialog means each listener
	 * dismisses explicitly.
	 */
	private Dialog buildTextColorDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(colorSettingsView)
				.setTitle(R.string.settings_text_color)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				SettingUtil.saveTextColor(Settings.this, colorR, colorG, colorB);
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int[] rgb = SettingUtil.readTextColor(Settings.this);
				colorR = rgb[0];
				colorG = rgb[1];
				colorB = rgb[2];
				textSample.setTextColor(Color.rgb(colorR, colorG, colorB));
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				int[] rgb = SettingUtil.readTextColor(Settings.this);
				colorR = rgb[0];
				colorG = rgb[1];
				colorB = rgb[2];
				textSample.setTextColor(Color.rgb(colorR, colorG, colorB));
				dialog.dismiss();
				
			}
		});

		Dialog dialog = dialogBuilder.create();

		try {

			Field field = dialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);

			Object obj = field.get(dialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);

			field.set(obj, new Settings.DialogButtonHandler(dialog));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return dialog;
	}

	/**
	 * Uses the default button handling, so the dialog closes on either button even after a wrong
	 * password.
	 */
	private Dialog buildInputPasswordDialog() {

		final View view = LayoutInflater.from(this).inflate(R.layout.dlg_input_password, null);

		final EditText passwordInput = (EditText) view.findViewById(R.id.passwordInput);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(view).setTitle(R.string.inputpasswordHint)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (!SettingUtil.verifyPassword(Settings.this, passwordInput.getText().toString())) {
					Toast.makeText(Settings.this, R.string.error_password_confirm, Toast.LENGTH_LONG)
							.show();
				} else {
					// setChecked changes the box directly without calling onPreferenceChange, so
					// the veto there is not applied again.
					boolean isChecked = pref_enable_password.isChecked();
					pref_enable_password.setChecked(!isChecked);
				}
				passwordInput.setText("");
			}
		}).setNegativeButton(android.R.string.cancel, null);

		final Dialog dialog = dialogBuilder.create();
		return dialog;
	}

	/**
	 * Callback from AppConnect with the current balance. Example: a balance of 120 gives the
	 * R.string.currentPoints text followed by 120, which is sent to uiHandler; myPoints is written
	 * directly.
	 */
	public void getUpdatePoints(String currencyName, int points) {
		Log.d("FeelingsRecord::Settings", "my points: " + points);

		this.myPoints = points;

		String msg = getString(R.string.currentPoints);
		Message message = uiHandler.obtainMessage(MSG_UPDATE_POINTS, msg + points);
		uiHandler.sendMessage(message);
	}

	/**
	 * Failure only logs; myPoints and the shown balance keep their previous values.
	 */
	public void getUpdatePointsFailed(String error) {
		Log.d("FeelingsRecord::Settings", "Could not getpoints");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK, request codes other than REQUEST_PHOTO and results without
		// a data URI are ignored.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case REQUEST_PHOTO:

				Uri uri = data.getData();
				
				if (uri != null) {
					// The URI is stored first, then the bitmap is refreshed, then the colour
					// dialog's sample is repainted with the new background.
					SettingUtil.saveBackground(this, uri);
					
					Toast.makeText(this, R.string.settings_background_succ, Toast.LENGTH_LONG).show();
					
					SettingUtil.changeBitmap(this);
					
					SettingUtil.setBackground(this, textSample);
				}

				break;
			}
		}
		
		
	}

	/**
	 * Called by the picker for each colour, and the components are kept in memory only. Example:
	 * 0xFF336699 gives colorR 51, colorG 102 and colorB 153, and the sample shows that colour
	 * until OK or cancel.
	 */
	public void colorChanged(int color) {
		colorR = Color.red(color);
		colorG = Color.green(color);
		colorB = Color.blue(color);

		textSample.setTextColor(color);
	}
}
