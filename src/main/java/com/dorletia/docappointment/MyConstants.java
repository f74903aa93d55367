package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

	// Close the progress dialog when a request to the server fails, and say so
	public static void showNoResponse(Context context, ProgressDialog pd) {
		pd.dismiss();
		showAlert(context, "No Response!", "The server is not responding.\n\nPlease try again.", "OK");
	}
}
