package com.belletro.clock;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;

/**
 * A row of the tap-action list. With an app it carries the app's package and icon; the fixed
 * actions pass null and show only their label.
 */
public class AppItemView extends SettingItem {

	String packageName;

	public AppItemView(Context context, OffsetLayout parent, PackageManager packageManager, ApplicationInfo info, String label) {
		super(context, label, parent, null, false, false, null);
		if (info != null) {
			packageName = info.packageName;
			// An adaptive or vector icon is no BitmapDrawable: the row then shows its label alone.
			try {
				icon = ((BitmapDrawable) packageManager.getApplicationIcon(info)).getBitmap();
				hasBitmap = true;
			} catch (ClassCastException e) {
			}
		}
	}
}
