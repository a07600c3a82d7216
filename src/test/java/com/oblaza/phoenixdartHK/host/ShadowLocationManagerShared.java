package com.oblaza.phoenixdartHK.host;

import android.app.Application;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up: one location service for the whole app, as a device has. Robolectric keeps the
 * providers (enabled state, last location, listeners) in each LocationManager, and a tab's activity
 * gets a LocationManager of its own; here every LocationManager of a test's application shares the
 * providers of the first one made.
 */
@Implements(LocationManager.class)
public class ShadowLocationManagerShared extends ShadowLocationManager {
	// the application of the test running now, and its providers
	private static Application sApp;
	private static Object sProviders;

	public ShadowLocationManagerShared() {
		Application app = RuntimeEnvironment.getApplication();
		if (app == null) return;
		if (app != sApp) {
			sApp = app;
			sProviders = ReflectionHelpers.getField(this, "providers");
		} else {
			ReflectionHelpers.setField(ShadowLocationManager.class, this, "providers", sProviders);
		}
	}
}
