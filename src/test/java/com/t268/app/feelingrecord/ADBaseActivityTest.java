/*
 * Checks the ad bar and the offer links on the article detail screen. One helper takes the next
 * started activity, checks that it goes to Offers with the web view tag, and returns it so each
 * step can check its own extras. The test walks four entry points in turn: the offers button, the
 * options menu item at Menu.FIRST + 1000, the ad cover and OffersUtil.showMore. Each step reads
 * its intent right after the click, so every check sees the start that click caused.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.t268.app.external.Offers;
import com.t268.app.external.OffersUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ADBaseActivityTest {

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each call sees the next
	 * start, and a step that starts nothing gives null and a NullPointerException here.
	 */
	private static Intent offers(FeelingArticleDetail a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Offers.class.getName(), i.getComponent().getClassName());
		assertEquals("OffersWebView", i.getStringExtra("offers_webview_tag"));
		return i;
	}

	@Test
	public void adBarOffersMenuAdCoverAndShowMore() {
		FeelingArticleDetail a = Robolectric.buildActivity(FeelingArticleDetail.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ads).getVisibility());
		LinearLayout bar = a.findViewById(R.id.AdLinearLayout);
		assertEquals("Ad", ((TextView) bar.getChildAt(0)).getText().toString());

		a.findViewById(R.id.offers).performClick();
		Intent i = offers(a);
		assertEquals("http://app.wapx.cn/action/account/offerlist?", i.getStringExtra("Offers_URL"));
		// Only the start of the parameters is compared, since more parameters follow it.
		assertTrue(i.getStringExtra("URL_PARAMS").startsWith("app_id=com.t268.app.feelingrecord&channel=t268"));
		assertEquals("com.t268.app.feelingrecord", i.getStringExtra("CLIENT_PACKAGE"));

		Menu menu = new RoboMenu(a);
		// The menu must be filled first, or findItem would not find the offers item by its id.
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1000));
		assertEquals("http://app.wapx.cn/action/account/offerlist?", offers(a).getStringExtra("Offers_URL"));

		a.findViewById(R.id.adcover).performClick();
		assertEquals("http://ads.example.com/ad", offers(a).getStringExtra("URL"));

		OffersUtil.showMore(a, "");
		i = offers(a);
		// showMore uses the own-list address and only the app id as parameters, unlike the offers
		// button and the menu item.
		assertEquals("http://app.wapx.cn/action/account/ownslist?", i.getStringExtra("Offers_URL"));
		assertEquals("app_id=com.t268.app.feelingrecord", i.getStringExtra("URL_PARAMS"));
	}
}
