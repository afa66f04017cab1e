/*
 * Shows the terms text passed in the "TOS" extra in a dialog that cannot be dismissed by
 * cancelling or by Back. Accept closes the activity and goes to the home screen. Decline clears
 * all app data through ProjectUtil and closes the activity.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class TermsOfService extends ActivityCommon {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String html = getIntent().getStringExtra("TOS");
		
		// Kept so the listeners can reach the activity, since inside them "this" is the listener.
		final Activity handle = this;
		
		DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whatButton) {
				dialog.cancel();
				// finish() does not stop this method, so doNext still runs and opens home.
				handle.finish();
				
				doNext();
			}
		};
		
		DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whatButton) {
				// Data is cleared before the activity closes.
				ProjectUtil.clearAllData(handle);
				
				dialog.cancel();
				handle.finish();
			}
		};
		
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
			public boolean onKey(android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				// Returning true consumes Back, so the dialog stays until a button is pressed;
				// other keys get default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
        .setCancelable(false);
		alert.setIcon(R.drawable.icon);
		alert.setTitle("Terms Of Service");
		
		// The extra is passed as plain text, so any HTML tags show as written.
		alert.setMessage(html);
		
		alert.setOnKeyListener(keyListener);
		
		
		
		alert.setNeutralButton(getString(R.string.btn_accept), acceptListener);
		alert.setNegativeButton(getString(R.string.btn_decline), declineListener);
		alert.create().show();

	}
	
	
	//handle continuation of application flow after user accepts tos
	private void doNext(){
		ProjectUtil.goHome(this);
	}
}
