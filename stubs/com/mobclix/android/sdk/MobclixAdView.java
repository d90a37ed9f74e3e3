// Stand-in for the Mobclix ad SDK (com.mobclix.android.sdk), an ad service that is not rebuilt.
// With no ad network it loads a blank placeholder ad and reports it to its listeners.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MobclixAdView extends View {

	private final ArrayList<MobclixAdViewListener> mListeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		// Each addition reports success to all listeners; nothing fetched.
		post(new Runnable() {
			public void run() {
				for (MobclixAdViewListener loadedListener : new ArrayList<MobclixAdViewListener>(mListeners)) {
					loadedListener.onSuccessfulLoad(MobclixAdView.this);
				}
			}
		});
	}

	public void removeMobclixAdViewListener(MobclixAdViewListener listener) {
		mListeners.remove(listener);
	}
}
