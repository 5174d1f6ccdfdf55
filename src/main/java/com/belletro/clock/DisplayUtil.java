package com.belletro.clock;

import android.util.Log;

/**
 * Screen metrics and flags shared by the settings screens. MainActivity sets the metrics in
 * onCreate, before any view that reads them is built.
 */
public class DisplayUtil {

	public static int screenWidth, screenHeight;
	public static float density;

	/**
	 * Keeps MainActivity's tick loop going; onPause clears it.
	 */
	public static volatile boolean running;

	/**
	 * The selected clock has unsaved edits. MainActivity saves it on pause and when switching
	 * clocks.
	 */
	public static boolean dirty;

	public static int dp(int dp) {
		return dpToPx(dp);
	}

	/**
	 * Truncates, like ClockWidget.dpToPx: at density 3, 50 dp gives 150 px.
	 */
	public static int dpToPx(float dp) {
		return (int) (dp * density);
	}

	public static void log(String message) {
		Log.e("", message);
	}
}
