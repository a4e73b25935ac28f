/*
 * Stand-in for the com.waps ad and points SDK, written for this project.
 */
package com.waps;

/**
 * Receives the answer to AppConnect.getPoints and AppConnect.spendPoints.
 */
public interface UpdatePointsNotifier {

	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
