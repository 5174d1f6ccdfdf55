/*
 * Builds a single-choice dialog from every time zone the runtime knows, sorted by each zone's
 * offset at the event start time passed in the arguments, with the current zone checked. A tap
 * marks the choice, hands the matching TimeZoneItem to the listener and dismisses. onDismiss then
 * calls the callback only when no choice was made, so the listener and the callback never both
 * fire for one instance.
 */
package com.belletro.clock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * A dialog listing the time zones, ordered by their offset at the given start time. A choice goes
 * to the listener; closing without one goes to the callback.
 */
public class TimeZonePicker extends DialogFragment {

	public interface Listener {
		void onTimeZoneSelected(TimeZoneItem tzi);
	}

	private Listener listener;
	private DialogCallback callback;
	private boolean selected;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without a start time argument, offsets are taken at the moment the dialog is built; the
		// same time serves the sorting and every label, so the order and the shown offsets agree.
		final long time = getArguments().getLong("bundle_event_start_time", System.currentTimeMillis());
		String current = getArguments().getString("bundle_event_time_zone");

		ArrayList<TimeZone> zones = new ArrayList<TimeZone>();
		for (String id : TimeZone.getAvailableIDs()) {
			zones.add(TimeZone.getTimeZone(id));
		}
		// Collections.sort is stable, so zones with equal offsets keep the order of
		// getAvailableIDs.
		Collections.sort(zones, new Comparator<TimeZone>() {
			@Override
			public int compare(TimeZone a, TimeZone b) {
				return Integer.compare(a.getOffset(time), b.getOffset(time));
			}
		});

		final TimeZoneItem[] items = new TimeZoneItem[zones.size()];
		String[] labels = new String[items.length];
		// -1 leaves no row checked when the current zone is absent or null, since equals on null
		// is false.
		int checked = -1;
		for (int i = 0; i < items.length; i++) {
			items[i] = new TimeZoneItem(zones.get(i), time);
			labels[i] = zones.get(i).getID() + "\n" + items[i].format(getActivity());
			if (items[i].zoneId.equals(current)) checked = i;
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle("Часовой пояс")
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before dismiss, so the onDismiss that follows skips the callback.
						selected = true;
						if (listener != null) listener.onTimeZoneSelected(items[which]);
						dismiss();
					}
				})
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!selected && callback != null) callback.onDialog(dialog);
	}
}
