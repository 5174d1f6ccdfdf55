package com.belletro.clock;

import android.content.Context;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One time zone as the time-zone row and the picker show it: its name and its GMT offset at a
 * given moment.
 */
public class TimeZoneItem {

	String zoneId;
	private TimeZone timeZone;
	private long time;

	/**
	 * time is the moment whose offset is shown, in ms; null takes the current time.
	 */
	public TimeZoneItem(TimeZone timeZone, Long time) {
		this.timeZone = timeZone;
		this.zoneId = timeZone.getID();
		this.time = time != null ? time : System.currentTimeMillis();
	}

	/**
	 * For example "Moscow Standard Time (GMT+03:00)", in the language of the device.
	 */
	public String format(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		int offset = timeZone.getOffset(time);
		boolean daylight = timeZone.inDaylightTime(new Date(time));
		int minutes = Math.abs(offset) / 60000;
		return String.format(Locale.US, "%s (GMT%s%02d:%02d)", timeZone.getDisplayName(daylight, TimeZone.LONG, locale),
				offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}
}
