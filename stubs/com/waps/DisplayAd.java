/*
 * Stand-in for the com.waps ad and points SDK, written for this project.
 */
package com.waps;

/**
 * The ad behind the ad cover. OffersUtil reads its fields by reflection.
 */
public class DisplayAd {

	// Page address of the ad; a placeholder that is never fetched.
	private String k;
	// Package to launch; empty means none.
	private String l = "";
	// Open mode; empty keeps the page in the Offers activity.
	private String m = "";

	DisplayAd(String url) {
		k = url;
	}
}
