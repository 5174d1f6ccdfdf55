/*
 * Shows a long toast confirming a widget was added each time a broadcast arrives, without reading
 * the intent.
 */
package com.belletro.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class WidgetPinnedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Widget added", Toast.LENGTH_LONG).show();
    }

}
