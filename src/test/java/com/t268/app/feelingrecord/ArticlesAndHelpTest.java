/*
 * Covers the article list and the help screen. The article test reads the three titles loaded from
 * the assets and clicks the second. It then follows the started intent into the detail activity,
 * whose text begins with the title, a blank line and the body. The help test checks the gallery's
 * last item against its drawable and help text, then checks the mail intent of the contact button.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticlesAndHelpTest {

	/** The titles from articles.txt; a title opens its text. */
	@Test
	public void articleTitleOpensText() {
		FeelingArticles articles = Robolectric.buildActivity(FeelingArticles.class).setup().get();
		// The list is filled through the main looper, so the looper is idled before the rows are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) articles.findViewById(R.id.articles);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Small steps on a hard day", ((TextView) list.getChildAt(1)).getText().toString());
		// The click passes position 1 and id 1, which selects the second title's asset.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(articles).getNextStartedActivity();
		assertEquals(FeelingArticleDetail.class.getName(), intent.getComponent().getClassName());
		// The path is relative to the assets folder, and the detail activity reads the text from
		// it.
		assertEquals("articles/small_steps.txt", intent.getStringExtra("path"));
		FeelingArticleDetail detail = Robolectric.buildActivity(FeelingArticleDetail.class, intent).setup().get();
		String text = ((TextView) detail.findViewById(R.id.detailview)).getText().toString();
		assertTrue(text.startsWith("Small steps on a hard day\n\nSome days one star is the honest answer."));
	}

	/** Ten help images with their texts; Contact mails the support address. */
	@Test
	public void helpGalleryAndContact() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Gallery gallery = (Gallery) help.findViewById(R.id.helpgallery);
		assertEquals(10, gallery.getAdapter().getCount());
		// Position 9 is the last of the ten items, built by the adapter as a fresh view rather
		// than taken from the screen.
		View last = gallery.getAdapter().getView(9, null, gallery);
		ImageView img = (ImageView) last.findViewById(R.id.helpimg);
		assertEquals(R.drawable.help_webo, shadowOf(img.getDrawable()).getCreatedFromResId());
		// The text must be entry 9 of the help_texts array, so the images and texts stay paired by
		// index.
		assertEquals(help.getResources().getStringArray(R.array.help_texts)[9],
				((TextView) last.findViewById(R.id.helptext)).getText().toString());
		help.findViewById(R.id.btnContact).performClick();
		Intent mail = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The address comes from the supportmail string, so changing that string changes the mail
		// target.
		assertEquals("mailto:" + help.getString(R.string.supportmail), mail.getDataString());
	}
}
