/*
 * Single-method callback that is handed a DialogInterface instance.
 */
package com.belletro.clock;

import android.content.DialogInterface;

public interface DialogCallback {
    public void onDialog(DialogInterface dialog);
}
