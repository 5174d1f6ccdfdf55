// Stand-in for the ads SDK's banner view (the real SDK is not served here). It never has an ad:
// nothing loads, so its AdListener is never told of one and the view stays as the app leaves it.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
	}

	/** Asks for an ad; none is ever served. */
	public void loadAd(AdRequest request) {
	}

	/** Resume: nothing runs in the stand-in. */
	public void resume() {
	}

	/** Pause: nothing runs in the stand-in. */
	public void pause() {
	}
}
