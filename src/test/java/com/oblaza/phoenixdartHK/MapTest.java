package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.map.marker.ShopBalloonOverlayView;
import com.oblaza.phoenixdartHK.menu1.DetailShop;
import com.oblaza.phoenixdartHK.menu1.MeOnMap;
import com.oblaza.phoenixdartHK.menu1.SettingDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Shops near me (tab 1): the map, its markers and balloons, its moves, and the search filter. */
public class MapTest extends AppTestBase {
	// a street corner in Mong Kok, beside Bullseye Bar (shop 1)
	private static final double MY_LAT = 22.3200, MY_LON = 114.1690;

	static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static Activity currentTab(TabsActivity tabs) {
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	/** Opens tab 1 with a cached fix, then the GPS reports it, and waits for the shop markers. */
	static MeOnMap openMapAtMyPlace(TabsActivity tabs) {
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, at(MY_LAT, MY_LON));
		tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.layout_tab).performClick();
		MeOnMap map = (MeOnMap) currentTab(tabs);
		locations().simulateLocation(at(MY_LAT, MY_LON));
		waitFor(() -> overlayOf(mapView(map), "Tungsten Tavern Mong Kok") != null);
		return map;
	}

	static MapView mapView(Activity a) {
		return (MapView) a.findViewById(R.id.mapview);
	}

	/** The overlay that holds the marker of that title's first part (a shop's name), or null. */
	static ItemizedOverlay<?> overlayOf(MapView map, String name) {
		for (Overlay o : map.getOverlays()) {
			ItemizedOverlay<?> items = (ItemizedOverlay<?>) o;
			for (int i = 0; i < items.size(); i++) {
				if (items.getItem(i).getTitle().split("w28K0g4M5z9r")[0].equals(name)) return items;
			}
		}
		return null;
	}

	static List<String> names(ItemizedOverlay<?> items) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) names.add(items.getItem(i).getTitle().split("w28K0g4M5z9r")[0]);
		return names;
	}

	static GeoPoint point(double lat, double lon) {
		return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drags the map by (dx, dy) pixels from its middle. */
	static void drag(MapView map, float dx, float dy) {
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(map, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(map, MotionEvent.ACTION_UP, x + dx, y + dy);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger taps the map just above the point, on the marker that stands there. */
	static void tapAt(MapView map, GeoPoint p) {
		Point px = map.getProjection().toPixels(p, null);
		touch(map, MotionEvent.ACTION_DOWN, px.x, px.y - 8);
		touch(map, MotionEvent.ACTION_UP, px.x, px.y - 8);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the map's own zoom in or out button. */
	static void zoom(MapView map, boolean in) {
		ZoomControls controls = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ZoomControls) controls = (ZoomControls) map.getChildAt(i);
		}
		controls.findViewById(Resources.getSystem().getIdentifier(in ? "zoomIn" : "zoomOut", "id", "android")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The system hands the result of an activity that a tab started to the TabActivity, naming the
	 * tab's activity (Robolectric records no target for it), and ActivityGroup passes it on.
	 */
	static void resultToTab(TabsActivity tabs, Activity tab, int requestCode, int resultCode) {
		ReflectionHelpers.callInstanceMethod(tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")), ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, null), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
	}

	static ShopBalloonOverlayView balloon(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ShopBalloonOverlayView) return (ShopBalloonOverlayView) map.getChildAt(i);
		}
		return null;
	}

	@Test
	public void shopsAroundMeBecomeMarkersOfTheirKindAndMyPositionGetsItsOwn() {
		MeOnMap map = openMapAtMyPlace(startApp());
		MapView view = mapView(map);

		assertEquals(MY_LAT, G.latitude, 1e-9);
		assertEquals(MY_LON, G.longitude, 1e-9);
		assertEquals(point(MY_LAT, MY_LON), view.getMapCenter());
		// one overlay per kind: VS, VSS (a VS and VSS shop goes with VSS), new VS, new VSS, new, plain; and me
		ItemizedOverlay<?> vs = overlayOf(view, "Bullseye Bar Mong Kok");
		ItemizedOverlay<?> vss = overlayOf(view, "Triple Twenty Tsim Sha Tsui");
		assertSame(vs, overlayOf(view, "Flight Path Mong Kok"));
		assertSame(vss, overlayOf(view, "Oche House Yau Ma Tei"));
		ItemizedOverlay<?> me = overlayOf(view, map.getString(R.string.current_location));
		assertEquals(7, view.getOverlays().size());
		assertEquals(point(MY_LAT, MY_LON), me.getItem(0).getPoint());
		assertEquals(6, vs.size());
		assertEquals(4, vss.size());
		assertEquals(List.of("Percival Darts Causeway Bay"), names(overlayOf(view, "Percival Darts Causeway Bay")));
		assertEquals(List.of("Double Top Wan Chai"), names(overlayOf(view, "Double Top Wan Chai")));
		// the answer comes by distance from the map centre: the nearest plain shop first, the farthest last
		List<String> plain = names(overlayOf(view, "Arrow Lounge Central"));
		assertEquals("Tungsten Tavern Mong Kok", plain.get(0));
		assertEquals("Hang Hau Road Darts Sai Kung", plain.get(plain.size() - 1));
	}

	@Test
	public void aShopMarkerShowsItsBalloonWhoseButtonOpensTheShop() {
		MeOnMap map = openMapAtMyPlace(startApp());
		MapView view = mapView(map);

		tapAt(view, point(22.3205, 114.1702));
		ShopBalloonOverlayView balloon = balloon(view);
		assertEquals("Tungsten Tavern Mong Kok", ((TextView) balloon.findViewById(R.id.txt_shop_name)).getText().toString());
		assertEquals("7 Dundas St, Mong Kok", ((TextView) balloon.findViewById(R.id.txt_address)).getText().toString());
		// the map centres on the tapped shop
		assertEquals(point(22.3205, 114.1702), view.getMapCenter());

		balloon.findViewById(R.id.btn_detail).performClick();
		DetailShop detail = next(DetailShop.class);
		assertEquals(12, detail.getIntent().getIntExtra("SHOP_ID", 0));
		waitFor(() -> ((TextView) detail.findViewById(R.id.txt_title)).getText().length() > 0);
		assertEquals("Tungsten Tavern Mong Kok", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());

		// a tap on the map where no marker stands hides the balloon
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
		assertNull(balloon(view));
	}

	@Test
	public void aPanOfMoreThanTwoKilometresOrTheCurrentPositionButtonFetchesAroundTheNewCentre() {
		MeOnMap map = openMapAtMyPlace(startApp());
		MapView view = mapView(map);
		for (int i = 0; i < 3; i++) zoom(view, false);
		assertEquals(13, view.getZoomLevel());
		OverlayItem first = overlayOf(view, "Arrow Lounge Central").getItem(0);

		// a short drag (some 400 m) keeps the markers as they are; zooming out never fetches
		drag(view, 20, 0);
		settle();
		assertSame(first, overlayOf(view, "Arrow Lounge Central").getItem(0));

		// a drag of some 4 km to Central: the nearest plain shop is now Arrow Lounge
		drag(view, 46, -218);
		waitFor(() -> names(overlayOf(view, "Arrow Lounge Central")).get(0).equals("Arrow Lounge Central"));

		// the GPS has moved to Central meanwhile: the button goes there, with one marker of me
		locations().simulateLocation(at(22.2820, 114.1580));
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.btn_current_position_mark).performClick();
		assertEquals(point(22.2820, 114.1580), view.getMapCenter());
		drag(view, -46, 218);
		waitFor(() -> names(overlayOf(view, "Arrow Lounge Central")).get(0).equals("Tungsten Tavern Mong Kok"));
		ItemizedOverlay<?> me = overlayOf(view, map.getString(R.string.current_location));
		assertEquals(1, me.size());
		assertEquals(point(22.2820, 114.1580), me.getItem(0).getPoint());
	}

	@Test
	public void zoomingOutToTenClearsTheMarkersAndZoomingInFetchesThemAgain() {
		MeOnMap map = openMapAtMyPlace(startApp());
		MapView view = mapView(map);

		for (int i = 0; i < 6; i++) zoom(view, false);
		assertEquals(10, view.getZoomLevel());
		settle();
		assertTrue(view.getOverlays().isEmpty());

		zoom(view, true);
		waitFor(() -> overlayOf(view, "Tungsten Tavern Mong Kok") != null);
		assertEquals(point(MY_LAT, MY_LON), overlayOf(view, map.getString(R.string.current_location)).getItem(0).getPoint());
	}

	@Test
	public void withNoFixTheMapSaysLocationIsOffAndWithNoProviderItOpensTheLocationSettings() {
		TabsActivity tabs = startApp();
		tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.layout_tab).performClick();
		MeOnMap map = (MeOnMap) currentTab(tabs);
		settle();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(map.getString(R.string.info_location_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(mapView(map).getOverlays().isEmpty());
		assertEquals(0, G.latitude, 0);

		// every provider turned off: back on the tab, the app sends the user to the location settings
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations().setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		tabs.getTabWidget().getChildTabViewAt(2).findViewById(R.id.layout_tab).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.layout_tab).performClick();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertEquals(map.getString(R.string.shop_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningTheGpsOffWhileTheMapListensSaysLocationIsOff() {
		MeOnMap map = openMapAtMyPlace(startApp());

		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		settle();
		assertEquals(map.getString(R.string.info_location_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theSearchFilterFetchesOnlyTheChosenKindsOfShop() {
		TabsActivity tabs = startApp();
		MeOnMap map = openMapAtMyPlace(tabs);
		MapView view = mapView(map);

		map.findViewById(R.id.right_btn).performClick();
		int requestCode = shadowOf((Activity) tabs).peekNextStartedActivityForResult().requestCode;
		SettingDialog setting = next(SettingDialog.class);
		// all four kinds are on: untick VS shops (option 1) and the plain ones (option 4)
		setting.findViewById(R.id.btn_cell_option_1).performClick();
		setting.findViewById(R.id.btn_cell_option_4).performClick();
		assertEquals(R.drawable.btn_check_off, shadowOf(((ImageView) setting.findViewById(R.id.chk_cell_option_all)).getDrawable()).getCreatedFromResId());
		assertEquals(1 | 2, G.shop_search_conditions);
		setting.findViewById(R.id.left_btn).performClick();
		waitFor(setting::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

		// the system hands the result to the map, which fetches again at the next fix
		resultToTab(tabs, map, requestCode, Activity.RESULT_OK);
		locations().simulateLocation(at(MY_LAT, MY_LON));
		waitFor(() -> overlayOf(view, "Tungsten Tavern Mong Kok") == null);
		assertNull(overlayOf(view, "Bullseye Bar Mong Kok"));
		assertEquals(List.of("Oche House Yau Ma Tei", "Triple Twenty Tsim Sha Tsui", "Harbour Oche Tsim Sha Tsui", "Discovery Park Darts Tsuen Wan"),
				names(overlayOf(view, "Oche House Yau Ma Tei")));
		assertTrue(overlayOf(view, "Checkout Club Tsim Sha Tsui") != null);
		assertTrue(overlayOf(view, "Percival Darts Causeway Bay") != null);
	}

	@Test
	public void anEditThatComesBackToTheOpeningFilterReportsNoChangeAndAllTogglesTheFourOptions() {
		MeOnMap map = openMapAtMyPlace(startApp());
		map.findViewById(R.id.right_btn).performClick();
		SettingDialog setting = next(SettingDialog.class);

		setting.findViewById(R.id.btn_cell_option_2).performClick();
		assertEquals(15 & ~1, G.shop_search_conditions);
		setting.findViewById(R.id.btn_cell_option_2).performClick();
		assertEquals(15, G.shop_search_conditions);
		// "all" with every option on turns them all off, and again all on
		setting.findViewById(R.id.btn_cell_option_all).performClick();
		assertEquals(0, G.shop_search_conditions);
		setting.findViewById(R.id.btn_cell_option_all).performClick();
		assertEquals(15, G.shop_search_conditions);

		setting.findViewById(R.id.left_btn).performClick();
		waitFor(setting::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
	}
}
