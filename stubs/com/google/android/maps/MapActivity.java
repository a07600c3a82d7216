// Stand-in for the Google Maps v1 MapActivity: a plain Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information; each map screen answers it. */
	protected abstract boolean isRouteDisplayed();
}
