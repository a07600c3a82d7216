/*
 * Shows a non-cancelable dialog inflated from custom_progress, but only when some network is
 * connected. The constructor stores the context in static mContext, which checkNetwork reads, so a
 * dialog must be constructed before checkNetwork runs; show does this in that order.
 */
package com.oblaza.phoenixdartHK;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CustomProgressDialog extends Dialog {
	public static Context mContext = null;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		mContext = context;
	}
	
	/**
	 * Returns true at the first NetworkInfo in CONNECTED state, whatever its type, and false when
	 * no manager or network info exists.
	 */
	private static boolean checkNetwork() {
		boolean isOnline = false;
		ConnectivityManager manager =	(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(manager != null) {
			NetworkInfo[] nis =	manager.getAllNetworkInfo();
			if (nis != null)  {					
				for (int i = 0; i < nis.length; i++) {
					if (nis[i].getState() == NetworkInfo.State.CONNECTED) {
						isOnline = true;
						if (nis[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							break;
						} else {
							break;
						}
					}
				}
			}
		}
		
		return isOnline;
	}

	public static CustomProgressDialog show(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setCancelable(false);
		
		View customView	= LayoutInflater.from(context).inflate(R.layout.custom_progress, null);
		dialog.addContentView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The dialog is returned whether or not it was shown; with no connected network it stays
		// hidden.
		if(checkNetwork()) {
			dialog.show();
		}
		
		return dialog;
	}
}
