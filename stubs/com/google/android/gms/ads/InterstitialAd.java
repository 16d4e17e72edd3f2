/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service that this project does not
 * rebuild and no registry serves as a plain jar. It never loads an ad and uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/** No ad is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
