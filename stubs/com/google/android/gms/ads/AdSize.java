// Stand-in for the ads SDK's banner size (the real SDK is not served here).
package com.google.android.gms.ads;

public class AdSize {
	/** The standard banner. */
	public static final AdSize BANNER = new AdSize();
}
