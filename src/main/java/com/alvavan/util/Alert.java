package com.alvavan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The one-button information dialog the activities show for alerts and results.
 */
public class Alert {

	public static Dialog buildDialog(final Activity activity, String title, String message, final boolean done) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so back cannot close it. Ok is the only way out, and the done check
		// always runs.
		builder.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Only a result dialog (done) closes the screen; an input alert leaves it
					// open for another try.
					if (done)
						activity.finish();
				}
			});
		return builder.create();
	}
}
