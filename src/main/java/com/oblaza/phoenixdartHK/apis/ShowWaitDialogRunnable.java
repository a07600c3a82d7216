/*
 * Shows a wait dialog. run() opens an indeterminate, non-cancelable ProgressDialog with an empty
 * title and the please-wait string from resources, then stores it in the shared static
 * Webservice.mPd, so it must run on the UI thread.
 */
package com.oblaza.phoenixdartHK.apis;

import android.app.ProgressDialog;
import android.content.Context;

import com.oblaza.phoenixdartHK.R;

class ShowWaitDialogRunnable implements Runnable {
     

    final WebAccessTask owner; private final Context context;
     

     
     ShowWaitDialogRunnable( WebAccessTask owner, Context context) {
         this.owner = owner;
         this.context = context;
     }

     
    @Override
    public void run() {

		Webservice.mPd = ProgressDialog.show(context, "", context.getString(R.string.pelase_wait), true, false);	
	}
}
