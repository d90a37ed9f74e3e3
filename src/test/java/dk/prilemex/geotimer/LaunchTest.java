/*
 * Tests the first launch: the Terms of Use come before the welcome and one free timer is offered;
 * a second launch shows no Terms, and declining the Terms finishes the activity.
 */
package dk.prilemex.geotimer;

import static dk.prilemex.geotimer.AppTester.assertTitle;
import static dk.prilemex.geotimer.AppTester.clickButton;
import static dk.prilemex.geotimer.AppTester.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private final AppTester tester = new AppTester();

	@Test
	public void firstLaunchAsksForTermsThenWelcomesAndAllowsOneTimer() throws Exception {
		final GeoTimerMapActivity activity = tester.launch().get();
		assertTitle("Terms of Use");
		// The service already has a fix while the Terms are shown.
		assertNotNull(AppTester.service(activity).mCurrentLocation);
		assertEquals("(1 REMAINING)",
				((TextView) activity.findViewById(R.id.key_installed_textview)).getText().toString());

		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTitle("Welcome to GeoTimer!");
		clickButton(DialogInterface.BUTTON_POSITIVE);

		final Object lastDialog = latestAlert();
		tester.launch();
		// The same alert object means the second launch created no new dialog.
		assertSame("no Terms on the second launch", lastDialog, latestAlert());
	}

	@Test
	public void declineFinishes() throws Exception {
		final GeoTimerMapActivity activity = tester.launch().get();
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
