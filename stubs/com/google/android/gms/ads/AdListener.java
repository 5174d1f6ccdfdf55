// Stand-in for the ads SDK's ad listener (the real SDK is not served here). The stand-in never has
// an ad, so onAdLoaded() is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
	/** An ad has loaded. */
	public void onAdLoaded() {
	}
}
