// Stand-in for the Appnext ad SDK: no network and no screen, so no ad is ever loaded.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdError;

public class Interstitial {

	public Interstitial(Context context, String placementId) {
	}

	public void loadAd() {
	}

	/**
	 * Always false here; the real Appnext call turns true once an ad loads.
	 */
	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}

	public void setOnAdErrorCallback(OnAdError callback) {
	}
}
