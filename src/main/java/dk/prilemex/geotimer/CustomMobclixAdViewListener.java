/*
 * Reacts to banner load outcomes by toggling the ad view's visibility, ignores touch-throughs, and
 * supplies fixed keyword and query strings for each banner request.
 */
package dk.prilemex.geotimer;

import android.view.View;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;

public class CustomMobclixAdViewListener implements MobclixAdViewListener {

	@Override
	public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
	}

	@Override
	public void onSuccessfulLoad(MobclixAdView adView) {
		adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onFailedLoad(MobclixAdView adView, int errorCode) {
		// GONE rather than INVISIBLE, so a failed banner takes up no layout space.
		adView.setVisibility(View.GONE);
	}
	
	/** The keywords to request a banner with. */
	@Override
	public String keywords() {
		
		return "geography, locations, time, timer, clock";
	}
    /** The query to request a banner with. */
    @Override
    public String query() { return "query"; }
}
