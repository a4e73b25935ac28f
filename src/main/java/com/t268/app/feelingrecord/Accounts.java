/*
 * Preference screen with three entries: add an account, enable or disable accounts, and remove
 * accounts. The list dialogs query accounts through SettingUtil and keep row i's database id in
 * accountIdList at index i, so a checked position maps back to an id. Positive-button clicks do
 * not write directly; they post messages to uiHandler, which updates or deletes rows through
 * FeelingProvider.ACCOUNT_URI. The add dialog's internal button handler is swapped by reflection
 * for DialogButtonHandler, so its listeners must dismiss the dialog themselves.
 */
package com.t268.app.feelingrecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.sina.SinaWeiboUtil;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Accounts extends PreferenceActivity implements Preference.OnPreferenceClickListener{
	
	/**
	 * Message codes and dialog ids share numbers but never meet: one set goes to uiHandler, the
	 * other to showDialog.
	 */
	private static final int MSG_UPDATE_ACCOUNT_STATUS = 1000 ; 
	private static final int MSG_REMOVE_ACCOUNT = 1001 ;
	private static final int DLG_ADD_ACCOUNT = 1000 ; 
	private static final int DLG_LIST_ACCOUNT = 1001 ; 
	
	private static final String KEY_ADD_ACCOUNT = "addAccount";
	private static final String KEY_ACCOUNTS = "accounts";
	private static final String KEY_REMOVE_ACCOUNTS = "removeaccounts";
	
	private String[] accountTypeNames;
	/**
	 * Parallel to the rows of the dialog last built: index i holds the _id of row i. Both list
	 * dialogs clear and refill it, so only the most recently opened dialog's positions are valid.
	 */
	private List<Integer> accountIdList ; 
	
	private Preference pref_add_account ;
	private Preference pref_account_list ;
	private Preference pref_remove_account ;
	
	/**
	 * Row labels and check states for the enable dialog; they are null when the query returns no
	 * rows.
	 */
	private String[] entries = null ;
	private boolean[] enableds = null ;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.accounts);
        accountTypeNames = getResources().getStringArray(R.array.accountTypes);
        setupPrefs();
		// Created after setupPrefs, which is fine because it is first used only when a preference
		// is clicked.
		accountIdList = new ArrayList<Integer>();
	}

	/**
	 * Each key must exist in R.xml.accounts, or findPreference returns null and the next line
	 * throws.
	 */
	private void setupPrefs() {
		addPreferencesFromResource(R.xml.accounts);
		pref_add_account = findPreference(KEY_ADD_ACCOUNT);
		pref_add_account.setOnPreferenceClickListener(this);			
		pref_account_list = findPreference(KEY_ACCOUNTS);
		pref_account_list.setOnPreferenceClickListener(this);						
		pref_remove_account = findPreference(KEY_REMOVE_ACCOUNTS);
		pref_remove_account.setOnPreferenceClickListener(this);
	}
		
	public boolean onPreferenceClick(Preference preference) {
		
		if(preference == pref_add_account){
			showDialog(DLG_ADD_ACCOUNT);
		}else if(preference == pref_account_list){
			showListAccountDialog();
		}else if(preference == pref_remove_account){
			showListAccountToRemoveDialog();
		}
		
		return true;
	}
	
	/**
	 * Only DLG_ADD_ACCOUNT is built here. Because it goes through showDialog, the activity reuses
	 * the same dialog instance on later opens.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_ADD_ACCOUNT:
			dialog = buildAddAccountDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private Dialog buildAddAccountDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.dlg_add_account, null);
		// The name and password rows are hidden, yet the inputs are still looked up so cancel can
		// clear them.
		v.findViewById(R.id.nameRow).setVisibility(View.GONE);
		v.findViewById(R.id.passwordRow).setVisibility(View.GONE);
		
		final Spinner accountTypeView = (Spinner) v
				.findViewById(R.id.accountTypeInput);
		final EditText accountNameInput = (EditText) v
				.findViewById(R.id.accountNameInput);
		final EditText accountPasswordInput = (EditText) v
				.findViewById(R.id.accountPasswordInput);
				
		Dialog addAccountDialog = new AlertDialog.Builder(this).setView(v)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int selectedAccountType = accountTypeView.getSelectedItemPosition();
					// Spinner position 0 runs SinaWeiboUtil.addSinaWeiboAccount, and position 1
					// stores an account of type ACCOUNT_TYPE_QQWEIBO with fixed name and password.
					// Any other position adds nothing but still dismisses.
					switch (selectedAccountType) {
					case 0:
						SinaWeiboUtil.addSinaWeiboAccount(Accounts.this);
						break;
					case 1:
						SettingUtil.addAccount(Accounts.this, "qq", "qq", FeelingDatabaseHelper.ACCOUNT_TYPE_QQWEIBO);
						break;

					
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					accountNameInput.setText("");
					accountPasswordInput.setText("");
					dialog.dismiss();
				}
			}).create();
		
		// 替换对话框按钮的处理器
		try {
			// mAlert and its mHandler are private fields of the platform AlertDialog. If either is
			// absent, the catch leaves the stock handler in place and the dialog behaves normally.
			Field field = addAccountDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(addAccountDialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, new DialogButtonHandler(addAccountDialog));			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return addAccountDialog ; 
	}
	
	/**
	 * The dialog is rebuilt from a fresh query on each click, so it always shows the current
	 * enabled flags.
	 */
	private void showListAccountDialog() {
		
		accountIdList.clear();
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                R.string.accountslist).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) {
                        ListView lv = ((AlertDialog)dialog).getListView();
                        // Every listed account gets an update message, changed or not, with
                        // enabled set to 1 or 0 from the ListView's checked positions rather than
                        // from enableds.
                        for(int i = 0; i < accountIdList.size(); i++){
					    	ContentValues values = new ContentValues();
					    	if(lv.getCheckedItemPositions().get(i)){
					    		values.put("enabled", 1);
					    	}else{
					    		values.put("enabled", 0);
					    	}
					    	Message msg = uiHandler.obtainMessage(MSG_UPDATE_ACCOUNT_STATUS, values);
							msg.arg1 = accountIdList.get(i);
							uiHandler.sendMessage(msg);
                        }   
                    }})
                .setNegativeButton(android.R.string.cancel, null);
        // Each row's type is used as an index into accountTypeNames. Example: type 1 with username
        // "bob" becomes accountTypeNames[1] + ": bob". A type outside the array's range would
        // throw.
        Cursor cursor = SettingUtil.queryAccount(this, false);
		entries = null;
		enableds = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int size = cursor.getCount();
				entries = new String[size];
				enableds = new boolean[size];
				int idIdx = cursor.getColumnIndex("_id");
				int idxType = cursor.getColumnIndex("type");
				int idxName = cursor.getColumnIndex("username");
				int idxEnabled = cursor.getColumnIndex("enabled");
				
				int i = 0;
				do {
					int type = cursor.getInt(idxType);
					String name = cursor.getString(idxName);
					int id = cursor.getInt(idIdx);
					int enabled = cursor.getInt(idxEnabled);
					
					entries[i] = accountTypeNames[type] + ": " + name; 
					accountIdList.add(id);
					enableds[i] = enabled == 1;
					i++;
				} while (cursor.moveToNext());

			}
			cursor.close();
			cursor.deactivate();
		}

        // With no rows, the dialog shows the noaccount message and OK has nothing to iterate,
        // because accountIdList is empty.
        if(entries != null && entries.length > 0){
            
			builder.setMultiChoiceItems(entries, enableds, new DialogInterface.OnMultiChoiceClickListener() { 
				
				public void onClick(DialogInterface dialog, int which, boolean isChecked) { 
					// Keeps enableds in step with the checkboxes; the OK handler itself reads the
					// ListView.
					enableds[which] = isChecked;
				} 
			});		
		}else{
			builder.setMessage(R.string.noaccount);
		}
		
		AlertDialog dialog = builder.create(); 
        dialog.show(); 
	}
	
	/**
	 * Every row starts unchecked. On OK, only checked rows get a MSG_REMOVE_ACCOUNT carrying that
	 * row's id, so pressing OK with nothing checked deletes nothing.
	 */
	private void showListAccountToRemoveDialog() {		
		accountIdList.clear();
		boolean[] enableds = null ;		
		String[] entries = null ;
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                R.string.removeaccounts).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) {
                        ListView lv = ((AlertDialog)dialog).getListView();
                        for(int i = 0; i < accountIdList.size(); i++){
                        	if(lv.getCheckedItemPositions().get(i)){
						    	Message msg = uiHandler.obtainMessage(MSG_REMOVE_ACCOUNT);
								msg.arg1 = accountIdList.get(i);
								uiHandler.sendMessage(msg);
                        	}
                        }   
                    }})
                .setNegativeButton(android.R.string.cancel, null);
        Cursor cursor = SettingUtil.queryAccount(this, false);
		entries = null;
		enableds = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int size = cursor.getCount();
				entries = new String[size];
				enableds = new boolean[size];
				int idIdx = cursor.getColumnIndex("_id");
				int idxType = cursor.getColumnIndex("type");
				int idxName = cursor.getColumnIndex("username");
				
				int i = 0;
				do {
					int type = cursor.getInt(idxType);
					String name = cursor.getString(idxName);
					int id = cursor.getInt(idIdx);
					
					entries[i] = accountTypeNames[type] + ": " + name; 
					accountIdList.add(id);
					enableds[i] = false;
					i++;
				} while (cursor.moveToNext());

			}
			cursor.close();
			cursor.deactivate();
		}

        if(entries != null && entries.length > 0){
            
			builder.setMultiChoiceItems(entries, enableds, null);		
		}else{
			builder.setMessage(R.string.noaccount);
		}
		
		AlertDialog dialog = builder.create(); 
        dialog.show(); 
	}
	
	/**
	 * Replaces the add dialog's internal button handler. It forwards only the three button codes
	 * to the listener carried in msg.obj and ignores any other message, so dismissal is left to
	 * the listeners, which call dismiss themselves. The weak reference keeps the handler from
	 * holding the dialog alive, and get() returns null once the dialog has been collected.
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
				((DialogInterface.OnClickListener) msg.obj).onClick(dialog.get(), msg.what);
				break;
			}
		}
	}

	/**
	 * Runs database writes as posted messages, after the dialog click has returned. arg1 is the
	 * account id appended to ACCOUNT_URI; for example, id 7 targets ACCOUNT_URI/7. obj carries the
	 * ContentValues used for updates.
	 */
	Handler uiHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case MSG_UPDATE_ACCOUNT_STATUS:
				Uri uri = ContentUris.withAppendedId(FeelingProvider.ACCOUNT_URI, msg.arg1);
				getContentResolver().update(uri, (ContentValues)msg.obj, null, null);
				break ;
			case MSG_REMOVE_ACCOUNT:
				uri = ContentUris.withAppendedId(FeelingProvider.ACCOUNT_URI, msg.arg1);
				getContentResolver().delete(uri, null, null);
				break ;
			}
			
		}
		
	};
}
