package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alvavan.spice.R;

/**
 * Asks the user to buy credit, as the call screen does after a refused call: buy opens Recharge,
 * and either answer closes the asking screen.
 */
public class TopupDialog {

	/**
	 * Either button finishes the activity. Dismissing the dialog with back runs neither listener,
	 * so the activity stays open.
	 */
	public void create(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.topup_dialog)
				.setPositiveButton(R.string.buy_credit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.startActivity(new Intent(activity, Recharge.class));
						// Finishing after the start takes the asking screen off the back stack, so
						// back from Recharge does not return to it.
						activity.finish();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.finish();
					}
				}).show();
	}
}
