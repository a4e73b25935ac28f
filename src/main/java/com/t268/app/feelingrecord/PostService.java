package com.t268.app.feelingrecord;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.sina.SinaWeiboUtil;
import com.t268.app.feelingrecord.util.SettingUtil;

public class PostService extends Service {
	public static final String KEY_DATA = "key_data";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, final int startId) {
		// The intent can be null when the system restarts the service, and then nothing is posted.
		if (intent != null) {
			final String data = intent.getStringExtra(KEY_DATA);
			if (haveInternet()) {
				// Posting runs on its own thread, off the main thread, and the service stops when
				// it is done. With no connection the message is dropped, not queued.
				new Thread() {
					public void run() {
						postToExternal(data);
						stopSelf(startId);
					}
				}.start();
				return;
			}
		}
		stopSelf(startId);
	}
	
	private void postToExternal(String data) {
		Cursor c  = SettingUtil.queryAccount(this, true);
		// A fresh cursor starts before the first row, so this first moveToNext lands on row one.
		if (c != null && c.moveToNext()) {
			int idxType = c.getColumnIndex("type");
			int idxName = c.getColumnIndex("username");
			int idxPass = c.getColumnIndex("userpassword");
			
			do {
				int type = c.getInt(idxType);
				String name = c.getString(idxName);
				String pass = c.getString(idxPass);
				
				switch (type) {
				// Only Sina Weibo accounts are posted to; other types are skipped.
				case FeelingDatabaseHelper.ACCOUNT_TYPE_SINAWEIBO:
					// 新浪微博
					SinaWeiboUtil.postStatus(this, name, pass, data);
					break;
				default:
					break;
				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
	}
	
	private boolean haveInternet(){  
        NetworkInfo info=((ConnectivityManager)getSystemService(  
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();  
        return info != null && info.isConnected();
    }  
}
