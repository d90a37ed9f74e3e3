/*
 * Robolectric tests of the location-tracking service, started directly rather than through the
 * map. They check that a timer counts only while the latest fix lies within its radius and the
 * timer is enabled, and which providers the service asks for and how often. They also check when
 * it is in the foreground or stops itself, how timers are saved and loaded again, and how the boot
 * receiver starts it. Timers are added to the service's list followed by timerSettingsChanged, and
 * locations come from AppTester, each five simulated minutes after the previous one.
 */
package dk.prilemex.geotimer;

import static dk.prilemex.geotimer.AppTester.LAT;
import static dk.prilemex.geotimer.AppTester.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GeoTimerServiceTest {

	private final AppTester tester = new AppTester();

	/** Starts the service as the map does. */
	private ServiceController<GeoTimerService> startService(Intent intent) {
		// Creates the service, then delivers one start command with flags 0 and start id 1.
		return Robolectric.buildService(GeoTimerService.class, intent).create().startCommand(0, 1);
	}

	private GeoTimerService startService() {
		return startService(new Intent(tester.app, GeoTimerService.class)).get();
	}

	private static GeoTimer addTimer(GeoTimerService service, float radius, boolean useGps) {
		// Centred on the test location, with the service's current fix as the last two arguments.
		final GeoTimer geoTimer = new GeoTimer(LAT, LON, radius, service.mCurrentLocation.getLatitude(),
				service.mCurrentLocation.getLongitude());
		geoTimer.mUseFineLocationWhenNeeded = useGps;
		service.mGeoTimers.add(geoTimer);
		service.timerSettingsChanged();
		return geoTimer;
	}

	private long coarseInterval() {
		// Interval of the first network location request.
		return shadowOf(tester.locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis();
	}

	private boolean listensToGps() {
		return !shadowOf(tester.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
	}

	@Test
	public void timerCountsOnlyWhileInsideAndEnabled() throws Exception {
		final GeoTimerService service = startService();
		final GeoTimer geoTimer = addTimer(service, 100, false);
		// The seeded fix lies at the timer's centre, so it counts from the start.
		Thread.sleep(30);

		// 0.01 degrees (about 1.1 km) north, outside the 100 m radius, so counting stops.
		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT + 0.01, LON, 100);
		final long recorded = geoTimer.getTime();
		assertTrue(recorded >= 30);
		Thread.sleep(30);
		assertEquals("outside the radius", recorded, geoTimer.getTime());

		// 0.0005 degrees of longitude is about 31 m at this latitude, well inside the radius.
		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT, LON + 0.0005, 100);
		Thread.sleep(30);
		assertTrue("inside again", geoTimer.getTime() >= recorded + 30);

		geoTimer.setEnabled(false);
		service.timerSettingsChanged();
		final long disabled = geoTimer.getTime();
		Thread.sleep(30);
		assertEquals("disabled", disabled, geoTimer.getTime());
		geoTimer.setEnabled(true);
		// Once enabled again the timer resumes counting, even without another
		// timerSettingsChanged.
		Thread.sleep(30);
		assertTrue("enabled again", geoTimer.getTime() >= disabled + 30);
	}

	@Test
	public void listensCoarselyAndMoreOftenWhileTheMapIsBound() throws Exception {
		final GeoTimerService service = startService();
		// Five minutes unbound; binding shortens the interval to 30 s and unbinding restores it.
		assertEquals(5 * 60 * 1000, coarseInterval());
		service.onBindFix();
		assertEquals(30 * 1000, coarseInterval());
		final GeoTimer geoTimer = addTimer(service, 100, false);
		// Cleared so that the first broadcast below comes from the new fix.
		shadowOf(tester.app).clearBroadcastIntents();

		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT + 0.01, LON, 100);
		assertFalse(geoTimer.mPhoneWithinTimerRadius);
		assertEquals(LAT + 0.01, service.mCurrentLocation.getLatitude(), 0);
		assertEquals(GeoTimerService.BROADCAST_ACTION, shadowOf(tester.app).getBroadcastIntents().get(0).getAction());

		service.onUnbindFix();
		assertEquals(5 * 60 * 1000, coarseInterval());
	}

	@Test
	public void listensToGpsWhileLocationCircleCrossesAGpsTimer() throws Exception {
		final GeoTimerService service = startService();
		final GeoTimer geoTimer = addTimer(service, 150, true);
		// With 100 m accuracy at the centre, the location circle stays inside the 150 m radius, so
		// no GPS is needed.
		assertFalse("the location circle lies inside the timer", listensToGps());

		// 0.0015 degrees is about 167 m north; the 100 m circle then spans 67 to 267 m from the
		// centre and crosses the 150 m edge.
		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT + 0.0015, LON, 100);
		assertTrue(listensToGps());
		// A GPS fix about 56 m from the centre with 5 m accuracy.
		tester.simulateLocation(LocationManager.GPS_PROVIDER, LAT + 0.0005, LON, 5);
		assertTrue("fine locations update the timers", geoTimer.mPhoneWithinTimerRadius);
		assertEquals(LocationManager.GPS_PROVIDER, service.mCurrentLocation.getProvider());

		// Far outside the timer, GPS is no longer needed.
		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT + 0.01, LON, 100);
		assertFalse(listensToGps());

		tester.simulateLocation(LocationManager.NETWORK_PROVIDER, LAT + 0.0015, LON, 100);
		assertTrue(listensToGps());
		// GPS is requested only for an enabled timer with fine location turned on.
		geoTimer.setEnabled(false);
		service.timerSettingsChanged();
		assertFalse("a disabled timer needs no GPS", listensToGps());
		geoTimer.setEnabled(true);
		geoTimer.mUseFineLocationWhenNeeded = false;
		service.timerSettingsChanged();
		assertFalse("nor one with GPS off", listensToGps());
	}

	@Test
	public void inForegroundWhileATimerIsEnabledAndStopsUnboundWithNone() throws Exception {
		final GeoTimerService service = startService();
		// With no timer there is no foreground notification.
		assertNull(shadowOf(service).getLastForegroundNotification());
		final GeoTimer geoTimer = addTimer(service, 100, false);

		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("GeoTimers are enabled", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification opens the map activity.
		assertEquals(GeoTimerMapActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		service.onUnbindFix();
		// An enabled timer keeps the service running after unbinding.
		assertFalse(shadowOf(service).isStoppedBySelf());
		geoTimer.setEnabled(false);
		service.timerSettingsChanged();
		assertTrue(shadowOf(service).isForegroundStopped());
		service.onUnbindFix();
		// With no timer enabled, unbinding stops the service.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void savesTimersThatANewServiceLoads() throws Exception {
		// An unreadable data file is in place before the service starts.
		final FileOutputStream unreadable = tester.app.openFileOutput("geoTimerData", Context.MODE_PRIVATE);
		unreadable.write("not timers".getBytes());
		unreadable.close();
		final ServiceController<GeoTimerService> controller = startService(new Intent(tester.app, GeoTimerService.class));
		final GeoTimer geoTimer = addTimer(controller.get(), 100, false);
		geoTimer.mTimerName = "Saved by the alarm";
		final AlarmManager alarmManager = (AlarmManager) tester.app.getSystemService(Context.ALARM_SERVICE);
		// Firing the service's next scheduled alarm saves the timers.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		AppTester.idle();
		assertEquals("Saved by the alarm", startService().mGeoTimers.get(0).mTimerName);

		geoTimer.mTimerName = "Saved on destroy";
		// Destroying the service saves them too.
		controller.destroy();
		final GeoTimerService loaded = startService();
		assertEquals("Saved on destroy", loaded.mGeoTimers.get(0).mTimerName);
		assertTrue("a loaded enabled timer puts the service in the foreground",
				shadowOf(loaded).getLastForegroundNotification() != null);
		// The service moves the unreadable file aside with its content unchanged.
		assertEquals("an unreadable file is kept aside, not saved over", "not timers",
				new String(Files.readAllBytes(tester.app.getFileStreamPath("geoTimerData.unreadable").toPath())));
	}

	@Test
	public void bootStartsServiceThatStopsUnlessATimerIsEnabled() throws Exception {
		// Boot starts the service with the on-boot extra set.
		tester.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppTester.idle();
		final Intent bootIntent = shadowOf(tester.app).getNextStartedService();
		assertTrue(bootIntent.getBooleanExtra(GeoTimerService.INTENT_EXTRAS_ON_BOOT, false));
		// With no saved timers the boot-started service stops itself.
		assertTrue(shadowOf(startService(bootIntent).get()).isStoppedBySelf());

		final ServiceController<GeoTimerService> controller = startService(new Intent(tester.app, GeoTimerService.class));
		addTimer(controller.get(), 100, false);
		controller.destroy();
		assertFalse(shadowOf(startService(bootIntent).get()).isStoppedBySelf());
		// Restarting with a null intent must not throw.
		startService().onStartCommand(null, 0, 2); // the system restarts a killed sticky service

		// A different broadcast starts no service.
		new GeoTimerServiceManager().onReceive(tester.app, new Intent(Intent.ACTION_TIME_CHANGED));
		assertNull("any other intent is only logged", shadowOf(tester.app).getNextStartedService());
	}
}
