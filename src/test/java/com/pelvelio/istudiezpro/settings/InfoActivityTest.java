/*
 * Opens InfoActivity, checks that the version label contains the app's version string, then taps
 * each support row in turn. The bug, translation and friend rows each start a chooser, and chosen
 * returns the intent it wraps. The website row starts a plain VIEW intent for the product page.
 */
package com.pelvelio.istudiezpro.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The support screen on a phone: version, mails to support or a friend, the product pages. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	/** The intent the chooser started by the last tap offers. */
	static Intent chosen(InfoActivity activity) {
		// Each call pops the next recorded start, so the intents are read in the order the taps
		// made them.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void supportRowsMailAndOpenThePages() {
		InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
		// Runs posted work so the view contents are set before they are read.
		ShadowLooper.idleMainLooper();
		assertTrue(((TextView) activity.findViewById(R.id.label_version)).getText().toString().contains(App.getVersionString()));

		activity.findViewById(R.id.container_bug).performClick();
		Intent bug = chosen(activity);
		assertArrayEquals(new String[] { App.getSupportEmail() }, bug.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(bug.getStringExtra(Intent.EXTRA_SUBJECT).contains(App.getVersionString()));

		activity.findViewById(R.id.container_translate).performClick();
		// The translation request text names the current language.
		assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).contains(App.getLanguageName()));

		activity.findViewById(R.id.container_friend).performClick();
		// The friend mail carries no fixed recipient.
		assertNull(chosen(activity).getStringArrayExtra(Intent.EXTRA_EMAIL));

		activity.findViewById(R.id.container_website).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(App.getProductPage(), web.getDataString());
	}
}
