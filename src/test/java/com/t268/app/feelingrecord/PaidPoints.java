package com.t268.app.feelingrecord;

import com.waps.AppConnect;

import java.lang.reflect.Field;

/**
 * The only way to pay: the points stand-in answers unpaid, and tests alone set its balance.
 */
public class PaidPoints {

	public static void setBalance(int points) throws Exception {
		Field f = AppConnect.class.getDeclaredField("balance");
		f.setAccessible(true);
		f.setInt(null, points);
	}
}
