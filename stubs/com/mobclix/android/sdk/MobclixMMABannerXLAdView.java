// Stand-in for the Mobclix ad SDK (com.mobclix.android.sdk), an ad service that is not rebuilt:
// the banner of main.xml.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class MobclixMMABannerXLAdView extends MobclixAdView {

	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
