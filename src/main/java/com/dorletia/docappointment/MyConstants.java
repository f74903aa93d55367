package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyConstants {

	// Show a dialog with one button that closes it
	public static void showAlert(Context context, String title, String message, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
