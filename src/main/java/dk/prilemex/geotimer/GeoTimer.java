package dk.prilemex.geotimer;

import android.location.Location;
import android.util.Log;

import java.io.Serializable;

public class GeoTimer implements Serializable {
	
	private static final long serialVersionUID = 2L;
	
	// Public members:
	public boolean mPhoneWithinTimerRadius = false;
	public double mCenterLat=0, mCenterLon=0;
	public float mRadius = 0;
	public boolean mUseFineLocationWhenNeeded = false;
	public long mTimeCreated=0;
	public int mTransparency=0;
	public String mTimerName = "(No name)";
	
	// Private members:
	private boolean mEnabled = true;
	private long mLastPhoneLocationChangeTime=0, mTimeRecordedUntilLastPhoneLocationChange=0;
	public long mLostTime = 0;
	
	public GeoTimer(double centerLat, double centerLon, float radius, double phoneLat, double phoneLon) {
		mCenterLat = centerLat;
		mCenterLon = centerLon;
		mRadius = radius;
		mLastPhoneLocationChangeTime = System.currentTimeMillis();
		mTimeCreated = mLastPhoneLocationChangeTime;
		phoneLocationChanged(phoneLat, phoneLon, mLastPhoneLocationChangeTime, true);
	}
	
	public void reset() {
		mLastPhoneLocationChangeTime = System.currentTimeMillis();
		mTimeCreated = mLastPhoneLocationChangeTime;
		mTimeRecordedUntilLastPhoneLocationChange = 0;
	}
	
	public void setEnabled(boolean enabled) {
		long currentTime = System.currentTimeMillis();
		updateTime(currentTime);
		mEnabled = enabled;
	}
	public boolean getEnabled() {
		return mEnabled;
	}
	
	private void updateTime(long currentTime) {
		if (currentTime >= mLastPhoneLocationChangeTime) {
			
			// Only update time if phone has been within radius from last location change,
			// i.e. if phone has been within radius in the entire time period from
			// mLastPhoneLocationChangeTime to currentTime.
			if (mPhoneWithinTimerRadius && mEnabled) {
				mTimeRecordedUntilLastPhoneLocationChange += 
					currentTime-mLastPhoneLocationChangeTime;
				Log.d("GeoTimer","Updated GeoTimer: "+mTimeRecordedUntilLastPhoneLocationChange);
			} else {
				Log.d("GeoTimer","No update for GeoTimer: "+mTimeRecordedUntilLastPhoneLocationChange);
			}
			
			mLastPhoneLocationChangeTime = currentTime;
		}
	}

	/**
	 * Processes a location change, and depending on whether the location is
	 * within the radius of the timer or not, it will update the counter or not.
	 * @param lat
	 * @param lon
	 * @param currentTime
	 * @param dismissLastLocation If this is true, the previous location
	 * is not used for calculating within-radius time; the flag just results
	 * in setting mLastPhoneLocationChangeTime to currentTime.
	 */
	public void phoneLocationChanged(double lat, double lon, long currentTime, boolean dismissLastLocation) {
		
		if (dismissLastLocation) {
			mLastPhoneLocationChangeTime = currentTime;
		} else {
			updateTime(currentTime);
		}

		mPhoneWithinTimerRadius = withinTimerRadius(lat,lon);
	}

	public boolean withinTimerRadius(double lat, double lon) {
		float[] distance = new float[1];
		Location.distanceBetween(lat, lon, mCenterLat,mCenterLon, distance);
		return (distance[0]<=mRadius); 
	}
	
	public float distanceTo(double lat, double lon) {
		float[] distance = new float[1];
		Location.distanceBetween(lat, lon, mCenterLat,mCenterLon, distance);
		return distance[0]; 
	}
	
	public long getTime() {
		return (mPhoneWithinTimerRadius && mEnabled) ?
				(mTimeRecordedUntilLastPhoneLocationChange + 
						(System.currentTimeMillis()-mLastPhoneLocationChangeTime))
				: mTimeRecordedUntilLastPhoneLocationChange;
	}
	
	public Location getCenterLocation() {
		Location ret = new Location("");
		ret.setLatitude(mCenterLat);
		ret.setLongitude(mCenterLon);
		return ret;
	}
	
}
