/*
 * Stand-in for the com.waps ad and points SDK, written for this project.
 */
package com.waps;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Shared ad and points connection. The points account is unpaid: the balance starts at 0 and
 * nothing in the app can raise it.
 */
public class AppConnect {

	private static final String TAG = "AppConnect";
	private static AppConnect sInstance;
	// Points balance. There is no way to change it except spending.
	private static int balance = 0;

	// Fields read by OffersUtil through reflection.
	private String aa;
	private String L;
	private String Z;
	private String z;
	private String M;
	private String N;
	private DisplayAd K;

	private boolean pushAudio = true;

	private AppConnect(Context context) {
		String packageName = context.getPackageName();
		String userId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (userId == null) {
			userId = "";
		}
		aa = "app_id=" + packageName;
		N = "app_id=" + packageName;
		L = userId;
		z = userId;
		Z = packageName;
		M = packageName;
		K = new DisplayAd("http://ads.example.com/ad");
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppConnect(context);
		}
		return sInstance;
	}

	public static AppConnect getInstanceNoConnect(Context context) {
		return getInstance(context);
	}

	public void setPushAudio(boolean push) {
		pushAudio = push;
	}

	/**
	 * Drops the shared instance; the next getInstance makes a new one.
	 */
	@Override
	public void finalize() {
		synchronized (AppConnect.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		int points;
		synchronized (AppConnect.class) {
			points = balance;
		}
		notifier.getUpdatePoints("points", points);
	}

	/**
	 * Fails when the amount is negative or more than the balance; otherwise reports the new
	 * balance.
	 */
	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		boolean spent = false;
		int points;
		synchronized (AppConnect.class) {
			if (amount >= 0 && amount <= balance) {
				balance -= amount;
				spent = true;
			}
			points = balance;
		}
		if (spent) {
			notifier.getUpdatePoints("points", points);
		} else {
			notifier.getUpdatePointsFailed("not enough points");
		}
	}

	public void package_receiver(String packageName, int type) {
		Log.d(TAG, "package_receiver " + packageName + " " + type);
	}
}
