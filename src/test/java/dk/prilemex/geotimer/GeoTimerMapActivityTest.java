/*
 * Robolectric tests of the map activity, driven through AppTester. Each test launches the app,
 * usually accepting the Terms and the welcome, and then works through the options menu, map
 * touches and timer dialogs. It checks the timers held by the activity's service, what the map
 * draws, the free-version limit and the saved data file. Timers are put straight into the
 * service's list and followed by timerSettingsChanged. Most steps first select "Current location",
 * so the map is centred and zoomed on the test location before any pixel positions are computed.
 */
package dk.prilemex.geotimer;

import static dk.prilemex.geotimer.AppTester.LAT;
import static dk.prilemex.geotimer.AppTester.LON;
import static dk.prilemex.geotimer.AppTester.assertTitle;
import static dk.prilemex.geotimer.AppTester.clickButton;
import static dk.prilemex.geotimer.AppTester.idle;
import static dk.prilemex.geotimer.AppTester.latestAlert;
import static dk.prilemex.geotimer.AppTester.longPress;
import static dk.prilemex.geotimer.AppTester.mapView;
import static dk.prilemex.geotimer.AppTester.pixels;
import static dk.prilemex.geotimer.AppTester.selectMenuItem;
import static dk.prilemex.geotimer.AppTester.service;
import static dk.prilemex.geotimer.AppTester.tap;
import static dk.prilemex.geotimer.AppTester.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoTimerMapActivityTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts with location switched on
	 * and a fresh seeded fix.
	 */
	private final AppTester tester = new AppTester();

	/**
	 * Reads the label that shows how many free timers remain.
	 */
	private static String label(GeoTimerMapActivity activity) {
		return ((TextView) activity.findViewById(R.id.key_installed_textview)).getText().toString();
	}

	private static GeoTimer addTimer(GeoTimerService service, String name, double lat, float radius) {
		// Places the timer at the given latitude and the test longitude, and passes the test
		// location as the last two arguments.
		final GeoTimer geoTimer = new GeoTimer(lat, LON, radius, LAT, LON);
		geoTimer.mTimerName = name;
		service.mGeoTimers.add(geoTimer);
		// Lets the service take the changed list into account, as it would after a change made in
		// the app.
		service.timerSettingsChanged();
		return geoTimer;
	}

	/** Zooms the map in on the current location, then taps the timer's centre. */
	private static Dialog openTimer(GeoTimerMapActivity activity, GeoTimer geoTimer) {
		// Centres and zooms on the current location first, so the timer's centre is on screen
		// before it is tapped.
		selectMenuItem(activity, "Current location");
		tap(mapView(activity), pixels(mapView(activity), geoTimer.mCenterLat, geoTimer.mCenterLon));
		// Returns the latest dialog, whichever one the tap opened.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void longPressCreatesTimerOfPressedSize() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		selectMenuItem(activity, "Current location");
		final MapView mapView = mapView(activity);
		// Presses 40 px to the right of the map's centre.
		final Point pressed = new Point(mapView.getWidth() / 2 + 40, mapView.getHeight() / 2);

		final long before = System.currentTimeMillis();
		longPress(mapView, pressed, 200);
		// The real time the long press took; it is used below to widen the accepted radius.
		final long held = System.currentTimeMillis() - before;

		final GeoTimerService service = service(activity);
		assertEquals(1, service.mGeoTimers.size());
		final GeoTimer geoTimer = service.mGeoTimers.get(0);
		final Point center = pixels(mapView, geoTimer.mCenterLat, geoTimer.mCenterLon);
		// Allows one pixel either way for rounding through microdegrees.
		assertTrue(Math.abs(center.x - pressed.x) <= 1 && Math.abs(center.y - pressed.y) <= 1);
		final int radiusPixels = GeoTimerMapActivity.metersToPix(geoTimer.mRadius, mapView, geoTimer.mCenterLat, true);
		// The upper bound grows by one pixel per 20 ms held; for example, a 220 ms hold accepts a
		// radius of up to 32 px.
		assertTrue("radius " + radiusPixels, radiusPixels >= 19 && radiusPixels <= 21 + held / 20);
		// Creating the single free timer leaves none remaining.
		assertEquals("(0 REMAINING)", label(activity));
		assertTrue(new File(activity.getFilesDir(), "geoTimerData").exists());
	}

	@Test
	public void freeLimitOffersMarketUnlessKeyInstalled() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final View banner = activity.findViewById(R.id.banner_adview);
		assertEquals(View.VISIBLE, banner.getVisibility());
		selectMenuItem(activity, "Current location");
		final MapView mapView = mapView(activity);
		final GeoTimerService service = service(activity);
		// Uses up the single free timer, so the next long press meets the limit.
		addTimer(service, "Home", LAT, 50);

		longPress(mapView, new Point(30, 30), 60);
		assertTitle("No timers remaining");
		assertEquals(1, service.mGeoTimers.size());
		// The positive button leads to the market page of the key package.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		final Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=" + GeoTimerMapActivity.GEOTIMER_KEY_PACKAGE_NAME), market.getData());
		longPress(mapView, new Point(30, 30), 60);
		// The negative button only closes the dialog; the count below shows no timer was added.
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(latestAlert().isShowing());
		assertEquals(1, service.mGeoTimers.size());

		final PackageInfo key = new PackageInfo();
		key.packageName = GeoTimerMapActivity.GEOTIMER_KEY_PACKAGE_NAME;
		// Once the key package is installed, a new launch shows no limit label and no banner.
		shadowOf(activity.getPackageManager()).installPackage(key);
		// Launched without clicking through dialogs: on a second launch no Terms are shown.
		final GeoTimerMapActivity keyed = tester.launch().get();
		assertEquals("", label(keyed));
		assertEquals(View.GONE, keyed.findViewById(R.id.banner_adview).getVisibility());
		selectMenuItem(keyed, "Current location");
		longPress(mapView(keyed), new Point(30, 30), 60);
		// Two, because the timer added before carries over to the new activity and another is
		// allowed now.
		assertEquals(2, service(keyed).mGeoTimers.size());
	}

	@Test
	public void tappedTimerOpensItsStatsAndCloseStoresSettings() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final GeoTimerService service = service(activity);
		// A 100 m timer centred 0.001 degrees (about 111 m) north of the current location.
		final GeoTimer geoTimer = addTimer(service, "Office", LAT + 0.001, 100);
		final MapView mapView = mapView(activity);

		final Dialog dialog = openTimer(activity, geoTimer);
		assertEquals("Timer Stats & Settings", shadowOf(dialog).getTitle().toString());
		final Point center = pixels(mapView, geoTimer.mCenterLat, geoTimer.mCenterLon);
		// Tapping the timer has centred the map on it.
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), center);
		final EditText name = (EditText) dialog.findViewById(R.id.timer_name_edittext);
		assertEquals("Office", name.getText().toString());
		// A new timer has recorded nothing yet, so its total is 00:00 and its averages show n/a.
		assertEquals("00:00", ((TextView) dialog.findViewById(R.id.timer_total_textview)).getText().toString());
		assertEquals("n/a", ((TextView) dialog.findViewById(R.id.timer_avg_per_day_textview)).getText().toString());
		assertEquals("n/a", ((TextView) dialog.findViewById(R.id.timer_avg_per_month_textview)).getText().toString());
		final RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("the menu is empty while a timer dialog is open", 0, menu.size());

		// These edits take effect only when Close is pressed, as the asserts after the click show.
		name.setText("Work");
		((CheckBox) dialog.findViewById(R.id.timer_enabled_checkbox)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.use_gps_checkbox)).setChecked(true);
		dialog.findViewById(R.id.close_button).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("Work", geoTimer.mTimerName);
		assertFalse(geoTimer.getEnabled());
		assertTrue(geoTimer.mUseFineLocationWhenNeeded);
		// Disabling the only timer takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void resetAndDeleteAskFirst() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final GeoTimerService service = service(activity);
		// Centred on the current location, so the timer counts from the start.
		final GeoTimer geoTimer = addTimer(service, "Gym", LAT, 100);
		// Gives the timer at least 20 ms to record before it is reset.
		Thread.sleep(20);

		openTimer(activity, geoTimer).findViewById(R.id.reset_button).performClick();
		idle();
		assertTitle("Confirm reset");
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps the recorded time.
		assertTrue(geoTimer.getTime() >= 20);
		openTimer(activity, geoTimer).findViewById(R.id.reset_button).performClick();
		idle();
		// Taken before the confirm, so after the reset the timer may hold no more than the time
		// since this moment.
		final long resetTime = System.currentTimeMillis();
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(geoTimer.getTime() <= System.currentTimeMillis() - resetTime);

		openTimer(activity, geoTimer).findViewById(R.id.delete_button).performClick();
		idle();
		assertTitle("Confirm deletion");
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, service.mGeoTimers.size());
		openTimer(activity, geoTimer).findViewById(R.id.delete_button).performClick();
		idle();
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(service.mGeoTimers.isEmpty());
		// Deleting the timer frees its slot again.
		assertEquals("(1 REMAINING)", label(activity));
	}

	@Test
	public void overlappingTimersAndTheListLetUserChoose() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final GeoTimerService service = service(activity);
		// The item is handled even with no timers; the latest alert is then still the closed
		// welcome, which shows that no list was opened.
		assertTrue(selectMenuItem(activity, "List all timers"));
		assertFalse("no list without timers", latestAlert().isShowing());

		// Both 2000 m timers are about 111 m apart, so a tap at the test location lies inside both
		// and a choice is needed.
		addTimer(service, "A", LAT, 2000);
		addTimer(service, "B", LAT + 0.001, 2000);
		selectMenuItem(activity, "Current location");
		tap(mapView(activity), pixels(mapView(activity), LAT, LON));
		assertTitle("Choose timer");
		final CharSequence[] items = shadowOf(latestAlert()).getItems();
		assertEquals(2, items.length);
		// Items list the timers in their order, each as the name followed by " (".
		assertTrue(items[1].toString().startsWith("B ("));
		shadowOf(latestAlert()).clickOnItem(1);
		idle();
		// Choosing item 1 opens the dialog of timer B.
		assertEquals("B", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.timer_name_edittext)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
		idle();

		selectMenuItem(activity, "List all timers");
		assertTitle("Choose timer");
		assertEquals(2, shadowOf(latestAlert()).getItems().length);
	}

	@Test
	public void menuMovesToLocationSwitchesAllTimersAndShowsAbout() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final GeoTimerService service = service(activity);
		final MapView mapView = mapView(activity);
		addTimer(service, "A", LAT, 50);
		addTimer(service, "B", LAT + 0.01, 50);

		selectMenuItem(activity, "Current location");
		// The test location is at the centre, zoomed in enough that 150 m spans more than 20 px.
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), pixels(mapView, LAT, LON));
		assertTrue(GeoTimerMapActivity.metersToPix(150, mapView, LAT, true) > 20);

		selectMenuItem(activity, "Disable all timers");
		for (GeoTimer geoTimer : service.mGeoTimers) assertFalse(geoTimer.getEnabled());
		// Foreground follows the timers: it stops with all of them disabled and resumes with a
		// notification once they are enabled.
		assertTrue(shadowOf(service).isForegroundStopped());
		selectMenuItem(activity, "Enable all timers");
		for (GeoTimer geoTimer : service.mGeoTimers) assertTrue(geoTimer.getEnabled());
		assertFalse(shadowOf(service).isForegroundStopped());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// About shows the welcome dialog again.
		selectMenuItem(activity, "About");
		assertTitle("Welcome to GeoTimer!");
		assertTrue(latestAlert().isShowing());
	}

	@Test
	public void newLocationRedrawsTheMap() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final MapView mapView = mapView(activity);
		// Cleared first, so the invalidation must come from the new fix.
		shadowOf(mapView).clearWasInvalidated();
		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT + 0.01, LON, 100);
		assertTrue(shadowOf(mapView).wasInvalidated());
	}

	/** Records what is drawn on it. */
	private static class RecordingCanvas extends Canvas {
		/**
		 * Each entry holds the resource the bitmap was made from and a copy of its target
		 * rectangle, so later changes to the caller's Rect do not alter the record.
		 */
		final List<Object[]> bitmaps = new ArrayList<Object[]>();
		final List<String> texts = new ArrayList<String>();
		final List<float[]> circles = new ArrayList<float[]>();

		RecordingCanvas() {
			// Backed by a 320x480 bitmap; the three overrides below only record and do not draw.
			super(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			bitmaps.add(new Object[] { shadowOf(bitmap).getCreatedFromResId(), new Rect(dst) });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles.add(new float[] { cx, cy, radius });
		}
	}

	@Test
	public void mapDrawsTimersPressAndLocation() throws Exception {
		final GeoTimerMapActivity activity = tester.launchAccepted();
		final GeoTimerService service = service(activity);
		final MapView mapView = mapView(activity);
		selectMenuItem(activity, "Current location");
		addTimer(service, "A", LAT, 50);
		// B is disabled so that both bitmap variants get drawn.
		addTimer(service, "B", LAT + 0.002, 50).setEnabled(false);

		final RecordingCanvas canvas = new RecordingCanvas();
		mapView.draw(canvas);
		// The enabled timer uses the coloured logo and the disabled one the black and white logo,
		// in list order.
		assertEquals(2, canvas.bitmaps.size());
		assertEquals(R.drawable.logo, canvas.bitmaps.get(0)[0]);
		assertEquals(R.drawable.logo_black_white, canvas.bitmaps.get(1)[0]);
		final Point center = pixels(mapView, LAT, LON);
		final int radius = GeoTimerMapActivity.metersToPix(50, mapView, LAT, true);
		// The logo fills the square around the 50 m circle of timer A.
		assertEquals(new Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius),
				canvas.bitmaps.get(0)[1]);
		assertEquals(2, canvas.texts.size());
		assertEquals("00:00", canvas.texts.get(1));
		// Circles come from both timers and the location; the second has a radius of 100 m, the
		// accuracy AppTester gives its fixes.
		assertEquals(3, canvas.circles.size());
		assertEquals(center.x, canvas.circles.get(0)[0], 0);
		assertEquals(GeoTimerMapActivity.metersToPix(100, mapView, LAT, true), canvas.circles.get(1)[2], 0);

		final long downTime = SystemClock.uptimeMillis();
		touch(mapView, MotionEvent.ACTION_DOWN, downTime, downTime, 40, 40);
		// The move comes 1000 ms after the press, past the long-press delay, and the finger is not
		// lifted yet.
		touch(mapView, MotionEvent.ACTION_MOVE, downTime, downTime + 1000, 41, 40);
		Thread.sleep(150);
		final RecordingCanvas pressCanvas = new RecordingCanvas();
		mapView.draw(pressCanvas);
		// While the press is held, a third bitmap shows the timer being pressed out around the
		// touch point.
		assertEquals("the timer being pressed out", 3, pressCanvas.bitmaps.size());
		assertEquals(40, ((Rect) pressCanvas.bitmaps.get(2)[1]).centerX());
		// Cancelling ends the press without a release.
		touch(mapView, MotionEvent.ACTION_CANCEL, downTime, downTime + 1200, 41, 40);
	}

	@Test
	public void zoomButtonsZoomAndTurningKeepsClickedTimer() throws Exception {
		// The controller is kept so the activity can be recreated later.
		final ActivityController<GeoTimerMapActivity> controller = tester.launch();
		clickButton(DialogInterface.BUTTON_POSITIVE);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		final GeoTimerMapActivity activity = controller.get();
		final MapView mapView = mapView(activity);
		final ViewGroup zoomControls = (ViewGroup) activity.findViewById(R.id.zoomcontrols);
		final float meters = mapView.getProjection().metersToEquatorPixels(1000);
		// Child 1 zooms in one level, doubling pixels per metre, and child 0 zooms back out.
		zoomControls.getChildAt(1).performClick();
		assertEquals(2 * meters, mapView.getProjection().metersToEquatorPixels(1000), 1E-3);
		zoomControls.getChildAt(0).performClick();
		assertEquals(meters, mapView.getProjection().metersToEquatorPixels(1000), 1E-3);

		final GeoTimer geoTimer = addTimer(service(activity), "Cabin", LAT, 100);
		openTimer(activity, geoTimer);
		// Recreating the activity, as after turning the phone, must reopen the stats of the timer
		// that was clicked.
		controller.recreate();
		idle();
		final EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.timer_name_edittext);
		assertEquals("Cabin", name.getText().toString());
	}
}
