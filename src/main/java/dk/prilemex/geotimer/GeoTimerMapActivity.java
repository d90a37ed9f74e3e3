/*
 * Shows a map with every geo-timer drawn as a scaled icon with its elapsed time, plus the device's
 * current location and accuracy circle. The user creates timers by long-pressing the map and
 * inspects, edits, resets or deletes them by tapping. The activity starts and binds
 * GeoTimerService in onResume and unbinds it in onPause; the bound service owns the timer list and
 * current location, which the overlay, menus and dialogs read and change in place before calling
 * timerSettingsChanged. A broadcast receiver redraws the map whenever the service broadcasts, and
 * MapOverlay handles both drawing and touch. Without the key package, ads are shown and the number
 * of timers is capped by a count kept in shared preferences.
 */
package dk.prilemex.geotimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeoTimerMapActivity extends MapActivity {
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they and the menu ids below
	 * are all different numbers, so no id means both a dialog and a menu item.
	 */
	private static final int DIALOG_TIMER_DETAILS_ID = 0;
	private static final int DIALOG_TIMER_SELECTION_ID = 1;
	private static final int DIALOG_TIMER_DELETE_ID = 2;
	private static final int DIALOG_TIMER_RESET_ID = 7;
	private static final int DIALOG_KEY_NOT_INSTALLED_ID = 8;
	private static final int DIALOG_DISCLAIMER_ID = 9;
	private static final int DIALOG_ABOUT_ID = 10;
	/**
	 * Options menu item ids, added in onPrepareOptionsMenu and dispatched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_CURRENT_LOCATION_ID = 3;
	private static final int MENU_ALL_TIMERS_ID = 4;
	private static final int MENU_ENABLE_ALL_TIMERS_ID = 5;
	private static final int MENU_DISABLE_ALL_TIMERS_ID = 6;
	private static final int MENU_ABOUT_ID = 11;
	
	private Paint mPaint;
	private Paint mTextPaint;
	private Rect mRect;
	private MapView mMapView;
	/**
	 * Screen position of the last ACTION_DOWN; the new-timer preview is drawn around it, and a tap
	 * or long press is resolved at this point.
	 */
	private int mDownX;
	private int mDownY;
	private long mDownTime;
	/**
	 * Radius in pixels of the growing new-timer preview, where zero means no preview. It is
	 * written every 50 ms by the long-press Timer thread and read by draw on the UI thread, hence
	 * volatile.
	 */
	private volatile int mNewTimerRadius;
	/**
	 * Non-null only while a long press is in progress; ACTION_UP uses its presence to choose
	 * between creating a timer and treating the gesture as a tap.
	 */
	private Timer mLongClickTimer;
	/**
	 * Timer whose details, reset or delete dialog is showing or about to show. It is set by a tap
	 * or by a pick from the selection list, and cleared by the details dialog's Close button.
	 */
	private GeoTimer mGeoTimerClicked;	
	/**
	 * Candidates for the selection dialog: either the timers under a tap or a copy of all timers
	 * from the menu.
	 */
	private ArrayList<GeoTimer> mPotentialGeoTimersClicked;
	private Bitmap mTimerBitmap;
	private Bitmap mTimerDisabledBitmap;
	private float mScreenDensity;
	/**
	 * Pixel width of a sample time string at text size 20, measured once so draw can scale the
	 * font to each timer's radius without measuring on every frame.
	 */
	private float mTimeTextWidthAtFontSize20;
	/**
	 * Squared movement threshold in pixels; comparing squared distances avoids a square root on
	 * every touch event.
	 */
	private float mLongPressMaxDistPow2;
	private TextView mKeyInstalledTextView;
	private boolean mKeyInstalled;
	/**
	 * True while a dialog from onCreateDialog is showing; onPrepareOptionsMenu then leaves the
	 * menu empty.
	 */
	private boolean mDialogShowing;
	/**
	 * Number of timers allowed without the key package, read from shared preferences in onCreate.
	 */
	private int mMaxTimersInFreeVersion;
	
	private MobclixMMABannerXLAdView mAdviewBanner;
	private CustomMobclixAdViewListener mMobclixAdViewListener;
	
	private GeoTimerService mGeoTimerService;	

	/**
	 * Extra keys used when the details dialog starts PostMessageActivity with a timer's stats.
	 */
	public static final String INTENT_EXTRAS_TIMER_NAME = "dk.nordlys.geotimer.intent_extras_timer_name";
	public static final String INTENT_EXTRAS_TIMER_CREATED = "dk.nordlys.geotimer.intent_extras_timer_created";
	public static final String INTENT_EXTRAS_TIMER_TOTAL = "dk.nordlys.geotimer.intent_extras_timer_total";
	public static final String INTENT_EXTRAS_TIMER_AVG_PER_DAY = "dk.nordlys.geotimer.intent_extras_timer_avg_per_day";
	public static final String INTENT_EXTRAS_TIMER_AVG_PER_WEEK = "dk.nordlys.geotimer.intent_extras_timer_avg_per_week";
	public static final String INTENT_EXTRAS_TIMER_AVG_PER_MONTH = "dk.nordlys.geotimer.intent_extras_timer_avg_per_month";
	/**
	 * Maximum finger movement, scaled by screen density in onCreate, for a press to still count as
	 * a tap or long press.
	 */
	public static final int LONGPRESS_MAXDIST = 14;	
	/**
	 * Milliseconds a press must last, checked on each move event, before the new-timer preview
	 * starts growing.
	 */
	public static final long LONGPRESS_DOWNTIME = 900;
	/**
	 * Store URI opened by the positive button of the no-timers-remaining dialog.
	 */
	private static final String GEOTIMER_KEY_MARKET_URL = "market://details?id=dk.nordlys.geotimer.key2";	
	/**
	 * Package whose presence, checked by keyInstalled, lifts the timer cap and hides the banner.
	 */
	static final String GEOTIMER_KEY_PACKAGE_NAME = "dk.nordlys.geotimer.key2";
	private static final String PREFS_KEY_NUM_TIMERS = "pref_key_num_timers";
	private static final String PREFS_KEY_FIRST_USE = "firstTime";	
	private static final String BUNDLE_KEY_GEO_TIMER_CLICKED = "geo_timer_clicked";
	private static final String BUNDLE_KEY_POTENTIAL_GEO_TIMERS_CLICKED = "potential_geo_timers_clicked";
	private static final String PREFS_NAME = "preferences";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mGeoTimerService = null;		
		mMapView = null;
		mPaint = new Paint();
		mTextPaint = new Paint();
		mRect = new Rect();
		mDownX = 0;
		mDownY = 0;
		mDownTime = 0;
		mNewTimerRadius = 0;
		mLongClickTimer = null;
		mGeoTimerClicked = null;		
		mPotentialGeoTimersClicked = new ArrayList<GeoTimer>();		
		mTimerBitmap = null;
		mTimerDisabledBitmap = null;
		mScreenDensity = 1.0f;
		mTimeTextWidthAtFontSize20 = 0.0f;
		mLongPressMaxDistPow2 = LONGPRESS_MAXDIST * LONGPRESS_MAXDIST;
		mKeyInstalledTextView = null;
		mKeyInstalled = false;		
		mDialogShowing = false;
		
		mAdviewBanner = null;
		mMobclixAdViewListener = null;
		
		// The layout must be set before the findViewById calls below; otherwise those lookups
		// return null.
		setContentView(R.layout.main);
		
		Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		mScreenDensity = displayMetrics.density;
		// Scales the squared threshold by density once. For example, 14*14 = 196 becomes 392 at
		// density 2, which is a radius of about 19.8 pixels.
		mLongPressMaxDistPow2 *= mScreenDensity;
		
		// Sample string in the hour format that formatElapsedTime produces; its width at size 20
		// is the baseline for draw's font scaling.
		final String timeStr = "00:00:00";
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		mTimeTextWidthAtFontSize20 = mPaint.measureText(timeStr);
		
		mKeyInstalledTextView = (TextView) findViewById(R.id.key_installed_textview);

		mMapView = (MapView) findViewById(R.id.mapView);
		
		mAdviewBanner = (MobclixMMABannerXLAdView) findViewById(R.id.banner_adview);
		mMobclixAdViewListener = new CustomMobclixAdViewListener(); 
		mAdviewBanner.addMobclixAdViewListener(mMobclixAdViewListener);
		
		mTimerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		mTimerDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_black_white);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		// The black shadow offset up and to the left keeps the white time text readable over the
		// map and the icon.
		mTextPaint.setShadowLayer(2, -2, -2, Color.BLACK);
		
		final MapOverlay mapOverlay = new MapOverlay();
		
		final List<Overlay> listOfOverlays = mMapView.getOverlays();
		// Clears existing overlays so that MapOverlay is the only overlay and is not drawn twice.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);
		
		final ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		// Each zoom button changes the level and invalidates, so the overlay redraws the timer
		// icons at the new scale.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mMapView.getController().zoomIn();
				mMapView.invalidate();
			}			
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mMapView.getController().zoomOut();
				mMapView.invalidate();
			}			
		});
		
		mMapView.invalidate();				
		
		// Check if first-time use, and if so, make user accept Terms of Use
		// agreement before anything else...
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Defaults to true when the key is absent, so a fresh install counts as first use until
		// the disclaimer's Accept button stores false.
		boolean firstUse = settings.getBoolean(PREFS_KEY_FIRST_USE, true);
		if (firstUse) {
			showDialog(DIALOG_DISCLAIMER_ID);			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREFS_KEY_NUM_TIMERS, 1); // First time always allowed one timer!	
			editor.commit();
		}
		// Reads the cap stored above: after a first use this is 1, and the default of 3 applies
		// only if the key was never written.
		mMaxTimersInFreeVersion = settings.getInt(PREFS_KEY_NUM_TIMERS, 3);			

		// Restores the selection saved in onSaveInstanceState, so dialogs rebuilt after recreation
		// have the timer or list they read.
		if (savedInstanceState != null)
		{			
			mGeoTimerClicked = (GeoTimer) savedInstanceState.getSerializable(BUNDLE_KEY_GEO_TIMER_CLICKED);
			mPotentialGeoTimersClicked = (ArrayList<GeoTimer>) savedInstanceState.getSerializable(BUNDLE_KEY_POTENTIAL_GEO_TIMERS_CLICKED);
		}
	}
	
	@Override
    public void onResume() 
    {
        super.onResume();
        Log.d("GeoTimer", "Now in the map activity onResume method...");
 
        // Starting the service as well as binding it keeps the service running after onPause
        // unbinds, so enabled timers keep counting in the background.
        startService(new Intent(this, GeoTimerService.class));
        bindService(new Intent(this, GeoTimerService.class), onService, Context.BIND_AUTO_CREATE);
        // Each service broadcast triggers a redraw so the displayed times and location stay
        // current; the receiver is unregistered in onPause.
        registerReceiver(receiver, new IntentFilter(GeoTimerService.BROADCAST_ACTION));
        
        // Re-checked on every resume, so installing or removing the key package takes effect when
        // the activity returns.
        mKeyInstalled = keyInstalled();
        updateKeyInstalledMessage();
        
        // With the key, the ad listener is detached and the banner hidden; otherwise the listener
        // is attached and the banner shown.
        if (mKeyInstalled)
        {
        	mAdviewBanner.removeMobclixAdViewListener(mMobclixAdViewListener);        		
        	mAdviewBanner.setVisibility(View.GONE);
        }
        else
        {
        	mAdviewBanner.addMobclixAdViewListener(mMobclixAdViewListener);
        	mAdviewBanner.setVisibility(View.VISIBLE);
        }
        
        mMapView.invalidate();
    }
	
	@Override
    public void onPause() 
    {        
        super.onPause();
 
        try
        {
        	// Wrapped because unregisterReceiver throws IllegalArgumentException for a receiver
        	// that isn't registered; any exception here is ignored.
        	unregisterReceiver(receiver);
        }
        catch (final Exception pauseException)
        {
        	
        }
        
        // Notifies the service before unbinding; this step is skipped when the connection never
        // completed.
        if (mGeoTimerService != null) mGeoTimerService.onUnbindFix();
        
        unbindService(onService); 
    }
	
	/**
	 * Required by MapActivity; no route is drawn on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}
	
	/**
	 * Shows how many more timers the free version allows. It does nothing until the service is
	 * bound and has a list, which is why onServiceConnected calls it again. Example: a cap of 3
	 * with 1 timer gives "(2 REMAINING)", and with the key the text is empty.
	 */
	private void updateKeyInstalledMessage()
	{
		if ((mKeyInstalledTextView != null) && (mGeoTimerService != null) && (mGeoTimerService.mGeoTimers != null)) {
			
			if (mKeyInstalled)
			{
				mKeyInstalledTextView.setText("");
			}
			else
			{			
				final int numTimersRemaining = mMaxTimersInFreeVersion - mGeoTimerService.mGeoTimers.size();
				if (numTimersRemaining == 1) {
					mKeyInstalledTextView.setText("(1 REMAINING)");
				} else {
					mKeyInstalledTextView.setText("(" + numTimersRemaining + " REMAINING)");
				}
			}			
		}
	}
	
	/**
	 * Any exception from getPackageInfo, such as NameNotFoundException when the package is absent,
	 * counts as not installed.
	 */
	private boolean keyInstalled()
	{
		boolean keyInstalled = false;
		try
		{
			getPackageManager().getPackageInfo(GEOTIMER_KEY_PACKAGE_NAME, 
                                               PackageManager.GET_ACTIVITIES);
			keyInstalled = true;
		}
		catch (final Exception keyException)
		{
			keyInstalled = false;
		}
		
		return keyInstalled;
	}
	
	/**
	 * Animates the map to the timer's center and opens the details dialog when the animation ends.
	 * The dialog reads mGeoTimerClicked, so callers set that field to the same timer first.
	 */
	private void showGeoTimer(GeoTimer geoTimer)
	{
		if (geoTimer != null)
		{			
			final MapController mapController = mMapView.getController();
			final GeoPoint geoPoint = locationToGeoPoint(geoTimer.getCenterLocation());
			final Runnable runnable = new Runnable()
			{
				public void run() 
				{								
					showDialog(DIALOG_TIMER_DETAILS_ID);
				}					
			};
			mapController.animateTo(geoPoint, runnable);
		}
	}
	
	/**
	 * Centers the map on the service's last location, then zooms so that a radius of 150 meters,
	 * or the fix's accuracy if larger, fits on screen. Does nothing without a bound service or a
	 * fix.
	 */
	private void goToCurrentLocation() 
	{
		if ((mGeoTimerService != null) && (mGeoTimerService.mCurrentLocation != null))
		{
			final Runnable runnable = new Runnable() 
			{
				public void run() 
				{								
					// Reads the field again when the animation ends, rather than reusing the value
					// captured below.
					final Location loc = mGeoTimerService.mCurrentLocation;
					final float radius = Math.max(150.0f, loc.getAccuracy());
					final double latitude = loc.getLatitude();
					zoomToRadius(radius, latitude);	
				}
			};
			
			final MapController mapController = mMapView.getController();
			final Location loc = mGeoTimerService.mCurrentLocation;
			final GeoPoint geoPoint = locationToGeoPoint(loc);
			mapController.animateTo(geoPoint, runnable);
		}
	}

	/**
	 * Converts a radius in meters into latitude and longitude spans in micro-degrees, then zooms
	 * to twice those spans. Example at latitude 0 with radius 150: latSpan = 150/111000*1e6*2 =
	 * 2702 and longSpan = 150/111320*1e6*2 = 2694, so zoomToSpan gets 5404 by 5388.
	 */
	private void zoomToRadius(float radius, double latitude)
	{
		final double latMetersPerDegree = 111.0 * 1000.0;
		// A degree of longitude shrinks with the cosine of latitude; 111320 meters is one degree
		// at the equator.
		final double lonMetersPerDegree = 111320.0 * Math.cos(Math.toRadians(latitude));
		final int toMicroDegrees = 1000000;
		final int latSpan = (int)(radius / latMetersPerDegree * toMicroDegrees * 2.0);
		final int longSpan = (int)(radius / lonMetersPerDegree * toMicroDegrees * 2.0);		
		
		Log.d("GeoTimer", "radius: " + radius + ", LatSpan: " + latSpan + ", LonSpan: " + longSpan);
		
		final MapController mapController = mMapView.getController();
		mapController.zoomToSpan(latSpan * 2, longSpan * 2);		
	}
	
	/**
	 * Converts meters to pixels using the projection's equator scale. With adjust set, the result
	 * is divided by cos(latitude) because the Mercator map stretches distances away from the
	 * equator, doubling them at 60 degrees.
	 */
	public static int metersToPix(float meters, MapView map, double latitude, boolean adjust) 
	{
		double ratio = (adjust) ? 1.0 / Math.cos(Math.toRadians(latitude)) : 1.0;
	    return (int) (map.getProjection().metersToEquatorPixels(meters) * ratio);
	}
	
	/**
	 * GeoPoint takes integer micro-degrees, and the cast truncates toward zero: 55.6761234 becomes
	 * 55676123.
	 */
	private GeoPoint locationToGeoPoint(Location loc)
	{
    	final int latMicroDegrees = (int)(loc.getLatitude() * 1E6);
    	final int longMicroDegrees = (int)(loc.getLongitude() * 1E6);
    	final GeoPoint geoPoint = new GeoPoint(latMicroDegrees, longMicroDegrees);
    	
    	return geoPoint;		
	}
	
	private Point locationToPixelPoint(Location loc, Projection proj)
	{
		final Point screenPts = new Point();
    	final GeoPoint currentGeoPoint = locationToGeoPoint(loc);
    	proj.toPixels(currentGeoPoint, screenPts);
    	
    	return screenPts;
	}
	
	/**
	 * Same micro-degree conversion as locationToGeoPoint, applied to raw coordinates stored on a
	 * timer.
	 */
	private Point latLonToPixelPoint(double lat, double lon, Projection proj)
	{
    	final int latMicroDegrees = (int)(lat * 1E6);
    	final int longMicroDegrees = (int)(lon * 1E6);
    	final GeoPoint geoPoint = new GeoPoint(latMicroDegrees, longMicroDegrees);
		final Point screenPts = new Point();
    	proj.toPixels(geoPoint, screenPts);
    	
    	return screenPts;
	}
		
	/**
	 * Builds each dialog the first time showDialog asks for its id, and the activity caches it
	 * until removeDialog is called. The details and selection dialogs call removeDialog on dismiss
	 * so they are rebuilt with the current timer or list each time; the others are reused as first
	 * built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
			
		// Set for every id; the disclaimer and about cases clear it again so the options menu
		// stays usable.
		mDialogShowing = true;
		
		switch (id) {			
			case DIALOG_TIMER_DETAILS_ID:
				{
					final Dialog timerDialog = new Dialog(this);
					timerDialog.setCancelable(true);
					timerDialog.setContentView(R.layout.timer);
					timerDialog.setTitle("Timer Stats & Settings");			
					final EditText nameEditText = (EditText) timerDialog.findViewById(R.id.timer_name_edittext);
					final TextView createdTextView = (TextView) timerDialog.findViewById(R.id.timer_created_textview);
					final TextView totalTextView = (TextView) timerDialog.findViewById(R.id.timer_total_textview);
					final TextView avgPerDayTextView = (TextView) timerDialog.findViewById(R.id.timer_avg_per_day_textview);
					final TextView avgPerWeekTextView = (TextView) timerDialog.findViewById(R.id.timer_avg_per_week_textview);
					final TextView avgPerMonthTextView = (TextView) timerDialog.findViewById(R.id.timer_avg_per_month_textview);
					final CheckBox activeCheckBox = (CheckBox) timerDialog.findViewById(R.id.timer_enabled_checkbox);
					final CheckBox useGPSCheckBox = (CheckBox) timerDialog.findViewById(R.id.use_gps_checkbox);
					final Button resetButton = (Button) timerDialog.findViewById(R.id.reset_button);
					final Button deleteButton = (Button) timerDialog.findViewById(R.id.delete_button);
					final Button socialButton = (Button) timerDialog.findViewById(R.id.social_button);
					final Button closeButton = (Button) timerDialog.findViewById(R.id.close_button);
					// The dialog's content comes from mGeoTimerClicked, which callers set before
					// showing it.
					nameEditText.setText(mGeoTimerClicked.mTimerName);
					final long timeCreated = mGeoTimerClicked.mTimeCreated;
					final String createdStr = (String)
						DateUtils.getRelativeTimeSpanString(getApplicationContext(),
															timeCreated,
															false);
					createdTextView.setText(createdStr);
					
					final long totalTimeRecorded = mGeoTimerClicked.getTime();
					// formatElapsedTime takes seconds, hence the division of milliseconds by 1000.
					final String totalStr = DateUtils.formatElapsedTime(totalTimeRecorded / 1000);
					totalTextView.setText(totalStr);
					
					// Milliseconds since the timer was created. Each average divides the recorded
					// time by elapsed days, weeks or 30-day months, and is shown only once at
					// least one whole unit has passed. Example: 10 hours recorded over 5 days
					// gives 7,200,000 ms per day, shown as 2:00:00, while the week and month
					// averages stay n/a.
					final float totalTimeActive = System.currentTimeMillis() - timeCreated;
					final float totalDaysActive = totalTimeActive / (24.0f * 3600.0f * 1000.0f);
					final float totalWeeksActive = totalTimeActive / (7 * 24.0f * 3600.0f * 1000.0f);
					final float totalMonthsActive = totalTimeActive / (30.0f * 24.0f * 3600.0f * 1000.0f);
					String avgTimePerDayStr = "n/a";
					if (totalDaysActive >= 1) {
						final long avgPerDay = (long) (totalTimeRecorded / totalDaysActive);
						avgTimePerDayStr = DateUtils.formatElapsedTime(avgPerDay / 1000);						
					}
					avgPerDayTextView.setText(avgTimePerDayStr);
					
					String avgTimePerWeekStr = "n/a";
					if (totalWeeksActive >= 1) {
						final long avgPerWeek = (long) (totalTimeRecorded / totalWeeksActive);
						avgTimePerWeekStr = DateUtils.formatElapsedTime(avgPerWeek / 1000);						
					}
					avgPerWeekTextView.setText(avgTimePerWeekStr);
					
					String avgTimePerMonthStr = "n/a";
					if (totalMonthsActive >= 1) {
						final long avgPerMonth = (long) (totalTimeRecorded / totalMonthsActive);
						avgTimePerMonthStr = DateUtils.formatElapsedTime(avgPerMonth / 1000);						
					}
					avgPerMonthTextView.setText(avgTimePerMonthStr);
					
					activeCheckBox.setChecked(mGeoTimerClicked.getEnabled());
					useGPSCheckBox.setChecked(mGeoTimerClicked.mUseFineLocationWhenNeeded);
					// Reset and delete dismiss this dialog but leave mGeoTimerClicked set, because
					// the confirmation dialogs act on it.
					resetButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							showDialog(DIALOG_TIMER_RESET_ID);
							timerDialog.dismiss();
						}						
					});
					deleteButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							showDialog(DIALOG_TIMER_DELETE_ID);
							timerDialog.dismiss();
						}						
					});
					// Copied into final locals so the anonymous listener can capture them.
					final String avgPerDayText = avgTimePerDayStr;
					final String avgPerWeekText = avgTimePerWeekStr;
					final String avgPerMonthText = avgTimePerMonthStr;
					socialButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							final Intent socialIntent = new Intent(getApplicationContext(), PostMessageActivity.class);
							socialIntent.putExtra(INTENT_EXTRAS_TIMER_NAME, nameEditText.getText().toString());
							socialIntent.putExtra(INTENT_EXTRAS_TIMER_CREATED, createdStr);
							socialIntent.putExtra(INTENT_EXTRAS_TIMER_TOTAL, totalStr);
							// Averages that are still n/a are left out of the intent, so the
							// receiving activity only sees extras that have values.
							if (! avgPerDayText.equals("n/a")) {
								socialIntent.putExtra(INTENT_EXTRAS_TIMER_AVG_PER_DAY, avgPerDayText);
							}
							if (! avgPerWeekText.equals("n/a")) {
								socialIntent.putExtra(INTENT_EXTRAS_TIMER_AVG_PER_WEEK, avgPerWeekText);
							}
							if (! avgPerMonthText.equals("n/a")) {
								socialIntent.putExtra(INTENT_EXTRAS_TIMER_AVG_PER_MONTH, avgPerMonthText);
							}
							
							startActivity(socialIntent);
						}						
					});
					closeButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							// Only Close writes the edited name and checkboxes back and notifies
							// the service; dismissing the dialog with the back key discards the
							// edits.
							mGeoTimerClicked.mTimerName = nameEditText.getText().toString();
							mGeoTimerClicked.setEnabled(activeCheckBox.isChecked());
							mGeoTimerClicked.mUseFineLocationWhenNeeded = useGPSCheckBox.isChecked();
							mGeoTimerService.timerSettingsChanged();
							mGeoTimerClicked = null;
							timerDialog.dismiss();
						}						
					});
					// Removing the dialog makes onCreateDialog rebuild it from the next selected
					// timer instead of reshowing old values.
					timerDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog) 
						{
							removeDialog(DIALOG_TIMER_DETAILS_ID);
							mDialogShowing = false;
						}						
					});			
					timerDialog.setCancelable(true);
					dialog = timerDialog;
				}
				break;
				
			case DIALOG_TIMER_SELECTION_ID:
				{
					// Each entry shows a timer's name and elapsed time. Item positions match list
					// indexes, which the click handler uses to pick the timer.
					final CharSequence[] items = new CharSequence[mPotentialGeoTimersClicked.size()];
					int itemCounter = 0;
					for (final GeoTimer geoTimer : mPotentialGeoTimersClicked) {
						final String timeStr = DateUtils.formatElapsedTime(geoTimer.getTime() / 1000);
						items[itemCounter] = geoTimer.mTimerName + " (" + timeStr + ")";
						++itemCounter;
					}
		
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Choose timer");
					builder.setIcon(R.drawable.icon);
					builder.setItems(items, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int item) 
						{
							// Picking a timer goes through showGeoTimer, so the map moves to the
							// timer and then opens its details.
							mGeoTimerClicked = mPotentialGeoTimersClicked.get(item);
							showGeoTimer(mGeoTimerClicked);
							dialog.dismiss();
						}
					});
					dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog) 
						{
							removeDialog(DIALOG_TIMER_SELECTION_ID);
							mDialogShowing = false;
						}						
					});
				}	
				break;						
			
			case DIALOG_TIMER_DELETE_ID:
				{
					final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
					deleteBuilder.setIcon(R.drawable.icon);
					deleteBuilder.setTitle("Confirm deletion");
					deleteBuilder.setMessage("Are you sure you want to delete this timer?");
					deleteBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Removes the selected timer from the service list, notifies the
							// service and refreshes the remaining count. This dialog is cached, so
							// each use acts on the current mGeoTimerClicked.
							mGeoTimerService.mGeoTimers.remove(mGeoTimerClicked);
							mGeoTimerService.timerSettingsChanged();
							
							dialog.dismiss();
							
							updateKeyInstalledMessage();
						}
					});
					deleteBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Do nothing
						}
					});
					dialog = deleteBuilder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog) 
						{							
							mDialogShowing = false;
						}						
					});
				}	
				break;
				
			case DIALOG_TIMER_RESET_ID:
				{
					final AlertDialog.Builder resetBuilder = new AlertDialog.Builder(this);
					resetBuilder.setIcon(R.drawable.icon);
					resetBuilder.setTitle("Confirm reset");
					resetBuilder.setMessage("Are you sure you want to reset this timer?");
					resetBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Resets the selected timer object directly.
							mGeoTimerClicked.reset();
						}
					});
					resetBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Do nothing
						}
					});
					dialog = resetBuilder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog) 
						{							
							mDialogShowing = false;
						}						
					});
				}	
				break;
				
			case DIALOG_KEY_NOT_INSTALLED_ID:
				{
					final AlertDialog.Builder limitBuilder = new AlertDialog.Builder(this);
					limitBuilder.setIcon(R.drawable.icon);
					limitBuilder.setTitle("No timers remaining");
					String limitText = null;
					// Singular or plural wording depending on the cap. The text is fixed when the
					// dialog is first built and reused after that.
					if (mMaxTimersInFreeVersion == 1) {
						limitText = "This free version of GeoTimer is limited to " + mMaxTimersInFreeVersion + " timer." +
							        " Please touch and delete the existing timer before placing a new one.";
					} else {
						limitText = "This free version of GeoTimer is limited to " + mMaxTimersInFreeVersion + " simultaneous timers." +
							        " Please touch and delete one of the existing timers before placing a new one.";
					}
					final String message = limitText + "\n\n" +
										   "Alternatively, you can install the GeoTimer Key app from the Market; this enables unlimited" +
										   " timers and gives you the ad-free experience.";
					limitBuilder.setMessage(message);
					limitBuilder.setPositiveButton("Market", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// ActivityNotFoundException is caught for devices with no app that
							// handles the store URI; the dialog closes either way.
							try
							{
								final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse(GEOTIMER_KEY_MARKET_URL));
								startActivity(marketIntent);					
								dialog.dismiss();
							}
							catch (final ActivityNotFoundException notfound)
							{
								dialog.dismiss();
							}
						}
					});
					limitBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					dialog = limitBuilder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog) 
						{							
							mDialogShowing = false;
						}						
					});
				}	
				break;
				
			case DIALOG_DISCLAIMER_ID:
			{
				mDialogShowing = false; // Keep the options menu available
				
				final AlertDialog.Builder termsBuilder = new AlertDialog.Builder(this);
				termsBuilder.setIcon(R.drawable.icon);
				termsBuilder.setTitle("Terms of Use");
				String termsMessage = "1. Disclaimer of Warranty.\n\n" + 
									  "THERE IS NO WARRANTY " +
									  "FOR THE PROGRAM, TO THE EXTENT PERMITTED BY APPLICABLE LAW. THE COPYRIGHT " +
									  "HOLDERS PROVIDE THE PROGRAM \u201cAS IS\u201d WITHOUT WARRANTY OF ANY KIND, EITHER " +
   									  "EXPRESSED OR IMPLIED, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES " +
   									  "OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE. THE ENTIRE RISK AS " +
   									  "TO THE QUALITY AND PERFORMANCE OF THE PROGRAM IS WITH YOU.\n\n";
				termsMessage += "2. Limitation of Liability.\n\n" +
								"IN NO EVENT UNLESS REQUIRED BY APPLICABLE LAW OR AGREED TO IN WRITING WILL ANY COPYRIGHT HOLDER " +
								"BE LIABLE TO YOU FOR DAMAGES, INCLUDING ANY GENERAL, SPECIAL, INCIDENTAL " +
								"OR CONSEQUENTIAL DAMAGES ARISING OUT OF THE USE OR INABILITY TO USE THE PROGRAM " +
								"(INCLUDING BUT NOT LIMITED TO: LOSS OF DATA, REVENUE, PRODUCTION, ANTICIPATED SAVINGS, " +
								"COMMERCIAL OPPORTUNITIES OR GODWILL), EVEN IF SUCH HOLDER OR OTHER PARTY " +
								"HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES.\n\n";
				termsMessage += "3. Governing Law\n\n" +
								"ANY DISPUTE OR CLAIM CONCERNING OR ARISING FROM THIS PROGRAM " +
								"SHALL BE DETERMINED IN ACCORDANCE WITH THE LAW OF ENGLAND AND WALES, AND THE " +
								"COURTS OF ENGLAND AND WALES SHALL HAVE EXCLUSIVE JURISDICTION IN DETERMINING " +
								"SUCH DISPUTES OR CLAIMS.";
				termsBuilder.setMessage(termsMessage);
				// Accept stores the first-use flag as false so onCreate stops showing this dialog,
				// then shows the welcome text.
				termsBuilder.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						
						// Store in prefs that Terms have been accepted, ensuring
						// that this dialog will not appear anymore!
						final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(PREFS_KEY_FIRST_USE, false);
						editor.commit();
						
						showDialog(DIALOG_ABOUT_ID);
					}
				});
				// Declining closes the activity and leaves the flag true, so the disclaimer
				// appears again on the next start.
				termsBuilder.setNegativeButton("Decline", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						finish();
					}
				});
				dialog = termsBuilder.create();
				
				break;
			}
			
			case DIALOG_ABOUT_ID:
			{
				mDialogShowing = false; // Keep the options menu available
				
				final AlertDialog.Builder welcomeBuilder = new AlertDialog.Builder(this);
				welcomeBuilder.setIcon(R.drawable.icon);
				welcomeBuilder.setTitle("Welcome to GeoTimer!");
				String welcomeMessage = "GeoTimer lets you track the amount of time you spend in geographical locations of interest.\n\n";
				welcomeMessage += "To create a new timer, simply long-press the map: a timer icon will then expand until the touch is released." +
								  " Once a timer is created, simply press its icon to view stats and make configuration changes.\n\n";
				welcomeMessage += "Your current location is shown by a red dot, and the accuracy is indicated by a circle." +
								  " Network-based location is used by default to help conserve battery; enabling WIFI generally increases accuracy." +
								  " If a higher accuracy is needed, GPS can be enabled in the timer settings.\n\n";
				welcomeMessage += "Any enabled timers will continue to run in the background when the app is closed. The notification bar will" +
								  " indicate that timers are enabled. You can disable timers either individually or all together through the Options menu.\n\n";
				welcomeMessage += "The timer icons are \u00a9 Orlen (http://www.dreamstime.com/Orlen_info).\n\n";
				welcomeMessage += "We hope that you enjoy using GeoTimer and welcome any feedback and suggestions for improvements.";

				welcomeBuilder.setMessage(welcomeMessage);
				welcomeBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();						
					}
				});
				dialog = welcomeBuilder.create();
				
				break;
			}
			
			default:
				break;
		}
		
		return dialog;
	}
	
	@Override    
	public boolean onPrepareOptionsMenu(Menu menu) 
    {		
		// The menu is rebuilt each time it opens, and left empty while a dialog is showing.
		menu.clear();
		
		if (! mDialogShowing) 
		{					
			menu.add(Menu.NONE, MENU_CURRENT_LOCATION_ID, Menu.NONE, "Current location");
			menu.add(Menu.NONE, MENU_ALL_TIMERS_ID, Menu.NONE, "List all timers");
			menu.add(Menu.NONE, MENU_ENABLE_ALL_TIMERS_ID, Menu.NONE, "Enable all timers");
			menu.add(Menu.NONE, MENU_DISABLE_ALL_TIMERS_ID, Menu.NONE, "Disable all timers");
			menu.add(Menu.NONE, MENU_ABOUT_ID, Menu.NONE, "About");
		}
        
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays false for unknown ids, for About, and for the list, enable and disable items when
		// the service isn't bound.
		boolean handled = false;
		
		switch (item.getItemId()) 
		{
			case MENU_CURRENT_LOCATION_ID:
				{
					goToCurrentLocation();
					handled = true;
				}
				break;
				
			case MENU_ALL_TIMERS_ID:
				{
					if (mGeoTimerService == null) break;
					// ArrayList.clone copies the list but not the timers. Later changes to the
					// service list therefore don't shift the dialog's indexes, while picks still
					// refer to the live timer objects.
					mPotentialGeoTimersClicked = (ArrayList<GeoTimer>)mGeoTimerService.mGeoTimers.clone();
					if (mPotentialGeoTimersClicked.size() > 0) 
					{
						showDialog(DIALOG_TIMER_SELECTION_ID);
					}
					handled = true;
				}
				break;
				
			case MENU_ENABLE_ALL_TIMERS_ID:
				{
					if (mGeoTimerService == null) break;
					// Changes every timer, then notifies the service once.
					for (final GeoTimer geoTimer : mGeoTimerService.mGeoTimers) 
					{
						geoTimer.setEnabled(true);
					}
					mGeoTimerService.timerSettingsChanged();
					handled = true;
				}
				break;
				
			case MENU_DISABLE_ALL_TIMERS_ID:
				{
					if (mGeoTimerService == null) break;
					for (final GeoTimer geoTimer : mGeoTimerService.mGeoTimers) 
					{
						geoTimer.setEnabled(false);
					}
					mGeoTimerService.timerSettingsChanged();
					handled = true;
				}
				break;
				
			case MENU_ABOUT_ID:
				{					
					showDialog(DIALOG_ABOUT_ID);
				}
				break;
				
			
		}
		
		return handled;
	}
	
	/**
	 * Saves the selection so onCreate can restore it; putSerializable requires GeoTimer to be
	 * Serializable.
	 */
	@Override
	public void onSaveInstanceState(final Bundle out)
	{
		out.putSerializable(BUNDLE_KEY_GEO_TIMER_CLICKED, mGeoTimerClicked);
		out.putSerializable(BUNDLE_KEY_POTENTIAL_GEO_TIMERS_CLICKED, mPotentialGeoTimersClicked);
		
		super.onSaveInstanceState(out);
	}
	 

	/**
	 * The binder is cast to GeoTimerService.LocalBinder, which works only when the service runs in
	 * this process. After onBindFix, the remaining-timers text is refreshed now that the list is
	 * available.
	 */
	private ServiceConnection onService = new ServiceConnection() 
	{	
		public void onServiceConnected(ComponentName className, IBinder rawBinder) 
		{			
			mGeoTimerService = ((GeoTimerService.LocalBinder)rawBinder).getService();
			Log.d("GeoTimer", "Connected to service, no calling onBindFix...");
			mGeoTimerService.onBindFix();
			
			updateKeyInstalledMessage();
		}	
		
		// Nulling the reference makes the draw, touch and menu handlers skip service work until
		// the service reconnects.
		public void onServiceDisconnected(ComponentName className) 
		{			
			mGeoTimerService = null;
		}
	};
	
	/**
	 * Draws the timers, the new-timer preview and the location marker, and turns touches into taps
	 * and long-press timer creation.
	 */
	class MapOverlay extends Overlay
    {	
		@Override
	    public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when) 
	    { 
	    	super.draw(canvas, mapView, shadow);
	    	
	    	// Nothing is drawn until the service is bound and has a timer list.
	    	if (mGeoTimerService == null || mGeoTimerService.mGeoTimers == null) return true;
	    	
	    	// One alpha for all timer icons. The preview and location colors below overwrite it,
	    	// so it is set again on every draw.
	    	mPaint.setAlpha(70);
	    	for (final GeoTimer geoTimer : mGeoTimerService.mGeoTimers) {
	    		final Point timerCenter = latLonToPixelPoint(geoTimer.mCenterLat,
	    													 geoTimer.mCenterLon, 
	    													 mapView.getProjection());
	    		// The timer's radius in meters converted to pixels at its latitude; the icon is
	    		// stretched over the square around that circle.
	    		final int radius = metersToPix(geoTimer.mRadius, mapView, geoTimer.mCenterLat, true);
	    		mRect.left = timerCenter.x - radius;
	    		mRect.top = timerCenter.y - radius;
	    		mRect.right = timerCenter.x + radius;
	    		mRect.bottom = timerCenter.y + radius;
	    		final Bitmap timerImageToUse = (geoTimer.getEnabled()) ? mTimerBitmap : mTimerDisabledBitmap;
	    		canvas.drawBitmap(timerImageToUse, null, mRect, mPaint);
	    		
	    		final String timeStr = DateUtils.formatElapsedTime(geoTimer.getTime() / 1000);
	    		// Scales the text so the sample string would span the circle's diameter, capped at
	    		// 100. Example: a sample width of 80 pixels and a radius of 40 give 2*40/80*20 =
	    		// 20, while a radius of 400 would give 200 and is capped.
	    		final float fontSize = Math.min(2.0f * radius / mTimeTextWidthAtFontSize20 * 20, 100);
	    		mTextPaint.setTextSize(fontSize);	
	    		// getTextBounds overwrites mRect, so the icon must be drawn before this line.
	    		mTextPaint.getTextBounds(timeStr, 0, timeStr.length(), mRect);   		
	    		
	    		// Centers the text horizontally and puts its baseline two text heights below the
	    		// timer's center.
	    		canvas.drawText(timeStr, 
	    						timerCenter.x - mRect.width() / 2, 
	    						timerCenter.y + mRect.height() * 2, 
	    						mTextPaint);
	    	}
	    	
	    	// Preview of a timer being created by long press, drawn fainter around the press
	    	// point.
	    	if (mNewTimerRadius > 0) {
	    		final Rect dst = new Rect(mDownX - mNewTimerRadius,
	    								  mDownY - mNewTimerRadius,
	    								  mDownX + mNewTimerRadius,
	    								  mDownY + mNewTimerRadius);		
	    		mPaint.setAlpha(50);
	    		canvas.drawBitmap(mTimerBitmap, null, dst, mPaint);
	    	}
	    	
	    	if (mGeoTimerService.mCurrentLocation != null) {
		    	final Point screenPts = locationToPixelPoint(mGeoTimerService.mCurrentLocation,
		    			 									 mMapView.getProjection());
		    	// setColor also sets alpha, replacing the 50 or 70 used above.
		    	mPaint.setColor(Color.argb(200, 255, 0, 0));
		    	canvas.drawCircle(screenPts.x, screenPts.y, 5.0f * mScreenDensity, mPaint);
		    	
		    	final float accuracy = mGeoTimerService.mCurrentLocation.getAccuracy();
		    	final float radius = metersToPix(accuracy, mMapView, 
		    									 mGeoTimerService.mCurrentLocation.getLatitude(), true);
		    	mPaint.setColor(Color.argb(30, 255, 100, 100));
		    	canvas.drawCircle(screenPts.x, screenPts.y, radius, mPaint);
		    	// Switched back to FILL afterwards so the next frame's dot and accuracy disc are
		    	// drawn filled, not as outlines.
		    	mPaint.setStyle(Paint.Style.STROKE);
		    	mPaint.setColor(Color.argb(200, 255, 0, 0));
		    	canvas.drawCircle(screenPts.x, screenPts.y, radius, mPaint);
		    	mPaint.setStyle(Paint.Style.FILL);
	    	}
	    
	    	return true; 
	    }
	    
	    /**
	     * Returns false in every case so the MapView still pans and zooms. Without a bound service
	     * or a location fix no gesture is handled, because a new timer also stores the current
	     * position.
	     */
	    @Override 
	    public boolean onTouchEvent(final MotionEvent e, final MapView mapView)  
	    { 
	    	if (mGeoTimerService == null || mGeoTimerService.mCurrentLocation == null) return false;
	    	
	        super.onTouchEvent(e, mapView);
	        
	        final int action = e.getAction();
	        final int x = (int) e.getX();
	        final int y = (int) e.getY();
	        final int dx = mDownX - x;
	        final int dy = mDownY - y;
	        // Distance from the last down point, compared squared against the density-scaled
	        // threshold.
	        final boolean movedFar = (dx * dx + dy * dy) > mLongPressMaxDistPow2;        
	        
	        switch (action)
	        {
	            case MotionEvent.ACTION_DOWN:
	            	mDownX = x;
	            	mDownY = y;
	            	mNewTimerRadius = 0;
	            	break;
	            case MotionEvent.ACTION_UP:
	            	{
	            		// A running long-press timer means this release ends a long press and
	            		// creates a timer; otherwise a release that hasn't moved far is a tap.
	            		if (mLongClickTimer != null) 
	            		{	            			
	            			mLongClickTimer.cancel();
	            			mLongClickTimer = null;
	            			mDownTime = 0;
	            			
	            			// The new radius in meters is the ground distance from the press point
	            			// to the point mNewTimerRadius pixels to its left. Example: a 70-pixel
	            			// preview where one pixel covers 2 meters gives about 140 meters.
	            			final GeoPoint geoPoint1 = mapView.getProjection().fromPixels(mDownX, mDownY);
	            			final GeoPoint geoPoint2 = mapView.getProjection().fromPixels(mDownX - mNewTimerRadius, mDownY);
	            			final double lat1 = geoPoint1.getLatitudeE6() / 1.0E6;
	            			final double long1 = geoPoint1.getLongitudeE6() / 1.0E6;
	            			final double lat2 = geoPoint2.getLatitudeE6() / 1.0E6;
	            			final double long2 = geoPoint2.getLongitudeE6() / 1.0E6;
	            			final float[] result = new float[1];
	            			Location.distanceBetween(lat1, long1, lat2, long2, result);	            			
	            			
	            			// Free-version cap: with mMaxTimersInFreeVersion or more timers, the
	            			// limit dialog opens instead and no timer is created.
	            			if ((! mKeyInstalled) && (mGeoTimerService.mGeoTimers.size() >= mMaxTimersInFreeVersion)) {
	            				showDialog(DIALOG_KEY_NOT_INSTALLED_ID);            				
	            			}
	            			else {
		            			final GeoTimer newGeoTimer = new GeoTimer(lat1,
		            													  long1,
		            													  result[0],
		            													  mGeoTimerService.mCurrentLocation.getLatitude(),
		            													  mGeoTimerService.mCurrentLocation.getLongitude());
		            												  
		            			mGeoTimerService.mGeoTimers.add(newGeoTimer);
		            			mGeoTimerService.timerSettingsChanged();
		            			
		            			updateKeyInstalledMessage();
	            			}
	            			
	            			// Clears the preview whether a timer was created or the limit dialog
	            			// opened.
	            			mNewTimerRadius = 0;
	            		}
	            		else if (! movedFar)
	            		{
	            			mapClicked(mDownX, mDownY);
	            		}
	            	}
	            	break;
	            case MotionEvent.ACTION_MOVE:
	            	if (movedFar)
	            	{
	            		cancelLongClick();
	            	}
	            	else
	            	{	            	
		            	// Press time comes from the event's own timestamps. The null check allows
		            	// only one long-press Timer per press.
		            	final long totalPressTime = e.getEventTime() - e.getDownTime();
		                if (totalPressTime > LONGPRESS_DOWNTIME && mLongClickTimer == null)
		                {            
		                	final long downTime = System.currentTimeMillis();
		                	mDownTime = downTime;
		                	mLongClickTimer = new Timer();
		                	// Runs every 50 ms on the Timer's own thread, growing the preview with
		                	// the press time. It calls postInvalidate because invalidate must be
		                	// called on the UI thread. Example: at density 1, 1000 ms after the
		                	// start the radius is 1000/20 + 20 = 70 pixels.
		                	mLongClickTimer.schedule(new TimerTask() 
		                	{					
								public void run() 
								{
									mNewTimerRadius = 
										(int) ((System.currentTimeMillis() - downTime) * mScreenDensity / 20.0f) + 20;
									mMapView.postInvalidate();
								}
							}, 0, 50);
		                }
            		}
	                break;
	            case MotionEvent.ACTION_CANCEL:
            		cancelLongClick();
	                break;
	        }
	        
	        return false; 
	    } 
		
		/**
		 * Stops the growing preview when the finger moves too far or the gesture is cancelled;
		 * Timer.cancel prevents any further runs.
		 */
		private void cancelLongClick()
		{
			if (mLongClickTimer != null) {
				mLongClickTimer.cancel();
				mLongClickTimer = null;
				mDownTime = 0;
				mNewTimerRadius = 0;												
			}
		}
		
		/**
		 * Finds every timer whose radius contains the tapped point. One match opens it directly,
		 * several matches open the selection dialog, and no match does nothing.
		 */
		private void mapClicked(final int x, final int y) 
		{
			final ArrayList<GeoTimer> geoTimers = mGeoTimerService.mGeoTimers;
			if (geoTimers == null) return;
			final GeoPoint geoPoint = mMapView.getProjection().fromPixels(x, y);
			final double lat = geoPoint.getLatitudeE6() / 1.0E6;
			final double lon = geoPoint.getLongitudeE6() / 1.0E6;
			mPotentialGeoTimersClicked.clear();
			for (final GeoTimer geoTimer : geoTimers)
			{
				if (geoTimer.withinTimerRadius(lat, lon)) 
				{
					mPotentialGeoTimersClicked.add(geoTimer);
				}
			}
			if (mPotentialGeoTimersClicked.size() == 1) 
			{
				mGeoTimerClicked = mPotentialGeoTimersClicked.get(0);
				// Cleared so the list holds candidates only while a choice is pending.
				mPotentialGeoTimersClicked.clear();
				showGeoTimer(mGeoTimerClicked);
			}
			else if (mPotentialGeoTimersClicked.size() > 1) {
				showDialog(DIALOG_TIMER_SELECTION_ID);			
			}
		}
    }
	
	/**
	 * Registered in onResume for the service's broadcast action; each broadcast only redraws the
	 * map.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		   @Override   
		   public void onReceive(Context context, Intent intent) 
		   { 
		   	mMapView.invalidate();   
		   }
		};
}
