/*
 * Builds and shows an AlertDialog from the captured context and message. val$c picks one of two
 * titles. val$d picks between a single neutral Dismiss button and a pair of buttons, "Learn More"
 * and Dismiss.
 */
package com.google.android.gms.b;

import android.app.AlertDialog;
import android.content.Context;

class sb$1 implements Runnable {
    final Context val$a;
    final String val$b;
    final boolean val$c;
    final boolean val$d;

    sb$1(final sb outer, final Context context, final String message, final boolean isError, final boolean singleButton) {
        this.val$a = context;
        this.val$b = message;
        this.val$c = isError;
        this.val$d = singleButton;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.val$a);
        builder.setMessage(this.val$b);
        if (this.val$c) {
            builder.setTitle("Error");
        }
        else {
            builder.setTitle("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f");
        }
        if (this.val$d) {
            builder.setNeutralButton("Dismiss", null);
        }
        else {
            // The positive button gets an sb$1$1 listener built with this Runnable. The Dismiss
            // buttons pass a null listener, so they only close the dialog.
            builder.setPositiveButton("Learn More", new sb$1$1(this));
            builder.setNegativeButton("Dismiss", null);
        }
        builder.create().show();
    }
}
