// Stand-in for the Mobclix ad SDK (com.mobclix.android.sdk), an ad service that is not rebuilt:
// what a MobclixAdView tells of its ads.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

	void onSuccessfulLoad(MobclixAdView adView);

	void onFailedLoad(MobclixAdView adView, int errorCode);

	void onCustomAdTouchThrough(MobclixAdView adView, String string);

	String keywords();

	String query();
}
