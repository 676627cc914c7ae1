package com.galronor.radioonlineworld.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galronor.radioonlineworld.R;

public class ProgressHelper {

    private static ProgressDialog progressDialog;
    private static Object lock=new Object();

    public static void dismissProgress(Context context) {
        try {
        	// Every access to the shared dialog goes through one lock, so show and dismiss on
        	// different threads cannot both act on it at once.
        	synchronized (lock) {
				ProgressDialog shown = progressDialog;
				// The field is cleared first, so the next showProgress builds a new dialog also
				// when this one was closed elsewhere or its dismiss fails.
				progressDialog = null;
				if (shown != null && shown.isShowing()) {
					shown.dismiss();
				}
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void showProgress(final Context context, String message, boolean needRetry) {
        try {
        	synchronized (lock) {
				// While a dialog already exists this call does nothing, even if the message
				// differs.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
			        
					progressDialog.setMessage(message);
		            progressDialog.setCancelable(false);
		            
		            if (needRetry) {
		            	progressDialog.setButton(context.getString(R.string.btn_try), new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								 // The retry button relaunches the app's launch activity as a new
								 // task, then ends the process.
								 Intent restartIntent = Intent.makeRestartActivityTask(context.getPackageManager()
								            .getLaunchIntentForPackage(context.getPackageName()).getComponent());
								    context.startActivity(restartIntent);
								    System.exit(0);
							}
						});
		            	progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		            }else {
		            	progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
					}
		            progressDialog.show();
				}
			}            
        } catch (Exception ex) {
            // A dialog that could not be shown is dropped, so the next call builds a new one.
            progressDialog = null;
        }
    }
}
