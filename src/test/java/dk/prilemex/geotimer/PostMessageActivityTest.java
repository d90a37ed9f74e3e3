/*
 * Follows a timer's share button from its stats dialog to PostMessageActivity and then to the
 * system chooser. It checks the extras handed over, the message built from them, and that the
 * edited text is what gets sent.
 */
package dk.prilemex.geotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostMessageActivityTest {

	@Test
	public void shareButtonComposesMessageAndPostsEditedText() throws Exception {
		final GeoTimerMapActivity activity = new AppTester().launchAccepted();
		final GeoTimer geoTimer = new GeoTimer(AppTester.LAT, AppTester.LON, 100, AppTester.LAT, AppTester.LON);
		geoTimer.mTimerName = "Cabin";
		// Created eight days ago, so a weekly average is passed on but no monthly one.
		geoTimer.mTimeCreated -= 8L * 24 * 3600 * 1000;
		// Only needs to be in the list for the list dialog to show it.
		AppTester.service(activity).mGeoTimers.add(geoTimer);
		AppTester.selectMenuItem(activity, "List all timers");
		// Opens the stats dialog of the first listed timer.
		shadowOf(AppTester.latestAlert()).clickOnItem(0);
		AppTester.idle();

		ShadowDialog.getLatestDialog().findViewById(R.id.social_button).performClick();
		final Intent shareIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PostMessageActivity.class.getName(), shareIntent.getComponent().getClassName());
		assertEquals("Cabin", shareIntent.getStringExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_NAME));
		assertTrue(shareIntent.hasExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_WEEK));
		assertFalse(shareIntent.hasExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_MONTH));

		final PostMessageActivity post = Robolectric.buildActivity(PostMessageActivity.class, shareIntent).setup().get();
		final EditText message = (EditText) post.findViewById(R.id.message_edittext);
		// The message is built from the intent's extras, ending with the weekly average.
		assertEquals("My GeoTimer \"Cabin\" was created "
				+ shareIntent.getStringExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_CREATED)
				+ " and has recorded " + shareIntent.getStringExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_TOTAL)
				+ ", " + shareIntent.getStringExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_DAY) + " per day"
				+ ", " + shareIntent.getStringExtra(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_WEEK) + " per week.",
				message.getText().toString());

		message.setText("Eight days at the cabin!");
		post.findViewById(R.id.post_button).performClick();
		final Intent chooser = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent that carries the edited text.
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Eight days at the cabin!", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
