package dk.prilemex.geotimer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GeoTimerService extends ForegroundService {

	// Action strings:
	public static final String BROADCAST_ACTION = "dk.prilemex.geotimer.LocationUpdateEvent";
	public static final String INTENT_EXTRAS_ON_BOOT = "dk.prilemex.geotimer.OnBoot";
	public static final String SAVE_STATE_INTENT_ACTION = "dk.prilemex.geotimer.SaveStateIntent";

	// Constants:
	private static final int MAX_ACCURACY_BEFORE_USING_GPS = 30;
	private static final String TIMER_STATE_FILENAME = "geoTimerData";
	private static final int NOTIFICATION_ID = 1;
	private static final int SAVE_STATE_INTERVAL = 600000;

	// Service stuff:
	private Intent mBroadcast = new Intent(BROADCAST_ACTION);
	private GeoTimerCoarseLocationListener mCoarseLocList = null;
	private final Binder mBinder = new LocalBinder();

	// Public data:
	public ArrayList<GeoTimer> mGeoTimers = new ArrayList<GeoTimer>();
	public Location mCurrentLocation = null;

	// Public methods:
	public void onBindFix() {
		// While a client is bound, updates use the faster non-energy-saving rates.
		if (mCoarseLocList != null) {
			mCoarseLocList.registerListener(false);
		}
	}

	public void onUnbindFix() {
		
		Log.d("GeoTimer","Now in the service onUnbind method.");

		// If we're originally (i.e. onBindFix) unregistering for listening to
		// location updates in GeoTimerService we now wish for listening to
		// location updates in energy saving mode and disabled fine location:
		mCoarseLocList.updateTime();
		// updateTime runs first so timers are brought up to the current time before being written.
		saveState();
		if (mCoarseLocList != null) {
			mCoarseLocList.registerListener(true);
		}
		
		// However, if all timers are disabled, the service will be stopped:
		stopIfNoEnabledTimers();
	}

	@Override
	/* "This is called when another component, such as an activity, wants 
	 * to use the service by calling bindService(Intent, 
	 * ServiceConnection, int)."
	 * (In contrast, onStart(...) is called when scheduled by a call to 
	 * startService(Intent).)
	 */
	public IBinder onBind(Intent intent) {
		Log.d("GeoTimer","Now in the service onBind method.");
		return mBinder;
	}

	@Override
	/* If you want your onRebind(Intent) method to be called, return true.
	 * ("Is called when all clients have disconnected from a particular interface
	 * published by the service, and then a new client has connected. ... Note 
	 * that this will not be called when all clients have disconnected and then 
	 * returned again if this method returned true, since in that case the 
	 * IBinder is still valid, so the client can just use it as-is without 
	 * needing to re-connect to it. This will only be called if the 
	 * implementation of onUnbind was overriden to return true.") */
	public boolean onUnbind(Intent intent) {
		return false;
	}

	// Private methods:
	private boolean timersEnabled() {
		// False for an empty list; true as soon as any timer is enabled.
		boolean timersRunning = false;
		for (GeoTimer geoTimer : mGeoTimers) {
			if (timersRunning || geoTimer.getEnabled()) {
				timersRunning = true;
			}
		}
		return timersRunning;
	}
	
	private void stopIfNoEnabledTimers() {
		if (!timersEnabled()) {
			stopSelf();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Both start entry points handle the boot extra the same way. A boot start with no enabled
		// timers stops the service.
		boolean phoneStartup = (intent != null) && intent.getBooleanExtra(INTENT_EXTRAS_ON_BOOT, false);
		if (phoneStartup) {
			stopIfNoEnabledTimers();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		
		boolean phoneStartup = (intent != null) && intent.getBooleanExtra(INTENT_EXTRAS_ON_BOOT, false);
		if (phoneStartup) {
			stopIfNoEnabledTimers();
		}
		
		return ret;
	}
	
	
	private Notification mNotification = null;
	private BroadcastReceiver mSaveStateBroadcastReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before loadState, because its constructor sets mCurrentLocation, which loadState
		// passes to each loaded timer.
		mCoarseLocList = new GeoTimerCoarseLocationListener();
		int icon = R.drawable.logo;
		CharSequence tickerText = "GeoTimers enabled";
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = "GeoTimers are enabled";
		CharSequence contentText = "Select to view and edit GeoTimers";
		Intent notificationIntent = new Intent(this, GeoTimerMapActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		mNotification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		
		// Prevent notification from being cleared by clicking "clear".
		mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		Log.d("GeoTimer","GeoTimer in onCreate, invoking loadState()...");
		loadState();
		
		// Foreground mode depends on the loaded timers, so this must follow loadState.
		if (timersEnabled()) {
			// Place in "foreground".
			startForegroundCompat(NOTIFICATION_ID, mNotification);
			mRunningInForeground = true;
		}
		
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent saveStateIntent = new Intent(SAVE_STATE_INTENT_ACTION);
		// The alarm fires this broadcast about every 15 minutes, waking the device. The receiver
		// below then saves state.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, saveStateIntent, 0);
		
		// Conserve power:
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
		
		IntentFilter filter = new IntentFilter(SAVE_STATE_INTENT_ACTION);

		mSaveStateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mCoarseLocList.updateTime();
				saveState();
				Log.d("GeoTimer","BroadcastReceiver just saved state.");
			}
		};
		
		registerReceiver(mSaveStateBroadcastReceiver, filter);
	}
	
	private long mLastSavedStateTime = 0;
	
	private void saveState() {
		if (mGeoTimers != null) {
			try {
				// MODE_PRIVATE replaces the whole file. mLastSavedStateTime is only set after a
				// successful write, and failures are only logged.
				FileOutputStream fos = openFileOutput(TIMER_STATE_FILENAME, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mGeoTimers);
				oos.close();
				
				mLastSavedStateTime = System.currentTimeMillis();
				
				Log.d("GeoTimer","Saved GeoTimers to file...");
			} catch (Exception e) {
				Log.e("GeoTimer","Could not save timers to file: "+e);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadState() {
		FileInputStream fis = null;
		try {
			fis = openFileInput(TIMER_STATE_FILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// On any failure mGeoTimers keeps its previous list, which is empty when called from
			// onCreate.
			mGeoTimers = (ArrayList)ois.readObject();
			ois.close();
			
			long currentTime = System.currentTimeMillis();
			for (GeoTimer geoTimer : mGeoTimers) {
				
				// Without a known location the timers receive 0.0, 0.0.
				double lat=0.0,lon=0.0;
				if (mCurrentLocation != null)  {
					lat = mCurrentLocation.getLatitude();
					lon = mCurrentLocation.getLongitude();
				}
				geoTimer.phoneLocationChanged(lat, lon, currentTime, true);
			}
			
			Log.e("GeoTimer","Loaded GeoTimers from file...");
		} catch (Exception e) {
			Log.e("GeoTimer","Could not load timers to file: "+e);
			// Keep an unreadable file aside, so that saving does not overwrite it:
			getFileStreamPath(TIMER_STATE_FILENAME).renameTo(getFileStreamPath(TIMER_STATE_FILENAME + ".unreadable"));
		} finally {
			try { if (fis != null) fis.close(); }
			catch (Exception e) {}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Timers are advanced and saved before the location listeners are removed.
		mCoarseLocList.updateTime();
		saveState();
		mCoarseLocList.remove();
		// Failure to unregister is ignored so the rest of the teardown still runs.
		try { unregisterReceiver(mSaveStateBroadcastReceiver); }
		catch (Exception e) {}
		AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// Matches the PendingIntent from onCreate (same action, request code 0), so this cancels
		// that alarm.
		mgr.cancel(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SAVE_STATE_INTENT_ACTION), 0));
		
		stopForegroundCompat(NOTIFICATION_ID);
	}

	/**
	 * The GeoTimerCoarseLocationListener class registers a listener for coarse
	 * and fine location updates. How often the location gets updated depends
	 * on whether it is in "energy saving mode". Automatically starts the
	 * LocationListener.
	 */
	private class GeoTimerCoarseLocationListener implements LocationListener {

		// Private data:
		private LocationManager mLocMan = null;
		private String mCoarseLocationProvider = null;
		private String mFineLocationProvider = null;
		private GeoTimerFineLocationListener mFineLocationListener = null;

		// Constructor:
		public GeoTimerCoarseLocationListener() {
			
			mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			Criteria criteria = new Criteria();
			criteria.setCostAllowed(false);
			criteria.setSpeedRequired(false);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);

			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// enabledOnly is false, so the chosen provider may currently be disabled.
			mCoarseLocationProvider = mLocMan.getBestProvider(criteria, false);
			registerListener(true);
			
			// Seeds the current location. It may be null if the provider has no last fix.
			mCurrentLocation = mLocMan.getLastKnownLocation(mCoarseLocationProvider);
			
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			mFineLocationProvider = mLocMan.getBestProvider(criteria, false);
			
			mFineLocationListener = new GeoTimerFineLocationListener();
		}

		// Public methods:
		
		/**
		 * Registers listener with location provider based on
		 * whether energy saving mode is on.
		 * @param energySavingMode
		 */
		public void registerListener(boolean energySavingMode) {
			// remove() runs first so repeated calls replace the registration rather than adding
			// one. Energy saving asks for 5 minutes / 50 m, otherwise 30 s / 25 m. Nothing is
			// registered when no coarse provider was found.
			if (mCoarseLocationProvider != null) {
				remove();
				if (energySavingMode) {
					mLocMan.requestLocationUpdates(mCoarseLocationProvider,
							1000 * 60 * 5, 50, this);
				} else {
					mLocMan.requestLocationUpdates(mCoarseLocationProvider,
							1000 * 30, 25, this);
				}
				
				if (mRegisteredListenerWithFineLocation) {
					Log.d("GeoTimer","Registering fine location -- in registerListener...");
					mLocMan.requestLocationUpdates(mFineLocationProvider,
							1000*30,15,mFineLocationListener);
				}
			}
		}

		public void remove() {
			mLocMan.removeUpdates(this);
			if (mRegisteredListenerWithFineLocation) {
				mLocMan.removeUpdates(mFineLocationListener);
			}
		}

		// Overridden methods:
		@Override
		public void onLocationChanged(Location loc) {
			onLocationChanged(loc, true);
		}

		public void updateTime() {
			onLocationChanged(mCurrentLocation,false);
		}
		
		/**
		 * Applies a position to all timers and decides whether fine location is needed. A null
		 * location is always ignored. With ignoreIfLocUnchanged set, a fix with the same latitude,
		 * longitude and accuracy as the current one is also dropped. updateTime passes false so
		 * timers are advanced to the current time even without movement.
		 */
		private void onLocationChanged(Location loc, boolean ignoreIfLocUnchanged) {
			if (loc == null || (ignoreIfLocUnchanged && mCurrentLocation != null &&
					mCurrentLocation.getLatitude() == loc.getLatitude() &&
					mCurrentLocation.getLongitude() == loc.getLongitude() &&
					mCurrentLocation.getAccuracy() == loc.getAccuracy())) {
				return;
			}
			
			Iterator<GeoTimer> it = mGeoTimers.iterator();
			boolean doUpdate = true;
			long currentTime = System.currentTimeMillis();
			boolean useFineLocation = false;
			
			// Age of the last accepted fix, taken from its own timestamp. It stays 0 when there is
			// none yet.
			long deltaTime = 0;
			if (mCurrentLocation != null) {
				deltaTime = System.currentTimeMillis()-mCurrentLocation.getTime();
			}
			// While the fine listener is registered, its provider reports available, and the last
			// fix is at most 120000 ms (2 minutes) old, coarse fixes neither reach the timers nor
			// replace mCurrentLocation.
			if (mRegisteredListenerWithFineLocation && mFineLocationAvailable 
					&& deltaTime <= 120000) {
				doUpdate = false;
			}
			
			while (it.hasNext()) {
				GeoTimer geoTimer = it.next();
				if (doUpdate) {
					geoTimer.phoneLocationChanged(loc.getLatitude(), loc.getLongitude(), currentTime, false);
				}
				
				// Fine location is only considered when the accuracy radius exceeds
				// MAX_ACCURACY_BEFORE_USING_GPS (30 m). The current location's accuracy is used if
				// one exists, otherwise the new fix's.
				if (geoTimer.mUseFineLocationWhenNeeded && geoTimer.getEnabled()
						&& (mCurrentLocation != null ? mCurrentLocation : loc).getAccuracy() > MAX_ACCURACY_BEFORE_USING_GPS) {

					// Fine location is needed if the location's accuracy circle
					// overlaps the timer circle without being contained in it.
					float centerDist = geoTimer.distanceTo(loc.getLatitude(),
							loc.getLongitude());
					// Example: radius 100 m, accuracy 50 m. At centerDist 120 the circles overlap
					// (120 < 150) but are not contained (170 >= 100), so fine location is needed.
					// At centerDist 40 they are contained (90 < 100), so it is not.
					boolean circlesOverlap = (centerDist < 
							geoTimer.mRadius + loc.getAccuracy());
					boolean locationCircleContainedInTimerCircle = (centerDist + loc.getAccuracy() <
							geoTimer.mRadius);
					// Once one timer needs fine location it stays true for the rest of the loop.
					if (useFineLocation || (circlesOverlap && !locationCircleContainedInTimerCircle)) {
						useFineLocation = true;
					}
				}
			}
			
			if (doUpdate) {
				mCurrentLocation = loc;
				sendBroadcast(mBroadcast);
			}
			
			// mRegisteredListenerWithFineLocation must track the actual registration. remove() and
			// registerListener rely on it to unregister or re-register the fine listener.
			if (useFineLocation && !mRegisteredListenerWithFineLocation) {
				Log.d("GeoTimer","Registering fine location...");
				mLocMan.requestLocationUpdates(mFineLocationProvider,9000,25,mFineLocationListener);
				mRegisteredListenerWithFineLocation = true;
			}
			
			if (!useFineLocation && mRegisteredListenerWithFineLocation) {
				mLocMan.removeUpdates(mFineLocationListener);
				mRegisteredListenerWithFineLocation = false;
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private boolean mRegisteredListenerWithFineLocation = false;
	private boolean mFineLocationAvailable = false;
	
	
	private class GeoTimerFineLocationListener implements LocationListener {
		
		// Overridden methods:
		@Override
		public void onLocationChanged(Location loc) {

			// Only a change in latitude or longitude counts here; accuracy is not compared. Fine
			// fixes always update the timers.
			if (loc != null && (mCurrentLocation == null ||
					mCurrentLocation.getLatitude() != loc.getLatitude() ||
					mCurrentLocation.getLongitude() != loc.getLongitude())) {

				mCurrentLocation = loc;
				long currentTime = System.currentTimeMillis();
				Iterator<GeoTimer> it = mGeoTimers.iterator();
				while (it.hasNext()) {
					GeoTimer geoTimer = it.next();
					geoTimer.phoneLocationChanged(loc.getLatitude(), loc.getLongitude(), 
							currentTime, false);
				}
				sendBroadcast(mBroadcast);
			}

		}
		@Override
		public void onProviderDisabled(String provider) {
			mFineLocationAvailable = false;
		}
		@Override
		public void onProviderEnabled(String provider) {
			mFineLocationAvailable = true;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// mFineLocationAvailable starts false. Coarse fixes keep driving the timers until this
			// provider reports enabled or available.
			mFineLocationAvailable = (status == LocationProvider.AVAILABLE);
				
		}
	}

	public class LocalBinder extends Binder {
		/**
		 * Gives in-process clients direct access to the service instance.
		 */
		GeoTimerService getService() {
			return GeoTimerService.this;
		}
	};

	public void timerSettingsChanged() {
		if (mCoarseLocList != null && mCurrentLocation != null) {
			// Passes false so the timers are re-evaluated with the unchanged current location.
			// This also re-decides whether fine location is needed.
			mCoarseLocList.onLocationChanged(mCurrentLocation, false);
		}
		
		boolean timersEnabled = timersEnabled();
		
		// The service will be running in the foreground mode
		// if and only if at least one timer is enabled:
		if (mRunningInForeground && !timersEnabled) {
			stopForegroundCompat(NOTIFICATION_ID);
			mRunningInForeground = false;
		}
		else if (!mRunningInForeground && timersEnabled) {
			startForegroundCompat(NOTIFICATION_ID, mNotification);
			mRunningInForeground = true;
		}
		
		// Timer changes are written immediately rather than waiting for the periodic alarm.
		saveState();
	}
	private boolean mRunningInForeground = false;
	
}
