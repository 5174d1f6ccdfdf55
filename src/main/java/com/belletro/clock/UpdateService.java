package com.belletro.clock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ClockWidget's 10 s alarm: brings the widgets back after the process was restarted and
 * restarts their engines, then stops.
 */
public class UpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ClockWidget.refreshWidgets(getApplicationContext(), true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
