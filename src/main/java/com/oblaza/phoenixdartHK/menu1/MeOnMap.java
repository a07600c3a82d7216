/*
 * Shows the device's position and nearby shops on a map, and loads the shops from a web service
 * around the current map center. Location fixes arrive in onLocationChanged, which draws the "me"
 * marker; the first fix also centers the map and sends the first shop request. Later requests come
 * from panning more than 2000 m from the last request point, zooming in above level 10, the
 * position button, resuming, or a menu or settings refresh. Each response refills the shared shop
 * list, and drawShopMarkers rebuilds every overlay. A boolean lock allows one shop request in
 * flight at a time, and location updates are registered on resume and removed on pause.
 */
package com.oblaza.phoenixdartHK.menu1;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.ShopsListByLocation;
import com.oblaza.phoenixdartHK.apis._Shop;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.map.CustomMapView;
import com.oblaza.phoenixdartHK.map.marker.MeItemOverlay;
import com.oblaza.phoenixdartHK.map.marker.ShopItemOverlay;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 내주변(MeOnMap)
 * 
 */
public class MeOnMap extends MapActivity
	implements View.OnClickListener, LocationListener, Webservice.OnApiResponseListener, CustomMapView.ZoomChangeListener, CustomMapView.PanChangeListener
{

	protected static final String TAG = "MeOnMap";
	/**
	 * Zoom set in onCreate; it is also the starting value of mCurrentZoomLevel.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 16;
	/**
	 * At or below this zoom, onZoom clears the markers and onPan stops requesting shops.
	 */
	private static final int LIMMIT_ZOOM_LEVEL = 10;
	/**
	 * Meters the center must move from mOldCenterPoint before shops are requested again; compared
	 * with the meter result of Location.distanceBetween.
	 */
	private static final double UPADTE_SHOP_DISTANCE = 2000;

	/**
	 * Set when a shop request is sent and cleared in onReceiveCompleted or onReceiveFailed, so any
	 * trigger that arrives while a request is pending is dropped, not queued.
	 */
	private boolean mLocakLocationUpdate = false;

	/**
	 * Becomes true on the first drawMeMarkers call; until then onZoom never fetches, and the first
	 * fix centers the map.
	 */
	private boolean mIsFirstTiem = false;
	/**
	 * Set just before location updates are requested, so that the next onLocationChanged also
	 * fetches shops; it is then cleared, and it is also cleared when the provider is disabled.
	 */
	private boolean mPressedMenuKey = false;
	private CustomMapView mMapView;
	private MapController mMc;
	private List<Overlay> mMapOverlays;
	private MeItemOverlay itemizedOverlayMe;
	/**
	 * Six shop overlays, one per marker drawable; drawShopMarkers puts each shop into exactly one
	 * of them according to its VS, VSS and new flags.
	 */
	private ShopItemOverlay itemizedOverlayShop;
	private ShopItemOverlay itemizedOverlayShopVS;
	private ShopItemOverlay itemizedOverlayShopVSS;
	private ShopItemOverlay itemizedOverlayShopNew;
	private ShopItemOverlay itemizedOverlayShopNewVS;
	private ShopItemOverlay itemizedOverlayShopNewVSS;
	private Drawable drawableMe;
	private Drawable drawableShop;
	private Drawable drawableShopVS;
	private Drawable drawableShopVSS;
	private Drawable drawableShopNew;
	private Drawable drawableShopNewVS;
	private Drawable drawableShopNewVSS;
	/**
	 * Center at which shops were last requested; every distance check measures from here.
	 */
	private GeoPoint mOldCenterPoint = null;
	/**
	 * Latest map center, used as the query point by addItemsShopsListByLocation.
	 */
	private GeoPoint mCurrentCenterPoint = null;
	private int mCurrentZoomLevel = DEFAULT_ZOOM_LEVEL;

	/**
	 * List currently drawn on the map; each response refills its shop_list in place.
	 */
	private ShopsListByLocation mShopsListByLocation;

	/**
	 * Last known or latest fix, read by drawMeMarkers and by the recentering paths.
	 */
	private Location mMyLocation = null;
	private List<String> mProvider;
	/**
	 * First provider, in getProviders order, that had a last known location; while it is null,
	 * requestLocationUpdates does nothing.
	 */
	private String mBestProvider;
	private Criteria criteria;
	private LocationManager mLocationManager;

	/**
	 * Whether this activity is registered with LocationManager, so that registering and removing
	 * are each done at most once.
	 */
	private boolean isAliveLocationUpdate = false;
	/**
	 * Indexed by the status int passed to onStatusChanged.
	 */
	private static final String[] STATUS_NAMES = { "Out of Service", "Temporarily Unavailable", "Available" };

	private Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m1_me_on_map);

		// Publishes this activity through the shared G singleton.
		G.getInstance().mActivity = this;

		TextView tv;
		tv = (TextView) findViewById(R.id.txt_title);
		tv.setText(getString(R.string.shop_pheonixshop_search));
		Button btn;
		btn = (Button) findViewById(R.id.left_btn);
		btn.setBackgroundResource(R.drawable.selector_bt_title_search);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.right_btn);
		btn.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		btn.setText(getString(R.string.shop_setting));
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_current_position_mark);
		btn.setOnClickListener(this);

		mMapView = (CustomMapView) findViewById(R.id.mapview);

		mMapView.setBuiltInZoomControls(true);
		mMapView.addPanChangeListener(this);
		mMapView.addZoomChangeListener(this);

		// This is the view's own overlay list, so adding to it or clearing it changes what the map
		// draws.
		mMapOverlays = mMapView.getOverlays();
		mMc = mMapView.getController();
		mMc.setZoom(DEFAULT_ZOOM_LEVEL);

		// markers
		drawableShop = this.getResources().getDrawable(R.drawable.bt_marker);
		drawableShopVS = this.getResources().getDrawable(R.drawable.bt_marker_vs);
		drawableShopVSS = this.getResources().getDrawable(R.drawable.bt_marker_vss);
		drawableShopNew = this.getResources().getDrawable(R.drawable.bt_marker_new);
		drawableShopNewVS = this.getResources().getDrawable(R.drawable.bt_marker_new_vs);
		drawableShopNewVSS = this.getResources().getDrawable(R.drawable.bt_marker_new_vss);
		drawableMe = this.getResources().getDrawable(R.drawable.bt_marker_me);

		itemizedOverlayShop = new ShopItemOverlay(drawableShop, mMapView, true);
		itemizedOverlayShopVS = new ShopItemOverlay(drawableShopVS, mMapView, true);
		itemizedOverlayShopVSS = new ShopItemOverlay(drawableShopVSS, mMapView, true);
		itemizedOverlayShopNew = new ShopItemOverlay(drawableShopNew, mMapView, true);
		itemizedOverlayShopNewVS = new ShopItemOverlay(drawableShopNewVS, mMapView, true);
		itemizedOverlayShopNewVSS = new ShopItemOverlay(drawableShopNewVSS, mMapView, true);
		itemizedOverlayMe = new MeItemOverlay(drawableMe, mMapView, false);

		// The empty list is created up front so that onReceiveCompleted can clear and addAll into
		// it.
		mShopsListByLocation = new ShopsListByLocation();
		mShopsListByLocation.shop_list = new ArrayList<_Shop>();

	}

	/**
	 * Sends one shop query centered on mCurrentCenterPoint, which must already be set, unless a
	 * request is pending. A latitudeE6 of 22283456 becomes the parameter "22.283456". The filter
	 * is read from G at send time, and the result returns through this activity's
	 * onReceiveCompleted under the same api path.
	 */
	private void addItemsShopsListByLocation()
	{
		if(!mLocakLocationUpdate)
		{
			mLocakLocationUpdate = true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("current_latitude", mCurrentCenterPoint.getLatitudeE6() / 1e6 + "");
			params.put("current_longitude", mCurrentCenterPoint.getLongitudeE6() / 1e6 + "");
			params.put("filter", G.getInstance().shop_search_conditions + "");
			params.put("limit", "100");
			Webservice.requestObjectRemoteWeb(this, params, this, "/shops/list/by-location", null, null, false);
		}
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
 
	/** (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// The settings dialog is opened with request code 108, which onActivityResult treats as a
		// refresh.
		switch(v.getId())
		{
			case R.id.left_btn:
				Intent intent = new Intent(this, SearchFront.class);
				startActivity(intent);
				break;
			case R.id.right_btn:
				Intent settingSearch = new Intent(this, SettingDialog.class);
				this.startActivityForResult(settingSearch, 108);
				break;
			case R.id.btn_current_position_mark:
				// Without a fix the button does nothing. Otherwise the map recenters on the fix,
				// and shops are refetched only if the fix lies more than 2000 m from
				// mOldCenterPoint.
				if(mMyLocation != null)
				{
					mCurrentCenterPoint = new GeoPoint((int) (mMyLocation.getLatitude() * 1e6), (int) (mMyLocation.getLongitude() * 1e6));
					mMc.animateTo(mCurrentCenterPoint);
					if(mOldCenterPoint != null)
					{
						double distance = distanceBetweenTwoPoints(mOldCenterPoint, mCurrentCenterPoint);
						if (distance > UPADTE_SHOP_DISTANCE)
						{
							mOldCenterPoint = mCurrentCenterPoint;
							addItemsShopsListByLocation();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/** (non-Javadoc)
	 * @see com.oblaza.phoenixdartHK.map.CustomMapView.PanChangeListener#onPan(com.google.android.maps.GeoPoint, com.google.android.maps.GeoPoint)
	 */
	@Override
	public void onPan(GeoPoint old, GeoPoint current)
	{
		// The first pan event only records the center.
		if (old == null)
		{
			L.v(TAG, "[onPan] current= " + current.toString());
			mCurrentCenterPoint = current;
		}
		else
		{
			L.v(TAG, "[onPan] old= " + old.toString() + ", current= " + current.toString());
			mCurrentCenterPoint = current;
			// mOldCenterPoint stays null until the first fix, so panning before then never
			// fetches. If the center is 2500 m from the reference at zoom 16, shops are fetched
			// and the reference moves; at 1500 m nothing happens, and the reference stays put so
			// later pans add up from the same point.
			if (mOldCenterPoint != null && mCurrentZoomLevel > LIMMIT_ZOOM_LEVEL)
			{
				double distance = distanceBetweenTwoPoints(mOldCenterPoint, current);
				if (distance > UPADTE_SHOP_DISTANCE)
				{
					mOldCenterPoint = current;
					addItemsShopsListByLocation();
				}
			}
		}

	}

	/** (non-Javadoc)
	 * @see com.oblaza.phoenixdartHK.map.CustomMapView.ZoomChangeListener#onZoom(int, int)
	 */
	@Override
	public void onZoom(int old, int current)
	{
		L.v(TAG, "[onZoom] old= " + old + ", current=" + current);
		mCurrentZoomLevel = current;
		// Zooming out to 10 or below empties every overlay, the "me" overlay included, and stops
		// loading.
		if(mCurrentZoomLevel <= LIMMIT_ZOOM_LEVEL)
		{
			removeMarkerItems();
			mMapView.invalidate();
			// clear shop markers and don't load anything
		}
		else
		{
			if (mIsFirstTiem)
			{
				// Only zooming in, and only after the first fix, fetches again around the current
				// center; zooming out above level 10 keeps the markers already drawn.
				if (old < current)
				{
					addItemsShopsListByLocation();
				}
			}
		}
	}

	private double distanceBetweenTwoPoints(GeoPoint p1, GeoPoint p2)
	{
		// Converts the microdegree ints back to degrees; Location.distanceBetween writes the
		// distance in meters into element 0.
		double lat1 = p1.getLatitudeE6() / 1e6, lng1 = p1.getLongitudeE6() / 1e6, lat2 = p2.getLatitudeE6() / 1e6, lng2 = p2.getLongitudeE6() / 1e6;
		float distance[] = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, distance);
		L.v(TAG, "distance= " + distance[0]);
		return distance[0];
	}

	// begin Async API Webservice

	/**
	 * Http Response Update UI
	 */
	@Override
	public void onReceiveCompleted(String api, Object response)
	{
		hideProgress();
		// Only the shop api is handled here; the lock is released before the list is touched.
		if(api.equals("/shops/list/by-location"))
		{
			mLocakLocationUpdate = false;
			if (mShopsListByLocation != null && mShopsListByLocation.shop_list != null)
			{
				ShopsListByLocation responseObj = (ShopsListByLocation) response;
				// The list is replaced in place, so the object created in onCreate stays the one
				// that is drawn.
				mShopsListByLocation.shop_list.clear();
				mShopsListByLocation.shop_list.addAll(responseObj.shop_list);
				// An empty response clears the list but leaves the old markers on the map, because
				// drawShopMarkers is skipped.
				if (mShopsListByLocation.shop_list.size() > 0)
				{
					drawShopMarkers();
				}
				L.v(TAG, "onReceiveCompleted: ShopsListByLocation");
			}
		}
	}
	
	/**
	 * Http Response When Receive Failed
	 */
	@Override
	public void onReceiveFailed(final String api, final int errcode, final String msg)
	{
		hideProgress();
		// Any failed api releases the lock, so the next pan, zoom or refresh can retry.
		mLocakLocationUpdate = false;
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
	}
	
	/**
	 * Empties every overlay, then the map's overlay list, leaving the map with no overlays at all.
	 */
	private void removeMarkerItems()
	{
		// remove all shop markers
		itemizedOverlayShop.clear();
		itemizedOverlayShopVS.clear();
		itemizedOverlayShopVSS.clear();
		itemizedOverlayShopNew.clear();
		itemizedOverlayShopNewVS.clear();
		itemizedOverlayShopNewVSS.clear();
		// This also drops the "me" overlay and its item. drawShopMarkers puts it back at the end
		// through drawMeMarkers.
		itemizedOverlayMe.clear();
		mMapOverlays.clear();
	}
	
	/**
	 * Rebuilds all markers from scratch out of mShopsListByLocation, then re-adds the "me" marker.
	 */
	private void drawShopMarkers()
	{
		removeMarkerItems();

		// parse map data
		int i = 0;
		int n = mShopsListByLocation.shop_list.size();
		L.v(TAG, "n= " + n);
		GeoPoint point;
		for (i = 0; i < n; i++)
		{
			// Degrees times 1e6, cast to int, truncating toward zero: 22.2834567 becomes 22283456.
			point = new GeoPoint((int)(mShopsListByLocation.shop_list.get(i).latitude * 1e6), (int)(mShopsListByLocation.shop_list.get(i).longitude * 1e6));
			// point list made
			OverlayItem overlayItem = new OverlayItem(point, 
					mShopsListByLocation.shop_list.get(i).name + 
					"w28K0g4M5z9r" +
					mShopsListByLocation.shop_list.get(i).address +
					"w28K0g4M5z9r" +
					mShopsListByLocation.shop_list.get(i).image_url, 
					mShopsListByLocation.shop_list.get(i).shop_id + 
					"w28K0g4M5z9r" +
					mShopsListByLocation.shop_list.get(i).latitude + 
					"w28K0g4M5z9r" +
					mShopsListByLocation.shop_list.get(i).longitude + 
					"w28K0g4M5z9r" +
					(mShopsListByLocation.shop_list.get(i).is_vs_shop ? "1" : "0") +
					"w28K0g4M5z9r" + 
					(mShopsListByLocation.shop_list.get(i).is_vss_shop ? "1" : "0") +
					"w28K0g4M5z9r" +
					(mShopsListByLocation.shop_list.get(i).is_new_shop ? "1" : "0") +
					"w28K0g4M5z9r");// point list made
			boolean is_vs = mShopsListByLocation.shop_list.get(i).is_vs_shop;
			boolean is_vss = mShopsListByLocation.shop_list.get(i).is_vss_shop;
			boolean is_new = mShopsListByLocation.shop_list.get(i).is_new_shop;
			// VSS outranks VS, and "new" picks the new variant. For example, is_vs and is_vss true
			// with is_new false goes to itemizedOverlayShopVSS. Each overlay is added to the map
			// only with its first shop, so empty overlays stay off the map.
			if (is_vss && is_new)
			{
				itemizedOverlayShopNewVSS.addOverlay(overlayItem);
				if (!mMapOverlays.contains(itemizedOverlayShopNewVSS)) mMapOverlays.add(itemizedOverlayShopNewVSS);
				L.v(TAG, "New VSS");
			}
			else if (is_vss)
			{
				itemizedOverlayShopVSS.addOverlay(overlayItem);
				if (!mMapOverlays.contains(itemizedOverlayShopVSS)) mMapOverlays.add(itemizedOverlayShopVSS);
				L.v(TAG, "VSS");
			}
			else if (is_vs && is_new)
			{
				itemizedOverlayShopNewVS.addOverlay(overlayItem);
				if (!mMapOverlays.contains(itemizedOverlayShopNewVS)) mMapOverlays.add(itemizedOverlayShopNewVS);
				L.v(TAG, "New VS");
			}
			else if (is_vs)
			{
				itemizedOverlayShopVS.addOverlay(overlayItem);
				if (!mMapOverlays.contains(itemizedOverlayShopVS)) mMapOverlays.add(itemizedOverlayShopVS);
				L.v(TAG, "VS");
			}
			else if (is_new)
			{
				itemizedOverlayShopNew.addOverlay(overlayItem);
				if (!mMapOverlays.contains(itemizedOverlayShopNew)) mMapOverlays.add(itemizedOverlayShopNew);
				L.v(TAG, "NEW none");
			}
			else
			{
				itemizedOverlayShop.addOverlay(overlayItem);
				if (!mMapOverlays.contains(itemizedOverlayShop)) mMapOverlays.add(itemizedOverlayShop);
				L.v(TAG, "none");
			}
		}

		// The "me" overlay is added after all shop overlays.
		drawMeMarkers();
	}

	/**
	 * Replaces the "me" overlay with one item at mMyLocation, so it needs a fix to exist.
	 */
	private void drawMeMarkers()
	{
		if (mMapOverlays.contains(itemizedOverlayMe))
		{
			itemizedOverlayMe.clear();
			mMapOverlays.remove(itemizedOverlayMe);
		}
		GeoPoint pointMe = new GeoPoint((int) (mMyLocation.getLatitude() * 1E6), (int) (mMyLocation.getLongitude() * 1E6));
		OverlayItem overlayItemMe = new OverlayItem(pointMe, getString(R.string.current_location), "");
		itemizedOverlayMe.addOverlay(overlayItemMe);
		mMapOverlays.add(itemizedOverlayMe);

		// Only the first call centers the map, sets the distance reference and sends the first
		// shop request; onZoom's fetch also waits on this flag.
		if (!mIsFirstTiem)
		{
			mIsFirstTiem = true;
			mCurrentCenterPoint = pointMe;
			mMc.setCenter(mCurrentCenterPoint);
			mOldCenterPoint = mCurrentCenterPoint;

			addItemsShopsListByLocation();
		}
		mMapView.invalidate();
	}

	private void setLocationInfo()
	{
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		criteria = new Criteria();
		// With an empty Criteria this returns every enabled provider; printProvider then chooses
		// one and starts updates.
		mProvider = mLocationManager.getProviders(criteria, true);
		printProvider(mProvider);
	}

	private void requestLocationUpdates()
	{
		if (mBestProvider != null)
		{
			if (!isAliveLocationUpdate)
			{
				L.v("DEBUG", "requestLocationUpdates - mBestProvider : "
						+ mBestProvider);
				isAliveLocationUpdate = true;
				// A minimum time and distance of 0 ask for every update the provider produces.
				mLocationManager.requestLocationUpdates(mBestProvider, 0, 0, this);
			}
		}
	}

	/** Location 업데이트 정지 */
	private void removeLocationUpdate()
	{
		if (isAliveLocationUpdate)
		{
			L.v("DEBUG3", "removeLocationUpdate - isAliveLocationUpdate : true");
			isAliveLocationUpdate = false;
			mLocationManager.removeUpdates(this);
		}
		else
		{
			L.v("DEBUG3", "removeLocationUpdate - isAliveLocationUpdate : false");
		}
	}

	/**
	 * Updates startup screen
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		L.e(TAG, "onResume");
		// The provider lookup runs again on every resume and may replace mMyLocation with a last
		// known fix before the recenter check below.
		setLocationInfo();
		L.v(TAG, "로케이션");
		if(mMyLocation != null)
		{
			mCurrentCenterPoint = new GeoPoint((int) (mMyLocation.getLatitude() * 1e6), (int) (mMyLocation.getLongitude() * 1e6));
			mMc.animateTo(mCurrentCenterPoint);
			if(mOldCenterPoint != null)
			{
				double distance = distanceBetweenTwoPoints(mOldCenterPoint, mCurrentCenterPoint);
				if (distance > UPADTE_SHOP_DISTANCE)
				{
					mOldCenterPoint = mCurrentCenterPoint;
					addItemsShopsListByLocation();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		L.e(TAG, "onPause");
		// Updates stop while paused; onResume registers them again through printProvider.
		removeLocationUpdate();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		L.v("DEBUG", "onLocationChanged");
		mMyLocation = location;
		printLocation(location);
		// Copies the coordinates into the shared G singleton.
		G.getInstance().latitude = location.getLatitude();
		G.getInstance().longitude = location.getLongitude();
		drawMeMarkers();
		// After a refresh or provider setup, the next fix also fetches shops, unless the lock
		// drops the request.
		if(mPressedMenuKey)
		{
			mPressedMenuKey = false;
			addItemsShopsListByLocation();
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		hideProgress();
		// Cancels a pending fetch-on-next-fix.
		mPressedMenuKey = false;
		L.v(TAG, "Provider Disabled: " + provider);
		// dialog show custom message
		Utils.simpleMessageDisplay(this, getString(R.string.info_location_off), true);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		L.v(TAG, "Provider Enabled: " + provider);
		hideProgress();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// The status int is used directly as an index into STATUS_NAMES.
		L.v(TAG, "Provider Status Changed: " + provider + ", Status=" + STATUS_NAMES[status] + ", Extras=" + extras);
	}

	/**
	 * Besides logging, picks the first provider that has a last known location, then either starts
	 * updates or reports that location is off.
	 */
	private void printProvider(List<String> provider)
	{
		if (provider != null && provider.size() > 0)
		{
			// take the first provider that has a last known location
			for (String provider_ : provider)
			{
				// If no provider has a fix, the loop ends with mMyLocation null and mBestProvider
				// unchanged.
				mMyLocation = mLocationManager.getLastKnownLocation(provider_);
				if(mMyLocation != null)
				{
					mBestProvider = provider_;
					break;
				}
			}
			printLocation(mMyLocation);
			// With no fix, a message is shown, the progress view is hidden after 1000 ms, and no
			// updates are requested.
			if (mMyLocation == null)
			{
				Utils.simpleMessageDisplay(this, getString(R.string.info_location_off), true);

				try
				{
					mHandler = new Handler();
					mHandler.postDelayed(new Runnable()
					{
						
						@Override
						public void run()
						{
							hideProgress();
						}
					}, 1000);
				}
				catch (Exception e)
				{
					// ignored
				}
			}
			else
			{
				// Removing before requesting keeps one registration, and the flag makes the next
				// fix fetch shops.
				removeLocationUpdate();
				mPressedMenuKey = true;
				requestLocationUpdates();
			}
		}
		else
		{
			// No enabled provider at all opens the system location settings.
			showGpsOptions();
		}
	}

	private void showGpsOptions()
	{
		Toast.makeText(this, getString(R.string.shop_toast), Toast.LENGTH_LONG).show();
		Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// onActivityResult ignores request code 1; after returning, onResume runs the provider
		// lookup again.
		startActivityForResult(gpsOptionsIntent, 1);
	}

	private void printLocation(Location location)
	{
		if (location == null)
			L.v(TAG, "Location[unknown]");
		else
			L.v(TAG, location.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		L.v(TAG, "onActivityResult");
		L.v(TAG, "resultCode: " + resultCode);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				// A confirmed settings dialog restarts location updates with the fetch flag set,
				// so the next fix refetches shops and reads the filter from G again.
				case 108:
					removeLocationUpdate();
					mPressedMenuKey = true;
					requestLocationUpdates();
					break;
				default:
					break;
			}
		}
	}

	private void showProgress()
	{
		RelativeLayout v = (RelativeLayout) findViewById(R.id.progress);
		// isShown is true only when the view and all its ancestors are visible.
		if(!v.isShown())
		{
			v.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress()
	{
		RelativeLayout v = (RelativeLayout) findViewById(R.id.progress);
		if(v.isShown())
		{
			v.setVisibility(View.GONE);
		}
	}

	/** Create Option menu for Android default menu (Menu key) */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	/** Option menu Click event processing */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bReturn = true;
		switch (item.getItemId())
		{
			// A manual refresh uses the same restart as the settings result: re-register updates
			// and fetch on the next fix.
			case R.id.update:
				removeLocationUpdate();
				mPressedMenuKey = true;
				requestLocationUpdates();
				break;
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}
		return bReturn;
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// A long press of the menu key is consumed and does nothing.
			if(event.isLongPress())
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 시스템의 back key에 관한 event 처리.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bReturn = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back switches tabs instead of leaving this screen: tab 0 when logged on, tab 4
				// otherwise. Returning true skips the activity's default back handling.
				if(G.getInstance().isLogon())
				{
					TabsActivity.forceSelected(0);
				}
				else
				{
					TabsActivity.forceSelected(4);
				}
				bReturn = true;
				break;
			default:
				bReturn = super.onKeyUp(keyCode, event);
				break;
		}
		return bReturn;		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		L.e(TAG, "onWindowFocusChanged");
	}

}
