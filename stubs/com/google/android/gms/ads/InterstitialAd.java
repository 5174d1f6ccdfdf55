// Stand-in for the ads SDK's full-screen ad (the real SDK is not served here). It never has an
// ad: isLoaded() answers false, so the app runs each requested action at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** Asks for an ad; none is ever served. */
	public void loadAd(AdRequest request) {
	}

	/** Whether an ad is ready to show: never. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows the ad; there is none. */
	public void show() {
	}
}
