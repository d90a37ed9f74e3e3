/*
 * Simulates the user and the phone for Robolectric tests of the app. Each test makes one
 * AppTester, whose constructor turns location on and feeds a first network fix; the test then uses
 * the helpers to launch the map activity, click through dialogs, pick menu items and send touches
 * to the map view. Every helper that changes state ends by idling the main looper, so posted
 * callbacks, location listeners and dialog handlers have run before the test asserts. The dialog
 * helpers act on whichever alert was shown last, so a test must handle each dialog before the next
 * one appears.
 */
package dk.prilemex.geotimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/** Drives the app as a user and the phone would: locations, launches, touches, menus and dialogs. */
class AppTester {

	/**
	 * The test location that the tests offset by fractions of a degree to move in or out of
	 * timers; 0.01 degrees of latitude is about 1.1 km.
	 */
	static final double LAT = 55.676, LON = 12.568;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Cast so that shadowOf returns the location manager's shadow, which is used to switch
	 * location on and inject fixes.
	 */
	final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	AppTester() {
		// Turns location on in the shadow before the first fix is injected.
		shadowOf(locationManager).setLocationEnabled(true);
		// Seeds a network fix at the test location with 100 m accuracy, so the app has a fix to
		// hand when it starts.
		simulateLocation(LocationManager.NETWORK_PROVIDER, LAT, LON, 100);
	}

	/** A new fix, five minutes after the last, as often as the service asks for them in energy saving mode. */
	Location simulateLocation(String provider, double lat, double lon, float accuracy) {
		// The clock moves first, so each fix carries a later time than the one before it.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		final Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		// Both timestamps are read after the clock has advanced, so they agree with each other and
		// with the shadowed clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		idle();
		return location;
	}

	/** Starts the MAIN/LAUNCHER activity that the manifest names. */
	@SuppressWarnings("unchecked")
	ActivityController<GeoTimerMapActivity> launch() throws Exception {
		// Resolves the activity from the package's launch intent, so the test enters the app the
		// same way the launcher does.
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<GeoTimerMapActivity> activityClass =
				(Class<GeoTimerMapActivity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume until it is visible.
		final ActivityController<GeoTimerMapActivity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller;
	}

	/** Launches the app, accepts the Terms of Use and closes the welcome. */
	GeoTimerMapActivity launchAccepted() throws Exception {
		final GeoTimerMapActivity activity = launch().get();
		// The first click accepts the Terms and the second closes the welcome; each click acts on
		// the latest alert, so the order matters.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Assumes an alert has already been shown; if none has, getLatestAlertDialog gives null and
	 * the call throws a NullPointerException.
	 */
	static void clickButton(int whichButton) {
		latestAlert().getButton(whichButton).performClick();
		idle();
	}

	static GeoTimerService service(GeoTimerMapActivity activity) throws Exception {
		// Reads the activity's private service field by reflection, so renaming that field makes
		// this throw NoSuchFieldException.
		final Field field = GeoTimerMapActivity.class.getDeclaredField("mGeoTimerService");
		field.setAccessible(true);
		return (GeoTimerService) field.get(activity);
	}

	static MapView mapView(GeoTimerMapActivity activity) {
		return (MapView) activity.findViewById(R.id.mapView);
	}

	static Point pixels(MapView mapView, double lat, double lon) {
		// GeoPoint takes microdegrees, truncated to int (55.676 becomes 55676000), and the
		// resulting pixel depends on the map's current centre and zoom.
		return mapView.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
	}

	/** Selects the options menu item with the given title, as shown in the menu. */
	static boolean selectMenuItem(GeoTimerMapActivity activity, String title) {
		// A fresh menu that onPrepareOptionsMenu fills, so it holds only the items the activity
		// would show right now.
		final RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle())) {
				final boolean handled = activity.onOptionsItemSelected(item);
				idle();
				return handled;
			}
		}
		// Reached when no item title matches exactly.
		throw new AssertionError("No menu item " + title);
	}

	static void touch(MapView mapView, int action, long downTime, long eventTime, int x, int y) {
		// Meta state 0; the event is recycled after dispatch because obtain takes it from a shared
		// pool.
		final MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		mapView.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(MapView mapView, Point point) {
		final long downTime = SystemClock.uptimeMillis();
		touch(mapView, MotionEvent.ACTION_DOWN, downTime, downTime, point.x, point.y);
		// Lifts at the same point 100 ms after the press.
		touch(mapView, MotionEvent.ACTION_UP, downTime, downTime + 100, point.x, point.y);
		idle();
	}

	/** Presses past LONGPRESS_DOWNTIME with a small move, holds for holdMillis and releases. */
	static void longPress(MapView mapView, Point point, long holdMillis) throws InterruptedException {
		final long downTime = SystemClock.uptimeMillis();
		// The move comes 100 ms after LONGPRESS_DOWNTIME and shifts by (2, 1) pixels, small enough
		// to stay a press rather than a drag.
		final long moveTime = downTime + GeoTimerMapActivity.LONGPRESS_DOWNTIME + 100;
		touch(mapView, MotionEvent.ACTION_DOWN, downTime, downTime, point.x, point.y);
		touch(mapView, MotionEvent.ACTION_MOVE, downTime, moveTime, point.x + 2, point.y + 1);
		Thread.sleep(holdMillis);
		// The release time adds holdMillis to the move time, matching the real time slept in
		// between.
		touch(mapView, MotionEvent.ACTION_UP, downTime, moveTime + holdMillis, point.x + 2, point.y + 1);
		idle();
	}

	static void assertTitle(String title) {
		// The title is a CharSequence, so it is compared as a String.
		assertEquals(title, shadowOf(latestAlert()).getTitle().toString());
	}
}
